/*
 * Checks what starting RomeActivity leaves behind: the static accessors and version code, the GL
 * view, and a billing connection whose setup logged response code 0. It also checks the two
 * dialogs of the licence evaluation, whose server here always answers TIME_OUT. The Wait dialog is
 * already closed by the time the refusal shows. The refusal cannot be cancelled, and pressing its
 * OK button is what makes the activity finish.
 */
package com.lanmerix.rome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanmerix.Game;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RomeActivityTest {
    @Rule
    public final ExternalResource servers = Game.servers();

    @Test
    public void startSetsStaticsConnectsBillingAndWaitsForTheEvaluationsRefusal() {
        RomeActivity activity = Game.start().get();

        assertSame(activity, RomeActivity.GetGameActivity());
        assertSame(activity, RomeActivity.GetActivity());
        assertSame(activity, RomeActivity.GetContext());
        assertNotNull(activity.mApkInfo);
        assertEquals(120, RomeActivity.AppVersionCode);
        assertNotNull(RomeActivity.mGLView);
        // 0 is BillingResponseCode.OK; the trailing space is part of the logged message and must
        // match exactly.
        assertTrue(ShadowLog.getLogsForTag("BillingLifecycle").stream()
                .anyMatch(log -> log.msg.equals("onBillingSetupFinished: 0 ")));

        // Shown dialogs are listed in the order they were shown, so index 0 is the Wait dialog and
        // index 1 the refusal.
        AlertDialog wait = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Wait", shadowOf(wait).getTitle());
        assertFalse(wait.isShowing());
        AlertDialog refusal = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("Evaluation is Time out, please contact: support@gamestudio.example",
                shadowOf(refusal).getMessage());
        assertFalse(shadowOf(refusal).isCancelable());

        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity is still running before the click, so finishing is the effect of the OK
        // button alone.
        Game.until(activity::isFinishing);
    }
}
