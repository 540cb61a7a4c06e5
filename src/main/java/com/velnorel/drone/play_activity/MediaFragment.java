/*
 * Hosts two media file lists, one for photos and one for videos, and switches between them with a
 * pair of toggle buttons that act as exclusive tabs. onCreateView wires both buttons to this
 * listener. onViewCreated looks up both list fragments, marks the second as the video list and
 * starts with photos shown. onCheckedChanged shows the list whose button was just checked and
 * hides the other, while discoverFile forwards a rescan to both lists.
 */
package com.velnorel.drone.play_activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velnorel.drone.R;
import com.velnorel.drone.media_file_list_fragment.MediaFileListFragment;

public class MediaFragment extends Fragment implements CompoundButton.OnCheckedChangeListener{

    public MediaFragment() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** 获取图片fragment*/
        mPhotoFragment = getFragmentManager().findFragmentById(R.id.photo_fragment);
        /** 获取视频fragment*/
        mVideoFragment = getFragmentManager().findFragmentById(R.id.video_fragment);

        /** 指定是视频还是图片*/
        ((MediaFileListFragment)mVideoFragment).setIsVideo(true);

        getFragmentManager().beginTransaction().show(mPhotoFragment).hide(mVideoFragment).commit();
    }

    private ToggleButton mAlbumPhotoBtn,mAlbumVideoBtn;
    private Fragment mPhotoFragment,mVideoFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, layout parameters set on the root of fragment_media are not applied.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_media, null);
        /** 初始化按钮*/
        mAlbumPhotoBtn = layout.findViewById(R.id.album_photo_btn);
        mAlbumPhotoBtn.setOnCheckedChangeListener(this);
        mAlbumVideoBtn = layout.findViewById(R.id.album_video_btn);
        mAlbumVideoBtn.setOnCheckedChangeListener(this);

        return layout;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Tapping the checked button leaves it checked, so one list always has its button.
        if (!isChecked && !mAlbumPhotoBtn.isChecked() && !mAlbumVideoBtn.isChecked()) {
            buttonView.setChecked(true);
            return;
        }

        switch (buttonView.getId()){
            case R.id.album_photo_btn: /** 图片按钮*/
                if (isChecked) {
                    getFragmentManager().beginTransaction().show(mPhotoFragment).hide(mVideoFragment).commit();
                    // Unchecking the video button re-enters this method with isChecked false;
                    // photo is already checked, so the guard passes and the video case does
                    // nothing.
                    mAlbumVideoBtn.setChecked(false);
                }
                break;
            case R.id.album_video_btn:
                // Unchecking a button by hand is undone above, so the visible list only changes
                // when the other one is checked.
                if (isChecked) {
                    getFragmentManager().beginTransaction().show(mVideoFragment).hide(mPhotoFragment).commit();
                    mAlbumPhotoBtn.setChecked(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both fragments are set in onViewCreated, so this must only be called after the view has been
     * created.
     */
    public void discoverFile() {
        ((MediaFileListFragment)mPhotoFragment).discoverFile();
        ((MediaFileListFragment)mVideoFragment).discoverFile();
    }
}
