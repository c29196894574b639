package com.startapp.android.publish.adsCommon;

import android.content.Context;

/**
 * Stand-in for the StartApp ad SDK's entry point (an ad service, not rebuilt here): it keeps what the
 * app hands it and serves no ads.
 */
public class StartAppSDK {

    public static String appId;
    public static String consentType;
    public static long consentTimestamp;
    public static Boolean consentGiven;

    /**
     * Ignores returnAds, which the SDK honours.
     */
    public static void init(Context context, String id, boolean returnAds) {
        appId = id;
    }

    public static void setUserConsent(Context context, String type, long timestamp, boolean given) {
        consentType = type;
        consentTimestamp = timestamp;
        consentGiven = given;
    }
}
