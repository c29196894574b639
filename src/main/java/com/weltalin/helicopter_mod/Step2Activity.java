/*
 * Shows the second screen of the step-by-step picture guide with the same layout logic as the
 * first. It reads the part name and background color from the intent and shows the title, the step
 * label and the asset image for step 2. The next button passes both extras to Step3Activity. Back
 * presses, from the system key or the previous button, go to the ad SDK before the default
 * handling. The options menu opens two links or the consent dialog, whose answer goes to the ad
 * SDK and sets the flag that every step keeps in one preferences file.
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

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike the first step, this screen has no rate-me dialog and does not enable interstitials
 * itself.
 */
public class Step2Activity extends AppCompatActivity {

    /**
     * Used only in concatenation: with part "X" the image is "X/I0vzlakk2.jpg".
     */
    String Step = "2";
    /**
     * Filled from the "part" extra in onCreate; null if the extra is missing.
     */
    String Part;
    /**
     * Same name as in the other steps, so all of them read and write one preferences file.
     */
    public static final String PREFS_GDPR = "gdpr_prefs";
    private static final String SHARED_PREFS_GDPR_SHOWN = "gdpr_dlg_was_shown";

    /**
     * Passes the answer and the current time in milliseconds to the ad SDK, then flags the dialog
     * as shown with a synchronous commit.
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
     * Callback, when given, runs before the answer is stored; each button then dismisses the
     * dialog.
     */
    private void showGdprDialog(final Runnable callback) {

	LayoutInflater li = getLayoutInflater();
	View l = li.inflate(R.layout.dlg_omzdel5gdpr, null);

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

	// Reached only on a cancel, such as the back key, because the buttons call dismiss(), which
	// does not fire this listener.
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

    /**
     * The previous button also calls this, so both back routes let the ad SDK act first; super
     * then finishes the activity as usual.
     */
    @Override
    public void onBackPressed() {
	StartAppAd.onBackPressed(this);
	super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omzdel52);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


	/* VARIABLES */
	Part = getIntent().getStringExtra("part");
	// With no "color" extra the default 0 is a fully transparent color.
	final int color = getIntent().getIntExtra("color", 0);

	ConstraintLayout c2 = findViewById(R.id.cl2);
	c2.setBackgroundColor(color);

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
		    // Carries the part and color on unchanged to the third step.
		    Intent intent = new Intent(instance, Step3Activity.class);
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
	// If the asset cannot be opened or decoded, the loader returns null and the view shows
	// nothing.
	myImageView.setImageBitmap(getImageFromAssetsFile(this, Part + "/I0vzlakk" + Step + ".jpg"));

    }

    /**
     * Loads a bitmap from the assets of the app
     *
     * @param context   The context to use
     * @param assetName The name of the asset from which to create the bitmap
     * @return The bitmap, or null if it could not be loaded
     */
    public static Bitmap getImageFromAssetsFile(Context context, String assetName) {
	// Returned as null when the asset cannot be opened.
	Bitmap image = null;
	AssetManager am = context.getResources().getAssets();
	try {
	    InputStream is = am.open(assetName);
	    // Yields null, without an exception, for bytes that are not a decodable image.
	    image = BitmapFactory.decodeStream(is);
	    is.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}

	return image;
    }


    /**
     * Creates the options menu
     *
     * @param menu The menu to populate
     * @return True for the menu to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.main, menu);
	return true;
    }

    /**
     * Sets what each button in the menu does
     *
     * @param item The menu item that was pressed
     * @return True since we handle the click here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	Intent i;
	Uri uri;
	// Any other id skips every case yet still returns true.
	switch(item.getItemId()) {
	case R.id.action_about:
	    uri = Uri.parse(getString(R.string.abotomzdel5lnk));
	    // Failures such as no app handling the link are swallowed, so nothing happens.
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
		// A null callback means only the button answer is recorded.
		showGdprDialog(null);
	    } catch (Exception e) {
	    }
	    break;
        }
	return true;
    }

}
