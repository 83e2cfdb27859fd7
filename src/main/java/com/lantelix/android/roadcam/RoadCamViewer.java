/*
 * Launcher activity that initialises the application object, requests permissions and forwards to
 * one of two main activities. When the application already reports a current activity, it forwards
 * at once. Otherwise it shows a welcome page for 2000 ms and then opens the model saved under
 * PREFS_KEY_LAST_MODEL, with the road camera model as the default, or closes if the user stops the
 * page.
 */
package com.lantelix.android.roadcam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.core.analytics.helper.util.PermissionHelper;

import com.lantelix.android.roadcam.map.TrafficMapActivity;

/**
 * 進入點
 */

@TargetApi(5)
public class RoadCamViewer extends Activity {
    private static final String TAG = RoadCamViewer.class.getSimpleName();
    private MyApplication myApplication;
    private SharedPreferences sharedPreferences;

    private WelcomePageCtrl welcomePageCtrl;
    private String lastModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApplication = (MyApplication) getApplication();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        myApplication.init();
        PermissionHelper.requestPermissions(this, MyApplication.PERMISSIONS);

        lastModel = sharedPreferences.getString(RoadCamConstants.PREFS_KEY_LAST_MODEL, RoadCamConstants.MODEL_ROAD_CAM_ACTIVITY);
        String curActivityName = myApplication.getCurActivityName();
        if (curActivityName != null) {
            // 當app還在時直接啟動上次Model
            runActivity(curActivityName);
            return;
        }

        // Only created on the welcome-page path; onResume, which follows onCreate, starts it with
        // create() and onPause stops it. The lifecycle methods skip it when it is null, so the
        // direct-forward path needs no cleanup.
        welcomePageCtrl = new WelcomePageCtrl(this, 2000L,
                new WelcomePageCtrl.WelcomeCtrlCallback() {
                    @Override
                    public void onFinished() {
                        // finished ok
                        runActivity(lastModel);
                    }

                    @Override
                    public void onForceStop() {
                        // user stop
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (welcomePageCtrl != null) {
            welcomePageCtrl.destroy(false);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (welcomePageCtrl != null) {
            welcomePageCtrl.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (welcomePageCtrl != null) {
            welcomePageCtrl.create();
        }
    }

    /**
     * The parameter shadows the field. Copying the incoming extras passes launch data on to the
     * target, SINGLE_TOP with CLEAR_TOP reuses an existing instance instead of stacking another,
     * and finish removes this entry activity from the back stack.
     */
    public void runActivity(String lastModel) {
        Intent intent;
        if (RoadCamConstants.MODEL_TRAFFIC_MAP_ACTIVITY.equals(lastModel)) {
            intent = new Intent(RoadCamViewer.this, TrafficMapActivity.class);
        } else {
            intent = new Intent(RoadCamViewer.this, RoadCamModelActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(getIntent());
        intent.putExtra(RoadCamConstants.PREFS_KEY_OPEN_APP, true);
        startActivity(intent);

        finish();
    }
}
