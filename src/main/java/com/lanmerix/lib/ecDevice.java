/*
 * Collects device facts for an Android app: free space on external and system storage, total and
 * available RAM, whether a package is installed, asset copying, the app data directory, kernel
 * version, CPU ABI and device identifiers. Instance methods work through the Activity given to the
 * constructor. The static methods need no instance, and getDeviceId takes its Context from
 * RomeActivity.GetContext() instead. No state besides that Activity is shared, so calls may come
 * in any order. Most failures are printed and turned into a default value such as 0, "null", false
 * or an empty string, but getDataDir throws instead.
 */
package com.lanmerix.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.lanmerix.rome.android.RomeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.UUID;

public class ecDevice {
	/**
	 * Used for system services, assets, the package manager and the content resolver without a
	 * null check, so the constructor must receive a live Activity.
	 */
	private Activity mActivity;
	public ecDevice(Activity a) {
		mActivity=a;
	}
	/**
	 * Returns free external-storage space in whole MiB, or 0 when the volume is not mounted.
	 * Example: 262144 available blocks of 4096 bytes give 1073741824 bytes, and dividing by 1024
	 * twice gives 1024. The product is taken in long before the int cast.
	 */
	public int getSD_availSize(){
		int megAvailable = 0;
		if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();
            megAvailable=(int) (availableBlocks*blockSize/1024/1024);
            // Diagnostic output of block size, block count and total KB to standard output; the
            // return value does not depend on it.
            System.out.println("block\u5927\u5c0f:"+ blockSize +",block\u6570\u76ee:"+ totalBlocks +",\u603b\u5927\u5c0f:"+ blockSize*totalBlocks/1024 +"KB");
            System.out.println("\u53ef\u7528\u7684block\u6570\u76ee\uff1a:"+ availableBlocks +",\u5269\u4f59\u7a7a\u95f4:"+ megAvailable +"MB");
        }
        return megAvailable;
	 }
	/**
	 * When storage is unmounted, this returns the literal text "null" rather than a null
	 * reference, so callers must compare strings.
	 */
	public String getSD_Dir(){
		if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            return path.getPath() ; 
        }
        return "null";
	 }
	/**
	 * Same arithmetic as getSD_availSize, applied to the root system partition and without a
	 * mount-state check.
	 */
	public int getSystem_availSize(){
		// Get system dir
        File path = Environment.getRootDirectory();  
        StatFs stat = new StatFs(path.getPath());  
        long blockSize = stat.getBlockSize();  
        long totalBlocks = stat.getBlockCount();  
        long availableBlocks = stat.getAvailableBlocks();  
        int megAvailable=(int) (availableBlocks*blockSize/1024/1024);
        System.out.println("block\u5927\u5c0f:"+ blockSize +",block\u6570\u76ee:"+ totalBlocks +",\u603b\u5927\u5c0f:"+ blockSize*totalBlocks/1024 +"KB");
        System.out.println("\u53ef\u7528\u7684block\u6570\u76ee\uff1a:"+ availableBlocks +",\u53ef\u7528\u5927\u5c0f:"+ megAvailable +"MB");
        return megAvailable;
	}
	/**
	 * Reads only the first line of /proc/meminfo, for example "MemTotal: 3906252 kB". Splitting on
	 * whitespace puts the kB figure at index 1. That value becomes 4000002048 bytes and then 3814
	 * MiB after two integer divisions. Only IOException is caught, leaving 0; a line in another
	 * format throws out of the method.
	 */
	public long getTotalMemory() {
		long initial_memory = 0;

	    try {
	        FileReader fr = new FileReader("/proc/meminfo");
	        BufferedReader br = new BufferedReader(fr, 8192);
	        String text = br.readLine();
	        String[] array = text.split("\\s+");
	        for (String element : array) {
	        	// Logs each token, using the whole line as the tag.
	        	ecLogUtil.ecLogInfo(text,element + "\t");
	        }
	        initial_memory = Long.valueOf(array[1]) * 1024;
	        br.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    return initial_memory/1024/1024;
	}
	/**
	 * Formats available RAM as readable text. If the service is unavailable, mi.availMem keeps its
	 * default of 0, so a zero size is formatted.
	 */
	public String getAvailMemory() {
        ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if(am!=null)
          am.getMemoryInfo(mi);
        return Formatter.formatFileSize(mActivity.getBaseContext(), mi.availMem);
    } 
	 /**
	  * Flag 0 asks for no extra package details. A NameNotFoundException means the package is
	  * absent, so the result is false.
	  */
	 public static boolean isAppInstall(Context context, String packagename) {  
	        PackageInfo packageInfo = null;  
	        try {  
	            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);  
	        } catch (PackageManager.NameNotFoundException e) {  
	            packageInfo = null;  
	        }  
	        if (packageInfo != null) {  
	            return true;  
	        }  
	        return false;  
	    }
	    /**
	     * Copies an asset to the given path in 1 KiB chunks and returns true only when every read
	     * and write succeeded. createNewFile does nothing if the file exists, and FileOutputStream
	     * then truncates it.
	     */
	    public boolean copyApkFromAssets(String fileName, String path) {
	        boolean copyIsFinish = false;
	        try (InputStream is = mActivity.getAssets().open(fileName)) {
	            File file = new File(path);
	            file.createNewFile();
	            try (FileOutputStream fos = new FileOutputStream(file)) {
	                byte[] temp = new byte[1024];
	                int i = 0;
	                while ((i = is.read(temp)) > 0) {
	                    fos.write(temp, 0, i);
	                }
	            }
	            // Reached only after the output stream has closed without an IOException, so false
	            // covers any partial copy.
	            copyIsFinish = true;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return copyIsFinish;
	    }
	    /**
	     * Returns the app's private data directory. An unknown package name is turned into an
	     * unchecked RuntimeException rather than a null return.
	     */
	    public String getDataDir() {
	    	PackageManager pm = mActivity.getApplication().getPackageManager();
	    	ApplicationInfo appInfo;
	    	try {
				appInfo = pm.getApplicationInfo(
									mActivity.getApplication().getPackageName(),
									0 );
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				throw new RuntimeException( "Unable to locate assets, aborting..." );
			}
	    	return appInfo.dataDir;
	    }
	    /**
	     * 检验设备能否运行应用程序
	     */
	    @SuppressLint("MissingPermission")
		public boolean isDeviceSupport() {
	        // Checks run in order and the first match decides. A fingerprint containing "vbox" or
	        // any serial other than "" or "unknown" passes. From API 23 on, a device that reaches
	        // this point fails. Older devices pass only if a device ID is returned.
	        if (android.os.Build.FINGERPRINT.contains("vbox")) {
	            return true;
	        }
	        //SERIAL：有的手机Build.SERIAL是获取不到的
	        if (!android.os.Build.SERIAL.equals("unknown") && !android.os.Build.SERIAL.equals("") && !android.os.Build.SERIAL.isEmpty()) {
	            return true;
	        }
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            return false;
	        }
	        // Reached only below API 23.
	        TelephonyManager tm = (android.telephony.TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
	        String simulatorId = null;
	        // Any exception from getDeviceId is caught here and leaves simulatorId null, so the
	        // check below fails.
	        try {
	            if (tm != null) {
	                simulatorId = tm.getDeviceId();//IMEI
	            }
	            System.out.println("phoneID:" + simulatorId);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        if (simulatorId == null) {
	            return false;
	        }
	        return true;
	    }

	    /**
	     * Builds a stable UUID from hashes. The ANDROID_ID hash becomes the high 64 bits. The
	     * device-ID hash, shifted into the upper half, is ORed with the SIM serial hash to form
	     * the low 64 bits. Prefixing with "" turns a null value into the text "null", so hashCode
	     * never sees null.
	     */
	    private  String getMyUUID() {
	         TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
	        String tmDevice, tmSerial, androidId;
	        if(tm != null){
	            tmDevice = "" + tm.getDeviceId();
	            tmSerial = "" + tm.getSimSerialNumber();
	        }else {
	            tmDevice = "NoneDeviceId";
	            tmSerial = "NoneSimSerial";
	        }
	        androidId = "" + android.provider.Settings.Secure.getString(mActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	        return deviceUuid.toString();
	    }
	    /**
	     * 获取内核信息
	     */
	    public static String getKernelInfo() {
	        // Runs a shell to print /proc/version and joins the output lines with no separator. It
	        // returns an empty string if the process cannot start.
	        InputStream mInputStream = null;
	        String[] mCommandLine = new String[] { "/system/bin/sh", "-c",
	                "cd /proc; cat version;" };
	        Process mProcess = null;
	        try {
	            mProcess = Runtime.getRuntime().exec(mCommandLine);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        StringBuilder mStringBuilder = new StringBuilder();
	        if (null == mProcess)
	            return mStringBuilder.toString();
	        mInputStream = mProcess.getInputStream();
	        InputStreamReader mInputStreamReader = new InputStreamReader(
	                mInputStream);
	        BufferedReader mBufferedReader = new BufferedReader(mInputStreamReader,
	                8192);
	        String mOneLine = null;
	        try {
	            while ((mOneLine = mBufferedReader.readLine()) != null) {
	                mStringBuilder.append(mOneLine);
	            }
	            mBufferedReader.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // Ends the child process once its output has been fully read.
	        mProcess.destroy();
	        return mStringBuilder.toString();
	    }
	    /**
	     * Arrays.toString gives text such as "[arm64-v8a, armeabi-v7a, armeabi]", and contains is
	     * a substring test. Because "x86" sits inside "x86_64" and "armeabi" inside "armeabi-v7a",
	     * the longer names must be tested first; that example yields "arm64-v8a". The first name
	     * in this priority list wins, not the device's primary ABI.
	     */
	    public static String GetCpuAbi() {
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
	     * Up to API 26 (O), this uses Build.SERIAL and falls back to ANDROID_ID when the serial is
	     * empty, "null" or "unknown" in any letter case. Above API 26 the result is always
	     * ANDROID_ID.
	     */
	    public static  String getDeviceId(){
			Context context= RomeActivity.GetContext();

			  String  deviceId = Build.VERSION.SDK_INT <= Build.VERSION_CODES.O ?  Build.SERIAL : "";
		   	if (deviceId.length() == 0 || deviceId.equals("null")  || deviceId.toLowerCase().equals("unknown")) {
		   		deviceId =   android.provider.Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		      }
			// Above O, the empty placeholder has already caused the lookup just above, so this
			// second assignment yields the same value.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
				deviceId =   android.provider.Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

			return deviceId;
		}


}
