/*
 * Shows the third screen of the step-by-step picture guide. The part name and background color
 * come from the intent; the title, the step label and the asset image for step 3 are set once in
 * onCreate. The next button passes both extras to Step4Activity, and the previous button uses the
 * default back handling. The options menu opens two links or the consent dialog, whose answer goes
 * to the ad SDK and is flagged in the preferences file that all steps share.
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

import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.IOException;
import java.io.InputStream;

/**
 * Of the ad SDK it uses only consent recording; there is no interstitial setup or back-press hook
 * here.
 */
public class Step3Activity extends AppCompatActivity {

    /**
     * Concatenated into the label and the path: with part "X" the image is "X/I0vzlakk3.jpg".
     */
    String Step = "3";
    /**
     * Assigned from the "part" extra in onCreate; null when the extra is absent.
     */
    String Part;
    /**
     * Matches the other steps' file name and key, so the consent flag is shared.
     */
    public static final String PREFS_GDPR = "gdpr_prefs";
    private static final String SHARED_PREFS_GDPR_SHOWN = "gdpr_dlg_was_shown";

    /**
     * Hands the answer and the current time in milliseconds to the ad SDK, then commits the shown
     * flag synchronously.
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
     * Both buttons run the optional callback, store their answer (OK true, cancel false) and
     * dismiss, in that order.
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

	// Only a cancel, for example the back key, reaches this listener; the buttons' dismiss() calls
	// do not.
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
        setContentView(R.layout.activity_omzdel53);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


	/* VARIABLES */
	Part = getIntent().getStringExtra("part");
	// A missing "color" extra gives 0, a fully transparent background.
	final int color = getIntent().getIntExtra("color", 0);

	ConstraintLayout c3 = findViewById(R.id.cl3);
	c3.setBackgroundColor(color);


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
		    // Hands the part and color on to the fourth step.
		    Intent intent = new Intent(instance, Step4Activity.class);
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
	// A null bitmap from the loader, from a missing or undecodable asset, leaves the view blank.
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
	// Remains null if opening the asset throws.
	Bitmap image = null;
	AssetManager am = context.getResources().getAssets();
	try {
	    InputStream is = am.open(assetName);
	    // Returns null without throwing when the data is not an image.
	    image = BitmapFactory.decodeStream(is);
	    is.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}

	return image;
    }

    /** Initialize the contents of the Activity's standard options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.main, menu);
	return true;
    }

    /** Handle the selected menu item, called by the Android system. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	Intent i;
	Uri uri;
	// Unlisted ids skip every case but still report the selection as handled.
	switch(item.getItemId()) {
	case R.id.action_about:
	    uri = Uri.parse(getString(R.string.abotomzdel5lnk));
	    // Any failure, such as no app for the link, is swallowed.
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
		// Passing null skips the callback; only the button answer is stored.
		showGdprDialog(null);
	    } catch (Exception e) {
	    }
	    break;
        }
	return true;
    }

}
