/*
 * Hosts the app's main screen, where three toggle buttons act as a tab bar that switches between
 * the home area and two layout-declared fragments by showing or hiding them. On every resume it
 * reconciles the locally stored flight counters with a Firestore document in the "user" collection
 * keyed by the signed-in email, uploading or downloading depending on which duration is larger.
 * The play button asks for runtime permissions before initialising devices and opening the control
 * screen, and those devices are released in onDestroy. Choosing a different language saves the
 * locale and recreates this activity.
 */
package com.velnorel.drone.play_activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.velnorel.drone.BaseActivity;
import com.velnorel.drone.Constants;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.FirebaseTaskWrap;
import com.velnorel.drone.R;
import com.velnorel.drone.activitys.ControlActivity;
import com.velnorel.drone.activitys.IntroductionActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PlayActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "PlayActivity";
    private Fragment mUserFragment;
    private TextView mPlayUserText;
    private TextView mPlayHomeText;
    private View mRootView;
    private View mPlayBtn;
    private View mHelpBtn;
    private View mPlayContainer;
    private TextView mAppVersionText;
    private ToggleButton mHomeBtn;
    private ToggleButton mUserBtn;
    private ToggleButton mAlbumBtn;
    private Fragment mMediaFragment;
    private View mLanguageList;
    private TextView mLanguagechinese;
    private TextView mLanguageenglish;
    private TextView mCurrentLanguage;
    /**
     * Captured once in onCreate, so a sign-in that happens while this instance is alive is not
     * seen by the flight sync until the activity is recreated.
     */
    private FirebaseUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the platform rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        setContentView(R.layout.activity_play);
        initView();
        // Both fragments come from the layout, so they already exist after initView; hiding them
        // leaves the home area visible as the starting tab.
        getSupportFragmentManager().beginTransaction()
                .hide(mUserFragment)
                .hide(mMediaFragment)
                .commit();
        mAppVersionText.setText("V" + getVersionName(this));
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // A saved locale takes priority; the device default is used only when nothing has been
        // saved.
        Locale locale = Constants.loadLocale(this);
        String language = Locale.getDefault().getLanguage();
        if (locale != null) {
            language = locale.getLanguage();
        }

        // The check is a substring match, so any language code containing "zh" shows the Chinese
        // label and every other language shows the English one.
        if (language.contains("zh")) {
            mCurrentLanguage.setText(mLanguagechinese.getText());
        } else {
            mCurrentLanguage.setText(mLanguageenglish.getText());
        }
    }

    private void initView() {
        mRootView = findViewById(R.id.root_view);
        mPlayContainer = findViewById(R.id.play_container);
        mPlayBtn = findViewById(R.id.play_btn);
        mPlayBtn.setOnClickListener(this);
        mHelpBtn = findViewById(R.id.help_btn);
        mHelpBtn.setOnClickListener(this);
        mAppVersionText = findViewById(R.id.app_version);
        mHomeBtn = findViewById(R.id.home_btn);
        mHomeBtn.setOnCheckedChangeListener(this);
        mAlbumBtn = findViewById(R.id.album_btn);
        mAlbumBtn.setOnCheckedChangeListener(this);
        mUserBtn = findViewById(R.id.user_btn);
        mUserBtn.setOnCheckedChangeListener(this);
        // These fragments are declared in the layout rather than added in code, so every later
        // show or hide transaction depends on these ids resolving.
        mUserFragment = getSupportFragmentManager().findFragmentById(R.id.user_fragment);
        mMediaFragment = getSupportFragmentManager().findFragmentById(R.id.media_fragment);

        mLanguageList = findViewById(R.id.language_list);
        mLanguagechinese = findViewById(R.id.language_chinese);
        mLanguagechinese.setOnClickListener(this);
        mLanguageenglish = findViewById(R.id.language_english);
        mLanguageenglish.setOnClickListener(this);
        mCurrentLanguage = findViewById(R.id.current_language);
        mCurrentLanguage.setOnClickListener(this);

        mPlayHomeText = findViewById(R.id.play_home_text);
        mPlayUserText = findViewById(R.id.play_user_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_btn:
                startControlActivity();
                break;
            case R.id.help_btn:
                startActivity(new Intent(this, IntroductionActivity.class));
                break;
            case R.id.language_chinese:
                setLanguage(Locale.CHINESE);
                break;
            case R.id.language_english:
                setLanguage(Locale.ENGLISH);
                break;
            case R.id.current_language:
                int visibility = View.INVISIBLE;
                // Any state other than VISIBLE, including GONE, counts as hidden, so a tap always
                // flips the list between VISIBLE and INVISIBLE.
                if (mLanguageList.getVisibility() != View.VISIBLE)
                    visibility = View.VISIBLE;
                mLanguageList.setVisibility(visibility);
                break;
        }
    }

    /**
     * Requests audio and storage permissions through Acp; devices are initialised and the control
     * screen opened only in the granted callback, and a denial leaves the user on this screen.
     */
    private void startControlActivity() {
        Acp acp = Acp.getInstance(this);
        AcpOptions options = new AcpOptions.Builder(this)
                .setPermissions(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .build();
        acp.request(options, new AcpListener() {
            @Override
            public void onGranted() {
                // The devices set up here are released in onDestroy, which ties their lifetime to
                // this activity.
                DevicesUtil.initDevices(getApplicationContext());
                Intent intent = new Intent(PlayActivity.this, ControlActivity.class);
                startActivity(intent);
            }

            @Override
            public void onDenied(List<String> permissions) {

            }
        });

    }

    /**
     * Requests storage access and, only once it is granted, asks the media fragment to scan for
     * files, which requires the layout's media fragment to be a MediaFragment.
     */
    private void checkIfHasStoragePermissions() {
        Acp acp = Acp.getInstance(this);
        acp.request(new AcpOptions.Builder(this)
                .setPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .build(), new AcpListener() {
            @Override
            public void onGranted() {
                ((MediaFragment) mMediaFragment).discoverFile();
            }

            @Override
            public void onDenied(List<String> permissions) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the control screen picks up any flights recorded
        // there.
        checkIfNeedUpdateFlightStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Does nothing when signed out or when both local counters equal the values last recorded as
     * uploaded. Otherwise it reads the user's document: an existing one is cached locally and
     * merged through syncFlightStatus, while a missing one is created through
     * initFlightStatusDocument. For example, a local duration of 120 against an uploaded value of
     * 90 triggers the read even if the flight counts match.
     */
    public void checkIfNeedUpdateFlightStatus() {

        if (currentUser == null) {
            return;
        }

        // Read once and captured as finals so the asynchronous callback compares against the
        // values that triggered the fetch, even if the stored counters change meanwhile.
        final int flightDuration = Constants.getFlightDuration(this);
        final int numOfFlight = Constants.getNumOfFlight(this);
        int uploadedFlightDuration = Constants.getUploadedFlightDuration(this);
        int uploadedNumOfFlight = Constants.getUploadedNumOfFlight(this);

        if (!(uploadedFlightDuration == flightDuration && uploadedNumOfFlight == numOfFlight)) {

            FirebaseFirestore db = FirebaseFirestore.getInstance();
            FirebaseTaskWrap<DocumentSnapshot> documentSnapshotFirebaseTaskWrap = new FirebaseTaskWrap<>(db.collection("user").document(currentUser.getEmail()).get());
            documentSnapshotFirebaseTaskWrap.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            UserProfile userProfile = document.toObject(UserProfile.class);
                            if (userProfile != null) {
                                Constants.setUserProfile(getApplicationContext(), userProfile);
                            }
                            syncFlightStatus(userProfile, flightDuration, numOfFlight);
                        } else {
                            initFlightStatusDocument(flightDuration, numOfFlight);
                            Log.d(TAG, "Create document");
                        }
                    } else {
                        Log.d(TAG, "get failed with ", task.getException());
                    }
                }
            });
            // No timeout callback is supplied here, so a slow read gives the user no feedback,
            // unlike the password-reset flow.
            documentSnapshotFirebaseTaskWrap.timeOut(30, null);
        }
    }

    /**
     * Only the durations are compared, and the flight count simply travels with whichever side
     * wins. A local duration of 300 against a remote 200 uploads both local values and marks them
     * as uploaded on success. A local 150 against a remote 200, or an equal duration, overwrites
     * both local counters with the remote ones.
     */
    private void syncFlightStatus(UserProfile userProfile, final int flightDuration, final int numOfFlight) {
        if (flightDuration > userProfile.flightDuration) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("flightDuration", flightDuration);
            map.put("numberOfFlights", numOfFlight);
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // update() changes only these two fields and leaves the rest of the stored profile
            // untouched.
            db.collection("user")
                    .document(currentUser.getEmail())
                    .update(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                // Recording the uploaded values makes the next resume see matching
                                // counters and skip the network read.
                                Constants.setUploadedFlightDuration(getApplicationContext(), flightDuration);
                                Constants.setUploadedNumOfFlight(getApplicationContext(), numOfFlight);
                            }
                        }
                    });
        } else {
            Constants.setFlightDuration(getApplicationContext(), userProfile.flightDuration);
            Constants.setNumOfFlight(getApplicationContext(), userProfile.numberOfFlights);
        }
    }

    /**
     * Builds the new document from the locally cached profile with the email and current counters
     * filled in; set() writes the whole object, and only a successful write marks the counters as
     * uploaded.
     */
    private void initFlightStatusDocument(final int flightDuration, final int numOfFlight) {
        UserProfile userProfile = Constants.getUserProfile(getApplicationContext());
        userProfile.setEmail(currentUser.getEmail());
        userProfile.flightDuration = flightDuration;
        userProfile.numberOfFlights = numOfFlight;
        FirebaseFirestore.getInstance()
                .collection("user")
                .document(currentUser.getEmail())
                .set(userProfile)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Constants.setUploadedFlightDuration(getApplicationContext(), flightDuration);
                            Constants.setUploadedNumOfFlight(getApplicationContext(), numOfFlight);
                        }
                    }
                });
    }

    /**
     * The cancel button has no listener and only dismisses; the positive button opens the system
     * location settings screen.
     */
    private void showOpenGPSDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.open_location))
                .setMessage(getString(R.string.we_need_to_known_the_devices_you_connectting_to))
                .setNegativeButton(getString(R.string.cancel),null).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Reports location as available when either the GPS or the network provider is enabled; both
     * must be off for false.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); // GPS定位设备
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); // 网络定位设备
        if (gps || network) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DevicesUtil.releaseDevices();
    }

    /**
     * Returns null when the package lookup throws, after printing the stack trace.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking one tab unchecks the other two, which calls this method again with isChecked
        // false. For the home and user buttons that second call does nothing, but unchecking the
        // album button restores the launcher background, so moving from the album tab to any other
        // tab always resets the background.
        switch (buttonView.getId()) {
            case R.id.home_btn:
                if (isChecked) {
                    getSupportFragmentManager().beginTransaction()
                            .hide(mUserFragment)
                            .hide(mMediaFragment)
                            .commit();
                    mPlayUserText.setTextColor(getResources().getColor(R.color.play_text_normal));
                    mPlayHomeText.setTextColor(getResources().getColor(R.color.play_text_selected));
                    mUserBtn.setChecked(false);
                    mAlbumBtn.setChecked(false);
                    mPlayContainer.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.user_btn:
                if (isChecked) {
                    getSupportFragmentManager().beginTransaction()
                            .show(mUserFragment)
                            .hide(mMediaFragment)
                            .commit();
                    mPlayUserText.setTextColor(getResources().getColor(R.color.play_text_selected));
                    mPlayHomeText.setTextColor(getResources().getColor(R.color.play_text_normal));
                    mHomeBtn.setChecked(false);
                    mAlbumBtn.setChecked(false);
                    mPlayContainer.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.album_btn:
                if (isChecked) {
                    // The permission request is asynchronous, so the media fragment is shown at
                    // once and its file scan only starts later, if access is granted.
                    checkIfHasStoragePermissions();
                    getSupportFragmentManager().beginTransaction()
                            .show(mMediaFragment)
                            .hide(mUserFragment)
                            .commit();
                    mPlayUserText.setTextColor(getResources().getColor(R.color.play_text_normal));
                    mPlayHomeText.setTextColor(getResources().getColor(R.color.play_text_normal));
                    mUserBtn.setChecked(false);
                    mHomeBtn.setChecked(false);
                    mPlayContainer.setVisibility(View.INVISIBLE);
                    // The album tab swaps the background image for a flat grey, which the else
                    // branch undoes when the tab loses its check.
                    mRootView.setBackgroundColor(Color.rgb(75,75,75));
                }else {
                    mRootView.setBackgroundResource(R.drawable.launcher_activity_background);
                }
                break;
        }
    }

    /**
     * A saved locale of null never equals the chosen one, so the first selection always saves and
     * restarts. The new instance reads the saved locale in onCreate, and finish() removes the old
     * screen so only one copy stays on the back stack.
     */
    private void setLanguage(Locale locale) {
        Locale oldLocale = Constants.loadLocale(this);
        if (!Objects.equals(oldLocale, locale)) {
            Constants.saveLocale(this, locale);
            startActivity(new Intent(this, PlayActivity.class));
            finish();
        }
    }
}
