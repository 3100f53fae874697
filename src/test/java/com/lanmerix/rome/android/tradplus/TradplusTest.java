/*
 * Checks how Tradplus turns the rewarded-video reply from the local server into three engine
 * calls: support, daily times and cooldown. These calls are recorded as strings in the shared list
 * ecNativeLib.received. The reply file is the static GameServer.adVideoReply, so a test may swap
 * it and @After puts the default back. When the reply is not JSON or the server is down, the same
 * three calls carry fixed defaults: false, 5 and 60. A further test checks that the loading dialog
 * stays up until HideLoadingDialog is called.
 */
package com.lanmerix.rome.android.tradplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.lanmerix.Game;
import com.lanmerix.rome.android.ecNativeLib;
import com.lanmerix.stubs.GameServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TradplusTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured when the test instance is created, so restoreReply can undo a swap; the static
     * field would otherwise keep the swapped path for later tests.
     */
    private final Path defaultReply = GameServer.adVideoReply;

    @Rule
    public final ExternalResource servers = Game.servers();

    @After
    public void restoreReply() {
        GameServer.adVideoReply = defaultReply;
    }

    /** Asks for support and gives the last three values that the engine then received. */
    private static List<String> check(int cd) {
        ecNativeLib.received.clear();
        Tradplus.CheckRewardedVideoSupport();
        // The cooldown call is the last of the three, so this waits for it with the expected value
        // before the list is read.
        Game.received("nativeSetRewardedCD(" + cd + ")");
        List<String> received = ecNativeLib.received;
        // With fewer than three entries the start index is negative and subList throws
        // IndexOutOfBoundsException.
        return received.subList(received.size() - 3, received.size());
    }

    @Test
    public void supportLimitAndCooldownReachTheEngine() {
        Game.start();
        // True, 3 and 30 are what the default reply file stubs/server/advideo.json leads to.
        assertEquals(Arrays.asList("nativeSetRewardedVideoSupport(true)", "nativeSetRewardedTimes(3)",
                "nativeSetRewardedCD(30)"), check(30));
    }

    @Test
    public void aReplyThatIsNotJsonOrNoServerGivesTheDefaults() throws Exception {
        Game.start();
        List<String> defaults = Arrays.asList("nativeSetRewardedVideoSupport(false)", "nativeSetRewardedTimes(5)",
                "nativeSetRewardedCD(60)");
        // A fresh empty file from TemporaryFolder, deleted after the test; only its path is
        // swapped into the server.
        GameServer.adVideoReply = tmp.newFile().toPath();
        Files.write(GameServer.adVideoReply, "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        assertEquals(defaults, check(60));

        // With the server stopped the request fails outright; the finally block restarts it so the
        // servers rule and later tests find it running.
        GameServer.stop();
        try {
            assertEquals(defaults, check(60));
        } finally {
            GameServer.start();
        }
    }

    @Test
    public void theLoadingDialogShowsWaitingUntilHidden() {
        Game.start();
        Tradplus.LoadingDialog();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Waiting", shadowOf(dialog).getMessage());
        // Not cancelable, so only HideLoadingDialog closes it, as the last two lines check.
        assertFalse(shadowOf(dialog).isCancelable());

        Tradplus.HideLoadingDialog();
        assertFalse(dialog.isShowing());
    }
}
