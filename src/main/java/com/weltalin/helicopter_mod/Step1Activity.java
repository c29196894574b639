/*
 * Shows the first screen of a step-by-step picture guide. The part name and a background color
 * arrive as intent extras; the screen shows a title, a step label and an asset image chosen from
 * part and step, and the next button hands the same extras on to Step2Activity. On its first
 * creation after install it also shows a one-time rate-me dialog, remembered in private
 * preferences, and it turns on automatic interstitial ads. The options menu opens two links from
 * string resources or a consent dialog whose answer goes to the ad SDK and is flagged in
 * preferences.
 */
package com.weltalin.helicopter_mod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidsx.rateme.RateMeDialog;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds only the step number and the part name as state; views, listeners and preference files
 * carry the rest.
 */
public class Step1Activity extends AppCompatActivity {

    /**
     * Kept as a string because it is only concatenated, into the step label and the asset path;
     * with part "X" this screen loads "X/I0vzlakk1.jpg".
     */
    String Step = "1";
    /**
     * Set in onCreate from the "part" extra and read later by the next-button listener; when the
     * extra is absent it is null, which string concatenation renders as "null".
     */
    String Part;
    /**
     * The other step activities use the same file name and key, so a consent answer given on any
     * step sets the one shared flag.
     */
    public static final String PREFS_GDPR = "gdpr_prefs";
    private static final String SHARED_PREFS_GDPR_SHOWN = "gdpr_dlg_was_shown";
    /**
     * Key of the once-only flag for the rate-me dialog, stored in the PREFS_RTME file below.
     */
    private static final String SHARED_PREFS_RTME_SHOWN = "rtme_dlg_was_shown";
    public static final String PREFS_RTME = "rtme_prefs";

    /**
     * Sends the answer with the current wall-clock time in milliseconds to the ad SDK, then marks
     * the consent dialog as shown; commit writes synchronously on the calling thread, here the UI
     * thread.
     */
    private void writePersonalAdsConsent(boolean given) {
	StartAppSDK.setUserConsent (this, "pas",
		System.currentTimeMillis(),
		given);

	SharedPreferences prefs_gdpr = getSharedPreferences(PREFS_GDPR, MODE_PRIVATE);
	SharedPreferences.Editor editor_gdpr = prefs_gdpr.edit();
	editor_gdpr.putBoolean(SHARED_PREFS_GDPR_SHOWN, true);
	editor_gdpr.commit();
    }

    /**
     * Each of the two buttons runs the optional callback first, then records its answer (OK true,
     * cancel false), then dismisses, so the callback runs before consent is stored.
     */
    private void showGdprDialog(final Runnable callback) {

	LayoutInflater li = getLayoutInflater();
	View l = li.inflate(R.layout.dlg_omzdel5gdpr, null);

	// A theme with no title bar, so only the inflated layout is visible.
	final Dialog dialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
	dialog.setContentView(l);
	Button okButton = l.findViewById(R.id.okBjuqxjaBtn);
	okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.run();
                }
                writePersonalAdsConsent(true);
                dialog.dismiss();
            }
        });

	Button cancelButton = l.findViewById(R.id.cancelBjuqxjaBtn);
	cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.run();
                }
                writePersonalAdsConsent(false);
                dialog.dismiss();
            }
        });

	// Dismissing with dismiss() does not fire this listener, so the button paths are not handled
	// twice; it runs only when the dialog is cancelled, such as by the back key.
	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		    if (callback != null) {
			callback.run();
			writePersonalAdsConsent(false);
                    }
		}
	    });

	dialog.show();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omzdel51);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


	/* VARIABLES */
	Part = getIntent().getStringExtra("part");
	// The default 0 is a fully transparent ARGB color, so without the extra the layout gets a
	// transparent background.
	final int color = getIntent().getIntExtra("color", 0);

	ConstraintLayout c1 = findViewById(R.id.cl1);
	c1.setBackgroundColor(color);

	// Among these step screens, only this one enables the SDK's automatic interstitials.
	StartAppAd.enableAutoInterstitial();

	/* NAVIGATION BUTTONS */
	final Activity instance = this;
	ImageButton buttonPrev = findViewById(R.id.imgButtonPrev);
	buttonPrev.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    instance.onBackPressed();
                }
	    });

	ImageButton buttonNext = findViewById(R.id.imgButtonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    // Forwards both extras unchanged so every step shows the same part name and background
		    // color.
		    Intent intent = new Intent(instance, Step2Activity.class);
		    intent.putExtra("part", Part);
		    intent.putExtra("color", color);
		    startActivity(intent);
                }
	    });



	/* HEADER */
	TextView textViewTitle = findViewById(R.id.textViewTitle);
	textViewTitle.setText(getString(R.string.omzdel5modo) + " " + Part);

	/* TEXT */
	TextView textViewStep = findViewById(R.id.textViewStep);
	textViewStep.setText(getString(R.string.omzdel5step) + " " + Step);

	/* IMAGE */
	ImageView myImageView = findViewById(R.id.imgViewBig);
	myImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	myImageView.setAdjustViewBounds(true);
	// Asset path is part folder, fixed prefix, step number and ".jpg"; a null result from the
	// loader leaves the image view empty.
	myImageView.setImageBitmap(getImageFromAssetsFile(this, Part + "/I0vzlakk" + Step + ".jpg"));


	SharedPreferences prefs_rtme = getSharedPreferences(PREFS_RTME, MODE_PRIVATE);
	// The default false lets the dialog appear on the first creation; the stored flag is what
	// stops it on every later creation, since any re-creation runs onCreate again.
	if (!prefs_rtme.getBoolean(SHARED_PREFS_RTME_SHOWN, false)) {
	    RateMeDialog rateMeDialog = new RateMeDialog.Builder(this.getPackageName(), getString(R.string.app_name))
		.setIconCloseColorFilter(getResources().getColor(R.color.dlg_omzdel5_primary_light))
		.setRateButtonTextColor(getResources().getColor(R.color.dlg_omzdel5_txt_foreground))
		.setRateButtonPressedBackgroundColor(getResources().getColor(R.color.dlg_omzdel5_btn_primary))
		.setRateButtonBackgroundColor(getResources().getColor(R.color.dlg_omzdel5_btn_primary))
		.setDefaultNumberOfStars(5)
		.setHeaderBackgroundColor(getResources().getColor(R.color.dlg_omzdel5_primary))
		.setBodyBackgroundColor(getResources().getColor(R.color.dlg_omzdel5_primary_light))
		.setBodyTextColor(getResources().getColor(R.color.dlg_omzdel5_txt_foreground))
		.showAppIcon(R.mipmap.ic_launcher)
		.build();

	    rateMeDialog.show(getFragmentManager(), "custom-dialog");

	    // Set right after the show request, so the dialog is not offered again even if it is
	    // closed without rating.
	    SharedPreferences.Editor editor = prefs_rtme.edit();
	    editor.putBoolean(SHARED_PREFS_RTME_SHOWN, true);
	    editor.commit();
	}

    }

    /**
     * Loads a bitmap from the assets of the app
     *
     * @param context   The context to use
     * @param assetName The name of the asset from which to create the bitmap
     * @return The bitmap, or null if it could not be loaded
     */
    public static Bitmap getImageFromAssetsFile(Context context, String assetName) {
	// Stays null when opening the asset throws.
	Bitmap image = null;
	AssetManager am = context.getResources().getAssets();
	try {
	    InputStream is = am.open(assetName);
	    // decodeStream returns null instead of throwing when the bytes cannot be decoded.
	    image = BitmapFactory.decodeStream(is);
	    is.close();
	} catch (IOException e) {
	    // A missing asset ends here; the caller gets null.
	    e.printStackTrace();
	}

	return image;
    }

    /** Initialize the contents of the Activity's standard options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.main, menu);
	// Returning true makes the menu display.
	return true;
    }

    /** Handle the selected menu item, called by the Android system. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	Intent i;
	Uri uri;
	// Ids not listed fall through the switch and still return true, marking the selection as
	// handled.
	switch(item.getItemId()) {
	case R.id.action_about:
	    uri = Uri.parse(getString(R.string.abotomzdel5lnk));
	    // Any failure, such as no installed app handling the link, is swallowed, so the tap does
	    // nothing.
	    try {
		i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	    } catch (Exception e) {
	    }
	    break;
	case R.id.action_privacy:
	    uri = Uri.parse(getString(R.string.policomzdel5lnk));
	    try {
		i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	    } catch (Exception e) {
	    }
	    break;
	case R.id.action_ads:
	    try {
		// With a null callback, the dialog only records the answer through its buttons.
		showGdprDialog(null);
	    } catch (Exception e) {
	    }
	    break;
        }
	return true;
    }

}
