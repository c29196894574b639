/*
 * A DialogFragment whose Builder stores the package name, app name and optional int settings in an
 * arguments Bundle. onCreateDialog reads them back, using fixed fallback colours and zero stars
 * for any missing key. It then builds the views in code: a header with the optional icon, the name
 * and a close button, and a body with a question, a five-star bar and a rate button with pressed
 * and normal backgrounds. Rate tries to open the package's market page, ignores any failure, then
 * dismisses; close only dismisses.
 */
package com.androidsx.rateme;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Small replacement for the rate-me dialog library, which no registry serves: the app's icon and name
 * on a header, stars and a rate button below, in the colours the builder was given. Rate opens the
 * app's store page and closes the dialog; the header's close button only closes it.
 */
public class RateMeDialog extends DialogFragment {

    private static final String PACKAGE_NAME = "packageName";
    private static final String APP_NAME = "appName";
    private static final String ICON = "icon";
    private static final String STARS = "stars";
    private static final String ICON_CLOSE_COLOR = "iconCloseColor";
    private static final String HEADER_COLOR = "headerColor";
    private static final String BODY_COLOR = "bodyColor";
    private static final String BODY_TEXT_COLOR = "bodyTextColor";
    private static final String RATE_TEXT_COLOR = "rateTextColor";
    private static final String RATE_COLOR = "rateColor";
    private static final String RATE_PRESSED_COLOR = "ratePressedColor";

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder(String appPackageName, String appName) {
            args.putString(PACKAGE_NAME, appPackageName);
            args.putString(APP_NAME, appName);
        }

        public Builder setIconCloseColorFilter(int color) { return put(ICON_CLOSE_COLOR, color); }
        public Builder setRateButtonTextColor(int color) { return put(RATE_TEXT_COLOR, color); }
        public Builder setRateButtonPressedBackgroundColor(int color) { return put(RATE_PRESSED_COLOR, color); }
        public Builder setRateButtonBackgroundColor(int color) { return put(RATE_COLOR, color); }
        public Builder setDefaultNumberOfStars(int stars) { return put(STARS, stars); }
        public Builder setHeaderBackgroundColor(int color) { return put(HEADER_COLOR, color); }
        public Builder setBodyBackgroundColor(int color) { return put(BODY_COLOR, color); }
        public Builder setBodyTextColor(int color) { return put(BODY_TEXT_COLOR, color); }
        public Builder showAppIcon(int iconResId) { return put(ICON, iconResId); }

        private Builder put(String key, int value) {
            args.putInt(key, value);
            return this;
        }

        public RateMeDialog build() {
            RateMeDialog dialog = new RateMeDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Activity activity = getActivity();

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(16, 16, 16, 16);
        header.setBackgroundColor(args.getInt(HEADER_COLOR, Color.DKGRAY));
        if (args.containsKey(ICON)) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(args.getInt(ICON));
            header.addView(icon);
        }
        TextView name = new TextView(activity);
        name.setText(args.getString(APP_NAME));
        name.setTextColor(Color.WHITE);
        name.setTextSize(20);
        name.setPadding(16, 0, 16, 0);
        header.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setColorFilter(args.getInt(ICON_CLOSE_COLOR, Color.WHITE));
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        header.addView(close);

        RatingBar stars = new RatingBar(activity);
        stars.setNumStars(5);
        stars.setStepSize(1);
        stars.setRating(args.getInt(STARS, 0));

        Button rate = new Button(activity);
        rate.setText("Rate");
        rate.setTextColor(args.getInt(RATE_TEXT_COLOR, Color.BLACK));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(args.getInt(RATE_PRESSED_COLOR, Color.GRAY)));
        background.addState(new int[]{}, new ColorDrawable(args.getInt(RATE_COLOR, Color.LTGRAY)));
        rate.setBackground(background);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + args.getString(PACKAGE_NAME))));
                } catch (Exception e) {
                }
                dismiss();
            }
        });

        TextView question = new TextView(activity);
        question.setText("Do you like " + args.getString(APP_NAME) + "? Please rate it.");
        question.setTextColor(args.getInt(BODY_TEXT_COLOR, Color.BLACK));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(16, 16, 16, 16);
        body.setBackgroundColor(args.getInt(BODY_COLOR, Color.WHITE));
        body.addView(question);
        body.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        body.addView(rate);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        root.addView(body);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        return dialog;
    }
}
