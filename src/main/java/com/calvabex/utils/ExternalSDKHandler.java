package com.calvabex.utils;

/**
 * Hook for an external SDK that adds its own sections, set through MFApp.setExternalSDKHandler.
 */
public interface ExternalSDKHandler {
    SectionHandler.NewsSection[] createSections();

    void onSectionSelected(SectionHandler.NewsSection section);

    void onCreateDefaultActivity();

    void onResumeDefaultActivity();

    void onPauseDefaultActivity();

    void onDestroyDefaultActivity();
}
