/*
 * Robolectric test of the zip tool, opened from the hub through its "zip" shortcut. The test
 * answers each file picker by calling receiveResult with file URIs. It waits for a status line on
 * screen and then reads the output path out of that line. Packing two files and unpacking the
 * result must give back the original contents. Packing again within the same minute must produce a
 * new archive without replacing the first.
 */
package com.elvaria.universe;

import static com.elvaria.universe.HubRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** U10：从首页进压缩解压，挑两个文件压成一个包，再把包拆开。 */
@RunWith(RobolectricTestRunner.class)
public class ZipTest {
    /**
     * Returns the first on-screen text that starts with the given prefix, or null. The waits below
     * poll it until that line appears.
     */
    private static String log(Activity z, String prefix) {
        for (String t : texts(content(z))) if (t.startsWith(prefix)) return t;
        return null;
    }

    /** 日志里报的那个路径（从 dir 起到行尾）。 */
    private static File named(String line, File dir) {
        // Takes the log line from where dir's path first appears to the end and uses that as the
        // file path. If dir's path is not in the line, indexOf returns -1 and substring throws.
        return new File(line.substring(line.indexOf(dir.getPath())));
    }

    @Test public void packThenUnpack() throws Exception {
        Context c = app();
        quietSettings();
        ShadowEnvironment.addExternalDir("sd"); // 有「所有文件访问」
        // The shortcut extra makes the hub start ZipActivity. The activity is then built from that
        // started intent.
        MainActivity a = hub(new Intent().putExtra("shortcut", "zip")).get();
        ZipActivity z = Robolectric.buildActivity(ZipActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        File f1 = new File(c.getCacheDir(), "甲.txt"), f2 = new File(c.getCacheDir(), "乙.txt");
        Files.write(f1.toPath(), "一".getBytes(StandardCharsets.UTF_8));
        Files.write(f2.toPath(), "二".getBytes(StandardCharsets.UTF_8));

        find(content(z), "把文件压成一个").performClick();
        Intent pick = shadowOf(z).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Two URIs in ClipData form a multi-select result, which is what ACTION_OPEN_DOCUMENT
        // returns when several files are picked.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(f1));
        clip.addItem(new ClipData.Item(Uri.fromFile(f2)));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(z).receiveResult(pick, Activity.RESULT_OK, data);
        // Packing runs off the main thread, so the test waits for the summary line that reports 2
        // files.
        waitFor("压好", () -> log(z, "压好了，共 2 个") != null);
        // Archives and unpacked folders go to a folder under the public Documents directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "量子魔方");
        File zip = named(log(z, "压好了"), dir);

        find(content(z), "把压缩包拆开").performClick();
        pick = shadowOf(z).getNextStartedActivity();
        // An archive is picked as a single URI through setData, not through ClipData.
        shadowOf(z).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        waitFor("拆好", () -> log(z, "拆出 2 个文件") != null);
        // The unpack line names a folder, and the packed files are expected directly inside it.
        File back = new File(named(log(z, "拆出"), dir), "乙.txt");
        assertEquals("二", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));

        // 同一分钟再压一回：另起个名字，头一个包还在
        find(content(z), "把文件压成一个").performClick();
        // The same picker result is reused, so the same two files are packed a second time.
        shadowOf(z).receiveResult(shadowOf(z).getNextStartedActivity(), Activity.RESULT_OK, data);
        waitFor("又压好", () -> log(z, "压好了") != null);
        assertNotEquals(zip, named(log(z, "压好了"), dir));
        assertTrue(zip.exists());
    }
}
