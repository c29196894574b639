/*
 * Tests the four step screens of one part. Next chains the steps while carrying the part and
 * colour extras. Each step shows its title, step label, coloured layout and picture. An unknown
 * part leaves the picture empty. The rate dialog shows on the first step once, and step 4 runs a
 * timed install. Intents captured from one screen are launched as the next activity by class name,
 * since Robolectric only records started intents.
 */
package com.weltalin.helicopter_mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StepsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The second menu button's colour, so partTwo matches the intent that main passes for part 2.
     */
    private final int colour = ContextCompat.getColor(context, R.color.colorBjuqxjaMenu2);

    /** The intent MainActivity's second button starts step 1 with. */
    private Intent partTwo() {
        return new Intent(context, Step1Activity.class).putExtra("part", "2").putExtra("color", colour);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so an intent recorded from a Next click can
        // be launched as is.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nextLeadsThroughFourStepsOfThePart() throws Exception {
        // Each step has its own root layout id, indexed by step - 1.
        int[] layouts = {R.id.cl1, R.id.cl2, R.id.cl3, R.id.cl4};
        Intent intent = partTwo();
        for (int step = 1; step <= 4; step++) {
            Activity activity = launch(intent);
            assertEquals("Mod 2", text(activity, R.id.textViewTitle));
            assertEquals("Step " + step, text(activity, R.id.textViewStep));
            assertEquals(colour, ((ColorDrawable) activity.findViewById(layouts[step - 1]).getBackground()).getColor());
            BitmapDrawable picture = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgViewBig)).getDrawable();
            assertEquals(320, picture.getBitmap().getWidth());

            if (step < 4) {
                activity.findViewById(R.id.imgButtonNext).performClick();
                // The intent Next started becomes the next round's launch input, so part and
                // colour must be carried along for the title and colour checks to pass.
                intent = shadowOf(activity).getNextStartedActivity();
            } else {
                assertNull("step 4 is the last", activity.findViewById(R.id.imgButtonNext));
            }
        }
    }

    @Test
    public void unknownPartOpensWithAnEmptyPicture() throws Exception {
        // putExtra replaces part with "9". The title still shows it, but the BitmapDrawable holds
        // a null bitmap.
        Activity activity = launch(partTwo().putExtra("part", "9"));
        assertEquals("Mod 9", text(activity, R.id.textViewTitle));
        assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgViewBig)).getDrawable()).getBitmap());
    }

    @Test
    public void ratingDialogShowsOnceAndRateOpensStorePage() throws Exception {
        Activity activity = launch(partTwo());
        // "custom-dialog" is the tag the rate dialog is looked up by.
        DialogFragment rateMe = (DialogFragment) activity.getFragmentManager().findFragmentByTag("custom-dialog");
        assertTrue(rateMe.getDialog().isShowing());
        View content = rateMe.getDialog().getWindow().getDecorView();
        ArrayList<View> named = new ArrayList<>();
        content.findViewsWithText(named, context.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(named.isEmpty());
        assertNotNull(findFirst(content, ImageView.class).getDrawable());
        RatingBar stars = findFirst(content, RatingBar.class);
        assertEquals(5f, stars.getRating(), 0f);

        // findFirst searches depth-first in child order. The close button is an ImageButton, which
        // is an ImageView and not a Button, so the first Button found here is the rate button.
        findFirst(content, Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.weltalin.helicopter_mod", store.getDataString());
        assertNull(activity.getFragmentManager().findFragmentByTag("custom-dialog"));

        // A later start of step 1 in the same app must not show the rate dialog again.
        Activity again = launch(partTwo());
        assertNull(again.getFragmentManager().findFragmentByTag("custom-dialog"));
    }

    /**
     * Returns the view itself if it has the type. Otherwise it searches the children depth-first
     * in index order and returns the first match, or null when the tree has none.
     */
    private static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void installShowsProgressThenSuccessAfterEightToTwelveSeconds() throws Exception {
        Activity activity = launch(new Intent(context, Step4Activity.class).putExtra("part", "2").putExtra("color", colour));
        final Button install = activity.findViewById(R.id.insBjuqxjaBttn);
        View progress = activity.findViewById(R.id.prgrssBjuqxjaBaar);
        TextView result = activity.findViewById(R.id.txBjuqxjaInst);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // The elapsed time is measured on SystemClock uptime from just before the click, for the
        // 8000 to 12000 ms bound below.
        long start = SystemClock.uptimeMillis();
        install.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The button stays disabled while the install runs and is enabled again when it ends.
        // idleUntil uses that change as its done signal, up to its ten-second limit.
        assertFalse(install.isEnabled());
        assertEquals("", result.getText().toString());

        MainActivityTest.idleUntil(install::isEnabled);
        assertTrue(install.isEnabled());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(context.getString(R.string.insomzdel5sccs), result.getText().toString());
        long waited = SystemClock.uptimeMillis() - start;
        assertTrue("waited " + waited, waited >= 8000 && waited <= 12000);
    }
}
