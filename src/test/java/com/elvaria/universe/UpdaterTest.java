/*
 * Robolectric tests of the update flow against a local UpdateServer that publishes version code 5,
 * named 1.5, with fixed package bytes. setUp stores the server's address in the universe
 * preferences under Updater.K_URL. One test checks the silent check at launch: the package is
 * downloaded, a notification is posted, tapping it starts the installer, and the old file is
 * removed after install. The other checks the manual menu path for both a newer and a not-newer
 * release.
 */
package com.elvaria.universe;

import static com.elvaria.universe.HubRobot.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.elvaria.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** H6：问替身更新服务器，有新版就下载、通知、安装。 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Context c = app();
    /**
     * The test compares the downloaded file with these bytes exactly.
     */
    private final byte[] apk = "新版安装包".getBytes(StandardCharsets.UTF_8);
    private UpdateServer server;

    @Before public void setUp() throws Exception {
        server = new UpdateServer();
        // The arguments are the version code, the version name, the package bytes and the release
        // notes.
        server.publish(5, "1.5", apk, "修了几处");
        quietSettings();
        freshFileProvider();
        // commit writes synchronously, so the address is already stored when the activity starts
        // and checks for updates.
        c.getSharedPreferences("universe", 0).edit().putString(Updater.K_URL, server.url()).commit();
    }

    /**
     * The server is closed after every test so each test starts with a new one.
     */
    @After public void tearDown() { server.close(); }

    /** 启动静默检查：下好新版、发通知；点通知回首页拉起安装；装上以后旧包清掉。 */
    @Test public void quietCheckNotifiesThenInstalls() throws Exception {
        // Installs are allowed here, so tapping the notification leads straight to the installer.
        // In manualCheck they are not allowed, and the app goes to the settings page instead.
        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
        hub(null);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        waitFor("更新通知", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("量子魔方有新版本 1.5", n.extras.getString(Notification.EXTRA_TITLE));
        // The download is named after the version code and placed under cache/update.
        File got = new File(c.getCacheDir(), "update/update-5.apk");
        assertArrayEquals(apk, Files.readAllBytes(got.toPath()));

        // The notification's PendingIntent is replayed by launching the hub with the intent it
        // saved.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity a = hub(tap).get();
        idleFor(900);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        // The file is handed over as a content URI from the app's FileProvider, and the read-grant
        // flag lets the installer open it.
        assertEquals("content://com.elvaria.universe.fileprovider/update/update-5.apk", it.getDataString());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Only one download happens: tapping the notification reuses the file already downloaded.
        assertEquals(1, server.downloads());

        PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        // Marking the installed version as 5 lets cleanOld treat the downloaded package as already
        // installed.
        pi.setLongVersionCode(5);
        shadowOf(c.getPackageManager()).installPackage(pi);
        waitFor("旧包清掉", () -> { Updater.cleanOld(c); return !got.exists(); });
    }

    /** 更多 → 检查更新：有新版问一句，下载后还不许装就带去「安装未知应用」；没新版说一声。 */
    @Test public void manualCheck() {
        MainActivity a = hub(null).get();
        find(content(a), "更多").performClick();
        // Item 3 of the More menu is the update check.
        item(3);
        waitFor("新版对话框", () -> "有新版本 1.5".equals(title()));
        // After the Yes button, installs are still not permitted, so the unknown-sources settings
        // page is expected.
        answer(null, AlertDialog.BUTTON_POSITIVE);
        waitFor("去设置页", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());

        // Version code 0 is not newer than the installed version, so a second check reports the
        // app as up to date.
        server.publish(0, "1.0", apk, "");
        find(content(a), "更多").performClick();
        item(3);
        waitFor("已是最新", () -> "已经是最新版了".equals(ShadowToast.getTextOfLatestToast()));
    }
}
