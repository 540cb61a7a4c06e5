package com.velnorel.drone.activitys;

import android.content.Intent;
import android.os.Bundle;

import com.velnorel.drone.BaseActivity;
import com.velnorel.drone.Constants;
import com.velnorel.drone.play_activity.PlayActivity;

/**
 * The launcher: opens the start screen when a login is stored, else the login screen.
 */
public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Constants.isLogin(this) ? PlayActivity.class : LoginActivity.class));
        // Finished so that back from the next screen leaves the app instead of returning here.
        finish();
    }
}
