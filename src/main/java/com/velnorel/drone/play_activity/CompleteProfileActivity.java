/*
 * Shows the signed-in user's profile fields and lets each be edited in a small dialog or in the
 * country picker. It writes them to the Firestore "user" collection under the user's email.
 * Loading starts in onCreate: it first fills the screen from the locally stored profile, then
 * replaces that with the Firestore document when one exists and caches it locally. Saving needs a
 * loaded snapshot, then either updates the existing document or creates it. Each request records
 * its start time and its Task. A one-second ticker, running between onResume and onPause, drops a
 * request after 30 seconds, and completion callbacks ignore any Task that is no longer the current
 * one.
 */
package com.velnorel.drone.play_activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hbb20.CountryCodePicker;
import com.velnorel.drone.Constants;
import com.velnorel.drone.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for every row and button wired in initView.
 */
public class CompleteProfileActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "CompleteProfile";

    private Button mBackBtn;
    private View mNicknameLayout;
    private TextView mNicknameText;
    private View mAgeLayout;
    private TextView mAgeText;
    private View mGenderLayout;
    private TextView mGenderText;
    private View mPhoneLayout;
    private TextView mPhoneText;
    private View mEmailLayout;
    private TextView mEmailText;
    private View mNationalityLayout;
    private CountryCodePicker mNationalityText;
    private Button mSaveBtn;
    private Button mCancelBtn;
    private FirebaseFirestore mFirestore;
    /**
     * Snapshot from the last successful load. While it is null, Save starts a reload instead of
     * writing.
     */
    private DocumentSnapshot document;
    private String email;
    private View mProgressBar;
    /**
     * Start time in milliseconds of the save being timed; 0 means none is being timed.
     */
    private long startUpdateTime;
    /**
     * Start time in milliseconds of the load being timed; 0 means none, so the ticker skips it.
     */
    private long startGetUserProfileTime;
    private static final long TASK_TIMEOUT = 30 * 1000;//30s
    private Disposable countTimeTask;
    /**
     * Latest save Task. Its listener acts only while the finished task is still this one, so
     * setting this to null makes a late result be ignored.
     */
    private Task<Void> currentUpdateTask;
    /**
     * Latest load Task, compared by identity in the load callback in the same way.
     */
    private Task currentGetUserProfileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_complete_profile);

        initView();
        mFirestore = FirebaseFirestore.getInstance();
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            email = currentUser.getEmail();
        }
        if (email == null) {
            email = "";
        }
        // Without an email there is no document to load or save, as without a signed-in user.
        if (email.isEmpty()) {
            Toast.makeText(this, R.string.not_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The cached profile fills the screen before Firestore answers. Its email is forced to the
        // signed-in address.
        UserProfile userProfile = Constants.getUserProfile(this);
        userProfile.setEmail(email);
        Locale locale = Constants.loadLocale(this);
        String languageAtSystem = Locale.getDefault().getLanguage();
        String languageUsedByApp;
        if (locale != null) {
            languageUsedByApp = locale.getLanguage();
        } else {
            languageUsedByApp = languageAtSystem;
        }
        // This uses contains rather than equals, so any language code containing "zh" picks
        // simplified Chinese; every other language falls back to English.
        if (languageUsedByApp.contains("zh")) {
            mNationalityText.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_SIMPLIFIED);
        } else {
            mNationalityText.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
        }
        // After the language, which re-renders the picker's text.
        setUserProfile(userProfile);

        getUserProfile();
    }

    private void getUserProfile() {
        startGetUserProfileTime = System.currentTimeMillis();
        // The document id is the signed-in email; onCreate leaves the screen when there is none.
        currentGetUserProfileTask = mFirestore.collection("user").document(email).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // ignore results of cancelled or superseded requests
                if (currentGetUserProfileTask != task) {
                    return;
                }
                // On failure, document keeps its previous value, null at first. For a missing
                // document, it holds a snapshot whose exists() is false, which later sends Save
                // down the set path.
                if (task.isSuccessful()) {
                    document = task.getResult();
                    if (document.exists()) {
                        UserProfile userProfile = document.toObject(UserProfile.class);
                        if (userProfile != null) {
                            setUserProfile(userProfile);
                            Constants.setUserProfile(getApplicationContext(), userProfile);
                        }
                    } else {
                        Log.d(TAG, "No such document");
                    }
                } else {
                    Log.d(TAG, "get failed with ", task.getException());
                }
                // Clearing the start time, whatever the outcome, keeps the ticker from reporting a
                // timeout for a load that has already finished.
                startGetUserProfileTime = 0;
            }
        });
    }

    /**
     * Reads the profile's fields directly. Nationality is written into the picker's text view as
     * plain text rather than by selecting a country.
     */
    private void setUserProfile(UserProfile userProfile) {
        mNicknameText.setText(userProfile.nickname);
        mAgeText.setText(userProfile.age);
        mGenderText.setText(userProfile.gender);
        mPhoneText.setText(userProfile.phone);
        mEmailText.setText(userProfile.email);
        mNationalityText.getTextView_selectedCountry().setText(userProfile.nationality);
    }

    private void initView() {
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mNicknameLayout = findViewById(R.id.nickname_layout);
        mNicknameLayout.setOnClickListener(this);
        mNicknameText = findViewById(R.id.nickname_text);
        mAgeLayout = findViewById(R.id.age_layout);
        mAgeLayout.setOnClickListener(this);
        mAgeText = findViewById(R.id.age_text);
        mGenderLayout = findViewById(R.id.gender_layout);
        mGenderLayout.setOnClickListener(this);
        mGenderText = findViewById(R.id.gender_text);
        mPhoneLayout = findViewById(R.id.phone_layout);
        mPhoneLayout.setOnClickListener(this);
        mPhoneText = findViewById(R.id.phone_text);
        mEmailLayout = findViewById(R.id.email_layout);
        mEmailLayout.setOnClickListener(this);
        mEmailText = findViewById(R.id.email_text);
        mNationalityLayout = findViewById(R.id.nationality_layout);
        mNationalityLayout.setOnClickListener(this);
        mNationalityText = findViewById(R.id.nationality_text);
        mSaveBtn = findViewById(R.id.save_btn);
        mSaveBtn.setOnClickListener(this);
        mCancelBtn = findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(this);
        mProgressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.age_layout:
                showEditTextDialog(mAgeText, InputType.TYPE_CLASS_NUMBER);
                break;
            case R.id.gender_layout:
                showEditTextDialog(mGenderText, InputType.TYPE_CLASS_TEXT);
                break;
            case R.id.nationality_layout:
                mNationalityText.launchCountrySelectionDialog();
                break;
            case R.id.phone_layout:
                showEditTextDialog(mPhoneText, InputType.TYPE_CLASS_PHONE);
                break;
            case R.id.nickname_layout:
                showEditTextDialog(mNicknameText, InputType.TYPE_CLASS_TEXT);
                break;
            case R.id.save_btn:
                // Without a snapshot it is unknown whether to update or create the document, so a
                // fresh load starts and the user is asked to retry.
                if (document == null) {
                    getUserProfile();
                    Toast.makeText(this, R.string.syncing_data_please_try_again_later, Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgressBar();
                // Built from the on-screen texts. It is written on the create path and, on
                // success, becomes the new local cache.
                final UserProfile userProfile = new UserProfile();
                userProfile.setNickname(mNicknameText.getText().toString());
                userProfile.setAge(mAgeText.getText().toString());
                userProfile.setGender(mGenderText.getText().toString());
                userProfile.setPhone(mPhoneText.getText().toString());
                userProfile.setEmail(mEmailText.getText().toString());
                userProfile.setNationality(mNationalityText.getTextView_selectedCountry().getText().toString());
                OnCompleteListener<Void> listener = new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // A save dropped by the ticker, a touch or onPause has currentUpdateTask
                        // set to null or replaced, so its result shows nothing.
                        if (task != currentUpdateTask) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            Toast.makeText(CompleteProfileActivity.this, R.string.successfully_saved, Toast.LENGTH_SHORT).show();
                            Constants.setUserProfile(getApplicationContext(), userProfile);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save) + task.getException(), Toast.LENGTH_SHORT).show();
                        }
                        hideProgressBar();
                        startUpdateTime = 0;
                    }
                };
                // update changes only these six fields of an existing document, while set below
                // writes the whole object and creates the document. document is not refreshed
                // after a save, so the chosen path follows the last load.
                if (document.exists()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("nickname", mNicknameText.getText().toString());
                    map.put("age", mAgeText.getText().toString());
                    map.put("gender", mGenderText.getText().toString());
                    map.put("phone", mPhoneText.getText().toString());
                    map.put("email", mEmailText.getText().toString());
                    map.put("nationality", mNationalityText.getTextView_selectedCountry().getText().toString());
                    // The timer starts just before the request, and the listener or the ticker
                    // resets it to 0.
                    startUpdateTime = System.currentTimeMillis();
                    // The document path is the signed-in email, while the stored email field comes
                    // from the on-screen text.
                    currentUpdateTask = mFirestore.collection("user").document(email).update(map).addOnCompleteListener(listener);

                } else {
                    startUpdateTime = System.currentTimeMillis();
                    currentUpdateTask = mFirestore.collection("user").document(email).set(userProfile).addOnCompleteListener(listener);
                }
                break;
            case R.id.cancel_btn:
            case R.id.back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // poll every second for requests that exceeded the timeout
        countTimeTask = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        long time = System.currentTimeMillis();
                        // With TASK_TIMEOUT at 30000 ms, a save started at time t times out on the
                        // first tick after t + 30000. cancelUpdateTask then zeroes the start time,
                        // so the message appears only once.
                        if (startUpdateTime != 0 && time - startUpdateTime > TASK_TIMEOUT) {
                            Toast.makeText(CompleteProfileActivity.this, R.string.connection_timed_out_please_check_network_settings, Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                            cancelUpdateTask();
                        }
                        // Same check for the load; cancelGetUserProfileTask zeroes its start time
                        // so this also fires once.
                        if (startGetUserProfileTime != 0 && time - startGetUserProfileTime > TASK_TIMEOUT) {
                            Toast.makeText(CompleteProfileActivity.this, R.string.connection_timed_out_please_check_network_settings, Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                            cancelGetUserProfileTask();
                        }
                    }
                });
    }

    /**
     * While the progress bar shows a save, this hides it and stops tracking that save. The write
     * itself is not stopped; only its result is ignored. It returns whether it did this, so
     * callers can swallow the event that triggered it.
     */
    private boolean ifNeedCancelTask() {
        if (isProgressBarShowing()) {
            hideProgressBar();
            cancelUpdateTask();
            return true;
        }
        return false;
    }

    /**
     * Dropping the reference makes the load callback ignore a later result. The request itself
     * keeps running.
     */
    private void cancelGetUserProfileTask() {
        startGetUserProfileTime = 0;
        currentGetUserProfileTask = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticker, and onResume makes a new one, so timeouts are only checked while the
        // screen is in front.
        if (countTimeTask != null) {
            countTimeTask.dispose();
        }
        // Leaving the screen abandons the load, and any save that is showing progress, as far as
        // this screen's callbacks are concerned.
        cancelGetUserProfileTask();
        ifNeedCancelTask();
    }

    @Override
    public void onBackPressed() {
        // During a save, the first Back only abandons the save; the next Back leaves the screen.
        if (ifNeedCancelTask()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Opens an empty input box with the given input type. OK copies its text into targetTextView,
     * even when empty, and Cancel changes nothing. Nothing is stored until Save is pressed.
     */
    public void showEditTextDialog(final TextView targetTextView, final int inputType) {
        FrameLayout container = new FrameLayout(this);
        container.setPadding(dp2px(25),dp2px(25),dp2px(25),dp2px(25));
        final EditText editText = new EditText(this);
        editText.setInputType(inputType);
        editText.setPadding(dp2px(10),dp2px(10),dp2px(10),dp2px(10));
        container.addView(editText);
        editText.setBackgroundResource(R.drawable.login_edit_text_bg);
        new AlertDialog.Builder(this)
                .setTitle(R.string.please_enter)
                .setView(container)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        targetTextView.setText(editText.getText());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch while a save shows progress abandons the save and is consumed, so no view on
        // the screen receives it.
        if (ifNeedCancelTask()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean isProgressBarShowing() {
        // Serves as the "save in progress" flag for ifNeedCancelTask, since only Save shows the
        // bar.
        return mProgressBar.getVisibility() == View.VISIBLE;
    }


    public void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (mProgressBar != null) {
            // INVISIBLE keeps the bar's layout space, so nothing around it shifts.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void cancelUpdateTask() {
        currentUpdateTask = null;
        startUpdateTime = 0;
    }

    private int dp2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 25 dp at density 2.0 gives
        // 50.5, which becomes 50, and 10 dp at density 1.5 gives 15.5, which becomes 15.
        return (int) (dpValue * scale + 0.5f);
    }
}
