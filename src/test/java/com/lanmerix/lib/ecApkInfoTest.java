/*
 * Tests what ecApkInfo reports for the running activity: version code and name, and three values
 * derived from the signing certificate, along with their error values when the package has none.
 * It also covers random letter-and-digit strings and device info that needs the phone-state
 * permission.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.telephony.TelephonyManager;

import com.lanmerix.Game;
import com.lanmerix.rome.android.RomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ecApkInfoTest {
    /** A signing certificate for the package: the one in the stand-in server's keystore. */
    private static byte[] certificate() throws Exception {
        // The certificate is the first entry of the PKCS12 store named by the javax.net.ssl
        // trust-store properties, so those properties must be set.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
        return store.getCertificate(store.aliases().nextElement()).getEncoded();
    }

    @Test
    public void versionAndSignatureComeFromThePackage() throws Exception {
        RomeActivity activity = Game.start().get();
        byte[] cert = certificate();
        // Installed after the activity has built mApkInfo, so the values below must be read from
        // the package when they are asked for.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(cert)};
        ecApkInfo apk = activity.mApkInfo;

        assertEquals(120, apk.getVersionCode());
        assertEquals("1.2.0", apk.getVersionName());
        // Sign info is the certificate's public key as text, and the hash code is Arrays.hashCode
        // over the certificate's encoded bytes.
        assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert))
                .getPublicKey().toString(), apk.getSignInfo());
        assertEquals(Arrays.hashCode(cert), apk.getHashCode());
        // The key hash is the Base64 of the SHA-1 over those bytes, ending in a newline.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert)) + "\n",
                ecApkInfo.GetKetHash(activity));
    }

    @Test
    public void withoutASignatureTheSignatureValuesAreTheirErrors() {
        RomeActivity activity = Game.start().get();
        // With no signatures installed: null sign info, hash code -1, and a fixed error text for
        // the key hash.
        assertNull(activity.mApkInfo.getSignInfo());
        assertEquals(-1, activity.mApkInfo.getHashCode());
        assertEquals("get key hash error", ecApkInfo.GetKetHash(activity));
    }

    @Test
    public void randomStringsDrawFromTheSixtyTwoLettersAndDigits() {
        ecApkInfo apk = Game.start().get().mApkInfo;
        String random = apk.RandomString(200);
        assertTrue(random.matches("[a-zA-Z0-9]{200}"));
        assertEquals("", apk.RandomString(0));
    }

    @Test
    public void deviceInfoNeedsThePhoneStatePermission() throws Exception {
        RomeActivity activity = Game.start().get();
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        // Without the permission the device info is null; with it, a JSON object whose device_id
        // equals its mac value.
        phone.setReadPhoneStatePermission(false);
        assertNull(activity.mApkInfo.getDeviceInfo(activity));

        phone.setReadPhoneStatePermission(true);
        JSONObject info = new JSONObject(activity.mApkInfo.getDeviceInfo(activity));
        assertEquals("02:00:00:00:00:00", info.getString("mac"));
        assertEquals(info.getString("mac"), info.getString("device_id"));
    }
}
