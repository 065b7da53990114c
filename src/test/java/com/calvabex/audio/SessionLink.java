/*
 * Shadows that link media controllers to their session inside the test process. State is shared
 * through two static lists: sessions join when their callback is set, controllers when they are
 * constructed, and every lookup matches by the session token. reset clears both lists and must run
 * before each test builds its session.
 */
package com.calvabex.audio;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Robolectric stubs the system's media session service, so a MediaController never reaches its
 * MediaSession. These shadows do the service's part in-process: a controller's commands go to the
 * session's callback on the session's handler, and the session's flags, metadata, state and queue
 * come back to the controllers of its token, as on a device.
 */
public final class SessionLink {
    /**
     * A session joins on its first setCallback and leaves only on reset.
     */
    static final List<Session> SESSIONS = new ArrayList<>();
    static final List<Controller> CONTROLLERS = new ArrayList<>();

    private SessionLink() {
    }

    /** Forgets the previous test's sessions and controllers. */
    static void reset() {
        SESSIONS.clear();
        CONTROLLERS.clear();
    }

    /**
     * Compares token references, so a controller matches only when built with the very token
     * object its session handed out; null when none does.
     */
    static Session sessionOf(MediaSession.Token token) {
        for (Session s : SESSIONS) {
            if (s.real.getSessionToken() == token) return s;
        }
        return null;
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject MediaSession real;
        MediaSession.Callback callback;
        Handler handler;
        long flags;
        MediaMetadata metadata;
        PlaybackState state;
        List<MediaSession.QueueItem> queue;

        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler h) {
            // The contains check keeps a session listed once when its callback is set again.
            if (!SESSIONS.contains(this)) SESSIONS.add(this);
            callback = cb;
            // With no handler given, commands run on the looper of the thread that set the
            // callback.
            handler = h != null ? h : new Handler(Looper.myLooper());
        }

        @Implementation
        protected void setFlags(int f) {
            flags = f;
        }

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            metadata = m;
            // Stored before the push, as push resends the stored fields to each controller.
            push(c -> c.onMetadataChanged(m));
        }

        @Implementation
        protected void setPlaybackState(PlaybackState s) {
            state = s;
            push(c -> c.onPlaybackStateChanged(s));
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> q) {
            // Kept as a copy, and controllers are sent that copy.
            queue = q == null ? null : new ArrayList<>(q);
            push(c -> c.onQueueChanged(queue));
        }

        void send(Consumer<MediaSession.Callback> call) {
            // Commands are dropped while no callback is set; posting keeps delivery asynchronous,
            // as across processes.
            if (callback != null) handler.post(() -> call.accept(callback));
        }

        private void push(Consumer<MediaController.Callback> call) {
            // Controller callbacks always run on the main looper, so tests must idle it to see
            // them.
            Handler main = new Handler(Looper.getMainLooper());
            // Iterates a snapshot, so a controller constructed during delivery does not disturb
            // the loop.
            for (Controller c : new ArrayList<>(CONTROLLERS)) {
                if (c.real.getSessionToken() != real.getSessionToken()) continue;
                // Every push refreshes both metadata and state, even for a queue change, so
                // getPlaybackState already reads the latest value before the posted callbacks run.
                c.setMetadata(metadata);
                c.setPlaybackState(state);
                for (MediaController.Callback cb : new ArrayList<>(c.getCallbacks())) main.post(() -> call.accept(cb));
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        /** Commands sent to this test's session, such as the seek bar's position polls. */
        static final AtomicInteger COMMANDS = new AtomicInteger();
        @RealObject MediaController real;

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Registered before the lookup; a controller made after playback started gets the
            // session's metadata and state at once.
            CONTROLLERS.add(this);
            Session s = sessionOf(token);
            if (s != null) {
                setMetadata(s.metadata);
                setPlaybackState(s.state);
            }
        }

        @Implementation
        protected long getFlags() {
            Session s = sessionOf(real.getSessionToken());
            // 0 when no session matches.
            return s == null ? 0 : s.flags;
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            Session s = sessionOf(real.getSessionToken());
            return s == null ? null : s.queue;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            Session s = sessionOf(real.getSessionToken());
            if (s != null) {
                // Counts only commands that reach a session; PodcastTest zeroes it before
                // measuring.
                COMMANDS.incrementAndGet();
                s.send(c -> c.onCommand(command, args, cb));
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls real;

        private void send(Consumer<MediaSession.Callback> call) {
            // The enclosing controller, held in the field this$0, gives the token to match.
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            Session s = sessionOf(controller.getSessionToken());
            // Without a matching session the call does nothing.
            if (s != null) s.send(call);
        }

        @Implementation
        protected void play() {
            send(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void skipToNext() {
            send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send(c -> c.onPlayFromMediaId(mediaId, extras));
        }


        @Implementation
        protected void seekTo(long pos) {
            send(c -> c.onSeekTo(pos));
        }

        @Implementation
        protected void setPlaybackSpeed(float speed) {
            send(c -> c.onSetPlaybackSpeed(speed));
        }
    }
}
