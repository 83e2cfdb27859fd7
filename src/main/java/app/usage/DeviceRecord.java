/*
 * Decodes one masked binary usage record into fields and renders them as text. parse unmasks the
 * bytes in place and verifies a checksum. It then reads fixed fields in a set order, ending with a
 * count array and, if any bytes remain, a Histogram. toString lays these fields out over several
 * lines.
 */
package app.usage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.Adler32;

public class DeviceRecord
{
    int version;
    int appId;
    int appVersion;
    int osType;
    String model;
    int display;
    int resolutionWidth;
    int resolutionHeight;
    String deviceId;
    /** Start time in seconds */
    int startTime;
    /** Upload time */
    int uploadTime;
    String ipAddress;
    float latitude;
    float longitude;
    int countLength;
    int[] counts;
    Histogram histogram;

    public static DeviceRecord parse(byte[] bytes) throws IOException {
        if (bytes.length < 10) throw new IOException("record too short");
        // Byte 1 is the mask key. Every byte from index 2 on is XORed with it, which changes the
        // caller's array.
        byte key = bytes[1];
        for(int i=2; i<bytes.length; i++)
            bytes[i] ^= key;
        DeviceRecord rec = new DeviceRecord();
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream is = new DataInputStream(bis);
        rec.version = is.read();
        // Skips the key byte, so the stream sits at bytes 2 to 9, which hold the expected checksum
        // as a big-endian long.
        is.read();
        Adler32 checksum = new Adler32();
        // Adler-32 covers the unmasked bytes from index 10 to the end; the length check above
        // guarantees that this header exists.
        checksum.update(bytes, 10, bytes.length - 10);
        long expected = is.readLong();
        if (checksum.getValue() != expected) throw new IOException("checksum error");
        // readShort is signed, so stored values above 32767 come back negative.
        rec.appId = is.readShort();
        rec.appVersion = is.readShort();
        rec.osType = is.readShort();
        rec.model = is.readUTF();
        rec.display = is.readShort();
        rec.resolutionWidth = is.readShort();
        rec.resolutionHeight = is.readShort();
        rec.deviceId = is.readUTF();
        rec.startTime = is.readInt();
        rec.uploadTime = is.readInt();
        rec.latitude = is.readFloat();
        rec.longitude = is.readFloat();
        // The count array length is one unsigned byte, so there are at most 255 counts.
        rec.countLength = is.read();
        int[] counts = new int[rec.countLength];
        for(int i=0; i<rec.countLength; i++) {
            counts[i] = is.readInt();
        }
        rec.counts = counts;
        // Only bytes left after the counts are read as a histogram.
        if (is.available() > 0) {
            rec.histogram = Histogram.readFrom(is);
        }
        return rec;
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        output.append("v:"); output.append(this.version);
        output.append(", appId:"); output.append(this.appId);
        output.append(", av:"); output.append(this.appVersion);
        output.append(", OT:"); output.append(this.osType);
        output.append(", model:"); output.append(this.model);
        output.append(", D:"); output.append(this.display);
        output.append(", Res:"); output.append(this.resolutionWidth);
        output.append('x'); output.append(this.resolutionHeight);
        output.append('\n');
        output.append("Did:"); output.append(this.deviceId);
        // startTime holds seconds, so it is scaled by 1000 for Date; uploadTime is printed raw.
        output.append(", ST:"); output.append(new Date(this.startTime*1000L));
        output.append(", UT:"); output.append(this.uploadTime);
        output.append('\n');
        output.append("Location: ");
        output.append(this.latitude); output.append(',');
        output.append(this.longitude);
        output.append(", IP:"); output.append(this.ipAddress);
        for(int i=0; i<this.countLength; i++) {
            // Counts are printed ten per line: c0 to c9 on the first line, c10 to c19 on the next.
            if (i % 10 == 0)
                output.append('\n');
            else
                output.append(", ");
            output.append('c');
            output.append(i);
            output.append(':');
            output.append(this.counts[i]);
        }
        if (this.histogram != null) {
            output.append('\n');
            output.append(this.histogram.toString());
        }
        return output.toString();
    }
}
