/*
 * Tests the options menu (about, privacy, ads consent), the back key and the prev button across
 * five screens: the main menu, then steps 1 to 4. Each step is built directly with part "1" and an
 * opaque green colour. Consent results are read from the same "gdpr_prefs" file and
 * "gdpr_dlg_was_shown" key that the app writes.
 */
package com.weltalin.helicopter_mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndBackTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences gdpr = context.getSharedPreferences("gdpr_prefs", Context.MODE_PRIVATE);

    /** The main menu as the launcher opens it, then steps 1 to 4 as the menu and the steps open them. */
    private List<Activity> screens() throws Exception {
        List<Activity> screens = new ArrayList<>();
        screens.add(MainActivityTest.launch());
        for (Class<? extends Activity> step : Arrays.asList(
                Step1Activity.class, Step2Activity.class, Step3Activity.class, Step4Activity.class)) {
            // The steps are built straight from intents rather than by clicking Next, so each
            // screen exists at the same time for the loops below.
            Intent intent = new Intent(context, step).putExtra("part", "1").putExtra("color", 0xFF00FF00);
            screens.add(Robolectric.buildActivity(step, intent).setup().get());
        }
        // Runs what setting up the five screens posted to the main looper before any test clicks.
        shadowOf(Looper.getMainLooper()).idle();
        return screens;
    }

    private Dialog openConsent(Activity screen) {
        // The ads item opens the consent dialog, which is then taken as the latest dialog.
        shadowOf(screen).clickMenuItem(R.id.action_ads);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aboutAndPrivacyOpenTheirLinksOnEveryScreen() throws Exception {
        for (Activity screen : screens()) {
            shadowOf(screen).clickMenuItem(R.id.action_about);
            assertEquals(context.getString(R.string.abotomzdel5lnk), shadowOf(screen).getNextStartedActivity().getDataString());
            shadowOf(screen).clickMenuItem(R.id.action_privacy);
            Intent privacy = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, privacy.getAction());
            assertEquals(context.getString(R.string.policomzdel5lnk), privacy.getDataString());
        }
    }

    @Test
    public void linksWithNoViewerAreIgnored() throws Exception {
        List<Activity> screens = screens();
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent no activity resolves. The assertions below need the app to absorb that,
        // starting nothing and staying open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Activity screen : screens) {
            shadowOf(screen).clickMenuItem(R.id.action_about);
            shadowOf(screen).clickMenuItem(R.id.action_privacy);
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void adsItemStoresOkAndDeclineOnEveryScreen() throws Exception {
        for (Activity screen : screens()) {
            // Cleared for each screen, so the flag assertion proves that this screen's OK stored
            // it.
            gdpr.edit().clear().commit();
            MainActivityTest.click(openConsent(screen), R.id.okBjuqxjaBtn);
            assertEquals(Boolean.TRUE, StartAppSDK.consentGiven);
            assertTrue(gdpr.getBoolean("gdpr_dlg_was_shown", false));

            // The dialog opens again right after OK, so the menu item shows it whatever the stored
            // flag says.
            MainActivityTest.click(openConsent(screen), R.id.cancelBjuqxjaBtn);
            assertEquals(Boolean.FALSE, StartAppSDK.consentGiven);
        }
    }

    @Test
    public void cancellingTheAdsDialogStoresNothing() throws Exception {
        // consentGiven is static and this class has no @Before, so a value left by an earlier test
        // in the same run is cleared here.
        StartAppSDK.consentGiven = null;
        for (Activity screen : screens()) {
            Dialog consent = openConsent(screen);
            // cancel() closes the dialog without either button, as back or an outside touch would.
            consent.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(consent.isShowing());
            assertNull(StartAppSDK.consentGiven);
            assertFalse(gdpr.contains("gdpr_dlg_was_shown"));
        }
    }

    @Test
    public void backUsesTheAdHookWhereTheScreenHasOneAndCloses() throws Exception {
        // Indexed like screens(): main, step 1, step 2, step 3, step 4. Entries marked true are
        // the screens whose back must call StartAppAd.onBackPressed, which counts into
        // backPresses.
        boolean[] hook = {true, false, true, false, true};
        List<Activity> screens = screens();
        for (int i = 0; i < screens.size(); i++) {
            Activity screen = screens.get(i);
            // backPresses is never reset, so the check compares against the count taken before
            // this key press.
            int before = StartAppAd.backPresses;
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.isFinishing());
            assertEquals(screen.getClass().getSimpleName(), hook[i] ? before + 1 : before, StartAppAd.backPresses);
        }
    }

    @Test
    public void prevClosesEveryStep() throws Exception {
        List<Activity> screens = screens();
        // subList(1, ...) skips index 0, the main menu, and presses prev on the four steps.
        for (Activity step : screens.subList(1, screens.size())) {
            step.findViewById(R.id.imgButtonPrev).performClick();
            assertTrue(step.isFinishing());
        }
    }
}
