package com.calvabex.audio;

import static com.calvabex.audio.AudioSupport.BASE;
import static com.calvabex.audio.AudioSupport.miniTitle;
import static com.calvabex.audio.AudioSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J16: live radio starting by itself when the section front shows its first content. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionLink.Session.class, SessionLink.Controller.class, SessionLink.Controls.class})
public class AudioAutoStartTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AudioSupport.freshProcess();
    }

    /**
     * With the setting on, the first of My Stations plays once the start page shows its content
     * (the home page of publication 2; the news list of publication 1 does not report it).
     */
    @Test
    public void settingOn_firstMyStationPlaysAtLaunch() throws Exception {
        UserPrefs.setLiveAudioAutoPlayEnabled(true);
        AudioSupport.publication(2);
        AudioService service = AudioSupport.bindableService();
        SectionFrontActivity front = AudioSupport.startFront();

        MediaControllerCompat session = new MediaControllerCompat(front, service.getSessionToken());
        AudioSupport.waitForState(session, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(BASE + "media/live2.mp3", AudioSupport.playedUri());
        waitFor("the station in the mini player", () -> "Valley 98.1".equals(miniTitle(front)));
    }

    /**
     * Nothing starts while the setting is off; when on, the station is the first of My Stations,
     * fetched from the stations feed and given as live audio of the stations section with its
     * preroll allowed.
     */
    @Test
    public void whatAutostartPicks() throws Exception {
        AudioSupport.loadSections();
        assertNull(AudioAutoStartHelper.getAudioMetaData(app));

        UserPrefs.setLiveAudioAutoPlayEnabled(true);
        MediaMetadataCompat picked = AudioAutoStartHelper.getAudioMetaData(app);
        assertEquals("Sample 101.5", picked.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(BASE + "media/live1.mp3", picked.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals(BASE + "media/live1.mp3", picked.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        assertEquals(10, picked.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER));
        assertEquals("true", picked.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
        assertEquals(0, picked.getLong(MediaMetadataCompat.METADATA_KEY_YEAR));
    }
}
