/*
 * Checks, under Robolectric, the query strings that the five ecStatistics report kinds send to the
 * local statistics server, which records each request's raw query in the shared list
 * GameServer.statistics. Each test first starts the game and clears that list, so only the reports
 * it makes are counted. It then waits with Game.until for the reports to arrive before asserting,
 * because they reach the server after the calls return.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import com.lanmerix.Game;
import com.lanmerix.rome.android.RomeActivity;
import com.lanmerix.stubs.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ecStatisticsTest {
    @Rule
    public final ExternalResource servers = Game.servers();

    @Test
    public void eachReportReachesTheServerOnceWithItsQuery() {
        RomeActivity activity = Game.start().get();
        // Fixes ANDROID_ID, so every expected query can carry the known value did=did42.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "did42");
        GameServer.statistics.clear();

        ecStatistics.StatisticsUser("u1", "Marcus", 7, 100, 2000, 12, 3, 4);
        ecStatistics.StatisticsDevice("u1", 1, 0);
        ecStatistics.StatisticsPurchase("u1", 10, 7, 100, 2000, 12, 3, 4);
        ecStatistics.StatisticsStage("u1", 105, 1, 93);
        ecStatistics.StatisticsShare("u1", "line");

        // Waits for at least five reports; the size check at the end then shows that none arrived
        // twice.
        Game.until(() -> GameServer.statistics.size() >= 5);
        // The device query is built from runtime values because the SDK level, CPU ABI, screen
        // size and brand depend on the Robolectric configuration, not on the test.
        String device = String.format("type=1&id=u1&did=did42&v=120&os=%d&cpu=%s&screen=%d,%d&notch=0&brand=%s&astc=1&es3=0",
                Build.VERSION.SDK_INT, ecDevice.GetCpuAbi(), RomeActivity.GetScreenWidth(),
                RomeActivity.GetScreenHeight(), Build.BRAND.toLowerCase());
        // Comparing sets makes the check independent of arrival order; v=120 matches the
        // AppVersionCode that RomeActivityTest expects.
        assertEquals(new TreeSet<>(Arrays.asList(
                "type=0&id=u1&name=Marcus&did=did42&v=120&level=7&medal=100&coin=2000&campaign=12&conquest=3&expedition=4",
                device,
                "type=2&id=u1&pid=10&did=did42&v=120&level=7&medal=100&coin=2000&campaign=12&conquest=3&expedition=4",
                "type=3&id=u1&did=did42&v=120&sid=105&result=1&time=93",
                "type=4&id=u1&did=did42&v=120&app=line")), new TreeSet<>(GameServer.statistics));
        assertEquals(5, GameServer.statistics.size());
    }

    @Test
    public void theBrandIsSentInLowerCaseWhateverTheDeviceLocale() {
        Game.start();
        ShadowBuild.setBrand("HUAWEI");
        GameServer.statistics.clear();
        Locale locale = Locale.getDefault();
        // In the Turkish locale a locale-sensitive toLowerCase turns "HUAWEI" into "huaweı" with a
        // dotless i. The report must still send "huawei", so it cannot rely on the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            ecStatistics.StatisticsDevice("u1", 1, 0);
            Game.until(() -> !GameServer.statistics.isEmpty());
        } finally {
            // Restored in finally so a failed wait does not leave later tests running under the
            // Turkish locale.
            Locale.setDefault(locale);
        }
        // The query is the failure message, so a mismatch shows what was sent; the ampersands on
        // both sides ensure that brand is the whole value of its field.
        assertTrue(GameServer.statistics.get(0), GameServer.statistics.get(0).contains("&brand=huawei&"));
    }
}
