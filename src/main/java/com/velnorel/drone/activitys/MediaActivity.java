/*
 * Shows stored photos and videos in two list fragments declared in the layout. Two toggle buttons
 * act as a pair, so one list is visible at a time, starting with photos. Both fragments get the
 * same span count, the second one is marked for videos, and both rescan their files each time the
 * screen resumes.
 */
package com.velnorel.drone.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.velnorel.drone.BaseSensorLandscapeActivity;
import com.velnorel.drone.R;
import com.velnorel.drone.media_file_list_fragment.MediaFileListFragment;

public class MediaActivity extends BaseSensorLandscapeActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private ToggleButton mAlbumPhotoBtn, mAlbumVideoBtn;
    private MediaFileListFragment mPhotoFragment, mVideoFragment;
    private View mBackBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_media);
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mBackBtn.setVisibility(View.VISIBLE);

        mAlbumPhotoBtn = findViewById(R.id.album_photo_btn);
        mAlbumPhotoBtn.setOnCheckedChangeListener(this);
        mAlbumVideoBtn = findViewById(R.id.album_video_btn);
        mAlbumVideoBtn.setOnCheckedChangeListener(this);

        // Both fragments come from the layout, so these lookups rely on the two ids existing in
        // fragment_media.
        mPhotoFragment = (MediaFileListFragment) getSupportFragmentManager().findFragmentById(R.id.photo_fragment);
        mVideoFragment = (MediaFileListFragment) getSupportFragmentManager().findFragmentById(R.id.video_fragment);
        mPhotoFragment.setSpanCount(5);
        mVideoFragment.setSpanCount(5);
        mVideoFragment.setIsVideo(true);

        getSupportFragmentManager().beginTransaction().show(mPhotoFragment).hide(mVideoFragment).commit();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Tapping the checked toggle leaves it checked, so one list always has its toggle.
        if (!isChecked && !mAlbumPhotoBtn.isChecked() && !mAlbumVideoBtn.isChecked()) {
            compoundButton.setChecked(true);
            return;
        }
        switch (compoundButton.getId()) {
            case R.id.album_photo_btn: {
                if (isChecked) {
                    getSupportFragmentManager().beginTransaction().show(mPhotoFragment).hide(mVideoFragment).commit();
                    // Unchecking the other toggle calls back into this method with isChecked
                    // false. The guard passes because this toggle is already checked, and the
                    // false branch does nothing, so the chain stops there.
                    mAlbumVideoBtn.setChecked(false);
                }
                break;
            }
            case R.id.album_video_btn: {
                if (isChecked) {
                    getSupportFragmentManager().beginTransaction().show(mVideoFragment).hide(mPhotoFragment).commit();
                    mAlbumPhotoBtn.setChecked(false);
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescanning on every resume picks up files added while the screen was in the background.
        discoverFile();
    }

    public void discoverFile() {
        mPhotoFragment.discoverFile();
        mVideoFragment.discoverFile();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn: {
                finish();
                break;
            }
        }
    }
}
