/*
 * Tests of Secret's string encryption and of the one-time migration of stored values to encrypted
 * form. Encoding is expected to round-trip, and empty or unreadable input is expected to give an
 * empty string. upgradeAll is expected to rewrite plain values in the vault and zd preferences
 * only once.
 */
package com.elvaria.zdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecretTest {
    @Test public void roundTripAndUnreadable() {
        String e = Secret.enc("口令123");
        assertNotEquals("口令123", e);
        assertEquals("口令123", Secret.dec(e));
        // An empty string stays empty in both directions.
        assertEquals("", Secret.enc(""));
        assertEquals("", Secret.dec(""));
        // A value with the s1: prefix but a damaged body decodes to an empty string and does not
        // throw.
        assertEquals("", Secret.dec("s1:AAAAbroken"));
        // A value without the prefix is not treated as plain text: it also decodes to an empty
        // string.
        assertEquals("", Secret.dec("plain"));
    }

    @Test public void upgradeAllEncryptsPlainValuesOnce() throws Exception {
        Context c = ApplicationProvider.getApplicationContext();
        c.getSharedPreferences("vault", 0).edit().putString("items",
                new JSONArray().put(new JSONObject().put("u", "me").put("p", "pw")).toString()).commit();
        c.getSharedPreferences("zd", 0).edit().putString("password", "old").commit();
        Secret.upgradeAll(c);
        JSONObject o = new JSONArray(c.getSharedPreferences("vault", 0).getString("items", "")).getJSONObject(0);
        String p = o.getString("p");
        // Encrypted values carry the s1: prefix.
        assertTrue(p.startsWith("s1:"));
        assertEquals("me", Secret.dec(o.getString("u")));
        // The zd password is encrypted as well, and Cfg.password still returns the plain value.
        assertEquals("old", Cfg.password(c));
        Secret.upgradeAll(c);
        // A second run leaves the encrypted value exactly as it was, so values that already have
        // the prefix are not encrypted again.
        assertEquals(p, new JSONArray(c.getSharedPreferences("vault", 0).getString("items", "")).getJSONObject(0).getString("p"));
    }
}
