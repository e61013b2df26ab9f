/*
 * Central registry of the supported card readers, keyed by four-character device codes held in one
 * static table. The device-list screen builds its rows from that table, and the chosen reader is
 * stored as one JSON string in private preferences and read back. Dispatch on the code picks which
 * vendor SDK to reset, release or feed the host's reply to. Reader results flow into the static
 * PayCommonInfo session fields, whose vectorType later decides whether inutDcData acts at all. The
 * headset flag and its single listener are shared static state.
 */
package cn.com.privador.android.payment.device.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.DeviceInfo;
import cn.com.privador.android.payment.device.bbpos.BBPOSSwiperHeadSetAPI;
import cn.com.privador.android.payment.device.dovila.HeadSetAPI;
import cn.com.privador.android.payment.device.elvotro.ElvotroControllerImpl;
import cn.com.privador.android.payment.device.landi.CardUtilsLandi;
import cn.com.privador.android.payment.device.landi.impl.LandiMPOSBlockImpl;
import cn.com.privador.android.payment.device.newland.NewlandControllerImpl;
import cn.com.privador.android.payment.device.newland.NewlandDeviceManager;
import cn.com.privador.android.payment.device.suppay.ReadCardSupPay;

/**
 * The card readers by device code: the list the user picks from, the chosen reader saved and read back, the
 * headset plug state, and the calls that reset, release or hand the server's answer back to a reader.
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";
    private static final String PREFS = "DEVICE_INFO";
    private static final String KEY = "DEVICE_INFO";

    /** Whether a reader is plugged into the headset jack. */
    public static boolean hasDevice = false;

    /**
     * Only one listener is kept: setDeviceChangeListener replaces it, and register's receiver
     * reads it on every plug event.
     */
    private static DeviceChangeListener mDeviceChangeListener;

    /** Code, name string, connection mode ("0" audio or none, "1" Bluetooth), PIN on the phone, picture. */
    private static final Object[][] DEVICES = {
            { "0001", "R.string.tianyu_dovila", "0", true, "R.drawable.equi_dovila" },
            { "0002", "R.string.elvotro_ac", "0", true, "R.drawable.equi_ac" },
            { "0004", "R.string.bbpos", "0", true, "R.drawable.equi_bbpos" },
            { "0005", "R.string.newland_fenvetix", "0", true, "R.drawable.equi_fenvetix" },
            { "0006", "R.string.nfc", "0", true, "R.drawable.equi_landi_nfc" },
            { "1002", "R.string.tianyu_suppay_2", "0", false, "R.drawable.equi_suppay_2" },
            { "1003", "R.string.elvotro_dianfubao", "0", false, "R.drawable.equi_elvotro" },
            { "1004", "R.string.newland_me30", "1", false, "R.drawable.equi_me30" },
            { "1005", "R.string.elvotro_yitiji", "0", false, "R.drawable.equi_yitiji" },
            { "1006", "R.string.newland_me31", "1", false, "R.drawable.equi_me31" },
            { "1007", "R.string.landi_m35", "1", false, "R.drawable.equi_landi_m35" },
            { "1008", "R.string.landi_m36", "1", false, "R.drawable.equi_landi_m36" } };

    /**
     * Told whether something is now in the jack each time the headset plug broadcast arrives.
     */
    public interface DeviceChangeListener {
        void onDeviceChanged(boolean hasDevice);
    }

    /** Follows the headset jack: an audio reader plugged in or pulled out. */
    public static void register(Context context) {
        // Each call registers a fresh anonymous receiver that this class keeps no reference to, so
        // every call adds another receiver for the same broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's "state" extra is 1 for plugged and 0 for unplugged. A missing
                // extra defaults to 0 and counts as no device. Any headset, not only a reader,
                // sets the flag.
                hasDevice = intent.getIntExtra("state", 0) == 1;
                LogUtil.d(TAG, "hasDevice: " + hasDevice);
                if (mDeviceChangeListener != null) {
                    mDeviceChangeListener.onDeviceChanged(hasDevice);
                }
            }
        }, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public static void setDeviceChangeListener(DeviceChangeListener listener) {
        mDeviceChangeListener = listener;
    }

    /**
     * Stores all six values as one JSON string under a single key, replacing any reader saved
     * before. commit writes synchronously, and its result is ignored.
     */
    public static void saveDeviceInfo(Context context, String deviceId, String deviceName, String connectMode,
            String bluetoothMac, String bluetoothName, boolean softKeyboard) {
        JSONObject json = new JSONObject();
        try {
            json.put("DEVICE_ID", deviceId);
            json.put("DEVICE_NAME", deviceName);
            json.put("CONNECT_MODE", connectMode);
            // A null value makes JSONObject.put drop the key, so a reader without Bluetooth is
            // saved without BLUETOOTH_MAC and reads back as "" through optString.
            json.put("BLUETOOTH_MAC", bluetoothMac);
            json.put("BLUETOOTH_NAME", bluetoothName);
            json.put("SOFT_KEYBOARD", softKeyboard);
        } catch (JSONException e) {
            // put declares JSONException, but with these string keys and string or boolean values
            // it has nothing to reject; the catch only logs.
            LogUtil.e(TAG, e.toString());
        }
        prefs(context).edit().putString(KEY, json.toString()).commit();
    }

    /** The saved reader; an empty object when none is saved. */
    public static JSONObject getDeviceInfo(Context context) {
        try {
            // A missing key yields "{}", and corrupt text falls to the catch, so callers always
            // get a non-null object and must treat absent keys as no saved reader.
            return new JSONObject(prefs(context).getString(KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Returns whether the removal reached storage.
     */
    public static boolean clearDeviceInfo(Context context) {
        return prefs(context).edit().remove(KEY).commit();
    }

    public static String getBluetoothName(Context context) {
        // optString gives "" rather than null when nothing is saved or the reader had no Bluetooth
        // name.
        return getDeviceInfo(context).optString("BLUETOOTH_NAME");
    }

    /** The readers of these codes, in their order, as the device list shows them. */
    public static List<HashMap<String, Object>> getDeviceList(Context context, List<String> deviceTypes) {
        // Order follows deviceTypes, not the table. Unknown codes are skipped, and a duplicate
        // code gives a duplicate row. Example: ["1004", "9999", "0001"] gives two rows, for 1004
        // and then 0001.
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        if (deviceTypes == null) {
            return list;
        }
        for (String type : deviceTypes) {
            Object[] device = find(type);
            if (device != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("NUM", device[0]);
                // NAME holds the resolved text and IMG a resource id. SOFT_KEYBOARD stays a
                // Boolean object and CONNECTION_MODE a String, so list adapters must cast them to
                // match.
                map.put("NAME", ResourceUtil.getStringById(context, (String) device[1]));
                map.put("CONNECTION_MODE", device[2]);
                map.put("SOFT_KEYBOARD", device[3]);
                map.put("IMG", ResourceUtil.getDrawableId((String) device[4]));
                list.add(map);
            }
        }
        return list;
    }

    /** The reader of this code, with its name, mode and keyboard; null for an unknown code. */
    public static DeviceInfo getEuipmentInfo(Activity activity, String deviceType, String bluetoothMac,
            String bluetoothName, String connectMode) {
        // The table decides the name and the keyboard flag. The Bluetooth fields are copied as
        // given, even for an audio reader.
        Object[] device = find(deviceType);
        if (device == null) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.setDeviceId(deviceType);
        info.setDeviceName(ResourceUtil.getStringById(activity, (String) device[1]));
        // A caller-given mode overrides the table, so a reader listed as audio can be marked
        // Bluetooth. Only null falls back to the table value; an empty string is kept.
        info.setConnectionMode(connectMode == null ? (String) device[2] : connectMode);
        info.setDeviceBluetoothMac(bluetoothMac);
        info.setDeviceBluetoothName(bluetoothName);
        info.setSoftKeyboard((Boolean) device[3]);
        return info;
    }

    private static Object[] find(String deviceType) {
        for (Object[] device : DEVICES) {
            // The table value is the receiver of equals, so a null code matches nothing instead of
            // throwing.
            if (device[0].equals(deviceType)) {
                return device;
            }
        }
        return null;
    }

    /** The serial number that an audio swiper reports, without surrounding blanks. */
    public static String getCSwiperSN(String sn) {
        // Null becomes "" rather than throwing.
        return sn == null ? "" : sn.trim();
    }

    /** The reader's transaction type: "31" balance enquiry for no amount, "00" purchase otherwise. */
    public static String getTransType(String money) {
        // A zero amount counts as no amount: null, "", "0" and "000000000000" all give "31".
        // Anything that is not an integer string, such as "12.34", makes Long.parseLong throw
        // NumberFormatException to the caller.
        if (TextUtils.isEmpty(money) || Long.parseLong(money.trim()) == 0) {
            return "31";
        }
        return "00";
    }

    /** Takes what the reader read into the session: random, SN/PN, card type, track or IC data. */
    public static void buildPayCommonInfoFromDevice(Context context, String deviceType, String random,
            JSONObject data) {
        // These are static session fields shared with the rest of the payment flow, so each read
        // overwrites what the previous card left.
        PayCommonInfo.deviceType = deviceType;
        PayCommonInfo.randomNumber = random;
        // SN and PN change only when the reader reports an SN; otherwise the earlier values stay.
        // PN falls back to the SN, so data holding only "sn":" AB12 " leaves both as "AB12".
        if (!TextUtils.isEmpty(data.optString("sn"))) {
            PayCommonInfo.sn = getCSwiperSN(data.optString("sn"));
            PayCommonInfo.pn = TextUtils.isEmpty(data.optString("pn")) ? PayCommonInfo.sn : data.optString("pn");
        }
        // An absent type keeps the previous vectorType, which then decides below where mData goes.
        if (!TextUtils.isEmpty(data.optString("type"))) {
            PayCommonInfo.vectorType = data.optString("type");
        }
        String mData = data.optString("mData");
        // "01" marks an IC card: mData goes to icCardData and the swipe result is cleared. Any
        // other type is treated as track data and clears icCardData, so after this call at most
        // one of the two is non-empty.
        if ("01".equals(PayCommonInfo.vectorType)) {
            PayCommonInfo.icCardData = mData;
            PayCommonInfo.swipeResult = "";
        } else {
            PayCommonInfo.swipeResult = mData;
            PayCommonInfo.icCardData = "";
        }
    }

    /**
     * Hands the server's answer to an IC card transaction back to the card (issuer authentication). The answer
     * is the parsed reply as text ("{respCode=0000, icCardData=910A...}"), or null when there was none.
     */
    public static void inutDcData(Context context, String response, String deviceType) {
        // Only IC transactions, as recorded by buildPayCommonInfoFromDevice, get an answer; a
        // swiped card returns at once.
        if (!"01".equals(PayCommonInfo.vectorType)) {
            return;
        }
        String respCode = valueOf(response, "respCode");
        // The server's "0000" is mapped to the two-character "00" the readers take. Any other
        // code, or null when the reply has none, passes through unchanged. Example:
        // "{respCode=0000, icCardData=910A}" gives responseCode "00" and outDcData "910A".
        String responseCode = "0000".equals(respCode) ? "00" : respCode;
        String outDcData = valueOf(response, "icCardData");
        try {
            // Codes not listed here, including all the 000x readers, receive no answer.
            if ("1004".equals(deviceType) || "1006".equals(deviceType)) {
                NewlandDeviceManager.inputDCData(NewlandControllerImpl.getInstance(), outDcData, responseCode);
            } else if ("1007".equals(deviceType) || "1008".equals(deviceType)) {
                // Landi runs on a worker thread, so this returns before the card has seen the
                // answer, and failures there are logged on that thread, not caught here.
                landiLater(context, true, outDcData, responseCode);
            } else if ("1003".equals(deviceType) || "1005".equals(deviceType)) {
                ElvotroControllerImpl.getInstance(context).inputDCData(outDcData, responseCode);
            } else if ("1002".equals(deviceType)) {
                ReadCardSupPay.getInstance(context).inputDCData(outDcData, responseCode);
            }
        } catch (Exception e) {
            // Any SDK exception is logged and swallowed, so callers never learn whether the card
            // took the answer.
            LogUtil.e(TAG, "inutDcData: " + e);
        }
    }

    /**
     * Reads one value from the text form of a map, "{k1=v1, k2=v2}": it finds "key=", then takes
     * the characters up to the next ',' or '}' and trims them, so a value cannot itself contain
     * either character. Example: key "icCardData" in "{respCode=0000, icCardData=91}" stops at '}'
     * and gives "91".
     */
    private static String valueOf(String map, String key) {
        if (map == null) {
            return null;
        }
        int start = map.indexOf(key + "=");
        if (start < 0) {
            return null;
        }
        // Moves past the key and its '='. A key at the very end of the text yields "", not null.
        start += key.length() + 1;
        int end = start;
        while (end < map.length() && map.charAt(end) != ',' && map.charAt(end) != '}') {
            end++;
        }
        return map.substring(start, end).trim();
    }

    /** Stops what the reader is doing and brings it back to its idle state. */
    public static void resetDevice(Context context, String deviceType) {
        // Codes without a branch here, the other 000x readers and 1002, are left as they are.
        try {
            if ("0001".equals(deviceType)) {
                HeadSetAPI.getInstance().reset();
            } else if ("1003".equals(deviceType) || "1005".equals(deviceType)) {
                ElvotroControllerImpl.getInstance(context).reset();
            } else if ("1004".equals(deviceType) || "1006".equals(deviceType)) {
                NewlandControllerImpl.getInstance().reset();
            } else if ("1007".equals(deviceType) || "1008".equals(deviceType)) {
                // For Landi, a reset stops the PBOC transaction on a worker thread; this is the
                // same path inutDcData uses, with answer set to false.
                landiLater(context, false, null, null);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "resetDevice: " + e);
        }
    }

    /**
     * The Landi reader answers through the main looper and its calls wait for the answer, so they run on a
     * worker thread: the server's answer handed to the card, or (with no answer) the transaction stopped.
     */
    private static void landiLater(final Context context, final boolean answer, final String outDcData,
            final String responseCode) {
        // Each call starts its own thread, so nothing orders two calls against each other.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (answer) {
                        CardUtilsLandi.inputDCData(LandiMPOSBlockImpl.getInstance(context), outDcData, responseCode);
                    } else {
                        CardUtilsLandi.PBOCStop(LandiMPOSBlockImpl.getInstance(context));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "landi: " + e);
                }
            }
        }).start();
    }

    /** Frees the audio channel that a headset-jack reader holds. */
    public static void releaseAudio(Context context, String deviceType) {
        // Bluetooth readers and the codes without a branch here are not touched.
        if ("0001".equals(deviceType)) {
            HeadSetAPI.freeAudio(context);
        } else if ("0004".equals(deviceType)) {
            BBPOSSwiperHeadSetAPI.getInstance(context).destory();
        } else if ("1002".equals(deviceType)) {
            ReadCardSupPay.getInstance(context).exit();
        } else if ("1003".equals(deviceType) || "1005".equals(deviceType)) {
            ElvotroControllerImpl.getInstance(context).exit();
        }
    }

    public static void openBluetoothAdapter() {
        // getDefaultAdapter returns null on a device without Bluetooth, and an adapter that is
        // already on is left alone. enable() only asks for the radio and returns before it is
        // ready.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the saved reader to this app.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
