/*
 * onCreate stores the activity in a static field read by the static getters and reads the version
 * code. It builds a GL view whose renderer draws nothing itself, ties the billing singleton to its
 * own lifecycle registry, starts AppsFlyer and starts an update check. The view becomes the
 * content only after the evaluation check calls back as ready. Purchase results are queued onto
 * the view's GL thread for the native library.
 */
package com.lanmerix.rome.android;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.appsflyer.AppsFlyerLib;
import com.lanmerix.Billing.BillingClientLifecycle;
import com.lanmerix.lib.CheckUpdate;
import com.lanmerix.lib.ecApkInfo;
import com.lanmerix.lib.ecEvaluation;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's activity: it hosts the native engine's view and hands the engine's calls to the
 * Java side (billing, update check, evaluation, statistics, analytics).
 */
public class RomeActivity extends Activity implements LifecycleOwner {

    /** AppsFlyer dev key; the real key is the publisher's. */
    private static final String AF_DEV_KEY = "AF_DEV_KEY";

    /**
     * Set in onCreate; until then the static getters return null and the screen-size getters fail
     * with a NullPointerException.
     */
    private static RomeActivity mGameActivity;
    public static int AppVersionCode;
    public static GLSurfaceView mGLView;
    public ecApkInfo mApkInfo;

    private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    public static RomeActivity GetGameActivity() {
        return mGameActivity;
    }

    public static Activity GetActivity() {
        return mGameActivity;
    }

    public static Context GetContext() {
        return mGameActivity;
    }

    public static int GetScreenWidth() {
        return mGameActivity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int GetScreenHeight() {
        return mGameActivity.getResources().getDisplayMetrics().heightPixels;
    }

    /** The display cutout's top inset in pixels, 0 without one. */
    public static int GetScreenCutout() {
        // Display cutouts exist only from Android P, so older devices report no inset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        // Root insets are null while the decor view is not attached, which also yields 0.
        WindowInsets insets = mGameActivity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGameActivity = this;
        mApkInfo = new ecApkInfo(this);
        // Kept static; the update check below is given this code to compare with the server's
        // version.
        AppVersionCode = mApkInfo.getVersionCode();

        // The drawing is the native engine's; the renderer only gives the view its GL thread.
        mGLView = new GLSurfaceView(this);
        mGLView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        });

        // The observer is added before ON_CREATE is dispatched so that it receives the event; the
        // registry only receives ON_CREATE here and ON_DESTROY in onDestroy.
        getLifecycle().addObserver(BillingClientLifecycle.getInstance(getApplication()));
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);

        // AppsFlyer is initialised with no conversion listener before tracking starts.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, null, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(getApplication());

        new CheckUpdate(getApplicationInfo(), AppVersionCode).CheckUpdateFromServer();

        // setContentView is posted to the UI thread, so the listener may be called from any
        // thread; until it fires the activity has no content view and the game is not shown.
        new ecEvaluation(this, this).CheckSupport(new ecEvaluation.OnCheckSupportReadyListener() {
            @Override
            public void OnCheckSupportReady() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setContentView(mGLView);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The billing observer ends its connection on this event, while the activity is still
        // alive.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    /** Hands a purchase result to the game on its GL thread. */
    public void GooglePurchaseFinished(final int result, final int id, final String receipt, final String signature) {
        // queueEvent hands the call to the view's GL thread, so the native side receives it on the
        // same thread as its rendering callbacks.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                ecNativeLib.nativeGooglePurchaseFinished(result, id, receipt, signature);
            }
        });
    }
}
