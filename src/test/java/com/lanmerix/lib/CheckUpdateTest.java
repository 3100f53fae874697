/*
 * Tests the update check against GameServer. The reply is saved as update.json in the app's data
 * folder, and a version above the installed code marks an update. Texts fall back to English, and
 * a failed request reuses the reply saved in the same data folder. HaveUpdate and GetUpdateInfo
 * are static, so each check overwrites what the previous one found.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.lanmerix.Game;
import com.lanmerix.rome.android.RomeActivity;
import com.lanmerix.stubs.GameServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * updateReply is static; its starting value is kept here and put back after each test, since
     * reply() replaces it.
     */
    private final Path defaultReply = GameServer.updateReply;

    @Rule
    public final ExternalResource servers = Game.servers();

    @After
    public void restoreReply() {
        GameServer.updateReply = defaultReply;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file reads as empty, so a wait keeps polling until the file is written.
            return "";
        }
    }

    private ApplicationInfo dataDir() throws IOException {
        ApplicationInfo info = new ApplicationInfo();
        // Each call gives a new, empty data folder, so no saved reply is shared between folders.
        info.dataDir = tmp.newFolder().getPath();
        return info;
    }

    /** The server's next reply: this version, with its texts marked by tag. */
    private void reply(int version, String tag) throws IOException {
        GameServer.updateReply = tmp.newFile().toPath();
        Files.write(GameServer.updateReply, String.format("{\"version\": %d, \"type\": 2, \"cn\": \"cn %s\","
                + " \"en\": \"en %s\", \"ja\": \"ja %s\", \"ko\": \"ko %s\", \"tw\": \"tw %s\"}",
                version, tag, tag, tag, tag, tag).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theStartSavesTheReplyAndFindsTheNewerVersionWithItsTexts() {
        RomeActivity activity = Game.start().get();
        File saved = new File(activity.getApplicationInfo().dataDir, "update.json");
        String reply = read(GameServer.updateReply.toFile()).trim();

        // Both the saved copy and the traditional Chinese text must be in place before the other
        // texts are checked.
        Game.until(() -> read(saved).equals(reply) && CheckUpdate.GetUpdateInfo("tw").equals("新版本已發佈"));
        assertTrue(CheckUpdate.HaveUpdate());
        assertEquals("新版本已发布", CheckUpdate.GetUpdateInfo("cn"));
        assertEquals("A new version is out", CheckUpdate.GetUpdateInfo("en"));
        assertEquals("新しいバージョンがあります", CheckUpdate.GetUpdateInfo("ja"));
        assertEquals("새 버전이 있습니다", CheckUpdate.GetUpdateInfo("ko"));
        // A language without its own text gets the English one.
        assertEquals("A new version is out", CheckUpdate.GetUpdateInfo("fr"));
    }

    @Test
    public void onlyANewerVersionIsAnUpdateAndANetworkErrorFallsBackOnTheSavedReply() throws Exception {
        ApplicationInfo newer = dataDir();
        ApplicationInfo same = dataDir();
        reply(121, "one");
        new CheckUpdate(newer, 120).CheckUpdateFromServer();
        Game.until(() -> CheckUpdate.GetUpdateInfo("tw").equals("tw one"));
        // 121 against the installed 120 counts as an update.
        assertTrue(CheckUpdate.HaveUpdate());

        GameServer.stop();
        // Server down and a fresh folder with nothing saved: no update.
        new CheckUpdate(dataDir(), 120).CheckUpdateFromServer();
        Game.until(() -> !CheckUpdate.HaveUpdate());

        GameServer.start();
        reply(120, "two");
        new CheckUpdate(same, 120).CheckUpdateFromServer();
        Game.until(() -> CheckUpdate.GetUpdateInfo("tw").equals("tw two"));
        // Equal versions are not an update, but the reply's texts are still loaded.
        assertFalse(CheckUpdate.HaveUpdate());
        assertEquals("en two", CheckUpdate.GetUpdateInfo("en"));

        GameServer.stop();
        // Server down again, but this folder kept the first reply, so its update and texts come
        // back.
        new CheckUpdate(newer, 120).CheckUpdateFromServer();
        Game.until(CheckUpdate::HaveUpdate);
        assertEquals("tw one", CheckUpdate.GetUpdateInfo("tw"));
        // Restarted so that the rule's after() has a server to stop.
        GameServer.start();
    }
}
