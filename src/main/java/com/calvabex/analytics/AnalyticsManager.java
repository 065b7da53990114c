/*
 * Keeps a static list of AnalyticsProvider instances and sends each call to every registered
 * provider. Each provider's call is wrapped in its own try/catch, so an exception in one does not
 * stop the rest. Every method is a no-op until addAnalyticsProvider has been called, so providers
 * must be added before initAnalytics or startTracking. When any provider enables article resume
 * tracking, logPageView also records each page view on a stack. resumeLastPageView later pops the
 * calling activity's last entry from that stack and reports it again.
 */
package com.calvabex.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class AnalyticsManager {

    /**
     * Page views in the order they were logged, with the most recent on top. All access happens
     * inside blocks synchronized on this stack.
     */
    private static final Stack<PageView> pageViewStack = new Stack<>();

    /**
     * Stays null until the first provider is added and is never set back to null, which is why
     * each dispatcher checks only for null.
     */
    private static ArrayList<AnalyticsProvider> analyticsProviders = null;

    public static void addAnalyticsProvider(AnalyticsProvider analyticsProvider) {

        if (analyticsProviders == null)
            analyticsProviders = new ArrayList<>(1);

        // Duplicates are not checked, so a provider added twice receives every call twice.
        analyticsProviders.add(analyticsProvider);

    }

    public static void initAnalytics(Context activityContext) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.initAnalytics(activityContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void startTracking(Context activityContext) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.startTracking(activityContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void pauseTracking(Context activityContext) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.pauseTracking(activityContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void stopTracking(Context activityContext) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.stopTracking(activityContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setUserSubscriberStatus(int subscriberStatus) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.setUserSubscriberStatus(subscriberStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setSection(String sectionName) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.setSection(sectionName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setAuthor(String authorName) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.setAuthor(authorName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void onUserInteraction() {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.onUserInteraction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static synchronized void logPageView(Context activityContext, String pageName, String pageUrl) {
        if (analyticsProviders != null) {
            // Set when any provider has enableArticleResumeTracking. Every provider still receives
            // the page view whatever its flag.
            boolean isResumeEnabled = false;
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                if (!isResumeEnabled) {
                    if (analyticsProvider.enableArticleResumeTracking)
                        isResumeEnabled = true;
                }
                try {
                    analyticsProvider.logPageView(activityContext, pageName, pageUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only one entry is pushed per call, however many providers have resume tracking
            // enabled.
            if (isResumeEnabled) {
                synchronized (pageViewStack) {
                    // Drops entries whose activities are finishing before the push, so the stack
                    // does not keep page views for screens that are closing.
                    removeFinishedPageViews();
                    pageViewStack.push(new PageView(activityContext, pageName, pageUrl));
                }
            }
        }
    }

    /**
     * Works like the three-argument overload, but the stack entry records only the page name and
     * URL. A resumed page view is therefore reported without section or author.
     */
    public static synchronized void logPageView(Context activityContext, String pageName, String pageUrl, String section, String author) {
        if (analyticsProviders != null) {
            boolean isResumeEnabled = false;
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                if (!isResumeEnabled) {
                    if (analyticsProvider.enableArticleResumeTracking)
                        isResumeEnabled = true;
                }
                try {
                    analyticsProvider.logPageView(activityContext, pageName, pageUrl, section, author);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isResumeEnabled) {
                synchronized (pageViewStack) {
                    removeFinishedPageViews();
                    pageViewStack.push(new PageView(activityContext, pageName, pageUrl));
                }
            }
        }
    }

    /**
     * Finds the most recent entry logged by an activity of the same class as the caller and
     * discards everything above it. For example, the stack [A:p1, B:p2, A:p3, C:p4] (bottom to
     * top) is resumed from A. The scan meets A:p1, then pops C:p4 (no match) and A:p3 (match),
     * which leaves [A:p1, B:p2]. Classes are compared by name, so a new instance of the same
     * activity class matches an entry pushed by an older one.
     */
    public static synchronized void resumeLastPageView(Context activityContext) {
        synchronized (pageViewStack) {
            if (!(pageViewStack.empty())) {
                PageView lastArticle = null;
                boolean shouldTrackResume = false;
                // The stack iterator runs from the bottom, and it only confirms that a matching
                // entry exists. Popping from the top then reaches the newest match, and the loop
                // breaks right after, before iterating again.
                for (PageView pageView : pageViewStack) {
                    if (pageView.activityContext.getClass().getName().equals(activityContext.getClass().getName())) {
                        // Drop entries until the last page view of this activity is found
                        do {
                            lastArticle = pageViewStack.pop();
                            if (lastArticle.activityContext.getClass().getName().equals(activityContext.getClass().getName())) {
                                shouldTrackResume = true;
                                break;
                            }
                        } while (!pageViewStack.empty());
                        if (shouldTrackResume)
                            break;
                    }
                }

                if (shouldTrackResume) {
                    boolean isResumeEnabled = false;
                    // No null check is needed here: entries are pushed only while
                    // analyticsProviders is non-null, and the list is never cleared.
                    for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                        if (analyticsProvider.enableArticleResumeTracking) {
                            try {
                                // Only providers with resume tracking enabled get the repeated
                                // page view, unlike logPageView, which sends to all providers.
                                analyticsProvider.logPageView(activityContext, lastArticle.pageTitle, lastArticle.pageUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isResumeEnabled = true;
                        }
                    }
                    if (isResumeEnabled) {
                        synchronized (pageViewStack) {
                            // Pushes the entry again with the caller's context, so a later resume
                            // or finishing-activity cleanup applies to the current activity
                            // instance. The nested lock is reentrant because this thread already
                            // holds it.
                            pageViewStack.push(new PageView(activityContext, lastArticle.pageTitle, lastArticle.pageUrl));
                        }
                    }
                }
            }
        }
    }

    public static void logEvent(String eventId, String eventData, String eventLabel) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.logEvent(eventId, eventData, eventLabel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void logSocialEvent(String network, String target) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.logSocialEvent(network, target);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void logMediaEvent(String eventId, String sectionName, String url, String title, String mediaType, String eventType) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.logMediaEvent(eventId, sectionName, url, title, mediaType, eventType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void onAdImpressionEvent(String eventId, String url) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.onAdImpressionEvent(eventId, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void onSearchEvent(String eventId, String url, String searchPhrase) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider analyticsProvider : analyticsProviders) {
                try {
                    analyticsProvider.onSearchEvent(eventId, url, searchPhrase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Callers hold the pageViewStack lock. Entries whose context is not an Activity are never
     * removed here.
     */
    private static void removeFinishedPageViews() {
        Iterator<PageView> iterator = pageViewStack.iterator();
        while (iterator.hasNext()) {
            Context context = iterator.next().activityContext;
            if (context instanceof Activity && ((Activity) context).isFinishing())
                iterator.remove();
        }
    }

    /**
     * Each entry holds a reference to the activity context it was logged from for as long as it
     * stays on the stack.
     */
    public static class PageView {

        private Context activityContext;
        private String pageTitle;
        private String pageUrl;

        private PageView(Context activityContext, String pageTitle, String pageUrl) {
            this.activityContext = activityContext;
            this.pageTitle = pageTitle;
            this.pageUrl = pageUrl;
        }
    }
}
