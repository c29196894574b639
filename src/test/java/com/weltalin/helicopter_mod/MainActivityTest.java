/*
 * Robolectric tests for MainActivity's start-up. Before each test they clear the ad SDK's static
 * fields. Some tests then start a local HelpInfoServer that serves a file of answer lines. Each
 * test launches the activity through the launcher intent and pumps the main looper until the
 * worker's result sets gdprCountryCode. The tests then check the menu buttons, the ad SDK calls,
 * the delayed server message, the consent dialog with its stored flag, and the no-network dialog.
 * The static helpers launch, idleUntil and click are also used by MenuAndBackTest and StepsTest.
 */
package com.weltalin.helicopter_mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import helpinfo.HelpInfoServer;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HelpInfoServer server;

    @Before
    public void resetAdSdk() {
        // The StartApp classes keep their state in static fields that outlive a single test.
        // Resetting them here stops a splash or consent recorded by an earlier test from
        // satisfying a later assertion.
        StartAppSDK.appId = null;
        StartAppSDK.consentGiven = null;
        StartAppAd.splashDisabled = false;
        StartAppAd.splashShown = null;
        StartAppAd.autoInterstitialPreferences = null;
    }

    @After
    public void stopServer() {
        // Only tests that call serve set server. Stopping it releases the port, so the next test's
        // server can bind the same one.
        if (server != null) server.stop();
    }

    /** Starts the help-info replacement on the port the app's URL names, answering the app's code with these lines. */
    private void serve(String lines) throws Exception {
        Path folder = Files.createTempDirectory("answers");
        // With null lines no file is written, so the server answers the app's code with 404. The
        // file is named after the app's code string because the server looks up the file named by
        // the ?i= value.
        if (lines != null) Files.writeString(folder.resolve(context.getString(R.string.apomzdel5cod)), lines);
        // Only the port is taken from the app's URL resource, so the app reaches this server
        // unchanged; the server itself binds to loopback.
        server = new HelpInfoServer(new URL(context.getString(R.string.mineomzdel5url)).getPort(), folder);
        server.start();
    }

    /** Launches the app as the launcher does and waits until the worker's answer has been handled. */
    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // A non-null gdprCountryCode marks that the help info has been handled, whether it came
        // from the server or from the local fallback.
        idleUntil(() -> activity.gdprCountryCode != null);
        assertNotNull("help info was handled", activity.gdprCountryCode);
        return activity;
    }

    /** Runs the main looper until a worker thread's result has been handled, for ten seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the ten-second bound. The loop stops early once done
        // is true and returns quietly on timeout, so callers assert afterwards, as launch does
        // next.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // idle runs what is already posted to the main looper, such as the worker's result.
            // The sleep gives the worker thread real time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Clicks a view inside a dialog, runs the tasks that click posts, and asserts that the click
     * closed the dialog.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Presses the positive button without asserting that the dialog closed; callers check the
     * started intent or whether the activity is finishing instead.
     */
    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsMenuAndInitialisesAdSdk() throws Exception {
        MainActivity activity = launch();

        // The five main-menu buttons; each must be visible after launch.
        for (int id : new int[]{R.id.btnBjuqxja1, R.id.btnBjuqxja2, R.id.btnBjuqxja3, R.id.btnBjuqxja4, R.id.btnBjuqxja5}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(context.getString(R.string.startppomzdel5cod), StartAppSDK.appId);
        assertTrue(StartAppAd.splashDisabled);
        // no server and a US device: outside the consent countries, so the splash runs without a dialog
        assertEquals("0:US", activity.gdprCountryCode);
        // With the country outside the consent list, the splash is shown straight away.
        assertNotNull(StartAppAd.splashShown);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuButtonOpensStepOneOfItsPartInItsColour() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnBjuqxja3).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Step1Activity.class.getName(), intent.getComponent().getClassName());
        // The part extra is the button's number as a string, "3" for the third button, and the
        // colour extra is the resolved colour int of that button.
        assertEquals("3", intent.getStringExtra("part"));
        assertEquals(ContextCompat.getColor(context, R.color.colorBjuqxjaMenu3), intent.getIntExtra("color", 0));
    }

    @Test
    public void serverMessageShowsAfterDelayAndOkOpensItsLink() throws Exception {
        // The lines follow the server's order: mode 3, country "0:US", more link, title, text, and
        // the link the OK button opens.
        serve("3\n0:US\nhttps://example.com/more\nNews\nA new mod is out\nmarket://details?id=x\n");
        MainActivity activity = launch();

        assertNull("not before 219 ms", ShadowDialog.getLatestDialog());
        // idleFor moves the looper clock ahead by 219 ms, which lets the delayed task that shows
        // the dialog run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(219));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("News", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("A new mod is out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        clickOk(dialog);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=x", view.getDataString());
    }

    @Test
    public void serverMessageNeedsModeThreeAndAMarkLink() throws Exception {
        // Mode 2 must suppress the dialog even with a title, text and market link present. Idling
        // a whole second gets well past the 219 ms delay.
        serve("2\n0:US\n\nNews\nText\nmarket://x\n");
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstStartInConsentCountryAsksOnceThenRunsAds() throws Exception {
        // The leading 1 in "1:FR" marks a consent country, so the consent dialog must appear
        // before any splash.
        serve("0\n1:FR\n");
        launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertNull("no ads before the choice", StartAppAd.splashShown);

        click(consent, R.id.okBjuqxjaBtn);
        assertEquals(Boolean.TRUE, StartAppSDK.consentGiven);
        assertTrue(context.getSharedPreferences("gdpr_prefs", Context.MODE_PRIVATE).getBoolean("gdpr_dlg_was_shown", false));
        assertNotNull(StartAppAd.splashShown);
        assertFalse(StartAppAd.autoInterstitialEnabled);
        assertEquals(55, StartAppAd.autoInterstitialPreferences.secondsBetweenAds);

        // Cleared so that the second launch has to record its own splash.
        StartAppAd.splashShown = null;
        launch();
        // The flag stored at 162 keeps the second launch from showing a dialog, so the latest
        // dialog is still the first one.
        assertSame("no second dialog", consent, ShadowDialog.getLatestDialog());
        assertNotNull(StartAppAd.splashShown);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void serverWithoutAnswerFallsBackToLocalCountryList() throws Exception {
        // The server runs but answers 404, so the app falls back to its local list; with the de-DE
        // locale that gives "1:DE".
        serve(null);
        MainActivity activity = launch();
        assertEquals("1:DE", activity.gdprCountryCode);

        Dialog consent = ShadowDialog.getLatestDialog();
        click(consent, R.id.cancelBjuqxjaBtn);
        assertEquals(Boolean.FALSE, StartAppSDK.consentGiven);
        assertNotNull(StartAppAd.splashShown);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void serverAnswerWithoutCountryLineKeepsLocalCountryList() throws Exception {
        // The answer holds only the mode line, so with no country line the local "1:DE" stays and
        // the dialog is shown.
        serve("0\n");
        MainActivity activity = launch();
        assertEquals("1:DE", activity.gdprCountryCode);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noNetworkShowsDialogAndOkClosesApp() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection. The activity is built directly
        // rather than through launch, because no worker result is awaited and the dialog is
        // already up after setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.noinetomzdel5title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(context.getString(R.string.noinetomzdel5text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        clickOk(dialog);
        assertTrue(activity.isFinishing());
    }
}
