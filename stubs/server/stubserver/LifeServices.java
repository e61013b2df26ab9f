package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in servers: the life-service catalogue (AppConfig.sdpDataUrl = /sdp/): its version and
 * its categories of businesses for a city and SP, and the businesses' icons. The version is derived from
 * the catalogue's content, so it changes when the catalogue does.
 */
final class LifeServices {

    /** A 1x1 PNG. */
    static final byte[] ICON = Crypto.hex("89504E470D0A1A0A0000000D4948445200000001000000010802000000907753DE"
            + "0000000C49444154789C63506838000002240161DD149A900000000049454E44AE426082");
    private static final String[] CITIES = {"420001", "370101"};
    private static final String[][] BUSINESSES = {
        // category, businessId, name, icon, paymethod
        {"生活缴费", "111", "手机充值", "phone", "01"},
        {"生活缴费", "112", "水费", "water", "01"},
        {"生活缴费", "113", "电费", "power", "01"},
        {"交通出行", "121", "城市一卡通", "citycard", "02"},
    };

    private LifeServices() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> catalogue(String base, Map<String, String> query) {
        List<Object> categories = new ArrayList<>();
        boolean known = false;
        for (String c : CITIES) {
            known |= c.equals(query.get("city"));
        }
        if (known && "upaydata".equals(query.get("name"))) {
            for (String[] b : BUSINESSES) {
                Map<String, Object> cat = null;
                for (Object o : categories) {
                    if (b[0].equals(((Map<?, ?>) o).get("name"))) {
                        cat = cast(o);
                    }
                }
                if (cat == null) {
                    cat = Json.obj("name", b[0], "businesses", new ArrayList<Object>());
                    categories.add(cat);
                }
                ((List<Object>) cast(cat).get("businesses")).add(Json.obj("businessId", b[1], "name", b[2],
                        "icon", base + "/sdp/icon/" + b[3] + ".png", "version", "1", "downUrl", base + "/sdp/apk/" + b[3] + ".apk",
                        "packageName", "cn.com.privador.android.payment", "className", ".activity.LifeServiceActivity",
                        "paymethod", b[4]));
            }
        }
        String version = categories.isEmpty() ? "0" : String.valueOf(Math.abs(Json.write(categories).hashCode()) % 1000 + 1);
        return Json.obj("version", version, "categories", categories);
    }

    static boolean hasIcon(String name) {
        for (String[] b : BUSINESSES) {
            if (name.equals(b[3] + ".png")) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }
}
