package com.lanmerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.lanmerix.Game;
import com.lanmerix.rome.android.RomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command's launcher (README): it does the host's part and no more. It starts the
 * game-server stand-in, launches RomeActivity under Robolectric, runs the main looper until the
 * evaluation has answered, prints each dialog that the screen showed and the log, and presses
 * the answer's OK.
 */
@RunWith(RobolectricTestRunner.class)
public class RomeLauncher {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        GameServer.start();
        try {
            RomeActivity activity = Game.start().get();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                System.out.println("[screen] dialog \"" + shown.getTitle() + "\": " + shown.getMessage());
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Game.until(activity::isFinishing);
            System.out.println("[screen] OK pressed, activity finishing: " + activity.isFinishing());
        } finally {
            GameServer.stop();
        }
    }
}
