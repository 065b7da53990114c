/*
 * Robolectric tests of podcast episode downloads, driven through the section front's podcast list:
 * the download icon's popup menu, the DownloadManager request and its completion, the stored file,
 * and the Manage downloads sheet. setUp grants storage permission, registers free space and
 * installs SystemDownloads under the downloads authority. It then opens the podcast list, so each
 * test starts with an episode list and a session controller. completeDownload plays the system's
 * part: it reads the request's uri, writes the bytes to the request's destination, sets the status
 * and broadcasts completion. rows and onlyRow read AudioDownloadsTable to check what the app
 * recorded.
 */
package com.calvabex.audio;

import static com.calvabex.audio.AudioSupport.BASE;
import static com.calvabex.audio.AudioSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.mflib_common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

/** J15: podcast episodes downloaded for offline listening and managed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionLink.Session.class, SessionLink.Controller.class, SessionLink.Controls.class,
        AudioDownloadsTest.OpenedFile.class})
public class AudioDownloadsTest {
    // Media url of the first episode in the podcast list; downloads of it are keyed by this url.
    private static final String EPISODE = BASE + "media/podcast1.mp3";
    private Application app;
    private SectionFrontActivity front;
    private MediaControllerCompat session;
    // Shadow of the system DownloadManager, used to inspect requests and to set their status.
    private ShadowDownloadManager downloads;
    private RecyclerView episodes;

    @Before
    public void setUp() throws Exception {
        app = AudioSupport.freshProcess();
        AudioService service = AudioSupport.bindableService();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reports 500,000 of 1,000,000 blocks free and available for the data directory, so a
        // free-space check there sees room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // Serves finished downloads by id from their destination file, as the system provider
        // would.
        Robolectric.setupContentProvider(SystemDownloads.class, "downloads");
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        front = AudioSupport.startFront();
        session = new MediaControllerCompat(front, service.getSessionToken());
        // The podcast list whose first row carries the download icon and the play area.
        episodes = AudioSupport.openPodcasts(front);
    }

    /**
     * "Download" asks the DownloadManager for the episode and records it; on completion the file
     * moves into the app's storage, the record is stamped, and the episode plays from the file.
     */
    @Test
    public void episodeDownloaded_isStoredAndPlaysFromTheFile() throws Exception {
        // A fresh episode's menu offers Download as its sole entry.
        menuOfFirstEpisode("Download");
        waitFor("the download request", () -> downloads.getRequestCount() == 1);
        AudioDownloadsTable.AudioDownloadItem row = onlyRow();
        assertEquals(EPISODE, row.getAudioUrl());
        // The row records section 6, the same id addDownload gives its rows.
        assertEquals(6, row.getSectionId());
        // A zero timestamp marks a running download; completion stamps it later.
        assertEquals(0, row.getDownloadTimestamp());
        // The row's download id finds the system request, which asks for the episode's own url.
        assertEquals(Uri.parse(EPISODE), shadowOf(downloads.getRequest(row.getDownloadId())).getUri());

        // Completes with success; the returned bytes are compared with the stored file.
        byte[] served = completeDownload(row.getDownloadId(), DownloadManager.STATUS_SUCCESSFUL);
        File stored = new File(app.getFilesDir(), row.getLocalFilePath());
        // The stored file holds exactly the served bytes, and the destination no longer exists, so
        // the file was moved rather than copied.
        assertArrayEquals(served, Files.readAllBytes(stored.toPath()));
        assertFalse(destination(row.getDownloadId()).exists());
        assertTrue(onlyRow().getDownloadTimestamp() > 0);
        assertEquals("Download Complete - Morning Briefing: Tuesday from Morning Briefing: Tuesday",
                ShadowToast.getTextOfLatestToast());

        // Tapping the row's play area after completion must play the local file.
        episodes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.segmentsLayout).performClick();
        AudioSupport.waitForState(session, PlaybackStateCompat.STATE_PLAYING);
        // The played uri is the stored path, not the episode url.
        assertEquals(stored.getPath(), AudioSupport.playedUri());
    }

    /** A failed download, or one cancelled while running, leaves no record and no system download. */
    @Test
    public void failedOrCancelledDownload_leavesNoRecord() throws Exception {
        menuOfFirstEpisode("Download");
        waitFor("the download request", () -> downloads.getRequestCount() == 1);
        // A failed status removes the row, and the next assertions check that the same cancelled
        // toast shows.
        completeDownload(onlyRow().getDownloadId(), DownloadManager.STATUS_FAILED);
        assertTrue(rows().isEmpty());
        assertEquals("Sample Courier: Download Cancelled!", ShadowToast.getTextOfLatestToast());

        menuOfFirstEpisode("Download");
        // The new row marks the second request; this test waits on it rather than on the request
        // count.
        waitFor("the second request", () -> rows().size() == 1);
        long running = onlyRow().getDownloadId();
        // While a download runs, the episode's menu offers only Cancel Download.
        menuOfFirstEpisode("Cancel Download");
        assertTrue(rows().isEmpty());
        // Cancelling clears the model's entry and removes the system request, not just the table
        // row.
        assertNull(AudioDownloadsModel.getInstance().getDownloadInfo(EPISODE));
        assertNull(downloads.getRequest(running));
    }

    /** Manage downloads lists the finished downloads, plays one from its file and deletes it with its file. */
    @Test
    public void manageDownloads_listsPlaysAndDeletes() throws Exception {
        // one finished download, one still running
        File stored = new File(app.getFilesDir(), "episode-1");
        // Arbitrary content; the test only checks that this file plays and is later deleted.
        Files.write(stored.toPath(), new byte[]{1, 2, 3});
        // A non-zero timestamp and a file path mark a finished download.
        addDownload("Morning Briefing: Monday", BASE + "media/podcast2.mp3", "episode-1", System.currentTimeMillis());
        // Zero timestamp and no file: still running, so the sheet must not list it and deleting
        // the other must leave it.
        addDownload("Morning Briefing: Tuesday", EPISODE, null, 0);

        View entry = openManaged();
        assertEquals("Morning Briefing: Monday", ((TextView) entry.findViewById(R.id.tvTitle)).getText().toString());

        entry.findViewById(R.id.ivPlayPause).performClick();
        AudioSupport.waitForState(session, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(stored.getPath(), AudioSupport.playedUri());

        // a list closed and opened again leaves no extra follower of the player behind
        closeManaged();
        // Counts the player's observers after one close, then reopens and closes; an equal count
        // shows each close removes what its open added.
        int followers = AudioPlayerViewModel.getInstance().countObservers();
        openManaged();
        closeManaged();
        assertEquals(followers, AudioPlayerViewModel.getInstance().countObservers());
        entry = openManaged();

        // The entry's own menu has several entries, so pick is called without the sole-entry
        // check.
        entry.findViewById(R.id.ivMenu).performClick();
        pick("Delete download", false);
        // The sheet hides its list once no finished download remains.
        waitFor("the empty list", () -> managed().getVisibility() == View.GONE);
        assertFalse(stored.exists());
        assertEquals(1, rows().size());
        // The remaining row is the running download of EPISODE.
        assertEquals(EPISODE, rows().get(0).getAudioUrl());
    }

    // Writes a row straight through the model, skipping the DownloadManager, to set up the managed
    // list.
    private static void addDownload(String title, String url, String file, long finished) {
        AudioDownloadsTable.AudioDownloadItem item = new AudioDownloadsTable.AudioDownloadItem();
        item.setSectionId(6);
        item.setTitle(title);
        item.setAudioUrl(url);
        item.setLocalFilePath(file);
        item.setDownloadTimestamp(finished);
        AudioDownloadsModel.getInstance().addDownload(item);
    }

    /** Taps the download icon of the first episode and picks the menu entry it offers. */
    private void menuOfFirstEpisode(String expected) {
        episodes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDownload).performClick();
        pick(expected, true);
    }

    /** Picks an entry of the popup menu just shown; with only, it must be the sole entry. */
    private void pick(String title, boolean only) {
        // Runs posted main-thread work so the popup opened by the click is showing.
        ShadowLooper.idleMainLooper();
        ListView entries = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // With only set, a menu holding any other entry fails here.
        if (only) assertEquals(1, entries.getAdapter().getCount());
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
                // Clicks by position and id with no view, which is enough for the menu's item
                // listener.
                entries.performItemClick(null, i, entries.getAdapter().getItemId(i));
                // Lets the work started by the chosen entry run before the caller checks its
                // effects.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached when no entry has the title, including when the list is empty.
        throw new AssertionError("no menu entry " + title);
    }

    /** The system's part: the served file lands at the destination, the status is set, completion broadcast. */
    private byte[] completeDownload(long id, int status) throws Exception {
        byte[] served;
        // Reads whatever the request's uri serves, so the test uses the real episode bytes.
        try (InputStream in = new URL(shadowOf(downloads.getRequest(id)).getUri().toString()).openStream()) {
            served = in.readAllBytes();
        }
        // The destination's directory may not exist yet, and Files.write does not create it.
        destination(id).getParentFile().mkdirs();
        Files.write(destination(id).toPath(), served);
        // The status is set before the broadcast, so the receiver that handles it sees the final
        // status.
        shadowOf(downloads.getRequest(id)).setStatus(status);
        // The completion broadcast carries only the download id; the app looks up everything else
        // from it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the broadcast receiver's main-thread work before returning.
        ShadowLooper.idleMainLooper();
        return served;
    }

    // Static so that SystemDownloads, which has no test instance, can resolve a download id to its
    // file.
    private static File destination(long id) {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        return new File(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath());
    }

    private static ArrayList<AudioDownloadsTable.AudioDownloadItem> rows() {
        ArrayList<AudioDownloadsTable.AudioDownloadItem> rows = new ArrayList<>();
        // Fills rows in place from the table.
        AudioDownloadsTable.getInstance().getAll(0, rows);
        return rows;
    }

    private static AudioDownloadsTable.AudioDownloadItem onlyRow() {
        ArrayList<AudioDownloadsTable.AudioDownloadItem> rows = rows();
        // Fails unless exactly one download is recorded.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /** Opens Manage downloads from the podcast list and returns its one entry. */
    private View openManaged() throws Exception {
        // The podcast list fragment, which holds the Manage downloads link.
        Fragment list = front.getSupportFragmentManager().findFragmentById(R.id.sfListFragmentContainer);
        list.getView().findViewById(R.id.tvManageDownloads).performClick();
        // Waits until the sheet exists and shows exactly one row view.
        waitFor("the downloads list", () -> managed() != null && managed().getChildCount() == 1);
        return managed().getChildAt(0);
    }

    private void closeManaged() throws Exception {
        front.getSupportFragmentManager().findFragmentByTag(AudioDownloadsFragment.class.getName())
                .getView().findViewById(R.id.close_button).performClick();
        // The sheet counts as closed once its fragment or its view is gone.
        waitFor("the list closed", () -> managed() == null);
    }

    private RecyclerView managed() {
        Fragment sheet = front.getSupportFragmentManager().findFragmentByTag(AudioDownloadsFragment.class.getName());
        // Null while the sheet is absent or its view destroyed, which lets callers poll both
        // opening and closing.
        return sheet == null || sheet.getView() == null ? null : sheet.getView().findViewById(android.R.id.list);
    }

    /** Robolectric's close needs --add-opens java.base/java.io on JDK 17: the file is closed directly. */
    @Implements(ParcelFileDescriptor.class)
    public static class OpenedFile extends ShadowParcelFileDescriptor {
        @Implementation
        protected void close() throws IOException {
            // Robolectric's shadow keeps the opened file in a field named file.
            RandomAccessFile file = ReflectionHelpers.getField(this, "file");
            // A descriptor that never opened a file has nothing to close.
            if (file != null) file.close();
        }
    }

    /** The system's download provider: opens a finished download's file for the app. */
    public static class SystemDownloads extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The uri's last segment is the download id, and a non-numeric segment throws
            // NumberFormatException.
            return ParcelFileDescriptor.open(destination(Long.parseLong(uri.getLastPathSegment())), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returning true reports that the provider loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Only openFile is served; every other operation answers with null or zero.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
