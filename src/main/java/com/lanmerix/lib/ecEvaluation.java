/*
 * Gates app start on a remote evaluation check. CheckSupport posts a non-cancelable wait dialog to
 * the UI thread, then a new worker thread sends an HTTPS GET carrying ANDROID_ID, the OS release
 * and the CPU ABI. The worker reads the body as one string and passes it to CheckContent. "OK"
 * calls the listener on that worker thread, while "TIME_OUT" and any request failure show a
 * blocking dialog whose button finishes the activity. Every path first schedules dismissal of the
 * shared waitDialog field.
 */
package com.lanmerix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.lanmerix.rome.android.RomeActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class ecEvaluation {
	/**
	 * The constructor casts its Activity argument to RomeActivity, so passing another Activity
	 * type throws ClassCastException.
	 */
	private RomeActivity mActivity;
	private Context mContext;
	public ecEvaluation(Activity a,Context context) {
		mActivity = (RomeActivity) a;
		mContext = context;
	}
	/**
	 * Called on the background worker thread, not the UI thread, and only when the reply body is
	 * exactly "OK".
	 */
	public  interface OnCheckSupportReadyListener {
		void OnCheckSupportReady();

	}
	/**
	 * Assigned on the UI thread once the posted show runnable runs, and read from both the worker
	 * and the UI thread. It stays null until then.
	 */
	private AlertDialog waitDialog = null;

	/**
	 * Returns at once; the result arrives later through the listener or a dialog. Showing the
	 * dialog is only posted, so the worker may start before the dialog appears.
	 */
	public void CheckSupport(OnCheckSupportReadyListener l){
		 WaitDialog( true);

		 new Thread(new Runnable() {
			@Override
			public void run() {
				 doCheckSupport( l ) ;
             }
          }).start();
		 return;
	}
	/**
	 * Uses the same substring-priority order as ecDevice.GetCpuAbi, so "x86_64" and "armeabi-v7a"
	 * are tested before their shorter prefixes.
	 */
	private static String GetCpuAbi() {
		String  ABIS=Arrays.toString(Build.SUPPORTED_ABIS);
		if(ABIS.contains("x86_64")){
			return "x86_64";
		}else if(ABIS.contains("x86")){
			return "x86";
		}else if(ABIS.contains("arm64-v8a")){
			return "arm64-v8a";
		}else if(ABIS.contains("armeabi-v7a")){
			return "armeabi-v7a";
		}else if(ABIS.contains("armeabi")){
			return "armeabi";
		}
		return "unknown";
   }

	/**
	 * Joins lines without line breaks, so a body of "OK\n" becomes "OK" and matches the switch. An
	 * IOException mid-read returns the text gathered so far, and the stream is closed either way.
	 */
	private static String convertStreamToString(InputStream is) {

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

	private void doCheckSupport( final OnCheckSupportReadyListener l  ) {
		  HttpsURLConnection conn=null;
		  InputStream is = null;

	      try {
			  String deviceId   = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			  String cpuabi = GetCpuAbi();
			  String hostURL = String.format("https://www.gamestudio.example/Evaluation/GooglePlay/Rome/?id=%s&os=%s&cpu=%s"
											 , deviceId, Build.VERSION.RELEASE, cpuabi );
             URL reqURL = new URL( hostURL );

             conn=(HttpsURLConnection) reqURL.openConnection();
             // 設定通信方法
             conn.setRequestMethod("GET");
             // 接続のタイムアウト（ミリ秒）
             conn.setConnectTimeout(5000);
             conn.connect();
             is  = conn.getInputStream();
             String _content = convertStreamToString( is );
             CheckContent(_content, l );


        } catch ( Exception e) {
            e.printStackTrace();
        	CheckContent("NETWORK ERROR", l );

        }
       finally {
		   if (conn != null) {conn.disconnect();}
    	   if ( is!=null)
    	   try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				}

       }

	}
	/**
	 * Matching is exact and case-sensitive. Every result first schedules the delayed dismissal of
	 * the wait dialog.
	 */
	private void CheckContent( String _result,final OnCheckSupportReadyListener l ) {

	        WaitDialog(false);

	        switch (_result) {

	            case "OK":
	            		 l.OnCheckSupportReady();
	                break;
	            case "TIME_OUT":

	                 mActivity.runOnUiThread(new Runnable() {
	                     @Override
	                     public void run() {
	                    	 waitDialog.dismiss();

	                    	 AlertDialog.Builder builder = new AlertDialog.Builder(ecEvaluation.this.mContext);
	                         builder.setTitle("Information");
	                         builder.setMessage("Evaluation is Time out, please contact: support@gamestudio.example");
	                         builder.setCancelable(false);
	                         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                             @Override
	                             public void onClick(DialogInterface dialog, int which) {
	                                 dialog.dismiss();
	                                 // Finishing the activity keeps the app from continuing after
	                                 // a failed evaluation.
	                                 mActivity.finish();
	                             }
	                         });
	                         builder.create().show();
	                     }
	                 });
	                break;
	            case "NETWORK ERROR":
	                 mActivity.runOnUiThread(new Runnable() {
	                     @Override
	                     public void run() {
	                    	 AlertDialog.Builder builder = new AlertDialog.Builder(ecEvaluation.this.mContext);
	                         builder.setTitle("Information");
	                         builder.setMessage("Evaluation need Network.");
	                         builder.setCancelable(false);
	                         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                             @Override
	                             public void onClick(DialogInterface dialog, int which) {
	                                 dialog.dismiss();
	                                 mActivity.finish();
	                             }
	                         });
	                         builder.create().show();
	                     }
	                 });
	                break;
	            // Any other body, such as an empty reply, neither calls the listener nor shows a
	            // dialog.
	            default:
	                 break;
	        }
    }
	/**
	 * With true, it posts creation of the wait dialog. With false, it posts a dismissal delayed by
	 * 500 ms. If false arrives before the show runnable has stored waitDialog, the field is still
	 * null and nothing is scheduled.
	 */
	private void WaitDialog(boolean b){

		if (b){
			  mActivity.runOnUiThread(new Runnable() {
				  @Override
				  public void run() {
			            AlertDialog.Builder builder = new AlertDialog.Builder(ecEvaluation.this.mContext);
			            builder.setMessage("\nCheck Evaluation State\n");
			            builder.setTitle("Wait");
			            builder.setCancelable( false );
			            builder.create();
			            waitDialog = builder.show();

				  }
			 });
		 } else {

				  if (waitDialog != null){
			          mActivity.runOnUiThread(new Runnable() {
							  @Override
							  public void run() {
									 // This Handler is created inside a UI-thread runnable, so it
									 // is bound to the main looper.
									 new Handler().postDelayed(
									 	new Runnable() {
											@Override
											public void run() {
												mActivity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
												  if (waitDialog != null) { waitDialog.dismiss(); }
													}
												});
											 }
										}, 500);
							  }
					 });
				  }
		}

	}
}
