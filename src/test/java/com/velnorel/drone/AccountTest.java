/*
 * Drives the account flows through the real screens under Robolectric: registering, signing in,
 * the password-reset mail, skipping login, completing the profile, deleting the account and
 * signing out. Each test starts screens the way the app does, clicks views and confirms dialogs.
 * It then checks the latest toast, the next started activity, the login flag and cache in
 * Constants, and the Firebase user and "user" document. Accounts come from newAccount with the
 * password "secret1", which signIn and signedIn rely on.
 */
package com.velnorel.drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hbb20.CountryCodePicker;
import com.velnorel.drone.activitys.LaunchActivity;
import com.velnorel.drone.activitys.LoginActivity;
import com.velnorel.drone.play_activity.CompleteProfileActivity;
import com.velnorel.drone.play_activity.DeleteAccountActivity;
import com.velnorel.drone.play_activity.PlayActivity;
import com.velnorel.drone.play_activity.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
    /**
     * The application context, so Constants reads the same preferences file that the screens
     * write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns null when the field shows no error.
     */
    private static String error(LoginActivity login, int id) {
        CharSequence error = ((EditText) login.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Returns the same screen, so the call can be chained into next.
     */
    private static LoginActivity signIn(LoginActivity login, String email, String password) {
        type(login, R.id.email_edit_text, email);
        type(login, R.id.password_edit_text, password);
        click(login, R.id.login_btn);
        return login;
    }

    /** The start screen of a signed-in user, opened from the launcher. */
    private PlayActivity signedIn(String email) throws Exception {
        // launch expects the login screen, so no login may be stored yet. The password must match
        // the one newAccount uses.
        return next(signIn(launch(LoginActivity.class), email, "secret1"), PlayActivity.class);
    }

    @Test
    public void registerChecksTheFormAndOpensTheStartScreen() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.go_to_register_btn);
        type(login, R.id.email_edit_text, "not an email");
        click(login, R.id.register_btn);
        // An invalid email and an empty password are both flagged on their fields in a single
        // attempt.
        assertEquals(string(R.string.required_input_email), error(login, R.id.email_edit_text));
        assertEquals(string(R.string.required_input_text), error(login, R.id.password_edit_text));

        // The trailing space checks that the email is trimmed. The mismatched confirmation must
        // stop registration with a toast and open nothing.
        type(login, R.id.email_edit_text, "new@example.com ");
        type(login, R.id.password_edit_text, "secret1");
        type(login, R.id.confirm_password_edit_text, "secret2");
        click(login, R.id.register_btn);
        assertEquals(string(R.string.the_passwords_entered_twice_do_not_match), toast());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.confirm_password_edit_text, "secret1");
        click(login, R.id.register_btn);
        next(login, PlayActivity.class);
        assertTrue(Constants.isLogin(context));
        // The account's email is stored without the trailing space.
        assertEquals("new@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // Built directly, because with a login now stored the launcher would skip this screen.
        // Registering the same email again must fail.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(again, R.id.go_to_register_btn);
        type(again, R.id.email_edit_text, "new@example.com");
        type(again, R.id.password_edit_text, "other1");
        type(again, R.id.confirm_password_edit_text, "other1");
        click(again, R.id.register_btn);
        assertEquals(string(R.string.this_email_address_has_already_been_used_to_create_an_account_please_log_in), toast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void signInNeedsTheRightPasswordAndTheAgreement() throws Exception {
        String email = newAccount();
        LoginActivity login = signIn(launch(LoginActivity.class), email, "wrong1");
        // Compared by prefix, so only the start of the message is fixed.
        assertTrue(toast().startsWith(string(R.string.authentication_failed)));
        assertNull(shadowOf(login).getNextStartedActivity());

        ToggleButton agreement = login.findViewById(R.id.login_agreement_toggle);
        // Unchecking the agreement disables both the login and the register button.
        agreement.setChecked(false);
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());
        assertFalse(login.findViewById(R.id.register_btn).isEnabled());
        agreement.setChecked(true);

        // The leading space checks that sign-in trims the email too.
        signIn(login, " " + email, "secret1");
        next(login, PlayActivity.class);
        assertTrue(Constants.isLogin(context));
    }

    @Test
    public void resetPasswordMailGoesOnlyToRegisteredEmails() throws Exception {
        String email = newAccount();
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.email_edit_text, email);
        // Sending first asks for confirmation in a dialog, which confirmDialog accepts.
        click(login, R.id.forget_password_button);
        confirmDialog();
        assertEquals(string(R.string.send_success), toast());
        // An address with no account ends in the failure toast.
        type(login, R.id.email_edit_text, "nobody@example.com");
        click(login, R.id.forget_password_button);
        confirmDialog();
        assertTrue(toast().startsWith(string(R.string.send_fail)));

        PlayActivity play = signedIn(email);
        // From the start screen the mail goes to the signed-in account, with no email typed.
        click(play, R.id.change_password);
        confirmDialog();
        assertEquals(string(R.string.send_success), toast());
    }

    @Test
    public void skipOpensTheStartScreenWhereAccountRowsNeedALogin() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.skip_login_btn);
        next(login, PlayActivity.class);
        login = launch(LoginActivity.class);
        click(login, R.id.go_to_register_btn);
        click(login, R.id.skip_register_btn);
        PlayActivity play = next(login, PlayActivity.class);
        // Without a signed-in user, each account row shows the same toast and starts nothing.
        for (int row : new int[]{R.id.change_password, R.id.complete_profile, R.id.delete_account}) {
            click(play, row);
            assertEquals(string(R.string.not_login), toast());
            assertNull(shadowOf(play).getNextStartedActivity());
        }
        // Opening the profile screen directly while signed out also shows the toast, and the
        // screen finishes.
        CompleteProfileActivity profile = Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
        assertEquals(string(R.string.not_login), toast());
        assertTrue(profile.isFinishing());
    }

    /**
     * Searches depth-first for the first EditText under the view and returns null when there is
     * none. A view that is not a group skips the loop.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Edits one row of the profile in its dialog. */
    private static void edit(CompleteProfileActivity profile, int row, String value) {
        click(profile, row);
        // Fills the first EditText found in the newest dialog, then presses that dialog's positive
        // button.
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(value);
        confirmDialog();
    }

    private CompleteProfileActivity openProfile(PlayActivity play) throws Exception {
        click(play, R.id.complete_profile);
        return next(play, CompleteProfileActivity.class);
    }

    @Test
    public void completeProfileCreatesThenUpdatesTheUserDocument() throws Exception {
        String email = newAccount();
        UserProfile cached = new UserProfile();
        cached.setNickname("Cached");
        // The nickname is cached before sign-in. The new account has no document yet, so the
        // profile screen shows the cached value.
        Constants.setUserProfile(context, cached);
        PlayActivity play = signedIn(email);
        CompleteProfileActivity profile = openProfile(play);
        assertEquals("Cached", text(profile, R.id.nickname_text));
        assertEquals(email, text(profile, R.id.email_text));

        edit(profile, R.id.nickname_layout, "Ace");
        edit(profile, R.id.age_layout, "30");
        edit(profile, R.id.gender_layout, "F");
        edit(profile, R.id.phone_layout, "5550100");
        ((CountryCodePicker) profile.findViewById(R.id.nationality_text)).setCountryForNameCode("FR");
        click(profile, R.id.save_btn);
        assertEquals(string(R.string.successfully_saved), toast());
        UserProfile saved = document(email);
        assertEquals("Ace", saved.nickname);
        assertEquals("30", saved.age);
        assertEquals("F", saved.gender);
        assertEquals("5550100", saved.phone);
        assertEquals("France", saved.nationality);

        // The cache is reset to the old nickname, yet the screen shows the saved one. Once the
        // document exists, it wins over the cache.
        Constants.setUserProfile(context, cached);
        profile = openProfile(play);
        assertEquals("Ace", text(profile, R.id.nickname_text));
        assertEquals("France", ((CountryCodePicker) profile.findViewById(R.id.nationality_text))
                .getTextView_selectedCountry().getText().toString());
        edit(profile, R.id.nickname_layout, "Ace2");
        click(profile, R.id.save_btn);
        assertEquals(string(R.string.successfully_saved), toast());
        assertEquals("Ace2", document(email).nickname);
        // A save updates both the document and the local cache.
        assertEquals("Ace2", Constants.getUserProfile(context).nickname);
    }

    @Test
    public void deleteAccountNeedsThePasswordThenRemovesEverything() throws Exception {
        String email = newAccount();
        PlayActivity play = signedIn(email);
        // The document is created first so that the test can check deletion removes it.
        FirebaseFirestore.getInstance().collection("user").document(email).set(new UserProfile());
        click(play, R.id.delete_account);
        DeleteAccountActivity delete = next(play, DeleteAccountActivity.class);
        // An empty password is refused the same way as a wrong one, and the login stays.
        click(delete, R.id.delete_button);
        confirmDialog();
        assertEquals(string(R.string.please_enter_the_correct_password), toast());
        type(delete, R.id.password, "wrong1");
        click(delete, R.id.delete_button);
        confirmDialog();
        assertEquals(string(R.string.please_enter_the_correct_password), toast());
        assertTrue(Constants.isLogin(context));

        type(delete, R.id.password, "secret1");
        click(delete, R.id.delete_button);
        confirmDialog();
        assertEquals(string(R.string.successful_operation), toast());
        assertNull(document(email));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(Constants.isLogin(context));
        // After deletion the app returns to the launcher, which opens the login screen because no
        // login is stored.
        LoginActivity login = next(next(delete, LaunchActivity.class), LoginActivity.class);
        signIn(login, email, "secret1");
        // The deleted account can no longer sign in.
        assertTrue(toast().startsWith(string(R.string.authentication_failed)));
    }

    @Test
    public void signOutClearsTheLoginAndProfile() throws Exception {
        PlayActivity play = signedIn(newAccount());
        UserProfile cached = new UserProfile();
        cached.setNickname("Ace");
        Constants.setUserProfile(context, cached);
        // The flight count is set so that clearing it on sign-out can be seen.
        Constants.setNumOfFlight(context, 3);
        click(play, R.id.sign_out);
        // Sign-out clears the figures, the login flag and the cached profile, finishes the screen
        // and returns through the launcher.
        assertEquals(0, Constants.getNumOfFlight(context));
        assertFalse(Constants.isLogin(context));
        assertEquals("", Constants.getUserProfile(context).nickname);
        assertTrue(play.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        next(next(play, LaunchActivity.class), LoginActivity.class);
    }
}
