/*
 * Runs the sign-in screen. It switches between a login panel and a register panel, checks the
 * email and password fields, and sends sign-in, account-creation and password-reset requests to
 * Firebase Authentication. Each request shows the progress bar, records its start time and keeps
 * its Task as the current one. Its completion listener acts only if that task is still current,
 * and a one-second ticker started in onResume drops any request that has run past 30 seconds. A
 * touch, a back press or a pause while the progress bar is visible drops all pending requests the
 * same way. Success sets the saved login flag and opens PlayActivity, and choosing a language
 * saves it and restarts this screen.
 */
package com.velnorel.drone.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.hbb20.CountryCodePicker;
import com.velnorel.drone.BaseActivity;
import com.velnorel.drone.Constants;
import com.velnorel.drone.R;
import com.velnorel.drone.play_activity.PlayActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private TextView mLoginTitle;
    private Group mLoginButtons;

    private TextView mGoToRegisterBtn, mGoToLoginBtn;
    private Group mRegisterButtons;
    private FirebaseAuth mAuth;
    private EditText mEmailEditText, mPasswordEditText, mConfirmPasswordEditText;
    private Button mRegisterBtn, mLoginBtn;
    private View mForgetPasswordButton;
    private View mSkipRegisterBtn, mSkipLoginBtn;
    private View mProgressBar;
    private View mRegisterTitle;
    private View mLanguageList;
    private TextView mLanguagechinese, mLanguageenglish, mCurrentLanguage;
    private ToggleButton mLoginAgreementToggle;
    private TextView mLoginAgreementText;
    private CountryCodePicker mCountryPicker;
    private View mClearEmailText, mClearPasswordText, mClearConfirmPasswordText;
    private ToggleButton mShowPasswordText, mShowConfirmPasswordText;
    /**
     * Start times are wall-clock milliseconds of the request in flight, and 0 means no request of
     * that kind is pending; the ticker reads them, and completion or cancellation resets them to
     * 0.
     */
    private long startSignInTime = 0;
    private long startRegisterTime = 0;
    private long startSendEmailTime = 0;

    /**
     * 30 000 ms. The ticker checks once a second and needs elapsed time strictly above this, so a
     * request started at t=1000 is first reported on a tick at or after t=31001, between 30 and
     * about 31 seconds in.
     */
    private final long TASK_TIMEOUT = 30 * 1000;//0.5 min
    /**
     * Holds the task most recently started for each kind of request; a completion from any other
     * task, including one whose reference was cleared by cancellation, fails the identity check
     * and is ignored.
     */
    private Task currentSendEmailTask;
    private Task currentSignInTask;
    private Task currentRegisterTask;
    /**
     * Handle for the timeout ticker, created in onResume and disposed in onPause so it only runs
     * while this screen is in front.
     */
    private Disposable countTimeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        initView();
        initText();

        // A language saved by setLanguage takes precedence over the device default. Any language
        // code containing "zh" then selects Chinese picker labels, and every other code falls back
        // to English.
        Locale locale = Constants.loadLocale(this);
        String language = Locale.getDefault().getLanguage();
        if (locale != null) {
            language = locale.getLanguage();
        }
        if (language.contains("zh")){
            mCountryPicker.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_SIMPLIFIED);
            mCurrentLanguage.setText(mLanguagechinese.getText());
        } else {
            mCountryPicker.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
            mCurrentLanguage.setText(mLanguageenglish.getText());
        }
        // Set after the language, which re-renders the picker; it shows placeholder text until a
        // country is chosen.
        mCountryPicker.getTextView_selectedCountry().setText(R.string.country_picker_default_text);
        // The "login" extra defaults to true, so the register panel opens only on an explicit
        // false, which setLanguage sends when the register panel was visible.
        if (!getIntent().getBooleanExtra("login", true)) {
            mRegisterButtons.setVisibility(View.VISIBLE);
            mLoginButtons.setVisibility(View.GONE);
        }

        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Looks up every view and registers this activity as the shared click and checked-change
     * listener, so onClick and onCheckedChanged tell the sources apart by view id.
     */
    private void initView() {
        mGoToRegisterBtn = findViewById(R.id.go_to_register_btn);
        mGoToRegisterBtn.setOnClickListener(this);
        mGoToLoginBtn = findViewById(R.id.go_to_login_btn);
        mGoToLoginBtn.setOnClickListener(this);

        mCountryPicker = findViewById(R.id.login_country_picker);

        mRegisterTitle = findViewById(R.id.register_title);
        mRegisterTitle.setOnClickListener(this);
        mLoginTitle = findViewById(R.id.login_title);

        mEmailEditText = findViewById(R.id.email_edit_text);
        mPasswordEditText = findViewById(R.id.password_edit_text);
        mConfirmPasswordEditText = findViewById(R.id.confirm_password_edit_text);
        mRegisterBtn = findViewById(R.id.register_btn);
        mRegisterBtn.setOnClickListener(this);
        mLoginBtn = findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(this);
        mSkipRegisterBtn = findViewById(R.id.skip_register_btn);
        mSkipRegisterBtn.setOnClickListener(this);
        mSkipLoginBtn = findViewById(R.id.skip_login_btn);
        mSkipLoginBtn.setOnClickListener(this);

        mProgressBar = findViewById(R.id.progressBar);

        mRegisterButtons = findViewById(R.id.register_buttons);
        mLoginButtons = findViewById(R.id.login_buttons);

        mForgetPasswordButton = findViewById(R.id.forget_password_button);
        mForgetPasswordButton.setOnClickListener(this);

        mLoginAgreementToggle = findViewById(R.id.login_agreement_toggle);
        mLoginAgreementToggle.setOnCheckedChangeListener(this);
        mLoginAgreementText = findViewById(R.id.login_agreement_text);
        mLoginAgreementText.setOnClickListener(this);

        mLanguageList = findViewById(R.id.language_list);
        mLanguagechinese = findViewById(R.id.language_chinese);
        mLanguagechinese.setOnClickListener(this);
        mLanguageenglish = findViewById(R.id.language_english);
        mLanguageenglish.setOnClickListener(this);
        mCurrentLanguage = findViewById(R.id.current_language);
        mCurrentLanguage.setOnClickListener(this);

        mClearEmailText = findViewById(R.id.clear_email_text);
        mClearEmailText.setOnClickListener(this);
        mClearPasswordText = findViewById(R.id.clear_password_text);
        mClearPasswordText.setOnClickListener(this);
        mClearConfirmPasswordText = findViewById(R.id.clear_confirm_password_text);
        mClearConfirmPasswordText.setOnClickListener(this);
        mShowPasswordText = findViewById(R.id.show_password_text);
        mShowPasswordText.setOnCheckedChangeListener(this);
        mShowConfirmPasswordText = findViewById(R.id.show_confirm_password_text);
        mShowConfirmPasswordText.setOnCheckedChangeListener(this);
    }

    /**
     * Builds the agreement sentence with the user-agreement and privacy-policy phrases shown in
     * the accent color. Each localized sentence must contain both phrases exactly as written,
     * because indexOf returns -1 for a missing phrase and the span range would then be invalid.
     */
    private void initText() {
        String text = getString(R.string.read_and_accept_user_agreement_and_privacy_policy);
        String userAgreement = getString(R.string.user_agreement);
        String privacyPolicy = getString(R.string.privacy_policy);
        int userAgreementStart = text.indexOf(userAgreement);
        int privacyPolicyStart = text.indexOf(privacyPolicy);
        SpannableString agreementText = new SpannableString(text);
        agreementText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)),
                userAgreementStart, userAgreementStart + userAgreement.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        agreementText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)),
                privacyPolicyStart, privacyPolicyStart + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mLoginAgreementText.setText(agreementText);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.go_to_register_btn: {
                mRegisterButtons.setVisibility(View.VISIBLE);
                mLoginButtons.setVisibility(View.GONE);
                break;
            }
            case R.id.go_to_login_btn: {
                mRegisterButtons.setVisibility(View.GONE);
                mLoginButtons.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.login_btn: {
                // The email is trimmed before the request, while the password is passed exactly as
                // typed, so spaces in it count.
                signIn(mEmailEditText.getText().toString().trim(), mPasswordEditText.getText().toString());
                break;
            }
            case R.id.register_btn: {
                register(mEmailEditText.getText().toString().trim(), mPasswordEditText.getText().toString(), mConfirmPasswordEditText.getText().toString());
                break;
            }
            // The reset flow checks only the email field itself instead of calling validateForm,
            // since no password is needed; an empty field stops at the required-text error before
            // the pattern is tried.
            case R.id.forget_password_button: {
                String email = mEmailEditText.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    mEmailEditText.setError(getString(R.string.required_input_text));
                    return;
                } else {
                    mEmailEditText.setError(null);
                }
                String check = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
                if (!email.matches(check)) {
                    mEmailEditText.setError(getString(R.string.required_input_email));
                    return;
                }
                showForgetPasswordDialog(email);
                break;
            }
            // Skipping opens PlayActivity without setting the login flag, and finish removes this
            // screen from the back stack.
            case R.id.skip_register_btn:
            case R.id.skip_login_btn: {
                startActivity(new Intent(this, PlayActivity.class));
                finish();
                break;
            }
            case R.id.login_agreement_text: {
                startActivity(new Intent(this, WebViewHelpActivity.class));
                break;
            }
            case R.id.language_chinese: {
                setLanguage(Locale.CHINESE);
                break;
            }
            case R.id.language_english: {
                setLanguage(Locale.ENGLISH);
                break;
            }
            case R.id.current_language: {
                // Toggles the language list; INVISIBLE rather than GONE keeps its layout space
                // while it is hidden.
                mLanguageList.setVisibility(mLanguageList.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                break;
            }
            case R.id.clear_email_text: {
                mEmailEditText.setText("");
                break;
            }
            case R.id.clear_password_text: {
                mPasswordEditText.setText("");
                break;
            }
            case R.id.clear_confirm_password_text: {
                mConfirmPasswordEditText.setText("");
                break;
            }
        }
    }

    /**
     * Does nothing when the chosen locale equals the saved one. Otherwise it saves the locale and
     * recreates this screen so resources load in the new language, passing whether the login panel
     * was showing so the same panel comes back.
     */
    private void setLanguage(Locale locale) {
        if (Objects.equals(Constants.loadLocale(this), locale)) {
            return;
        }
        Constants.saveLocale(this, locale);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("login", mLoginButtons.getVisibility() == View.VISIBLE);
        startActivity(intent);
        finish();
    }

    private void showForgetPasswordDialog(final String email) {
        // Asks for confirmation before sending; the negative button's handler is empty, so cancel
        // only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.reset_password)
                .setMessage(R.string.a_reset_password_link_will_be_sent_to_your_email_please_follow_the_steps_in_the_email)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResetPasswordEmail(email);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ticks every second and observes on the main thread, so the toasts and view changes below
        // run on the UI thread. Each kind of request is checked on its own; a timeout shows a
        // toast, hides the shared progress bar and clears that request so its later completion is
        // ignored.
        countTimeTask = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        long timeMillis = System.currentTimeMillis();
                        if (startSignInTime != 0 && timeMillis - startSignInTime > TASK_TIMEOUT) {
                            Toast.makeText(LoginActivity.this, R.string.connection_timed_out_please_check_network_settings, Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                            cancelSignInTask();
                        }
                        if (startRegisterTime != 0 && timeMillis - startRegisterTime > TASK_TIMEOUT) {
                            Toast.makeText(LoginActivity.this, R.string.connection_timed_out_please_check_network_settings, Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                            cancelRegisterTask();
                        }
                        if (startSendEmailTime != 0 && timeMillis - startSendEmailTime > TASK_TIMEOUT) {
                            Toast.makeText(LoginActivity.this, R.string.connection_timed_out_please_check_network_settings, Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                            cancelSendEmailTask();
                        }
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops any pending request and stops the ticker, so a request sent
        // after resuming gets a fresh start time.
        ifNeedCancelTask();
        if (countTimeTask != null) {
            countTimeTask.dispose();
        }
    }

    private void signIn(String email, String password) {
        // Stops before any network call when a field is invalid, leaving the errors set by
        // validateForm on the fields.
        if (!validateForm()) {
            return;
        }

        showProgressBar();
        startSignInTime = System.currentTimeMillis();
        currentSignInTask = mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull final Task<AuthResult> task) {
                        // If currentSignInTask is now null or a newer task, this request was
                        // cancelled or replaced, so its result is dropped and the progress bar is
                        // left to the current request.
                        if (task != currentSignInTask) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            onLogin();
                        } else {
                            // The failure toast appends the exception's string form to the
                            // message.
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.authentication_failed) + task.getException(),
                                    Toast.LENGTH_SHORT).show();
                        }
                        hideProgressBar();
                        // Clearing the start time keeps the ticker from reporting a timeout for a
                        // request that has already finished.
                        startSignInTime = 0;
                    }
                });
    }

    /**
     * Called only from the confirmation dialog, after onClick has checked the email. It tracks its
     * task and start time the same way signIn does.
     */
    private void sendResetPasswordEmail(String email) {
        showProgressBar();
        startSendEmailTime = System.currentTimeMillis();
        currentSendEmailTask = mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task != currentSendEmailTask) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            Toast.makeText(LoginActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, getString(R.string.send_fail) + task.getException(), Toast.LENGTH_SHORT).show();
                        }
                        hideProgressBar();
                        startSendEmailTime = 0;
                    }
                });
    }

    /**
     * Validation runs first, so field errors still show when the passwords also differ; the match
     * test is exact, with no trimming on either password.
     */
    private void register(String email, String password, String confirmPassword) {
        if (!validateForm()) {
            return;
        }
        if (!TextUtils.equals(password, confirmPassword)) {
            Toast.makeText(this, R.string.the_passwords_entered_twice_do_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressBar();
        startRegisterTime = System.currentTimeMillis();
        currentRegisterTask = mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task != currentRegisterTask) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            onLogin();
                        } else {
                            // An email that already has an account gets a message pointing the
                            // user to log in; any other failure shows the generic text with the
                            // exception.
                            if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                Toast.makeText(LoginActivity.this, R.string.this_email_address_has_already_been_used_to_create_an_account_please_log_in, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.authentication_failed) + task.getException(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        hideProgressBar();
                        startRegisterTime = 0;
                    }
                });
    }

    /**
     * Saves the logged-in flag before opening PlayActivity, and finishing removes this screen so
     * back does not return to it.
     */
    public void onLogin() {
        Constants.setIsLogin(this, true);
        startActivity(new Intent(this, PlayActivity.class));
        finish();
    }

    /**
     * Runs every check rather than stopping at the first, so all bad fields show their error
     * together. The email is trimmed for checking, as signIn and register receive it.
     */
    private boolean validateForm() {
        boolean valid = true;

        String email = mEmailEditText.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            mEmailEditText.setError(getString(R.string.required_input_text));
            valid = false;
        } else {
            mEmailEditText.setError(null);
        }
        String check = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
        // An empty email also fails this pattern, so its required-text error is replaced by the
        // format message. A filled but malformed email gets the format message, and a valid one
        // keeps the null error set above.
        if (!email.matches(check)) {
            mEmailEditText.setError(getString(R.string.required_input_email));
            valid = false;
        }

        String password = mPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(password)) {
            mPasswordEditText.setError(getString(R.string.required_input_text));
            valid = false;
        } else {
            mPasswordEditText.setError(null);
        }

        return valid;
    }

    public void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The visible progress bar serves as the flag for a request in flight, which ifNeedCancelTask
     * reads.
     */
    public boolean isProgressBarShowing() {
        return mProgressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // While a request is pending, the first back press only cancels it; a second press then
        // closes the screen.
        if (ifNeedCancelTask()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch while a request is pending cancels all requests and is consumed, so it never
        // reaches the views underneath.
        if (ifNeedCancelTask()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when it found the progress bar visible. It then hides the bar and clears
     * all three kinds of request, since they share that one bar.
     */
    private boolean ifNeedCancelTask() {
        if (isProgressBarShowing()) {
            hideProgressBar();
            cancelSignInTask();
            cancelRegisterTask();
            cancelSendEmailTask();
            return true;
        }
        return false;
    }

    /**
     * Cancelling only forgets the task and its start time; nothing here stops the underlying
     * request, and its completion is later ignored by the identity check.
     */
    private void cancelSignInTask() {
        currentSignInTask = null;
        startSignInTime = 0;
    }

    private void cancelRegisterTask() {
        currentRegisterTask = null;
        startRegisterTime = 0;
    }

    private void cancelSendEmailTask() {
        currentSendEmailTask = null;
        startSendEmailTime = 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.login_agreement_toggle: {
                // Unchecking the agreement disables both submit buttons and dims them to half
                // opacity; checking it restores both.
                if (!isChecked) {
                    mLoginBtn.setEnabled(false);
                    mLoginBtn.setAlpha(0.5f);
                    mRegisterBtn.setEnabled(false);
                    mRegisterBtn.setAlpha(0.5f);
                } else {
                    mLoginBtn.setEnabled(true);
                    mLoginBtn.setAlpha(1f);
                    mRegisterBtn.setEnabled(true);
                    mRegisterBtn.setAlpha(1f);
                }
                break;
            }
            case R.id.show_password_text: {
                // Both modes are text fields; only the password variation differs.
                mPasswordEditText.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            }
            case R.id.show_confirm_password_text: {
                // Same switch for the confirm field, driven by its own toggle.
                mConfirmPasswordEditText.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            }
        }
    }
}
