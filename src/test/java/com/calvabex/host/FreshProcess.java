package com.calvabex.host;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.audio.AndroidAutoDataManager;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.timeline.TimeLineHelper;

import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;

/**
 * Robolectric runs every test in the same JVM, and the app's statics outlive the test that set them;
 * on a device each start is a new process. Before the app's onCreate the host drops the publication's
 * cached timeline and My Home sections and what the audio player keeps, which every later section
 * front would otherwise reuse or reconnect to. (Each test's own setup resets the section, content and
 * model state it rests on; a test that starts the app again part way calls reset itself.)
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void reset() {
        ReflectionHelpers.setStaticField(TimeLineHelper.class, "timelineNewsSection", null);
        ReflectionHelpers.setStaticField(MyHomeSectionModel.class, "myHomeSectionHelper", null);
        ReflectionHelpers.setStaticField(AudioPlayerViewModel.class, "audioPlayerViewModel", null);
        ReflectionHelpers.setStaticField(AudioLibrary.class, "audioLibrary", null);
        ReflectionHelpers.setStaticField(AndroidAutoDataManager.class, "androidAutoDataManager", null);
        ReflectionHelpers.setStaticField(AndroidAutoDataManager.class, "audioData", null);
        ReflectionHelpers.setStaticField(AndroidAutoDataManager.class, "mainAudioData", new LinkedHashMap<>());
        ReflectionHelpers.setStaticField(MFFragmentActivity.class, "mVisibilityCount", 0);
        MFFragmentActivity.leaveCalled = false;
    }
}
