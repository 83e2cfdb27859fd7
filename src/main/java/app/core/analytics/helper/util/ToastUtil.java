/*
 * Shows short custom toasts: it inflates the toast layout, puts text into its message view and
 * hands that view to a new Toast. Any failure is logged under MyToast instead of being thrown.
 */
package app.core.analytics.helper.util;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lantelix.android.roadcam.R;

/**
 * 顯示自訂版面的 Toast.
 *
 */
public class ToastUtil {

    public static void showExitToast(Activity activity) {
        try {
            View view = activity.getLayoutInflater().inflate(R.layout.toast, null, false);
            TextView textView = view.findViewById(R.id.message);
            textView.setText(activity.getString(R.string.confirmExit));
            Toast toast = new Toast(activity);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            toast.show();
        } catch (Exception ex) {
            Log.e("MyToast", null, ex);
        }
    }

    public static void showToast(Activity activity, CharSequence msg, int duration) {
        showToastWithGravity(activity, msg, duration, -1);
    }

    public synchronized static void showToastWithGravity(Activity activity, CharSequence msg, int duration, int yOffset) {
        try {
            // Text is cut to its first 30 characters, so a 45-character message shows only
            // characters 0 to 29.
            if (msg.length() > 30) msg = msg.subSequence(0, 30);
            View view = activity.getLayoutInflater().inflate(R.layout.toast, null, false);
            TextView textView = view.findViewById(R.id.message);
            textView.setText(msg);
            Toast toast = new Toast(activity);
            // A yOffset of -1 keeps the toast's default position. Any other value pins the toast
            // to the top edge at that offset and keeps the default x offset.
            if (yOffset != -1) {
                toast.setGravity(Gravity.TOP, toast.getXOffset(), yOffset);
            }
            toast.setDuration(duration);
            toast.setView(view);
            toast.show();
        } catch (Exception ex) {
            Log.e("MyToast", null, ex);
        }
    }
}
