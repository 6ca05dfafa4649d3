/*
 * Drives the activation prompt of ActivateVVMDialogActivity by clicking buttons on the latest
 * AlertDialog Robolectric recorded. Yes schedules work tagged TAG_ACTIVATION_WORKER, shows the
 * wait toast and replaces the prompt with a warning whose OK finishes the activity. No finishes
 * without scheduling. A lifecycle round trip shows a new prompt in place of the old one, and
 * destroy dismisses it.
 */
package fr.evvizo.android.vvm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import fr.evvizo.android.vvm.VoicemailApp;

import it.iliad.android.vvm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The activation prompt: a dialog on a transparent activity. */
@RunWith(RobolectricTestRunner.class)
public class ActivateVVMDialogActivityTest {

    /**
     * Always takes the most recent dialog, so after the positive click the next call acts on the
     * warning rather than the prompt. Idling runs what the click posted before the caller asserts.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void yesSchedulesActivationThenOkFinishes() {
        Activity activity = Robolectric.buildActivity(ActivateVVMDialogActivity.class).setup().get();
        AlertDialog prompt = click(AlertDialog.BUTTON_POSITIVE);

        assertTrue(VoicemailApp.isActivationPending("TAG_ACTIVATION_WORKER"));
        assertEquals(activity.getString(R.string.toast_activate_wait), ShadowToast.getTextOfLatestToast());
        assertFalse(prompt.isShowing());
        // The activity stays open while the warning is showing. Only the warning's button finishes
        // it.
        assertFalse(activity.isFinishing());
        click(AlertDialog.BUTTON_NEUTRAL); // the warning's OK
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFinishesWithoutActivation() {
        Activity activity = Robolectric.buildActivity(ActivateVVMDialogActivity.class).setup().get();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(VoicemailApp.isActivationPending("TAG_ACTIVATION_WORKER"));
    }

    @Test
    public void returningShowsOnePromptAndLeavesNoneAtDestroy() {
        ActivityController<ActivateVVMDialogActivity> controller =
                Robolectric.buildActivity(ActivateVVMDialogActivity.class).setup();
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A full stop and restart. The latest dialog afterwards is a different instance from the
        // first.
        controller.pause().stop().restart().start().resume();
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        controller.pause().stop().destroy();
        assertFalse(second.isShowing());
    }
}
