/*
 * Two launch checks: with no stored login the login screen opens, and once the login flag is
 * stored the start screen opens. Each prints the local class name of the screen that launch
 * returns.
 */
package com.velnorel.drone;

import com.velnorel.drone.activitys.LoginActivity;
import com.velnorel.drone.play_activity.PlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher, as a user does, and reports the screen it opened. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void launcherOpensLoginWithoutStoredLogin() throws Exception {
        System.out.println("The app opened " + launch(LoginActivity.class).getLocalClassName());
    }

    @Test
    public void launcherOpensStartScreenOnceLoginIsStored() throws Exception {
        // Storing the login flag before launching is the only difference between the two cases.
        Constants.setIsLogin(RuntimeEnvironment.getApplication(), true);
        System.out.println("The app opened " + launch(PlayActivity.class).getLocalClassName());
    }
}
