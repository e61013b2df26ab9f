package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in servers: the business server's account actions. The request is a JSON envelope
 * with the action name and ACTION_INFO (the info JSON, encoded as the app's SecurityUtil encodes it, or
 * plain when the app sends it unencrypted); the reply carries ACTION_RETURN_CODE, ACTION_RETURN_MSG and,
 * on success, ACTION_INFO encoded under the same key as the request.
 */
final class Business {

    static final String[] ACTIONS = {"USER_LOGIN", "USER_VERIFY", "USER_FORGETPWD", "USER_CHANGEPWD", "CLIENT_ERROR_INFO"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private Business() {
    }

    static Map<String, Object> handle(Store s, String path, String body) {
        Map<String, Object> env;
        try {
            env = Json.parseObject(body);
        } catch (RuntimeException e) {
            return error("999998", "bad request");
        }
        String action = null;
        for (Object v : env.values()) {
            for (String a : ACTIONS) {
                if (a.equals(v)) {
                    action = a;
                }
            }
        }
        String[] key = new String[1];
        Map<String, Object> info = info(env.get("ACTION_INFO"), key);
        if (info == null) {
            return error("999998", "ACTION_INFO unreadable");
        }
        if (action == null) {
            action = byPath(path);
        }
        synchronized (s) {
            Map<String, Object> r;
            if ("USER_LOGIN".equals(action)) {
                r = login(s, info);
            } else if ("USER_VERIFY".equals(action)) {
                r = verify(s, info);
            } else if ("USER_FORGETPWD".equals(action)) {
                r = forget(s, info);
            } else if ("USER_CHANGEPWD".equals(action)) {
                r = change(s, info);
            } else if ("CLIENT_ERROR_INFO".equals(action)) {
                s.errorReports.add(Json.write(info));
                StubServer.log("client error report: " + Json.write(info));
                r = ok(null);
            } else {
                return error("999997", "unknown action " + action);
            }
            Object out = r.get("ACTION_INFO");
            if (out != null) {
                r.put("ACTION_INFO", Crypto.encode(Json.write(out), key[0] == null ? Crypto.KEY_BIND : key[0]));
            }
            return r;
        }
    }

    private static String byPath(String path) {
        switch (path) {
            case "login.action": return "USER_LOGIN";
            case "requestModifyPassword.action": return "USER_CHANGEPWD";
            case "requestFindPassword.action": return "USER_FORGETPWD";
            case "requestCheckCode.action": return "USER_VERIFY";
            default: return "CLIENT_ERROR_INFO";
        }
    }

    /** The info object: a JSON object as is, JSON text, or text encoded under one of the protocol keys (key[0] gets it). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> info(Object v, String[] key) {
        if (v instanceof Map) {
            return (Map<String, Object>) v;
        }
        if (!(v instanceof String)) {
            return null;
        }
        String t = ((String) v).trim();
        try {
            if (t.startsWith("{")) {
                return Json.parseObject(t);
            }
            for (String k : Crypto.KEYS) {
                String d = Crypto.decode(t, k);
                if (d != null && d.trim().startsWith("{")) {
                    key[0] = k;
                    return Json.parseObject(d);
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    private static Map<String, Object> login(Store s, Map<String, Object> info) {
        Store.User u = s.users.get(str(info, "LOGIN_ACCOUNT"));
        if (u == null) {
            return error("100001", "用户不存在");
        }
        if (!u.passwordMd5.equalsIgnoreCase(str(info, "PASSWORD"))) {
            return error("100002", "密码错误");
        }
        Store.Merchant m = s.merchants.get(u.merchantId);
        List<Object> devices = new ArrayList<>();
        for (String t : m.deviceTypes) {
            devices.add(Json.obj("deviceType", t));
        }
        return ok(Json.obj("USER_ID", u.userId, "PHONE", u.phone, "USER_NICKNAME", u.nickname,
                "DOWNLOAD_URL", "downloadFile.action", "VISITOR_URL", "home.action",
                "MERCHANT_INFO", Json.obj("channelType", m.channelType, "merchantId", m.merchantId,
                        "subMerchantId", m.subMerchantId, "SP", m.sp, "deviceTypeList", devices)));
    }

    private static Map<String, Object> verify(Store s, Map<String, Object> info) {
        String phone = str(info, "LOGIN_ACCOUNT");
        if (!s.users.containsKey(phone)) {
            return error("100001", "用户不存在");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        s.smsCodes.put(phone, code);
        StubServer.log("SMS to " + phone + ": verification code " + code);
        return ok(null);
    }

    private static Map<String, Object> forget(Store s, Map<String, Object> info) {
        String phone = str(info, "LOGIN_ACCOUNT");
        Store.User u = s.users.get(phone);
        if (u == null) {
            return error("100001", "用户不存在");
        }
        String code = s.smsCodes.get(phone);
        if (code == null || !code.equals(str(info, "CODE"))) {
            return error("100003", "验证码错误");
        }
        s.smsCodes.remove(phone);
        u.passwordMd5 = str(info, "PASSWORD");
        return ok(null);
    }

    private static Map<String, Object> change(Store s, Map<String, Object> info) {
        String id = str(info, "USER_ID");
        for (Store.User u : s.users.values()) {
            if (u.userId.equals(id)) {
                if (!u.passwordMd5.equalsIgnoreCase(str(info, "OLD_PASSWORD"))) {
                    return error("100010", "原密码错误");
                }
                u.passwordMd5 = str(info, "PASSWORD");
                return ok(null);
            }
        }
        return error("100001", "用户不存在");
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    static Map<String, Object> ok(Object info) {
        Map<String, Object> r = Json.obj("ACTION_RETURN_CODE", StubServer.OK, "ACTION_RETURN_MSG", "成功");
        if (info != null) {
            r.put("ACTION_INFO", info);
        }
        return r;
    }

    static Map<String, Object> error(String code, String msg) {
        return Json.obj("ACTION_RETURN_CODE", code, "ACTION_RETURN_MSG", msg);
    }
}
