package com.lanmerix.rome.android;

import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native game engine's JNI surface (the engine is not part of this project).
 * It keeps each call it receives, as "name(arg, ...)", so that runs and tests can read them,
 * and logs it.
 */
public class ecNativeLib {
    private static final String TAG = "ecNativeLib";
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    /** Every call received, oldest first. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    private static void receive(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String call = sb.append(')').toString();
        received.add(call);
        Log.i(TAG, call);
    }

    public static void nativeSetProductPrice(int id, String price) {
        receive("nativeSetProductPrice", id, price);
    }

    /** An id made once per run. */
    public static String nativeGetDeviceID() {
        return DEVICE_ID;
    }

    public static void nativeSetRewardedVideoSupport(boolean support) {
        receive("nativeSetRewardedVideoSupport", support);
    }

    public static void nativeSetRewardedTimes(int times) {
        receive("nativeSetRewardedTimes", times);
    }

    public static void nativeSetRewardedCD(int cd) {
        receive("nativeSetRewardedCD", cd);
    }

    public static void nativeGooglePurchaseFinished(int result, int id, String receipt, String signature) {
        receive("nativeGooglePurchaseFinished", result, id, receipt, signature);
    }
}
