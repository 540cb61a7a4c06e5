/*
 * Shows the beginner guide with a back button that closes it.
 */
package com.velnorel.drone.activitys;

import android.os.Bundle;
import android.view.View;

import com.velnorel.drone.BaseActivity;
import com.velnorel.drone.R;

/**
 * The beginner guide.
 */
public class IntroductionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    /**
     * Only the back button has this listener, so any click here finishes the screen.
     */
    @Override
    public void onClick(View view) {
        finish();
    }
}
