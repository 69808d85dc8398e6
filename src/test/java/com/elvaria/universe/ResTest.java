/*
 * Checks that the resource ids in R match the resources they name at runtime: one id is compared
 * with its pinned number, several are resolved back to entry names, and the app name string is
 * read to confirm the value behind it.
 */
package com.elvaria.universe;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResTest {
    /** 手写的 R 里的数要和 public.xml 钉的一致，否则资源全错位。 */
    @Test public void pinnedIdsResolveToTheirNames() {
        Context c = ApplicationProvider.getApplicationContext();
        // Only this id is compared with a literal; the others are checked by looking up their
        // names.
        assertEquals(2131296257, R.string.app_name);
        assertEquals("app_name", c.getResources().getResourceEntryName(R.string.app_name));
        assertEquals("sc_zd_short", c.getResources().getResourceEntryName(R.string.sc_zd_short));
        assertEquals("bg_space", c.getResources().getResourceEntryName(R.drawable.bg_space));
        assertEquals("ic_noti", c.getResources().getResourceEntryName(R.drawable.ic_noti));
        assertEquals("shortcuts", c.getResources().getResourceEntryName(R.xml.shortcuts));
        assertEquals("量子魔方", c.getString(R.string.app_name));
    }
}
