package com.velnorel.drone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velnorel.drone.activitys.LaunchActivity;
import com.velnorel.drone.activitys.LoginActivity;
import com.velnorel.drone.play_activity.PlayActivity;
import com.velnorel.drone.play_activity.UserProfile;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: starting screens as the app does, clicks, dialogs and toasts. */
public abstract class AppTest {
    private static int accounts;

    /**
     * Deleting the current user also signs it out, so no test starts signed in.
     */
    @Before
    public void signOutStandIn() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            user.delete();
        }
    }

    /** A new account, signed in; its password is "secret1". */
    static String newAccount() {
        String email = "pilot" + (++accounts) + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        return email;
    }

    /** Starts the app from its launcher and returns the screen it opened. */
    static <T extends Activity> T launch(Class<T> expected) throws ClassNotFoundException {
        // Goes through LaunchActivity, so the stored login decides which screen opens.
        return next(Robolectric.buildActivity(LaunchActivity.class).setup().get(), expected);
    }

    /** The start screen, reached with the login screen's skip. */
    static PlayActivity skipToStart() throws ClassNotFoundException {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.skip_login_btn);
        return next(login, PlayActivity.class);
    }

    /** The "user" document of that email, as the app stores it; null when there is none. */
    static UserProfile document(String email) {
        // getResult is read without waiting, so the task must already be complete; toObject gives
        // null when no document exists.
        return FirebaseFirestore.getInstance().collection("user").document(email).get().getResult()
                .toObject(UserProfile.class);
    }

    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen that the activity opened, started as the app starts it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A different screen fails the assertion; no started screen fails on the null intent.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    static void idle() {
        // Runs what is queued on the main thread, so the asserts see the effects of the last
        // action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after each click so the listeners and dialogs it posts have run.
        idle();
    }

    /**
     * No idle needed: setText runs text watchers at once.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String toast() {
        // Only the latest toast; an earlier one from the same step is not seen.
        return ShadowToast.getTextOfLatestToast();
    }

    static void confirmDialog() {
        // The latest dialog must be an AlertDialog; its positive button confirms.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
