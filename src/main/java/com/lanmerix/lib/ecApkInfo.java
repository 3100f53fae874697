/*
 * Reads facts about the installed package and the device: the signing certificate's public key and
 * hashes, version code and name, free storage, a device identifier as JSON, plus a random
 * alphanumeric string. Instance methods use the Activity passed to the constructor, except
 * getHashCode, which uses RomeActivity.GetGameActivity(), and the static GetKetHash, which takes
 * its own Activity. Package and certificate lookups catch their exceptions, print them and return
 * a fallback value such as null, -1, 0, an empty string or a fixed message.
 */
package com.lanmerix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import com.lanmerix.rome.android.RomeActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Random;

public class ecApkInfo {
    /**
     * Source of the Context and PackageManager used by the instance methods.
     */
    private Activity mActivity;
    public ecApkInfo(Activity activity)
    {
        mActivity = activity;
    }
    // 获取当前应用的签名
    public String getSignInfo()
    {
        // A first lookup with flags 0 only checks that the package exists; a second one with
        // GET_SIGNATURES supplies the certificate, and only the first signature is parsed.
        Context context = mActivity.getApplication();
        String packageName = context.getPackageName();
        // 获取packageManager
        PackageInfo result = null;
        try {
            result = mActivity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(result != null)
        {
        System.out.println("Get '" + packageName+ "' Sign Info");
        PackageInfo packageInfo = null;
        String pubData = null;
        try {
            PackageManager pm=mActivity.getPackageManager();
            // 获取当前要获取 Sign 信息的包名,
            // 这里的 packageName 自然是 你当前应用的包名啦,
            // 后面的 flag 传入的是GET_SIGNATURES, 这样就可以拿到 sign 信息了
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // 签名信息在 packageinfo 的 signatures 属性里
            Signature[] signatures = packageInfo.signatures;
            // 获取到签名
            byte[] signBytes = signatures[0].toByteArray();
            // 解析签名, 取出公钥
            pubData = parseSignature(signBytes);
        } catch (Exception e) {

            e.printStackTrace();
        }

        // Null when the signature lookup or certificate parsing failed.
        return  pubData;
        }
        return null;
    }

    public int getHashCode(){
        // Uses the game activity rather than mActivity, so it depends on RomeActivity having one.
        PackageManager myPackageMgr = RomeActivity.GetGameActivity().getPackageManager();
        String packageName = RomeActivity.GetGameActivity().getPackageName();
        // -1 marks a failed lookup, although a real signature hash can also be -1.
        int hashCode = -1;
        try {
            Signature[] packageSign = myPackageMgr.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            hashCode = packageSign[0].hashCode();
            System.out.println("hash: "+hashCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashCode;
    }

    // 解析android签名信息
    private String parseSignature(byte[] signature) {
        String pubKey = null;
        try {
            // Parses the signature bytes as an X.509 certificate and returns the public key's
            // toString text; the serial number is only printed, and a CertificateException gives
            // null.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));
            pubKey = cert.getPublicKey().toString();
            String signNumber = cert.getSerialNumber().toString();
            System.out.println("pubKey:" + pubKey);
            System.out.println("signNumber:" + signNumber);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return pubKey;
    }


    // 获取随机字符串
    public String RandomString(int length)
    {
        // Holds 62 characters, so nextInt(62) covers every index; a length of 0 or less gives an
        // empty string.
        String str="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random=new Random();
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<length;i++){

            int number=random.nextInt(62);//0~61
            sb.append(str.charAt(number));

        }
        return sb.toString();
    }

    // 获取sdcard空闲空间
    public int getSD_availSize(){
        // Stays 0 when external storage is not mounted.
        int realSize = 0;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            // Multiplies in long before dividing to avoid overflow: 1,000,000 free blocks of 4096
            // bytes is 4,096,000,000 bytes, which divides down to 3906 MB before the int cast.
            realSize = (int)((availCount * blockSize) / 1024 / 1024);
            System.out.println("block大小:"+ blockSize+",block数目:"+ blockCount+",总大小:"+blockSize*blockCount/1024+"KB");
            System.out.println("可用的block数目：:"+ availCount+",剩余空间:"+ realSize +"MB");
        }
        return realSize;
    }

    // 获取系统空间空闲空间
    public int getSystem_availSize(){
        // Same block arithmetic as getSD_availSize, applied to the system partition with no mount
        // check.
        File root = Environment.getRootDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long availCount = sf.getAvailableBlocks();
        int availSize = (int) (availCount * blockSize / 1024 / 1024);
        System.out.println("block大小:"+ blockSize+",block数目:"+ blockCount+",总大小:"+blockSize*blockCount/1024+"KB");
        System.out.println("可用的block数目：:"+ availCount+",可用大小:"+ availSize+"MB");
        return availSize;
    }

    // 获取版本号
    public int getVersionCode()
    {
        // Returns 0 when the package lookup fails.
        Context context = mActivity.getApplication();
        String packageName = context.getPackageName();
        // 获取packageManager
        PackageInfo result = null;
        try {
            result = mActivity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(null != result)
        {
            return result.versionCode;
        }
        return 0;
    }

    // 获取版本名
    public String getVersionName()
    {
        // Returns an empty string when the lookup fails; otherwise the manifest's versionName is
        // returned as is.
        Context context = mActivity.getApplication();
        String packageName = context.getPackageName();
        // 获取packageManager
        PackageInfo result = null;
        try {
            result = mActivity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(null==result)
        {
            return "";
        }
        return result.versionName;
    }

    //获取设备的标识ID
    public String getDeviceInfo(Context context) {
        // Builds JSON with "mac" and "device_id"; any exception, such as a missing permission or a
        // null service, makes it return null.
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            // The identifier falls back from the telephony device ID to the MAC address, then to
            // ANDROID_ID when both are empty.
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //获取KeyHash
    public static String GetKetHash(Activity activity)
    {
        // Returned unchanged if the lookup throws.
        String KeyHash="get key hash error";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), PackageManager.GET_SIGNATURES);
            // Each pass overwrites KeyHash, so with several signatures only the last one's digest
            // is returned.
            for (Signature signature : info.signatures) {
                // "SHA" resolves to SHA-1, and Base64.DEFAULT adds a trailing newline to the
                // result.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                KeyHash=Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return KeyHash;
    }


}
