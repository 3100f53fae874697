/*
 * Fetches an update descriptor from a fixed HTTPS endpoint on a background thread, saves the
 * response body to update.json in the app's data directory, then parses that file into static
 * fields that the static query methods read. The constructor must run first, because it sets the
 * save path and the current version that the fetch uses. CheckUpdateFromServer returns at once, so
 * HaveUpdate and GetUpdateInfo report their defaults until the thread has finished. The parse step
 * reads the saved file even when the request fails, so a file left by an earlier run can still
 * supply update data.
 */
package com.lanmerix.lib;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CheckUpdate {


    private static final String TAG = "CheckUpdate";


    /**
     * Base address; the current version is appended as the query parameter "v".
     */
    private static final String CheckUpdateUrlGoogle = "https://updates.example/Games/Rome/Upgrade/Google/";
    /**
     * Codes held in UPDATE_TYPE; the server's "type" value is stored as is, so it must use these
     * numbers, and only Normal and Force count as an available update.
     */
    private static final int Update_Type_NetError = -1;
    private static final int Update_Type_NoNew = 0;
    private static final int Update_Type_Normal = 1;
    private static final int Update_Type_Force = 2;
    /**
     * Written by the worker thread and read by HaveUpdate on other threads; volatile makes the
     * written value visible. It starts at 0, which equals Update_Type_NoNew.
     */
    private static volatile int UPDATE_TYPE;
    private static int currentVersion;
    private static int jsonVersion;
    /**
     * Per-language update texts, empty until a parse gets far enough to assign them.
     */
    private static volatile String UPDATE_INFO_CN = "";
    private static volatile String UPDATE_INFO_EN = "";
    private static volatile String UPDATE_INFO_JA = "";
    private static volatile String UPDATE_INFO_KO = "";
    private static volatile String UPDATE_INFO_TW = "";
    /**
     * Static and set by the constructor, so every instance shares it.
     */
    private static String mSavePath;

    /**
     * Writes static fields, so a second instance replaces the path and version for all instances.
     */
    public CheckUpdate(ApplicationInfo info, int currentVersion) {
        mSavePath = info.dataDir + File.separator + "update.json";
        CheckUpdate.currentVersion = currentVersion;
    }

    /**
     * No reference to the thread is kept, so callers cannot join it or learn when it ends.
     */
    public void CheckUpdateFromServer() {
        Thread thread = new Thread(CheckUpdateThread);
        thread.start();
    }

    private Runnable CheckUpdateThread = new Runnable() {
        @Override
        public void run() {
            CheckUpdateRunnable();
        }
    };

    /**
     * Runs the network step and then the parse step; the parse must come second because it reads
     * the file the network step writes.
     */
    private void CheckUpdateRunnable() {
        HttpsURLConnection connection = null;
        InputStream in = null;
        try {
            // For example, version 105 gives the base address followed by "?v=105".
            String httpUrl = CheckUpdateUrlGoogle + "?v=" + currentVersion;
            URL urlObj = new URL(httpUrl);
            connection = (HttpsURLConnection) urlObj.openConnection();
            connection.setRequestMethod("GET");
            // 设置连接超时为3秒
            connection.setUseCaches(false);
            // Connect and read each get 3000 ms; a timeout throws into the outer catch and sets
            // NetError.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();
            // 获取输入流
            in = connection.getInputStream();
            // 将字节流转换成字符串
            String resData = convertStreamToString(in);
            // convertStreamToString never returns null, so the file is always rewritten after a
            // completed read, even with an empty body.
            if (resData != null) {
                try {
                    // A write failure is caught here and does not set NetError.
                    File file = new File(mSavePath);
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                    FileOutputStream outputStream = new FileOutputStream(mSavePath);
                    outputStream.write(resData.getBytes());
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only connection and read failures reach here; the parse step below still runs on the
            // old file.
            UPDATE_TYPE = Update_Type_NetError;
        } finally {
            // 关闭连接、释放资源
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs after success or failure and parses whatever update.json now holds.
        File file = new File(mSavePath);
        if (file.exists() && file.isFile()) {
            String fileContent = getFileContent(mSavePath);
            try {
                final JSONObject jsonObject = new JSONObject(fileContent);
                // getInt throws if "version" is missing or not a number, skipping every assignment
                // below, so earlier values stay.
                int version = jsonObject.getInt("version");
                jsonVersion = version;
                // The type is taken only when the server version is strictly newer: with current
                // 105, version 106 and type 2 give Force, while version 105 leaves UPDATE_TYPE
                // unchanged.
                if (version > currentVersion) {
                    UPDATE_TYPE = jsonObject.getInt("type");
                }
                // Texts are read in order; a missing key such as "ja" throws, keeping the texts
                // already set and leaving later ones unchanged.
                UPDATE_INFO_CN = jsonObject.getString("cn");
                UPDATE_INFO_EN = jsonObject.getString("en");
                UPDATE_INFO_JA = jsonObject.getString("ja");
                UPDATE_INFO_KO = jsonObject.getString("ko");
                UPDATE_INFO_TW = jsonObject.getString("tw");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //convert inputStream to string
    private static String convertStreamToString(InputStream is) {

        // Uses the platform default charset and joins lines without separators; a read error
        // returns the text gathered so far, and the stream is closed before returning.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Decodes the file as UTF-8 and joins lines without separators; a missing or unreadable file
     * yields an empty string, which JSONObject rejects and the caller catches.
     */
    private static String getFileContent(String fileName) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStreamReader isr = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
            reader = new BufferedReader(isr);
            String str = null;
            while ((str = reader.readLine()) != null) {
                sb.append(str);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * True only for types 1 and 2; NetError, NoNew and any other server value give false.
     */
    public static boolean HaveUpdate() {
        return UPDATE_TYPE == Update_Type_Normal || UPDATE_TYPE == Update_Type_Force;
    }

    /**
     * Unknown codes fall back to English, so "de" returns the English text; a null language makes
     * the String switch throw NullPointerException.
     */
    public static String GetUpdateInfo(String language) {
        String info = UPDATE_INFO_EN;
        switch (language){
            case "en":
                break;
            case "cn":
                info = UPDATE_INFO_CN;
                break;
            case "tw":
                info = UPDATE_INFO_TW;
                break;
            case "ja":
                info = UPDATE_INFO_JA;
                break;
            case "ko":
                info = UPDATE_INFO_KO;
                break;
            default:
                break;
        }
        return info;
    }
}
