/*
 * Writes location fixes to a binary file on external storage in the layout MockLocationProvider
 * replays. The constructor creates the file and notes the start time. writeLocation appends one
 * record per fix. close appends an end marker and a trailer, then drops the stream.
 */
package c.b.a.c.tracking;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GPS tracking 紀錄器，記錄的資料，可用 MockLocationProvider 重播
 *
 */
public class TrackRecorder {
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss");
    private DataOutputStream output;
    private String deviceModel;
    long startTime;
    Activity activity;

    public TrackRecorder(Activity activity) throws FileNotFoundException {
        this.activity = activity;
        deviceModel = Build.MODEL;
        if (deviceModel == null) deviceModel = "";
        // The folder is created if missing. The file name is the model with spaces turned into
        // underscores, a dash, the creation time in the static pattern, and .data.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/roadcam/");
        if (!dir.isDirectory()) dir.mkdirs();
        String fileName = deviceModel.replace(' ', '_') + "-" + dateFormat.format(new Date()) + ".data";
        File file = new File(dir, fileName);
        FileOutputStream fileOut = new FileOutputStream(file);
        BufferedOutputStream buffered = new BufferedOutputStream(fileOut);
        output = new DataOutputStream(buffered);
        startTime = System.currentTimeMillis();
    }

    public void close() {
        try {
            if (output != null) {
                // Two zero longs end the record list; the replayer stops when it reads both times
                // as zero.
                output.writeLong(0);  // time1
                output.writeLong(0);  // last location timestamp
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = null;
                try {
                    deviceId = telephonyManager.getDeviceId();
                } catch (SecurityException ex) {
                    // refused since Android 10, and without the phone-state permission
                }
                // Without a readable id, the trailer holds the text unknown.
                if (deviceId == null) deviceId = "unknown";
                output.writeUTF(deviceId);
                output.writeUTF(deviceModel);
                output.writeLong(startTime);
                // The trailer ends with the start and close times in epoch milliseconds.
                output.writeLong(System.currentTimeMillis());  // time n
                output.close();
            }
            // With the stream nulled, a second close does nothing.
            output = null;
        } catch (IOException ex) {
            try {
                output.close();
            } catch (IOException e) {
            }
            output = null;
        }
    }

    public void writeLocation(Location location) {
        try {
            // Each record is two longs, the provider as modified UTF-8, and five floats.
            output.writeLong(System.currentTimeMillis());  // time1
            output.writeLong(location.getTime());  // location timestamp
            output.writeUTF(location.getProvider());  // provider
            output.writeFloat((float) location.getLatitude());
            output.writeFloat((float) location.getLongitude());
            // A missing speed or bearing is written as Float.MIN_VALUE, which the replayer treats
            // as unset.
            output.writeFloat(location.hasSpeed() ? location.getSpeed() : Float.MIN_VALUE);
            output.writeFloat(location.hasBearing() ? location.getBearing() : Float.MIN_VALUE);
            output.writeFloat(location.getAccuracy());
        } catch (Exception ex) {
            Log.e("TrackRecoder", "Failed to write location data", ex);
        }
    }
}
