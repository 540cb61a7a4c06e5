/*
 * Shows the agreement page from the app's assets in a WebView, with a back button that closes the
 * screen.
 */
package com.velnorel.drone.activitys;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.velnorel.drone.BaseActivity;
import com.velnorel.drone.R;

/**
 * The user agreement and privacy policy, from a page bundled in the app's assets.
 */
public class WebViewHelpActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_help);
        findViewById(R.id.back_btn).setOnClickListener(this);
        WebView webView = findViewById(R.id.web_view);
        // The android_asset path reads from the app's bundled assets, so no network is needed.
        webView.loadUrl("file:///android_asset/user_agreement.html");
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
