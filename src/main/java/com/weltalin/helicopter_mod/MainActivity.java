/*
 * Main menu screen that first checks for a network, then fetches a short configuration from a web
 * server on a worker thread and hands it to the UI thread through a Handler. The worker builds a
 * "0:"/"1:" country code from the device locale, the fixed GDPR list and any server override. The
 * UI thread uses the first character of that code to decide whether the consent dialog must come
 * before the splash and interstitial ads are set up. Consent is kept in shared preferences, so on
 * start the dialog appears only once. Menu buttons open Step1Activity with a part number and
 * colour, and the options menu opens links or shows the consent dialog again.
 */
package com.weltalin.helicopter_mod;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.AutoInterstitialPreferences;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {

    // MENU BUTTONS
    private Button menuButton1, menuButton2, menuButton3, menuButton4, menuButton5;

    // THREADING STUFF
    volatile Handler handler; // For passing server data to the UI thread

    /**
     * Two-letter region codes matched exactly with List.contains against the locale's country in
     * the worker thread; a match makes the local fallback code start with '1'.
     */
    String[] gdprCountries = {
            // ALPHA-2 Codes for GDPR countries
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
            "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "GI", "AX",
            "PM", "GL", "BL", "SX", "AW", "CW", "WF", "PF", "NC", "TF",
            "AI", "BM", "IO", "VG", "KY", "FK", "MS", "PN", "SH", "GS",
            "TC", "IS", "LI", "NO", "EU", "AD", "MC", "SM", "VA", "JE",
            "GG", "GF", "GP", "MQ", "ME", "YT", "RE", "MF",
    };

    /**
     * Filled only in the handler from the server bundle; showDialogRunnable reads dialogTitle,
     * dialogText and dialogLink, so it must not run before a message has arrived.
     */
    String gdprCountryCode, dialogText, dialogLink, moreLink, dialogTitle;

    /**
     * Shows the server-supplied title and text in a dialog that cannot be cancelled, so OK is the
     * only way out; any exception while building or showing it is swallowed.
     */
    final Runnable showDialogRunnable = new Runnable() {
        public void run() {
            try {
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                        : new AlertDialog.Builder(MainActivity.this))
                        .setTitle(dialogTitle)
                        .setMessage(dialogText)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Uri readMore = Uri.parse(dialogLink);
                                Intent callMore = new Intent(Intent.ACTION_VIEW, readMore);
                                // If no installed app handles the link, startActivity throws and
                                // the press just closes the dialog.
                                try {
                                    startActivity(callMore);
                                } catch (Exception e) {
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            catch (Exception e) {
            }
        }
    };

    /**
     * Shown when there is no active network; because it cannot be cancelled, pressing OK and
     * finishing the activity is the only way out.
     */
    final Runnable showNoInternetDialogRunnable = new Runnable() {
        public void run() {
            try {
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                        : new AlertDialog.Builder(MainActivity.this))
                        .setTitle(getString(R.string.noinetomzdel5title))
                        .setMessage(getString(R.string.noinetomzdel5text))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Finish current app activity
                                finish();
                            }
                        })
                        .show();
            }
            catch (Exception e) {}
        }
    };

    // GDPR
    public static final String PREFS_GDPR = "gdpr_prefs";
    /**
     * Same preferences file and key as in Step4Activity, so a consent saved on either screen
     * counts for both.
     */
    private static final String SHARED_PREFS_GDPR_SHOWN = "gdpr_dlg_was_shown";
    /**
     * Passes the choice and the current time to the ad SDK, then sets the shown flag whatever the
     * choice was; commit writes synchronously on the calling UI thread.
     */
    private void savePersonalAdsConsent(boolean given)
    {
        StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), given);
        // Save true-flag to shared prefs, so that the GDPR dialog is not shown again on start
        getSharedPreferences(PREFS_GDPR, MODE_PRIVATE).edit()
                .putBoolean(SHARED_PREFS_GDPR_SHOWN, true)
                .commit();
    }
    /**
     * Full-screen consent dialog; each button stores its choice, runs the callback if there is
     * one, then dismisses. The callback is null when the dialog is opened from the options menu.
     */
    private void showGdprDialog(final Runnable callback) {
        // Inflate our custom dialog layout
        View dialogLayout = getLayoutInflater().inflate(R.layout.dlg_omzdel5gdpr, null);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
        dialog.setContentView(dialogLayout);
        Button btnOk = dialogLayout.findViewById(R.id.okBjuqxjaBtn);
        btnOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePersonalAdsConsent(true);
                if (callback != null) callback.run();

                dialog.dismiss();
            }
        });
        Button btnPriv = dialogLayout.findViewById(R.id.cancelBjuqxjaBtn);
        btnPriv.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePersonalAdsConsent(false);
                if (callback != null) callback.run();

                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // On first start the callback is non-null, so cancelling stores a false consent and
                // then runs the ad setup. Opening from the menu stores nothing on cancel.
                if (callback != null) {
                    savePersonalAdsConsent(false);
                    callback.run();
                }
            }
        });
        dialog.show();
    }
    /**
     * Requires a non-null callback, which runs at once, after the dialog, or without a dialog when
     * the country does not need one.
     */
    private void setStartAppSdkAccordingToConsent(boolean showGdprDialog, final Runnable callback)
    {
        SharedPreferences pref = getSharedPreferences(PREFS_GDPR, MODE_PRIVATE);
        // If it is not first app start, just call callback
        if (pref.getBoolean(SHARED_PREFS_GDPR_SHOWN, false)) {
            callback.run();
        }
        // If app is started for the first time, we need to show GDPR dialog (if country requires this)
        else {
            if (showGdprDialog) {
                // The wrapper forwards to callback. showGdprDialog runs it after saving
                // consent.
                showGdprDialog(new Runnable() {
                    @Override
                    public void run() {
                        callback.run();
                    }
                });
            }
            else callback.run();
        }
    }
    ////// end of GDPR

    @Override
    public void onBackPressed() {
        // Gives the ad SDK the back event before the default handling finishes the activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is set up before any consent or ad call in this activity; the automatic splash
        // is turned off because showSplash is called later, only after consent is settled.
        StartAppSDK.init(this, getString(R.string.startppomzdel5cod), true);
        StartAppAd.disableSplash();



        // Help info reading
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                // Sent to the server as the value of the "i" query parameter.
                String param = getString(R.string.apomzdel5cod);
                BufferedReader in;
                String[ ] msgs;
                String infoText = "", infoLink = "", infoMoreLink = "", infoTitle = "";

                // Country code
                String countryCode = "";
                // Uses the primary locale on Android N and later, and the older single locale
                // field before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    countryCode = getResources().getConfiguration().getLocales().get(0).getCountry();
                } else{
                    countryCode = getResources().getConfiguration().locale.getCountry();
                }

                // Stays 0, meaning no server dialog, unless a server reply parses successfully.
                int mode = 0;
                String countryGdprCode;

                // Country code is compared with list of GDPR affected countries
                if (Arrays.asList(gdprCountries).contains(countryCode)) {
                    // Local fallback value, sent as-is when the server is unreachable, answers
                    // with a non-200 status or sends no country line. Example: a "DE" locale gives
                    // "1:DE", and "US" gives "0:US".
                    countryGdprCode = "1:" + countryCode;
                }
                else {
                    countryGdprCode = "0:" + countryCode;
                }

                String call = getString(R.string.mineomzdel5url);
                HttpURLConnection connection = null;
                try {
                    // Connect to the web page
                    URL server=new URL(call+"?i="+param);
                    connection = (HttpURLConnection)server.openConnection();
                    connection.connect();
                    // A non-200 reply is treated like a failed connection: the connection is
                    // nulled, reading is skipped and the local fallback code is sent.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        connection.disconnect();
                        connection = null;
                    }
                }
                catch (Exception e) {
                    connection = null;
                }

                if (connection != null) {
                    try {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        // Thirteen slots, but at most nine are filled; lines the server does not
                        // send stay "" instead of null.
                        msgs = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", ""};
                        String line;
                        int i=0;
                        // Stores at most nine lines, slots 0 to 8; since & evaluates both sides,
                        // readLine is still called once more after the ninth line and that line is
                        // dropped.
                        while ((line = in.readLine()) != null & (i < 9)) {
                            // Fill in strings
                            msgs[i] = line;
                            i++;
                        }

                        // Line 1 must be an integer. If it is not, parsing throws, the catch
                        // leaves mode at 0, and the later fields keep their defaults.
                        mode = Integer.parseInt(msgs[0]);
                        // A non-empty second line replaces the locale-based code as-is. Example:
                        // reply lines "3", "1:FR" give mode 3 and force the consent path even on a
                        // "US" locale.
                        if (!msgs[1].isEmpty()) countryGdprCode = msgs[1];

                        // Error messages
                        if (mode != 0) {
                            infoMoreLink = msgs[2];
                            infoTitle = msgs[3];
                            infoText = msgs[4];
                            infoLink = msgs[5];
                        }
                    }
                    catch (Exception e) {
                    }
                    finally {
                        try {
                            // Runs even after a parse failure, so the connection is always
                            // released once opened.
                            connection.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }


                // The thread is started before onCreate assigns handler, so it spins until that
                // assignment; handler is volatile so the write from the UI thread becomes visible
                // here.
                while (handler == null) {}
                // Sending data to UI thread
                Message msg = handler.obtainMessage();
                Bundle bnd = new Bundle();
                // Responce from server
                bnd.putString("gdprCountryCode", countryGdprCode);
                bnd.putInt("mode", mode);
                bnd.putString("text", infoText);
                bnd.putString("title", infoTitle);
                bnd.putString("link", infoLink);
                bnd.putString("moreLink", infoMoreLink);
                msg.setData(bnd);
                handler.sendMessage(msg);

            }
        };

        // Only checks that an active network exists; an unreachable server still leads to the
        // local fallback code, not to the no-internet dialog.
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeInf = cm.getActiveNetworkInfo();
        // If connected to internet, read help info from web server in new thread
        if (activeInf != null) {
            new Thread(runnableCode).start();
        }
        // If not connected show error message and finish
        else showNoInternetDialogRunnable.run();

        // Created with no looper argument on the main thread, so it handles messages there.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                Bundle bnd = msg.getData();
                // Messages information from server
                dialogTitle = bnd.getString("title");
                gdprCountryCode = bnd.getString("gdprCountryCode");

                dialogLink = bnd.getString("link");
                moreLink = bnd.getString("moreLink");
                dialogText = bnd.getString("text");
                // Copied into a final local so the callback runnable below can read it.
                final int mode = bnd.getInt("mode");

                // Here app fullscreen ads are shown according to user's consent
                // This way ad is shown only after obtaining user's consent
                boolean canShowGdpr = (gdprCountryCode.charAt(0) == '1');
                // Everything ad-related sits in the callback, so it runs only after consent is
                // stored or when no dialog is needed.
                setStartAppSdkAccordingToConsent(canShowGdpr, new Runnable() {
                    @Override
                    public void run() {
                        // Showing splash advertisement
                        StartAppAd.showSplash(MainActivity.this, savedInstanceState,
                                new SplashConfig()
                                        .setTheme(SplashConfig.Theme.DEEP_BLUE)
                        );

                        // Autostart disable
                        StartAppAd.disableAutoInterstitial();
                        // Time to autostart later
                        AutoInterstitialPreferences p = new AutoInterstitialPreferences().setSecondsBetweenAds(55); // Set 55 seconds between ads
                        // The automatic interstitial is turned off first, and then the 55-second
                        // spacing is registered with the SDK.
                        StartAppAd.setAutoInterstitialPreferences(p);

                        // SHOW SERVER DIALOG
                        // info-show marker
                        if ((mode == 3 )&(dialogLink.startsWith("mark")))
                        {
                            // Showing the dialog after a short delay
                            // The short 219 ms delay comes after the splash setup call. The dialog
                            // then opens on top of the already-started splash.
                            new Handler().postDelayed(showDialogRunnable, 219);
                        }
                    }
                });
            }
        };

        // The layout is set after the network check and thread start, still inside the same
        // onCreate call.
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Each of the five buttons opens Step1Activity with "part" as the string "1" to "5" and
        // "color" as a colour int resolved from resources.
        menuButton1 = findViewById(R.id.btnBjuqxja1);
        menuButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Step1Activity.class);
                intent.putExtra("part","1");
                intent.putExtra("color", ContextCompat.getColor(MainActivity.this, R.color.colorBjuqxjaMenu1));
                startActivity(intent);
            }
        });
        menuButton2 = findViewById(R.id.btnBjuqxja2);
        menuButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Step1Activity.class);
                intent.putExtra("part","2");
                intent.putExtra("color", ContextCompat.getColor(MainActivity.this, R.color.colorBjuqxjaMenu2));
                startActivity(intent);
            }
        });
        menuButton3 = findViewById(R.id.btnBjuqxja3);
        menuButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Step1Activity.class);
                intent.putExtra("part","3");
                intent.putExtra("color", ContextCompat.getColor(MainActivity.this, R.color.colorBjuqxjaMenu3));
                startActivity(intent);
            }
        });
        menuButton4 = findViewById(R.id.btnBjuqxja4);
        menuButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Step1Activity.class);
                intent.putExtra("part","4");
                intent.putExtra("color", ContextCompat.getColor(MainActivity.this, R.color.colorBjuqxjaMenu4));
                startActivity(intent);
            }
        });
        menuButton5 = findViewById(R.id.btnBjuqxja5);
        menuButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Step1Activity.class);
                intent.putExtra("part","5");
                intent.putExtra("color", ContextCompat.getColor(MainActivity.this, R.color.colorBjuqxjaMenu5));
                startActivity(intent);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_about: // About program website
                Uri readAbot = Uri.parse(getString(R.string.abotomzdel5lnk));
                Intent readAbotInt = new Intent(Intent.ACTION_VIEW, readAbot);
                try {
                    startActivity(readAbotInt);
                } catch (Exception e) {}
                break;
            case R.id.action_ads: // Show GDPR ads policy consent dialog again
                try {
                    // With a null callback the buttons still save the choice, but cancelling saves
                    // nothing.
                    showGdprDialog(null);
                } catch (Exception e) {}
                break;
        }

        // Handled after the switch as a separate check; it does not overlap with the two cases
        // above.
        if (id == R.id.action_privacy) {
            // PRIVACY POLICY
            Uri readPriv = Uri.parse(getString(R.string.policomzdel5lnk));
            Intent readPrivInt = new Intent(Intent.ACTION_VIEW, readPriv);
            try {
                startActivity(readPrivInt);
            }

            catch (Exception e) {
            }
        }

        // Returns true for every item, handled or not, so the superclass handling is never
        // reached.
        return true;
    }
}
