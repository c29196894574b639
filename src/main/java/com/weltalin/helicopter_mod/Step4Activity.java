/*
 * Fourth step screen for one part. It reads the "part" string and "color" int extras, tints the
 * background, titles the screen and shows this step's image from the APK assets. Pressing the
 * install button shows a progress bar while a worker thread sleeps 8 to 12 seconds, then the
 * handler posts back to the UI thread to hide the bar and show a success text. The options menu
 * and consent dialog repeat MainActivity's and use the same preference key.
 */
package com.weltalin.helicopter_mod;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Step4Activity extends AppCompatActivity {

    /**
     * Used both in the step label and in the asset file name.
     */
    String Step = "4";
    String Part;

    private Button installButton;
    private ProgressBar progressBar;
    private TextView installResultText;
    /**
     * Created during field initialisation on the main thread, so posted runnables run on the UI
     * thread.
     */
    private Handler handler = new Handler(); // To change UI from non-main thread

    // GDPR
    public static final String PREFS_GDPR = "gdpr_prefs";
    private static final String SHARED_PREFS_GDPR_SHOWN = "gdpr_dlg_was_shown";
    private void savePersonalAdsConsent(boolean given)
    {
        StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), given);
        // Save true-flag to shared prefs, so that the GDPR dialog is not shown again on start
        getSharedPreferences(PREFS_GDPR, MODE_PRIVATE).edit()
                .putBoolean(SHARED_PREFS_GDPR_SHOWN, true)
                .commit();
    }
    /**
     * In this file it is only called with null from the menu, so the callback branches never run
     * here and cancelling stores nothing.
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
                if (callback != null) callback.run();

                savePersonalAdsConsent(true);
                dialog.dismiss();
            }
        });
        Button btnPriv = dialogLayout.findViewById(R.id.cancelBjuqxjaBtn);
        btnPriv.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.run();

                savePersonalAdsConsent(false);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.run();
                    savePersonalAdsConsent(false);
                }
            }
        });
        dialog.show();
    }
    ////// end of GDPR



    @Override
    public void onBackPressed() {
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omzdel54);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // Receiving part and color info
        Intent intent = getIntent();
        // If the extra is missing this is null, and string concatenation then produces "null" in
        // the title and in the asset path.
        Part = intent.getStringExtra("part");
        // Defaults to 0, a fully transparent colour, when no colour extra is given.
        int intentBackColor= intent.getIntExtra("color", 0);

        // Setting part color
        ConstraintLayout mainLayout = findViewById(R.id.cl4);
        mainLayout.setBackgroundColor(intentBackColor);

        // Back button finish activity
        ImageButton btnPrev = findViewById(R.id.imgButtonPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the ad SDK hook runs before the activity closes.
                onBackPressed();
            }
        });

        // Setting title text
        TextView tv = findViewById(R.id.textViewTitle);
        tv.setText(getString(R.string.omzdel5modo) + " " + Part);

        // Setting step text
        tv = findViewById(R.id.textViewStep);
        tv.setText(getString(R.string.omzdel5step) + " " + Step);

        // Setting big image
        ImageView imageViewBig = findViewById(R.id.imgViewBig);
        imageViewBig.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageViewBig.setAdjustViewBounds(true);
        // Example: part "2" and step "4" give the asset path "2/I0vzlakk4.jpg"; a missing file
        // yields a null bitmap and an empty view.
        imageViewBig.setImageBitmap(getImageFromAssetsFile(this, Part + "/" + "I0vzlakk" + Step + ".jpg"));

        // FAKE INSTALLATION PROGRESS
        installButton = findViewById(R.id.insBjuqxjaBttn);
        progressBar = findViewById(R.id.prgrssBjuqxjaBaar);
        installResultText = findViewById(R.id.txBjuqxjaInst);
        // One runnable is shared by every press; disabling the button during a run keeps normally
        // only one worker alive.
        final Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                // nextInt(4001) returns 0 to 4000, so the wait is 8000 to 12000 ms inclusive.
                SystemClock.sleep(8000 + (new Random()).nextInt(4001));

                // Now change UI from non-main thread with help of handler
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        installButton.setEnabled(true);
                        installResultText.setText(getString(R.string.insomzdel5sccs));
                    }
                });
            }
        };
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Disabled until the worker finishes, which prevents overlapping runs.
                installButton.setEnabled(false);
                installResultText.setText("");

                // Fake loading in non-main thread, to keep UI responsive
                new Thread(loadRunnable).start();
            }
        });
    }

    // Retrieve bitmap image from apk
    public static Bitmap getImageFromAssetsFile(Context ctx, String fileName)
    {
        // Returns null when the asset cannot be opened; decodeStream can also return null for data
        // it cannot decode.
        Bitmap image = null;
        AssetManager am = ctx.getResources().getAssets();
        try
        {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            // The error is only logged, and the caller receives null.
            e.printStackTrace();
        }

        return image;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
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
                    showGdprDialog(null);
                } catch (Exception e) {}
                break;
        }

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

        // Returns true for every item, handled or not.
        return true;
    }
}
