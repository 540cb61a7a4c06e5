/*
 * Lists the album's photo or video folder in a grid built entirely in code. The owner sets the
 * kind and the column count, then calls discoverFile, which reads the folder into mFiles and asks
 * the adapter to redraw. The adapter only reads that list, so a new fragment shows an empty grid
 * until discoverFile runs.
 */
package com.velnorel.drone.media_file_list_fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.drone.DevicesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A grid of the photos, or the videos, in the album's folder: one cell each, with the file's name.
 */
public class MediaFileListFragment extends Fragment {

    private final List<File> mFiles = new ArrayList<>();
    private final FileAdapter mAdapter = new FileAdapter();
    private GridLayoutManager mLayoutManager;
    /**
     * Read when the view is created; before that, setSpanCount only changes this value.
     */
    private int mSpanCount = 4;
    private boolean mIsVideo;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(requireContext());
        mLayoutManager = new GridLayoutManager(requireContext(), mSpanCount);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        return recyclerView;
    }

    /**
     * Can be called before or after onCreateView. The layout manager exists only afterwards, so an
     * earlier value is kept and applied when the view is created.
     */
    public void setSpanCount(int spanCount) {
        mSpanCount = spanCount;
        if (mLayoutManager != null) {
            mLayoutManager.setSpanCount(spanCount);
        }
    }

    /**
     * Takes effect on the next discoverFile; until then the grid keeps its current files.
     */
    public void setIsVideo(boolean isVideo) {
        mIsVideo = isVideo;
    }

    /** Rescans the folder and shows the files found, sorted by name. */
    public void discoverFile() {
        // The fragment must be attached, since requireContext throws otherwise. listFiles gives
        // null when the path is not a directory or cannot be read, which leaves the grid empty.
        File[] files = DevicesUtil.getAlbumDir(requireContext(), mIsVideo).listFiles();
        mFiles.clear();
        if (files != null) {
            // Files compare by path, and every entry here is in the same folder, so this orders
            // them by name, for example a.jpg before b.jpg.
            Arrays.sort(files);
            mFiles.addAll(Arrays.asList(files));
        }
        mAdapter.notifyDataSetChanged();
    }

    private class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setBackgroundColor(Color.LTGRAY);
            cell.setTextColor(Color.BLACK);
            // Padding and margins here are in pixels, not density-independent units.
            cell.setPadding(16, 48, 16, 48);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 4, 4, 4);
            cell.setLayoutParams(params);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(mFiles.get(position).getName());
        }

        @Override
        public int getItemCount() {
            return mFiles.size();
        }
    }
}
