/*
 * Checks the FAQ and help screens. FAQActivity1 is built directly, while FAQActivity2 and
 * HelpActivity2 are reached by calling dlgFAQ or dlgHelp on a started SMainActivity and building
 * the activity from the intent it started. Shared helpers check two things: tapping the second
 * question opens an alert with the matching question and answer that closes on its positive
 * button, and the home menu item finishes the screen with the end_exit animation.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** The FAQ and help screens, started as SMainActivity starts them. */
@RunWith(RobolectricTestRunner.class)
public class FaqHelpTest {

    static <T extends Activity> T startFrom(Intent intent, Class<T> screen) {
        // Asserting the intent's target first makes a wrong target fail here, instead of quietly
        // building the expected class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void questionTwoOpensItsAnswer(Activity activity) {
        activity.findViewById(R.id.LinearQ2).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.Q2),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.A2),
                ((TextView) dialog.findViewById(R.id.textViewFAQAMsg)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    static void upClosesWithTheExitAnimation(Activity activity) {
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.end_exit, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void faqWithThreeQuestions() {
        FAQActivity1 activity = Robolectric.buildActivity(FAQActivity1.class).setup().get();
        questionTwoOpensItsAnswer(activity);
        upClosesWithTheExitAnimation(activity);
    }

    @Test
    public void faqWithFourteenQuestionsFromTheMainScreen() {
        SMainActivity main = MainScreenTest.start();
        main.dlgFAQ();
        FAQActivity2 activity = startFrom(shadowOf(main).getNextStartedActivity(), FAQActivity2.class);
        // isShown is true only if the view and all its ancestors are visible, so the fourteenth
        // question must actually be on screen.
        assertTrue(activity.findViewById(R.id.LinearQ14).isShown());
        questionTwoOpensItsAnswer(activity);
        upClosesWithTheExitAnimation(activity);
    }

    @Test
    public void helpShowsItsText() {
        SMainActivity main = MainScreenTest.start();
        main.dlgHelp();
        HelpActivity2 activity = startFrom(shadowOf(main).getNextStartedActivity(), HelpActivity2.class);
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case;
        // exactly one such view must exist.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.help_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertTrue(found.get(0).isShown());
        upClosesWithTheExitAnimation(activity);
    }
}
