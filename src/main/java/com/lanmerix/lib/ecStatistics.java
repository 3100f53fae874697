/*
 * Sends fire-and-forget statistics reports to a fixed HTTPS endpoint as GET query strings. Each
 * public Statistics* method starts a new thread that runs its private do* counterpart, so the
 * caller returns at once and gets no result. Each do* method gathers the device ID and APK version
 * code, then builds a query that starts with its type constant. It then logs the URL, opens a
 * connection with 3-second connect and read timeouts, and fetches the response stream without
 * reading it. The connection and stream are released in finally, and exceptions raised inside the
 * try are printed and swallowed.
 */
package com.lanmerix.lib;

import android.os.Build;

import com.lanmerix.rome.android.RomeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/*
*  CLASS : ecStatistics
*  PROJECT : Rome
*/

public class ecStatistics
{
	private final static String TAG = ecStatistics.class.getSimpleName();
    /**
     * Base URL that every request is appended to; the query string follows it directly, starting
     * with "?".
     */
    private static final String WebUrl = "https://www.statsgame.example/Games/Rome/Statistics/Google/";

    /**
     * Report-kind codes sent as the type query value, one per public entry point: 0 user, 1
     * device, 2 purchase, 3 stage, 4 share.
     */
    private static final int Statistics_User         = 0; 
    private static final int Statistics_Device       = 1;  
    private static final int Statistics_Purchase     = 2;  
    private static final int Statistics_Stage        = 3;  
    private static final int Statistics_Share        = 4;    
    
    /**
     * Each call starts its own thread, so several reports can be in flight together and reach the
     * server in any order.
     */
    public static void StatisticsUser(final String id, final String name, final int level, final int medal, final int coin, final int campaign, final int conquest, final int expedition)
    {
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
    			doStatisticsUser(id, name, level, medal, coin, campaign, conquest, expedition);
            }
        });
        th.start();  
    }
    
    
	/**
	 * Reports player progress; the integers are formatted verbatim, so level 12 and coin 340 yield
	 * "&level=12&coin=340".
	 */
	private static void doStatisticsUser(final String id, final String name, final int level, final int medal, final int coin, final int campaign, final int conquest, final int expedition)
	{
		String deviceid =   ecDevice.getDeviceId();
		    
        int version = RomeActivity.GetGameActivity().mApkInfo.getVersionCode();

		HttpsURLConnection conn = null;
		InputStream in = null;

		try 
		{   
	        // Locale.CHINA fixes the formatting locale so %d output does not follow the device
	        // default; name is the only argument passed through URLEncoder, which uses UTF-8 and
	        // turns spaces into "+".
	        String requestUrl = String.format(Locale.CHINA, "%s?type=%d&id=%s&name=%s&did=%s&v=%d&level=%d&medal=%d&coin=%d&campaign=%d&conquest=%d&expedition=%d",
	                WebUrl, Statistics_User, id, URLEncoder.encode(name, "UTF-8"), deviceid, version, level, medal, coin, campaign, conquest, expedition);
	        URL url = new URL(requestUrl);	 
	        ecLogUtil.ecLogDebug(TAG, "doStatisticsUser: " + url.toString());
	        
			// The cast relies on WebUrl using the https scheme, which yields an
			// HttpsURLConnection.
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Both timeouts are 3000 ms, so a stalled server holds the worker thread for about
			// three seconds per phase before an exception ends the attempt.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.connect();
			
			in = conn.getInputStream();

		} catch (Exception e) {
			// Any failure here, including URL building or encoding, is printed and dropped; the
			// caller never learns of it.
			e.printStackTrace();
		} finally {
			// Disconnect and close run whether or not the request succeeded; the null checks cover
			// failures that happen before either variable was assigned.
			if (conn != null) {
				conn.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void StatisticsDevice(final String id, final int astc, final int es3)
    {
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
    			doStatisticsDevice(id, astc, es3);
            }
        });
        th.start();  
    }
    
    
	/**
	 * Hardware report; astc and es3 are passed through from the caller unchanged and sent next to
	 * the values read from the device and activity.
	 */
	private static void doStatisticsDevice(final String id, final int astc, final int es3)
	{
        int version = RomeActivity.GetGameActivity().mApkInfo.getVersionCode();
        
        String deviceid   =   ecDevice.getDeviceId();		       
        String abi =  ecDevice.GetCpuAbi();		       
        // Width and height are joined with a comma, e.g. 1080 and 2340 give screen=1080,2340.
        String screen = RomeActivity.GetScreenWidth() + "," + RomeActivity.GetScreenHeight();
        int notch = RomeActivity.GetScreenCutout();
        // Locale.ROOT lowercases the brand without device-language rules, so letters such as "I"
        // always map to plain "i".
        String brand  =  android.os.Build.BRAND.toLowerCase(Locale.ROOT);
		// os is an int but is formatted through %s, which prints its decimal value, e.g. 30 gives
		// os=30.
		int os  =    android.os.Build.VERSION.SDK_INT;  

		HttpsURLConnection conn = null;
		InputStream in = null;
		
		try 
		{   	        
			String requestUrl = String.format(Locale.CHINA, "%s?type=%d&id=%s&did=%s&v=%d&os=%s&cpu=%s&screen=%s&notch=%d&brand=%s&astc=%d&es3=%d",
	                WebUrl, Statistics_Device, id, deviceid, version, os, abi, screen, notch, brand, astc, es3);
	        URL url = new URL(requestUrl);	 
	        ecLogUtil.ecLogDebug(TAG, "doStatisticsDevice: " + url.toString());
	        
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.connect();
			
			in = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the purchase report on a new thread and returns immediately.
	 */
	public static void StatisticsPurchase(final String id, final int itemId, final int level, final int medal, final int coin, final int campaign, final int conquest, final int expedition)
    {
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
    			doStatisticsPurchase(id, itemId, level, medal, coin, campaign, conquest, expedition);
            }
        });
        th.start();  
    }
    
    
	/**
	 * Purchase report; itemId goes out as pid, alongside the same progress counters that the user
	 * report sends.
	 */
	private static void doStatisticsPurchase(final String id, final int itemId, final int level, final int medal, final int coin, final int campaign, final int conquest, final int expedition)
	{
        int version = RomeActivity.GetGameActivity().mApkInfo.getVersionCode();	        
        String deviceid   =   ecDevice.getDeviceId();

		HttpsURLConnection conn = null;
		InputStream in = null;
		
		try 
		{   	        
	        String requestUrl = String.format(Locale.CHINA, "%s?type=%d&id=%s&pid=%d&did=%s&v=%d&level=%d&medal=%d&coin=%d&campaign=%d&conquest=%d&expedition=%d",
	                WebUrl, Statistics_Purchase, id, itemId, deviceid, version, level, medal, coin, campaign, conquest, expedition);
	        URL url = new URL(requestUrl);	 
	        ecLogUtil.ecLogDebug(TAG, "doStatisticsPurchase: " + url.toString());
	        
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.connect();
			
			in = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs the stage report on a new thread and returns immediately.
	 */
	public static void StatisticsStage(final String id, final int stageId, final int result, final int costTime)
    {
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
    			doStatisticsStage(id, stageId, result, costTime);
            }
        });
        th.start();  
    }
    
	/**
	 * Stage report; stageId, result and costTime are sent as sid, result and time, in that order
	 * after the version.
	 */
	private static void doStatisticsStage(final String id, final int stageId, final int result, final int costTime)
	{
		int version = RomeActivity.GetGameActivity().mApkInfo.getVersionCode();
		String deviceid   =   ecDevice.getDeviceId();

		HttpsURLConnection conn = null;
		InputStream in = null;
		
		try {   
			
			String requestUrl = String.format(Locale.CHINA, "%s?type=%d&id=%s&did=%s&v=%d&sid=%d&result=%d&time=%d",
	               WebUrl, Statistics_Stage, id, deviceid, version, stageId, result, costTime);
	        
			URL url = new URL(requestUrl);	 
			ecLogUtil.ecLogDebug(TAG, "doStatisticsStage: " + url.toString());

			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.connect();

			in = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs the share report on a new thread; shareApp becomes the app parameter.
	 */
	public static void StatisticsShare(final String id, final String shareApp)
    {
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
    			doStatisticsShare(id, shareApp);
            }
        });
        th.start();  
    }
    
	/**
	 * Share report; app is placed in the query exactly as given, with no encoding step.
	 */
	private static void doStatisticsShare(final String id, final String app)
	{
		int version = RomeActivity.GetGameActivity().mApkInfo.getVersionCode();
		String deviceid   =   ecDevice.getDeviceId();

		HttpsURLConnection conn = null;
		InputStream in = null;
		
        try 
        {   
			String requestUrl = String.format(Locale.CHINA, "%s?type=%d&id=%s&did=%s&v=%d&app=%s",
               WebUrl, Statistics_Share, id, deviceid, version, app);
        
			URL url = new URL(requestUrl);	 
			ecLogUtil.ecLogDebug(TAG, "doStatisticsShare: " + url.toString());
        
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.connect();
			
			in = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}	
}
