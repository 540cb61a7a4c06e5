package com.velnorel.drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.velnorel.drone.activitys.LaunchActivity;
import com.velnorel.drone.activitys.LoginActivity;
import com.velnorel.drone.play_activity.PlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does and reports the screen it opened. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Intent launch() {
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(launcher.get().isFinishing());
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        System.out.println("LaunchActivity opened " + next.getComponent().getShortClassName());
        return next;
    }

    @Test
    public void launcherOpensLoginWithoutStoredLoginAndPlayWithIt() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        Context context = RuntimeEnvironment.getApplication();
        Constants.setIsLogin(context, true);
        assertEquals(PlayActivity.class.getName(), launch().getComponent().getClassName());
    }
}
