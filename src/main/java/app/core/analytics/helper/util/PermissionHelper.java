/*
 * Finds which permissions in a list the app still lacks, and either requests them from the system
 * or shows a blocking dialog that sends the user to the app's settings page. One static instance
 * holds that dialog, so repeated checks from the same activity reuse it instead of stacking new
 * ones. A check that finds nothing denied dismisses and forgets the dialog. Both public methods
 * are synchronized on the class and build the denied list through the same helper.
 */
package app.core.analytics.helper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private static final PermissionHelper instance = new PermissionHelper();
    private AlertDialog dialog;

    /**
     * 確認是否有取得權限，如無，則提示使用者前往設定頁開啟
     */
    public synchronized static boolean checkPermissions(Activity activity, List<String> permissions) {
        String[] deniedList = getDeniedPermissions(activity, permissions);
        if (deniedList.length != 0) {
            // A dialog built for an earlier activity cannot show over this one
            if (instance.dialog == null || instance.dialog.getOwnerActivity() != activity) {
                instance.dialog = new AlertDialog.Builder(activity)
                        .setTitle("權限未開啟")
                        .setMessage("請前往開啟App所需權限")
                        .setCancelable(false)
                        .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                activity.startActivity(intent.setData(Uri.parse("package:" + activity.getPackageName())));
                                activity.finish();
                                // After the settings page opens, the activity finishes and the
                                // process exits, so no state from this run survives the trip to
                                // settings.
                                System.exit(0);
                            }
                        })
                        .setNegativeButton("關閉", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Clearing the shared field makes the next denied check build a
                                // fresh dialog.
                                instance.dialog = null;
                            }
                        })
                        .create();
                instance.dialog.setOwnerActivity(activity);
            }
            // The dialog is shown after 500 ms through a Handler on the calling thread's looper.
            // If show fails, the reference is dropped so the next check rebuilds the dialog.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        instance.dialog.show();
                    } catch (Exception ex) {
                        instance.dialog = null;
                    }
                }
            }, 500);
        } else if (instance.dialog != null) {
            try {
                instance.dialog.dismiss();
            } catch (Exception ex) {
            } finally {
                instance.dialog = null;
            }
        }
        // True only when every listed permission is granted; an empty list counts as granted.
        return deniedList.length == 0;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String[] getDeniedPermissions(Context context, List<String> permissions) {
        List<String> denyList = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                denyList.add(permission);
            }
        }
        // The array is sized exactly to the denied names and keeps the input list's order.
        String[] a = new String[denyList.size()];
        denyList.toArray(a);
        return a;
    }

    public synchronized static void requestPermissions(Activity activity, List<String> permissions) {
        String[] deniedList = getDeniedPermissions(activity, permissions);
        // Only still-denied permissions go to the system request, under request code 0.
        if (deniedList.length > 0) {
            for (String permission : permissions) {
                ActivityCompat.requestPermissions(activity, deniedList, 0);
            }
        }
    }
}
