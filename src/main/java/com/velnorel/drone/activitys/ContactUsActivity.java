/*
 * Shows the contact screen with a back button that closes it.
 */
package com.velnorel.drone.activitys;

import android.os.Bundle;
import android.view.View;

import com.velnorel.drone.BaseActivity;
import com.velnorel.drone.R;

/**
 * How to reach us.
 */
public class ContactUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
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
