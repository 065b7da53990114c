// Stand-in for the Nativo SDK (net.nativo.sdk.ntvcore.NtvAdData), which no registry serves here.
// Only the members the app calls; this stand-in never creates one.
package net.nativo.sdk.ntvcore;

public abstract class NtvAdData {

    public abstract String getSponsoredArticleURL();

    public enum NtvAdTemplateType {
        NATIVE
    }
}
