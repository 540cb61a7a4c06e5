package com.velnorel.drone;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Shows the screen in the language saved by {@link Constants#saveLocale}, or the system's when
 * none is saved. The app's resources take the language too, so that later screens and texts
 * looked up through the application context follow it.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = Constants.loadLocale(newBase);
        // With no saved language, the resources keep the system's.
        if (locale != null) {
            Resources resources = newBase.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        // Attached only after the update, so this screen's resources already carry the saved
        // language.
        super.attachBaseContext(newBase);
    }
}
