/*
 * Tests ecDevice's readings of storage, memory, identity, CPU ABI, device support and asset
 * copying, plus the storage sizes that ecApkInfo also reports. Storage and build values are set
 * through Robolectric shadows before each reading.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.lanmerix.Game;
import com.lanmerix.rome.android.RomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ecDeviceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storageIsGivenInMegabytesAndTheCardOnlyWhileMounted() {
        RomeActivity activity = Game.start().get();
        ecDevice device = new ecDevice(activity);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = Environment.getExternalStorageDirectory();
        // The arguments are total, free and available block counts. With Robolectric's 4096-byte
        // blocks, the 262144 available blocks make 1 GiB, reported as 1024 MB, so the available
        // count is used, not the free one.
        ShadowStatFs.registerStats(card, 1000000, 300000, 262144);
        // 51200 available blocks × 4096 bytes = 200 MB for the system partition.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 500000, 60000, 51200);

        assertEquals(1024, device.getSD_availSize());
        assertEquals(1024, activity.mApkInfo.getSD_availSize());
        assertEquals(card.getPath(), device.getSD_Dir());
        assertEquals(200, device.getSystem_availSize());
        assertEquals(200, activity.mApkInfo.getSystem_availSize());
        assertEquals(activity.getApplicationInfo().dataDir, device.getDataDir());

        // Once the card is unmounted, its size is 0 and its directory is the string null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(0, device.getSD_availSize());
        assertEquals(0, activity.mApkInfo.getSD_availSize());
        assertEquals("null", device.getSD_Dir());
    }

    @Test
    public void memoryComesFromProcMeminfoAndTheActivityManager() throws Exception {
        RomeActivity activity = Game.start().get();
        ecDevice device = new ecDevice(activity);
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        // The first line of /proc/meminfo, MemTotal in kB, divided by 1024, giving megabytes.
        assertEquals(Long.parseLong(memTotal.split("\\s+")[1]) / 1024, device.getTotalMemory());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1_500_000_000L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // 1 500 000 000 bytes show as 1.50 GB, so the unit is 10^9 bytes, with two decimals.
        assertEquals("1.50 GB", device.getAvailMemory());
    }

    @Test
    public void deviceIdentity() {
        RomeActivity activity = Game.start().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "did42");
        // getDeviceId is static yet returns the ANDROID_ID just stored through the activity's
        // resolver; the kernel info is empty here.
        assertEquals("did42", ecDevice.getDeviceId());
        assertEquals("", ecDevice.getKernelInfo());
        assertTrue(ecDevice.isAppInstall(activity, activity.getPackageName()));
        assertFalse(ecDevice.isAppInstall(activity, "com.example.other"));
    }

    @Test
    public void cpuAbiPrefersX86ThenTheNewestArm() {
        String[][] abis = {{"armeabi-v7a", "x86"}, {"x86", "x86_64"}, {"armeabi", "armeabi-v7a", "arm64-v8a"},
                {"armeabi", "armeabi-v7a"}, {"armeabi"}, {"mips"}};
        // Expected pick for each row: x86_64 beats x86, any x86 beats ARM, ARM prefers arm64-v8a,
        // then armeabi-v7a, then armeabi, and anything else is unknown.
        String[] chosen = {"x86", "x86_64", "arm64-v8a", "armeabi-v7a", "armeabi", "unknown"};
        for (int i = 0; i < abis.length; i++) {
            ShadowBuild.setSupportedAbis(abis[i]);
            assertEquals(chosen[i], ecDevice.GetCpuAbi());
        }
    }

    @Test
    public void aDeviceIsSupportedByAVboxFingerprintOrASerial() {
        ecDevice device = new ecDevice(Game.start().get());
        // An empty serial leaves the fingerprint to decide: a vbox86p fingerprint is supported and
        // another is not; a non-empty serial is supported.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
        ShadowBuild.setFingerprint("generic/vbox86p/vbox86p:9/PI/1:user/release-keys");
        assertTrue(device.isDeviceSupport());
        ShadowBuild.setFingerprint("google/husky/husky:14/UD1A/1:user/release-keys");
        assertFalse(device.isDeviceSupport());
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M12345");
        assertTrue(device.isDeviceSupport());
    }

    @Test
    public void anAssetIsCopiedToThePathAndAMissingOneIsNot() throws Exception {
        ecDevice device = new ecDevice(Game.start().get());
        File copy = new File(tmp.getRoot(), "sample.txt");
        // Copies the test asset and checks its text; a missing asset returns false.
        assertTrue(device.copyApkFromAssets("sample.txt", copy.getPath()));
        assertEquals("an asset of the tests\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertFalse(device.copyApkFromAssets("missing.apk", new File(tmp.getRoot(), "missing.apk").getPath()));
    }
}
