package com.startapp.android.publish.ads.splash;

/** Stand-in for the StartApp ad SDK's splash settings (an ad service, not rebuilt here). */
public class SplashConfig {

    public enum Theme { DEEP_BLUE }

    public Theme theme;

    public SplashConfig setTheme(Theme splashTheme) {
        theme = splashTheme;
        return this;
    }
}
