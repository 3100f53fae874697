/*
 * Tests the evaluation check that gates the game. Game.start already waits for two dialogs, so a
 * further check's dialogs appear from index 2 on.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanmerix.Game;
import com.lanmerix.rome.android.RomeActivity;
import com.lanmerix.stubs.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ecEvaluationTest {
    @Rule
    public final ExternalResource servers = Game.servers();

    private static AlertDialog shown(int index) {
        return (AlertDialog) ShadowDialog.getShownDialogs().get(index);
    }

    @Test
    public void checkSupportWaitsThenShowsTheTimeOutWithoutLettingTheGameIn() {
        RomeActivity activity = Game.start().get();
        AtomicBoolean ready = new AtomicBoolean();

        // With the server running, the new check shows its status dialog at once, then a fourth
        // dialog reports the time-out, and the listener never runs.
        new ecEvaluation(activity, activity).CheckSupport(() -> ready.set(true));

        assertEquals("\nCheck Evaluation State\n", shadowOf(shown(2)).getMessage());
        Game.until(() -> ShadowDialog.getShownDialogs().size() == 4);
        assertEquals("Evaluation is Time out, please contact: support@gamestudio.example",
                shadowOf(shown(3)).getMessage());
        assertFalse(ready.get());
    }

    @Test
    public void withoutTheServerTheEvaluationNeedsNetworkAndOkFinishes() throws Exception {
        // Stopped before the start so the start's own check fails; restarted in finally for the
        // rule's after().
        GameServer.stop();
        try {
            RomeActivity activity = Game.start().get();
            AlertDialog error = shown(1);
            assertEquals("Information", shadowOf(error).getTitle());
            assertEquals("Evaluation need Network.", shadowOf(error).getMessage());
            // The error dialog's OK button finishes the activity.
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Game.until(activity::isFinishing);
        } finally {
            GameServer.start();
        }
    }
}
