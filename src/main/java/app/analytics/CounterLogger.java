/*
 * Sends a Firebase Analytics event named by counterName with no parameters, logging any exception
 * instead of throwing it.
 */
package app.analytics;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CounterLogger {
    public static void logCounter(Activity context,String counterName){
        try {
            FirebaseAnalytics fba = FirebaseAnalytics.getInstance(context);
            fba.logEvent(counterName,null);
        }catch(Exception ex){
            Log.e("MyFirebaseAnalytics","incTimesCounter",ex);
        }

    }
}
