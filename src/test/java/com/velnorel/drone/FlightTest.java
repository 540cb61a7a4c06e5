/*
 * Robolectric tests of the flight features: the play button's permission gate, counting flights
 * and flight time per control screen, the photo and video album grids, and syncing flight figures
 * with the "user" documents in Firestore. All tests share the application context. grant adds
 * permissions to its shadow, addFile puts empty files into the album directories, and shown lays
 * out a fragment's grid so its child views exist to be read.
 */
package com.velnorel.drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.velnorel.drone.activitys.ControlActivity;
import com.velnorel.drone.activitys.MediaActivity;
import com.velnorel.drone.play_activity.PlayActivity;
import com.velnorel.drone.play_activity.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlightTest extends AppTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Grants add to those already held, so a second call widens the set rather than replacing it;
     * the play test relies on this.
     */
    private void grant(String... permissions) {
        shadowOf(context).grantPermissions(permissions);
    }

    /**
     * mkdirs may find the directory already there, but the assertion fails if the file exists, so
     * each name can be used only once per test.
     */
    private static void addFile(boolean video, String name) throws Exception {
        File dir = DevicesUtil.getAlbumDir(RuntimeEnvironment.getApplication(), video);
        dir.mkdirs();
        assertTrue(new File(dir, name).createNewFile());
    }

    /** The names shown by the grid of a photo or video fragment. */
    private static List<String> shown(FragmentActivity activity, int fragment) {
        // The fragment's root view is cast to RecyclerView and its children to TextView, so this
        // fits only grids whose root is the list and whose items are text views.
        RecyclerView grid = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(fragment).requireView();
        // A RecyclerView creates no child views until it is measured and laid out. The exact 1000
        // by 1000 size leaves room for the few items these tests add, since only children laid out
        // are counted.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void playOpensTheControlScreenOnlyWithAllPermissions() throws Exception {
        PlayActivity play = skipToStart();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(play, R.id.play_btn);
        // With only the storage permissions held, pressing play starts no activity; audio
        // recording is required as well.
        assertNull(shadowOf(play).getNextStartedActivity());
        grant(Manifest.permission.RECORD_AUDIO);
        click(play, R.id.play_btn);
        next(play, ControlActivity.class);
        // Both album directories, photo (false) and video (true), exist once play has gone
        // through.
        assertTrue(DevicesUtil.getAlbumDir(context, false).isDirectory());
        assertTrue(DevicesUtil.getAlbumDir(context, true).isDirectory());
    }

    @Test
    public void eachControlScreenCountsAsOneFlight() throws Exception {
        Constants.setNumOfFlight(context, 2);
        Constants.setFlightDuration(context, 100);
        ActivityController<ControlActivity> control = Robolectric.buildActivity(ControlActivity.class).setup();
        click(control.get(), R.id.album_btn);
        next(control.get(), MediaActivity.class);
        // The 90 seconds pass while the album screen is open and still count toward the control
        // screen's flight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        click(control.get(), R.id.back_btn);
        assertTrue(control.get().isFinishing());
        // The figures are checked only after the control screen has been driven through pause,
        // stop and destroy.
        control.pause().stop().destroy();
        // Worked numbers: 2 flights become 3, and a duration of 100 plus the 90 idled seconds
        // gives 190.
        assertEquals(3, Constants.getNumOfFlight(context));
        assertEquals(190, Constants.getFlightDuration(context));
    }

    @Test
    public void albumTabListsPhotosOrVideosOnceStorageIsGranted() throws Exception {
        addFile(false, "b.jpg");
        addFile(false, "a.jpg");
        addFile(true, "v.mp4");
        PlayActivity play = skipToStart();
        click(play, R.id.album_btn);
        // The files exist, but the photo grid stays empty while storage permission is missing.
        assertEquals(new ArrayList<String>(), shown(play, R.id.photo_fragment));

        // Leaving the tab and opening it again after granting makes the grids list the directories
        // anew.
        click(play, R.id.home_btn);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(play, R.id.album_btn);
        // b.jpg was created first yet comes second, so the grid is expected in name order.
        assertEquals(List.of("a.jpg", "b.jpg"), shown(play, R.id.photo_fragment));
        assertEquals(List.of("v.mp4"), shown(play, R.id.video_fragment));
        View photos = play.findViewById(R.id.photo_fragment);
        View videos = play.findViewById(R.id.video_fragment);
        // isShown needs every ancestor visible, so it tells which tab's grid is actually on
        // screen.
        assertTrue(photos.isShown());
        assertFalse(videos.isShown());

        // The photo and video toggles exclude each other: checking one unchecks the other and
        // swaps the visible grid.
        click(play, R.id.album_video_btn);
        assertFalse(((ToggleButton) play.findViewById(R.id.album_photo_btn)).isChecked());
        assertTrue(videos.isShown());
        assertFalse(photos.isShown());
        click(play, R.id.album_photo_btn);
        assertFalse(((ToggleButton) play.findViewById(R.id.album_video_btn)).isChecked());
        assertTrue(photos.isShown());
    }

    @Test
    public void albumScreenRescansOnResume() throws Exception {
        addFile(true, "first.mp4");
        ActivityController<MediaActivity> album = Robolectric.buildActivity(MediaActivity.class).setup();
        MediaActivity media = album.get();
        assertTrue(media.findViewById(R.id.back_btn).isShown());
        RecyclerView grid = (RecyclerView) media.getSupportFragmentManager().findFragmentById(R.id.photo_fragment).requireView();
        // This album screen lays its grid out five items per row.
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(List.of("first.mp4"), shown(media, R.id.video_fragment));
        // A file added while paused appears after resume, listed after the first.
        album.pause();
        addFile(true, "second.mp4");
        album.resume();
        assertEquals(List.of("first.mp4", "second.mp4"), shown(media, R.id.video_fragment));
        click(media, R.id.back_btn);
        assertTrue(media.isFinishing());
    }

    @Test
    public void userTabShowsTheFiguresAndStartScreenSyncsThem() throws Exception {
        Constants.setNumOfFlight(context, 3);
        Constants.setFlightDuration(context, 150);
        PlayActivity play = skipToStart();
        assertEquals("3", text(play, R.id.flight_number));
        // A duration of 150 is shown as "2.5", that is, divided by 60.
        assertEquals("2.5", text(play, R.id.flight_time));

        String email = newAccount();
        // With an account from newAccount, a freshly created start screen writes the local figures
        // to that account's document and records what it uploaded.
        ActivityController<PlayActivity> start = Robolectric.buildActivity(PlayActivity.class).setup();
        idle();
        UserProfile remote = document(email);
        assertEquals(150, remote.flightDuration);
        assertEquals(3, remote.numberOfFlights);
        assertEquals(150, Constants.getUploadedFlightDuration(context));

        Constants.setFlightDuration(context, 200);
        Constants.setNumOfFlight(context, 4);
        // Raising the local figures and cycling pause and resume uploads them again, so the sync
        // also runs on resume.
        start.pause().resume();
        idle();
        assertEquals(200, document(email).flightDuration);
        assertEquals(4, document(email).numberOfFlights);
        assertEquals(4, Constants.getUploadedNumOfFlight(context));

        // Here the document holds higher figures (900 and 9) than the local store (200, and 5
        // after the next lines). After resume the local values take the document's, even though
        // the local count of 5 has passed the last upload of 4.
        remote = document(email);
        remote.flightDuration = 900;
        remote.numberOfFlights = 9;
        FirebaseFirestore.getInstance().collection("user").document(email).set(remote);
        Constants.setNumOfFlight(context, 5);
        start.pause().resume();
        idle();
        assertEquals(900, Constants.getFlightDuration(context));
        assertEquals(9, Constants.getNumOfFlight(context));
    }
}
