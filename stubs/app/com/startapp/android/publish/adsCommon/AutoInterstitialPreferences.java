package com.startapp.android.publish.adsCommon;

/** Stand-in for the StartApp ad SDK's interstitial settings (an ad service, not rebuilt here). */
public class AutoInterstitialPreferences {

    public int secondsBetweenAds;

    public AutoInterstitialPreferences setSecondsBetweenAds(int seconds) {
        secondsBetweenAds = seconds;
        return this;
    }
}
