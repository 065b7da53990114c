// Stand-in for the Nativo SDK (net.nativo.sdk.ntvcore.NtvSection, the ads cached for one section),
// which no registry serves here. Only the members the app calls; this stand-in never creates one.
package net.nativo.sdk.ntvcore;

public abstract class NtvSection {

    public abstract NtvAdData getAdByAdid(int adId, Integer containerHash);
}
