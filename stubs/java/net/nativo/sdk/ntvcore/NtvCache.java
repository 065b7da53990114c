// Stand-in for the Nativo SDK (net.nativo.sdk.ntvcore.NtvCache), which no registry serves here.
// Only the members the app calls. Nothing is ever cached: no ad is served here.
package net.nativo.sdk.ntvcore;

public class NtvCache {

    private static final NtvCache sInstance = new NtvCache();

    public static NtvCache getInstance() {
        return sInstance;
    }

    /** Returns null for every section: no ad has been received. */
    public NtvSection getSectionForUrl(String sectionUrl) {
        return null;
    }
}
