/*
 * Checks the consent screen that PrivacyActivity shows. The dialog is not cancelable and carries
 * two links. Agreeing stores the answer in PrivacyStore, opens UnityPlayerActivity and finishes
 * the activity, and a later launch skips the dialog. Refusing exits the process with status 0 and
 * stores nothing.
 */
package com.zenvelix.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void firstLaunchShowsConsentDialogThatOnlyButtonsLeave() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());

        // The third child of the dialog's view is the text that holds the links, and
        // LinkMovementMethod makes them tappable.
        TextView text = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(2);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // The two links appear in text order, the user agreement first and the privacy policy
        // second.
        assertEquals("https://www.app-site.example/yonghuxieyi", links[0].getURL());
        assertEquals("https://www.app-site.example/yinsixieyi", links[1].getURL());

        assertFalse(shadowOf(dialog).isCancelable());
        activity.onBackPressed();
        // Back on both the activity and the dialog is ignored, so only the buttons can leave the
        // dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void agreeingOpensTheGameNowAndOnEveryLaterLaunch() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's posted work runs here, and by then agreement is stored and the game screen
        // has been started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrivacyStore.isAgreed(activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        PrivacyActivity later = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // The later launch shows no new dialog, so the one from the first launch is still the only
        // dialog shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void refusingClosesTheApp() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Refusing exits from the click's posted work, so the exit is trapped while the looper
        // runs.
        assertEquals(0, TestApp.exitStatus(() -> shadowOf(Looper.getMainLooper()).idle()));
        assertTrue(activity.isFinishing());
        assertFalse(PrivacyStore.isAgreed(activity));
        // After a refusal, no game screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
