package com.velnorel.drone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * A screen held in landscape, either way up.
 */
public class BaseSensorLandscapeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns with the device between both landscapes, never into portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
