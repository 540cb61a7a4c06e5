/*
 * Runs the full-screen landscape control view and records one flight per screen. Time is measured
 * on the elapsed-realtime clock from onCreate, so wall-clock changes do not affect it. When the
 * screen is destroyed, one flight and its whole seconds are added to the local figures in
 * Constants. Opening the album leaves this screen underneath, so time spent there still counts.
 */
package com.velnorel.drone.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velnorel.drone.BaseSensorLandscapeActivity;
import com.velnorel.drone.Constants;
import com.velnorel.drone.R;

/**
 * The control screen. The time it is shown counts as one flight, added to the stored figures when
 * it closes.
 */
public class ControlActivity extends BaseSensorLandscapeActivity implements View.OnClickListener {

    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_control);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.album_btn).setOnClickListener(this);
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn: {
                finish();
                break;
            }
            case R.id.album_btn: {
                startActivity(new Intent(this, MediaActivity.class));
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Integer division drops the fraction, so 95,400 ms counts as 95 seconds.
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        Constants.setNumOfFlight(this, Constants.getNumOfFlight(this) + 1);
        Constants.setFlightDuration(this, Constants.getFlightDuration(this) + seconds);
    }
}
