/*
 * Asks a game server over HTTPS, on a background thread, whether rewarded video ads are allowed
 * for this device and app version. It then hands a support flag, a times limit and a cooldown to
 * native code through events queued on the GL view, falling back to defaults when the reply is
 * missing or malformed. Two static helpers show and hide one shared indeterminate progress dialog.
 */
package com.lanmerix.rome.android.tradplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.lanmerix.lib.ecLogUtil;
import com.lanmerix.rome.android.RomeActivity;
import com.lanmerix.rome.android.ecNativeLib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Tradplus extends Activity {
  private final static String TAG = Tradplus.class.getSimpleName();

  private static ProgressDialog mProgressDialog;
  private static boolean isAdSupport = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Returns at once while the request runs, so callers get no result here; the values reach native
   * code later.
   */
  public static void CheckRewardedVideoSupport() {
    if (!isAdSupport) {
      return;
    }

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        doCheckRewardedVideoSupport();
      }
    });
    thread.start();
  }

  // 检查广告是否支持，返回字符串，传入C和getJSON解析
  private static void doCheckRewardedVideoSupport() {
    String id = Settings.Secure.getString(RomeActivity.GetContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    String webContent = "";
    ecLogUtil.ecLogInfo(TAG, "uid:" + ecNativeLib.nativeGetDeviceID());
    InputStream is = null;
    HttpsURLConnection conn = null;
    try {
      // The query carries the app version code, the Android ID, the native device ID and the SDK
      // level.
      String strURL = String.format(Locale.CHINA, "https://www.game-server.example/Games/Rome/AdVideoSupport/?version=%d&id=%s&uid=%s&os=%d", RomeActivity.AppVersionCode, id, ecNativeLib.nativeGetDeviceID(), Build.VERSION.SDK_INT);
      URL url = new URL(strURL);
      conn = (HttpsURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      int timeOut = 5000;
      conn.setConnectTimeout(timeOut);
      conn.setReadTimeout(timeOut);
      conn.connect();
      is = conn.getInputStream();
      webContent = convertStreamToString(is);
      // Passes the raw body, which counts as support only if it is exactly "true"; the value
      // parsed by getJSON is queued after this one.
      SetRewardedVideoSupport(webContent);
      ecLogUtil.ecLogInfo(TAG, "webContent:" + webContent);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Runs even when the request throws, so native code always gets values: with an empty body
      // parsing fails and the defaults false, 5 and 60 are sent.
      getJSON(webContent);
      if (conn != null) {
        conn.disconnect();
      }
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private static String convertStreamToString(InputStream inputStream) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    StringBuilder sb = new StringBuilder();
    String line;
    try {
      // readLine drops line breaks, so a multi-line reply is joined into one string; on a read
      // error the text read so far is returned.
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return sb.toString();
  }

  private static void getJSON(String webContent) {
    String _support = "false";
    int _limit = 5;
    int _cd = 60;
    try {
      // Parsing stops at the first missing key, so a reply with support but no limit keeps the
      // parsed support and the defaults 5 and 60.
      JSONObject json = new JSONObject(webContent);
      _support = json.getString("support");
      _limit = json.getInt("limit");
      _cd = json.getInt("cd");
      ecLogUtil.ecLogInfo(TAG, "isSupport:" + _support + "  limitTimes:" + _limit);
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      SetRewardedVideoSupport(_support);
      SetRewardedTimes(_limit);
      SetCD(_cd);
    }
  }

  private static void SetRewardedVideoSupport(final String supported) {
    // Any other text, including an empty or JSON body, counts as unsupported.
    final boolean setSupport = supported.equals("true");
    RomeActivity.mGLView.queueEvent(new Runnable() {
      @Override
      public void run() {
        ecNativeLib.nativeSetRewardedVideoSupport(setSupport);
      }
    });
  }

  private static void SetRewardedTimes(final int limitTimes) {
    RomeActivity.mGLView.queueEvent(new Runnable() {
      @Override
      public void run() {
        ecNativeLib.nativeSetRewardedTimes(limitTimes);
      }
    });
  }

  public static void LoadingDialog() {
    // Builds the dialog once and reuses it; it is not cancelable, so it stays up until
    // HideLoadingDialog runs.
    if (mProgressDialog == null) {
      mProgressDialog = new ProgressDialog(RomeActivity.GetContext());
      mProgressDialog.setIndeterminate(true);
      mProgressDialog.setCancelable(false);
      mProgressDialog.setMessage("Waiting");
    }
    if (!mProgressDialog.isShowing()) {
      mProgressDialog.show();
    }
  }

  public static void HideLoadingDialog() {
    // Dismisses on the UI thread and drops the reference, so the next LoadingDialog builds a new
    // dialog.
    RomeActivity.GetActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
      }
    });
  }

  private static void SetCD(final int cd) {
    RomeActivity.mGLView.queueEvent(new Runnable() {
      @Override
      public void run() {
        ecNativeLib.nativeSetRewardedCD(cd);
      }
    });
  }
}
