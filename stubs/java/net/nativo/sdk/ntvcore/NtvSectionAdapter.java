// Stand-in for the Nativo SDK (net.nativo.sdk.ntvcore.NtvSectionAdapter), which no registry
// serves here. Only the members the app implements.
package net.nativo.sdk.ntvcore;

import android.view.View;

import net.nativo.sdk.ntvadtype.NtvBaseInterface;

public interface NtvSectionAdapter {

    void needsDisplayLandingPage(String sectionUrl, int adId);

    void needsDisplayClickOutURL(String sectionUrl, String url);

    void onReceiveAd(String sectionUrl, NtvAdData ntvAdData, Integer index);

    void onFail(String sectionUrl, Integer index);

    void hasbuiltView(View view, NtvBaseInterface ntvBaseInterface, NtvAdData ntvAdData);

    Class<?> registerLayoutClassForIndex(int index, NtvAdData.NtvAdTemplateType templateType);
}
