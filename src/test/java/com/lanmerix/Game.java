package com.lanmerix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmerix.rome.android.RomeActivity;
import com.lanmerix.rome.android.ecNativeLib;
import com.lanmerix.stubs.GameServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Starts the game as the host does, and waits for what its threads hand back. */
public final class Game {
    private Game() {
    }

    /** Launches RomeActivity and runs the main looper until the evaluation has answered. */
    public static ActivityController<RomeActivity> start() {
        ActivityController<RomeActivity> controller = Robolectric.buildActivity(RomeActivity.class).setup();
        until(() -> ShadowDialog.getShownDialogs().size() >= 2);
        return controller;
    }

    /** The game's servers (their stand-in), served during each test. */
    public static ExternalResource servers() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                GameServer.start();
            }

            @Override
            protected void after() {
                GameServer.stop();
            }
        };
    }

    /** Runs the main looper until the condition holds, 15 s at the most. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for the engine stand-in to receive this call. */
    public static void received(String call) {
        until(() -> ecNativeLib.received.contains(call));
    }
}
