// Stand-in for the Parse.ly Android tracker (com.parsely.parselyandroid.ParselyTracker), which no
// registry serves here. Only the members the app calls. Page views are queued in memory; there is
// no Parse.ly service to send them to, so a flush just empties the queue.
package com.parsely.parselyandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParselyTracker {

    private static ParselyTracker sInstance;

    private final List<String> mEventQueue = new ArrayList<>();

    private ParselyTracker() {
    }

    public static ParselyTracker sharedInstance() {
        return sInstance;
    }

    public static ParselyTracker sharedInstance(String siteId, Context context) {
        if (sInstance == null) {
            sInstance = new ParselyTracker();
        }
        return sInstance;
    }

    public void trackPageview(String url, String urlRef, ParselyMetadata urlMetadata, Map<String, Object> extraData) {
        synchronized (mEventQueue) {
            mEventQueue.add(url);
        }
    }

    public void flushEventQueue() {
        synchronized (mEventQueue) {
            mEventQueue.clear();
        }
    }
}
