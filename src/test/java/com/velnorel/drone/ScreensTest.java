/*
 * Robolectric tests of the login and start screens. They cover switching the app language, which
 * restarts the screen with new text while keeping the chosen form, and the start screen's home,
 * user and album tabs. They also cover the help, contact and agreement screens and the login
 * form's clear and show-password buttons. visible checks a view's own flag, while isShown, used
 * for fragments, also needs every ancestor visible. pickerLanguage reads the language the country
 * picker applies.
 */
package com.velnorel.drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.velnorel.drone.activitys.ContactUsActivity;
import com.velnorel.drone.activitys.IntroductionActivity;
import com.velnorel.drone.activitys.LoginActivity;
import com.velnorel.drone.activitys.WebViewHelpActivity;
import com.velnorel.drone.play_activity.CompleteProfileActivity;
import com.velnorel.drone.play_activity.PlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the view's own flag counts, so a view inside a hidden parent still reads as visible.
     */
    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static CountryCodePicker.Language pickerLanguage(LoginActivity login) {
        return ((CountryCodePicker) login.findViewById(R.id.login_country_picker)).getLanguageToApply();
    }

    @Test
    public void loginScreenSwitchesLanguageAndKeepsTheForm() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        assertEquals("Log in", text(login, R.id.login_btn));
        click(login, R.id.current_language);
        assertTrue(visible(login, R.id.language_list));
        // A second click on the current language closes the list it opened.
        click(login, R.id.current_language);
        assertFalse(visible(login, R.id.language_list));

        // Switching to the register form first lets the test check that the form survives the
        // language restart.
        click(login, R.id.go_to_register_btn);
        click(login, R.id.language_chinese);
        // Choosing a different language finishes this screen, stores the locale and starts a new
        // login screen.
        assertTrue(login.isFinishing());
        assertEquals(Locale.CHINESE, Constants.loadLocale(context));
        LoginActivity chinese = next(login, LoginActivity.class);
        assertEquals("注册", text(chinese, R.id.register_btn));
        assertEquals("中文", text(chinese, R.id.current_language));
        assertTrue(visible(chinese, R.id.register_btn));
        assertFalse(visible(chinese, R.id.login_btn));
        // The country picker follows the app language, including the placeholder text of its
        // country field.
        assertEquals(CountryCodePicker.Language.CHINESE_SIMPLIFIED, pickerLanguage(chinese));
        assertEquals("选择国家或地区", ((CountryCodePicker) chinese.findViewById(R.id.login_country_picker))
                .getTextView_selectedCountry().getText().toString());

        // A screen created afterwards also uses the stored language, not only the restarted one.
        CompleteProfileActivity profile = Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
        assertEquals("保存", text(profile, R.id.save_btn));

        // Picking the language already in use neither finishes the screen nor starts another.
        click(chinese, R.id.language_chinese);
        assertFalse(chinese.isFinishing());
        assertNull(shadowOf(chinese).getNextStartedActivity());

        // A fresh launch still reads the stored Chinese choice. Switching back to English restarts
        // into English labels and picker language.
        LoginActivity later = launch(LoginActivity.class);
        assertEquals("登录", text(later, R.id.login_btn));
        click(later, R.id.language_english);
        LoginActivity english = next(later, LoginActivity.class);
        assertEquals("Log in", text(english, R.id.login_btn));
        assertEquals(CountryCodePicker.Language.ENGLISH, pickerLanguage(english));
    }

    @Test
    public void startScreenSwitchesLanguageAndTabs() throws Exception {
        PlayActivity play = skipToStart();
        assertEquals("V1.0", text(play, R.id.app_version));
        assertTrue(visible(play, R.id.play_container));
        // The user fragment starts hidden, and the home container is what shows.
        assertFalse(play.findViewById(R.id.user_fragment).isShown());

        // Each tab shows its own view and hides the others. The selected tab's label takes
        // play_text_selected, while a label left behind reverts to play_text_normal.
        click(play, R.id.user_btn);
        assertTrue(play.findViewById(R.id.user_fragment).isShown());
        assertFalse(play.findViewById(R.id.media_fragment).isShown());
        assertFalse(visible(play, R.id.play_container));
        int selected = context.getColor(R.color.play_text_selected);
        assertEquals(selected, ((TextView) play.findViewById(R.id.play_user_text)).getCurrentTextColor());
        click(play, R.id.album_btn);
        assertTrue(play.findViewById(R.id.media_fragment).isShown());
        assertFalse(play.findViewById(R.id.user_fragment).isShown());
        assertEquals(context.getColor(R.color.play_text_normal),
                ((TextView) play.findViewById(R.id.play_user_text)).getCurrentTextColor());
        click(play, R.id.home_btn);
        assertTrue(visible(play, R.id.play_container));
        assertFalse(play.findViewById(R.id.media_fragment).isShown());
        assertEquals(selected, ((TextView) play.findViewById(R.id.play_home_text)).getCurrentTextColor());

        // Choosing Chinese from the language list restarts the start screen; choosing English from
        // the new one restarts it again with the English label.
        click(play, R.id.current_language);
        click(play, R.id.language_chinese);
        PlayActivity chinese = next(play, PlayActivity.class);
        assertEquals("开始", text(chinese, R.id.play_btn));
        assertEquals("中文", text(chinese, R.id.current_language));
        click(chinese, R.id.language_english);
        assertEquals("Play", text(next(chinese, PlayActivity.class), R.id.play_btn));
    }

    @Test
    public void helpContactAndAgreementScreensOpenAndClose() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.login_agreement_text);
        WebViewHelpActivity agreement = next(login, WebViewHelpActivity.class);
        // The agreement link loads the bundled user_agreement.html asset into the web view.
        assertEquals("file:///android_asset/user_agreement.html",
                shadowOf((WebView) agreement.findViewById(R.id.web_view)).getLastLoadedUrl());
        click(agreement, R.id.back_btn);
        assertTrue(agreement.isFinishing());

        // The agreement screen has finished, so the login screen handles the skip button and opens
        // the start screen.
        click(login, R.id.skip_login_btn);
        PlayActivity play = next(login, PlayActivity.class);
        // Parallel arrays: button i must open screens[i], and help and beginner guide both lead to
        // the introduction screen. asSubclass narrows each Class<?> to an Activity subtype,
        // checked at run time.
        int[] buttons = {R.id.help_btn, R.id.beginner_guide, R.id.contact_us};
        Class<?>[] screens = {IntroductionActivity.class, IntroductionActivity.class, ContactUsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(play, buttons[i]);
            Activity screen = next(play, screens[i].asSubclass(Activity.class));
            click(screen, R.id.back_btn);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void loginFormHelpers() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // Each pair is an input and its clear button; typing and then clearing must leave the
        // input empty.
        int[][] fields = {{R.id.email_edit_text, R.id.clear_email_text},
                {R.id.password_edit_text, R.id.clear_password_text},
                {R.id.confirm_password_edit_text, R.id.clear_confirm_password_text}};
        for (int[] field : fields) {
            type(login, field[0], "text");
            click(login, field[1]);
            assertEquals("", text(login, field[0]));
        }
        // Each pair is a password input and its eye button. The first click makes the text
        // visible, and the second restores the hidden password type.
        int[][] eyes = {{R.id.password_edit_text, R.id.show_password_text},
                {R.id.confirm_password_edit_text, R.id.show_confirm_password_text}};
        for (int[] eye : eyes) {
            click(login, eye[1]);
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                    ((EditText) login.findViewById(eye[0])).getInputType());
            click(login, eye[1]);
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    ((EditText) login.findViewById(eye[0])).getInputType());
        }
        // The two links swap between the login and register forms, showing one button and hiding
        // the other.
        click(login, R.id.go_to_register_btn);
        assertTrue(visible(login, R.id.register_btn));
        assertFalse(visible(login, R.id.login_btn));
        click(login, R.id.go_to_login_btn);
        assertTrue(visible(login, R.id.login_btn));
        assertFalse(visible(login, R.id.register_btn));
    }
}
