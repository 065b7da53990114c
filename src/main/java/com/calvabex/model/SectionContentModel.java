package com.calvabex.model;

import android.content.Context;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads a section's content from the network when an update is due, otherwise from the local table,
 * and notifies observers when the content list changes.
 */
public class SectionContentModel extends Observable {

    private static SectionContentModel sectionContentModel;

    private SectionHandler.NewsSection section;

    /**
     * Content items of the most recently loaded section.
     */

    private ArrayList<ContentTable.ContentItem> mContentList = null;

    private long lastUpdated;

    /**
     * Ids of the sections whose download runs; each section has at most one at a time.
     */
    private final Set<Integer> downloadingSections = new HashSet<>();
    private ExecutorService executorService;
    /**
     * Maps section id to its pending pool task, allowing one remote load per section at a time.
     */
    private HashMap<Integer, Future<?>> runningTasks;

    private SectionContentModel() {
        executorService = Executors.newCachedThreadPool();
        runningTasks = new HashMap<>();
    }

    public static SectionContentModel getInstance() {
        if (sectionContentModel == null) {
            sectionContentModel = new SectionContentModel();
        }

        return sectionContentModel;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public SectionHandler.NewsSection getSection() {
        return section;
    }

    public ArrayList<ContentTable.ContentItem> getContentList() {
        return mContentList;
    }

    /**
     * Makes the section current with the content loaded for it. A null list with timestamp 0
     * means the section's content is not loaded yet.
     */
    public void setData(SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentList, long lastUpdated) {
        this.section = section;
        this.mContentList = contentList;
        this.lastUpdated = lastUpdated;
    }

    /**
     * Forgets the current section and its content, so the next section change loads again even
     * for the same section. Pending downloads are cancelled.
     */
    public void destroy() {
        cancelAllDownloads();
        section = null;
        mContentList = null;
        lastUpdated = 0;
    }

    public SectionContentModel getContent(final Context context,
                                           final SectionHandler.NewsSection section) {

        // This also stores the section's table timestamp in lastUpdated. With no update due or no
        // network, content loads from the table synchronously and observers are notified on the
        // caller's thread.
        if (Utils.isUpdateNeeded(lastUpdated = new SectionTable().getLastUpdated(section.mSectionId))
                && NetworkHelper.isNetworkConnected(context, false)) {
            synchronized (runningTasks) {
                if (!runningTasks.containsKey(section.mSectionId)
                        || runningTasks.get(section.mSectionId) == null) {
                    // The Thread is only used as a Runnable and runs on the pool. It is never started
                    // itself.
                    Future future = executorService.submit(new Thread() {
                        @Override
                        public void run() {
                            // getRemoteContent only starts a thread and returns, so the entry is
                            // removed once that thread starts, not when the download ends.
                            getRemoteContent(context, section);
                            synchronized (runningTasks) {
                                runningTasks.remove(section.mSectionId);
                            }
                        }
                    });

                    runningTasks.put(section.mSectionId, future);
                }
            }
        } else {
            getLocalContent(section);
        }
        return this;
    }

    private synchronized void getRemoteContent(final Context context, final SectionHandler.NewsSection section) {

        // A request for a section whose download already runs is dropped; other sections load.
        if (downloadingSections.add(section.mSectionId)) {
            this.clearChanged();
            new Thread(getClass().getName()) {
                @Override
                public void run() {
                    try {
                        ArrayList<ContentTable.ContentItem> contentList = NetworkHelper
                                .getSectionContents(context, section, false);
                        // A null or empty result falls back to the table. An exception leaves the
                        // content unchanged and sends no notification.
                        if (contentList != null && contentList.size() > 0) {
                            mContentList = contentList;
                            //Write change to subscribers.
                            lastUpdated = new Date().getTime();
                            setChanged();
                            notifyObservers();
                        } else {
                            getLocalContent(section);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        synchronized (SectionContentModel.this) {
                            downloadingSections.remove(section.mSectionId);
                        }
                    }
                }
            }.start();
        }
    }

    private void getLocalContent(SectionHandler.NewsSection section) {
        ContentTable contentTable = new ContentTable();
        mContentList = contentTable.getAllContentList(section.mSectionId, false);
        setChanged();
        notifyObservers();
    }

    /**
     * Interrupts the pooled tasks only. Threads already started by getRemoteContent are not held
     * here and keep running.
     */
    public void cancelAllDownloads() {
        for (Future<?> future : runningTasks.values()) {
            if (future != null) {
                future.cancel(true);
            }
        }
        runningTasks.clear();
    }
}
