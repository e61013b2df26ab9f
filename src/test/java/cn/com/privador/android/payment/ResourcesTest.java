package cn.com.privador.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings the app reads from its resources: raw/config, raw/config3 and the strings it parses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    private int id(String name, String type) {
        int id = res.getIdentifier(name, type, context.getPackageName());
        assertNotEquals(type + " " + name, 0, id);
        return id;
    }

    @Test
    public void configPointsEveryServerAtTheLocalStandIn() throws Exception {
        String text = new Scanner(res.openRawResource(id("config", "raw")), "UTF-8").useDelimiter("\\A").next();
        JSONObject config = new JSONObject(text);
        assertEquals(false, config.getBoolean("IS_NEW_LOGIN"));
        JSONObject env = config.getJSONObject("ENV" + config.optInt("ENV", 0));
        for (Iterator<String> keys = env.keys(); keys.hasNext();) {
            String key = keys.next();
            assertTrue(key, env.getString(key).startsWith("http://127.0.0.1:18080/"));
        }
        assertEquals(8, env.length());
        assertTrue(env.getString("BUSINESS_SERVER").endsWith("/"));
        assertTrue(env.getString("UPDATE_URL").contains("sp="));
    }

    @Test
    public void config3HoldsARecordForThisDevice() throws Exception {
        String key = (Build.BRAND + Build.MODEL).toUpperCase();
        BufferedReader in = new BufferedReader(new InputStreamReader(res.openRawResource(id("config3", "raw"))));
        boolean found = false;
        for (String line; (line = in.readLine()) != null;) {
            // F0 and F1 (brand and model, hex) come first, each tag with a one-byte hex length.
            int l0 = Integer.parseInt(line.substring(2, 4), 16) * 2;
            int l1 = Integer.parseInt(line.substring(6 + l0, 8 + l0), 16) * 2;
            assertEquals("F1", line.substring(4 + l0, 6 + l0));
            String hex = line.substring(4, 4 + l0) + line.substring(8 + l0, 8 + l0 + l1);
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < hex.length(); i += 2) name.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            found |= key.equals(name.toString()) && line.substring(8 + l0 + l1).startsWith("F2");
        }
        assertTrue(key, found);
    }

    @Test
    public void parsedStringsHaveTheFormsTheCodeExpects() {
        assertEquals(15625, Integer.parseInt(res.getString(id("local_http_port", "string"))));
        String amount = res.getString(id("amount_zero", "string"));
        assertEquals("0.00", amount.substring(1));
        String update = String.format(res.getString(id("app_new_version", "string")), "1.1", "2M", "2024-01-01");
        assertTrue(update, update.contains("1.1") && update.contains("2M") && update.contains("2024-01-01"));
        assertNotNull(res.getDrawable(id("bankicon_small_zhongxin", "drawable"), null));
        assertNotNull(res.getDrawable(id("key", "drawable"), null));
    }
}
