/*
 * Replays a recorded location file on its own thread and pushes each record to a test location
 * provider at a fixed interval. Records use TrackRecorder's layout: write time, fix time, provider
 * name, then latitude, longitude, speed, bearing and accuracy. A pair of zero times ends the list.
 * The constructor opens the file, and run reads it and closes it. stopRunning clears a volatile
 * flag that is checked before each record.
 */
package c.b.a.c.tracking;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * GPS 資料重播使用
 *
 */
public class MockLocationProvider extends Thread {
    private LocationManager locationManager;
    private String providerName;
    private volatile boolean running;
    private long delayMillis = 1000;
    private DataInputStream input;
    /**
     * Shared by all instances: with skipCount 5, records 1 to 4 are dropped and the 5th is the
     * first one played.
     */
    public static int skipCount = 0;

    public MockLocationProvider(LocationManager locationManager, String providerName, File file) throws FileNotFoundException {
        this.locationManager = locationManager;
        this.providerName = providerName;
        FileInputStream stream = new FileInputStream(file);
        input = new DataInputStream(stream);
    }

    public void stopRunning() {
        running = false;
    }

    public void setDelayMillis(long milliseconds) {
        delayMillis = milliseconds;
    }

    @Override
    public void run() {
        running = true;
        try {
            int sc = 0;
            long writeTime = 0, timestamp;
            StringBuilder builder = new StringBuilder();

            // A stop takes effect only when the loop returns here, after the current sleep ends;
            // reaching the end of the file also ends the loop.
            while (running && input.available() > 0) {
                writeTime = input.readLong();    // time1, the time the record was written
                timestamp = input.readLong();   // the timestamp of location data
                if (writeTime == 0 && timestamp == 0) break;    // reach the end of file
                String providerName = input.readUTF();
                float latitude = input.readFloat();
                float longitude = input.readFloat();
                float speed = input.readFloat();
                float bearing = input.readFloat();
                float accuracy = input.readFloat();

                sc++;
                if (sc < skipCount) continue;   // skipping

                // Keeps the recorded lag between fix and write: a fix 800 ms older than its write
                // time is stamped 800 ms before now.
                timestamp = System.currentTimeMillis() - (writeTime - timestamp);
                Location location = new Location(providerName);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                // Float.MIN_VALUE is the recorder's marker for a missing speed or bearing, so
                // these stay unset.
                if (speed != Float.MIN_VALUE) location.setSpeed(speed);
                if (bearing != Float.MIN_VALUE) location.setBearing(bearing);
                location.setAccuracy(accuracy);
                location.setTime(timestamp);
                // Elapsed realtime is set only above Jelly Bean, where this call exists.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                }
                // The record's own provider name labels the Location, but the Location goes to the
                // provider named in the constructor.
                locationManager.setTestProviderLocation(this.providerName, location);
                builder.setLength(0);
                builder.append(latitude);
                builder.append(',');
                builder.append(longitude);
                builder.append(',');
                builder.append(speed);
                builder.append(',');
                builder.append(bearing);
                builder.append(',');
                builder.append(accuracy);
                Thread.sleep(delayMillis);
            }
        } catch (Exception ex) {
            Log.e("MockLocationProvider", "", ex);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
