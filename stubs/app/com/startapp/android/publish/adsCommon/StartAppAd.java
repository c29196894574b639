package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.ads.splash.SplashConfig;

/**
 * Stand-in for the StartApp ad SDK's ads (an ad service, not rebuilt here): it keeps the settings the
 * app makes and shows no ads.
 */
public class StartAppAd {

    public static boolean splashDisabled;
    public static SplashConfig splashShown;
    public static boolean autoInterstitialEnabled;
    public static AutoInterstitialPreferences autoInterstitialPreferences;
    public static int backPresses;

    public static void disableSplash() {
        splashDisabled = true;
    }

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
        splashShown = config;
    }

    public static void enableAutoInterstitial() {
        autoInterstitialEnabled = true;
    }

    public static void disableAutoInterstitial() {
        autoInterstitialEnabled = false;
    }

    public static void setAutoInterstitialPreferences(AutoInterstitialPreferences preferences) {
        autoInterstitialPreferences = preferences;
    }

    /**
     * Only counts calls; the SDK itself can show an ad here.
     */
    public static void onBackPressed(Context context) {
        backPresses++;
    }
}
