/*
 * Drives an audio-jack card swiper through CSwiperController, with one shared instance that reads
 * the device KSN used as its SN and runs a card swipe. Reading the SN builds a fresh controller,
 * polls getCSwiperKsn at most twice while DeviceUtils.hasDevice stays true, then stops and deletes
 * the controller; one variant returns the value, the other reports it as JSON with state 9000 or
 * 9001. swipeAC instead gives a fresh controller to the inner CSwiperListener, which later
 * delivers one JSON string or null and then tears the controller down.
 */
package cn.com.privador.android.payment.device.ac;

import android.content.Context;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.SwipeResultInterface;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import com.fenvetix.cswiper4.CSwiperController;

import org.json.JSONObject;

public class ACHeadSetAPI {

    private static final String TAG = "ACHeadSetAPI";
    private Context mContext;
    private static ACHeadSetAPI api = null;
    public static String SN = null;

    /**
     * The first call fixes the instance and its context; contexts passed in later calls are
     * ignored.
     */
    public static ACHeadSetAPI getInstance(Context context) {
        if (api == null) {
            api = new ACHeadSetAPI(context);
        }
        return api;
    }

    protected ACHeadSetAPI(Context context) {
        this.mContext = context;
    }

    /**
     * 获取艾创音频刷卡器的SN
     * @return 如果返回null，则异常，否则返回的是SN号
     * @throws Exception
     */
    public String getACSN() throws Exception {
        // Each call builds its own controller with a listener that only logs events, so nothing
        // here waits on callbacks.
        CSwiperController cSwiperController = new CSwiperController(mContext, new ACStateChangedListener());
        boolean isAiChuangDevice = cSwiperController.isDevicePresent();
        String ACSN = null;
        if (isAiChuangDevice) {
            int re = 0;
            // Retries only while the KSN is null or empty, and re caps this at two reads: e.g. two
            // empty reads leave re == 2 and the loop exits with no value, while a non-empty first
            // read exits with re == 1.
            while (ACSN == null || ACSN.length() == 0) {
                if (re == 2) {
                    break;
                }

                // If DeviceUtils.hasDevice turns false before a read, the loop stops at once with
                // null.
                if (!DeviceUtils.hasDevice) {
                    ACSN = null;
                    break;
                }

                ACSN = cSwiperController.getCSwiperKsn();
                re++;
            }
            System.out.println("try times:" + re);
        }
        // Teardown runs whether or not a device was present; its exceptions are printed and
        // swallowed so they never replace the result.
        try {
            cSwiperController.stopCSwiper();
            cSwiperController.deleteCSwiper();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Empty strings become null, so callers need only a null check.
        if (TextUtils.isEmpty(ACSN)) {
            ACSN = null;
        }
        return ACSN;
    }

    /**
     * 回调获取SN，参数为JSON OBJ格式，包含SN及状态信息
     *
     * @param getSnListener
     */
    public void getACSN(GetSnAndPnListener getSnListener) throws Exception {
        JSONObject obj = new JSONObject();
        CSwiperController cSwiperController = new CSwiperController(mContext, new ACStateChangedListener());
        boolean isAiChuangDevice = cSwiperController.isDevicePresent();
        String ACSN = null;
        if (isAiChuangDevice) {
            int re = 0;
            while (ACSN == null || ACSN.length() == 0) {
                if (re == 2) {
                    break;
                }

                if (!DeviceUtils.hasDevice) {
                    ACSN = null;
                    break;
                }

                ACSN = cSwiperController.getCSwiperKsn();
                re++;
            }
            System.out.println("try times:" + re);
        }
        try {
            cSwiperController.stopCSwiper();
            cSwiperController.deleteCSwiper();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(ACSN)) {
            ACSN = null;
        }
        // State 9000 carries the SN under "sn"; state 9001 means none was read and has no sn key.
        if (!TextUtils.isEmpty(ACSN)) {
            obj.put("state", "9000");
            obj.put("sn", ACSN);
        } else {
            obj.put("state", "9001");
        }
        // The listener is called directly on the calling thread, before this method returns.
        getSnListener.onGetSnAndPnResult(obj);
    }

    /**
     * 艾创交易
     * @param acSwipeListener
     */
    public void swipeAC(final SwipeResultInterface acSwipeListener) {
        // With no device detected the caller gets null at once and no controller is created.
        if (!DeviceUtils.hasDevice) {
            // 是否检测到刷卡设备
            LogUtil.d("api", "未插入音频口");
            acSwipeListener.onSwiperResult(null);
            return;
        }
        CSwiperListener stateListener = new CSwiperListener();
        CSwiperController swiperController = new CSwiperController(mContext, stateListener);

        // The listener gets the controller before reading starts, so any later event can stop,
        // restart or delete it; the wrapper forwards only to a non-null caller listener.
        stateListener.update(swiperController, new SwipeResultInterface() {
            @Override
            public void onSwiperResult(String result) {
                if (acSwipeListener != null) {
                    acSwipeListener.onSwiperResult(result);
                }
            }
        });
        // The result does not come back from this method; it arrives later through a
        // CSwiperListener callback.
        swiperController.stopCSwiper();
        swiperController.startCSwiper();
    }

    /**
     * Each session ends after one result. Timeout, unplugging, error and a completed decode deliver
     * once and then delete the controller. A decode error restarts reading without delivering
     * anything.
     */
    private class CSwiperListener extends ACStateChangedListener {

        /**
         * Both stay null until update runs; swipeAC calls update before startCSwiper so callbacks
         * find them set.
         */
        private SwipeResultInterface swiperResultListener = null;
        private CSwiperController swiperController = null;

        public CSwiperListener() {
            super();
        }

        public void update(CSwiperController swiperController, SwipeResultInterface swiperResultListener) {
            this.swiperResultListener = swiperResultListener;
            this.swiperController = swiperController;
        }

        private void restartSwiper() {
            try {
                swiperController.stopCSwiper();
                swiperController.startCSwiper();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void deleteSwiper() {
            try {
                swiperController.stopCSwiper();
                swiperController.deleteCSwiper();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Delivers first and then stops and deletes the controller, so each path through here ends
         * the session after one result.
         */
        private void setSwipeResult(String result) {
            if (swiperResultListener != null) {
                swiperResultListener.onSwiperResult(result);
            }
            deleteSwiper();
        }

        @Override
        public void onDecodeError(CSwiperController.DecodeResult paramDecodeResult) {
            // The DecodeResult detail is ignored; reading restarts on the same controller with
            // nothing delivered.
            restartSwiper();
        }

        @Override
        public void onTimeout() {
            setSwipeResult(null);
        }

        @Override
        public void onDeviceUnplugged() {
            // Unplugging ends the session: null is delivered and the controller is deleted.
            setSwipeResult(null);
        }

        @Override
        public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length, int track3Length,
                String randomNumber, String maskedPAN, String expiryDate, String cardHolderName) {
            LogUtil.e(TAG, "解码完成");
            // 取得数据将类型改为00
            JSONObject resultJson = new JSONObject();
            try {
                // Success needs ksn, encTracks and randomNumber all non-null, giving state 9000
                // and type 00; otherwise only state 9002 is sent. The masked PAN, expiry date,
                // holder name and track lengths are never used.
                if (encTracks != null && randomNumber != null && ksn != null) {
                    resultJson.put("sn", ksn);
                    resultJson.put("mData", encTracks);
                    resultJson.put("random", randomNumber);
                    resultJson.put("type", "00");
                    resultJson.put("state", "9000");
                } else {
                    resultJson.put("state", "9002");
                }
            } catch (Exception e) {
                // A JSON failure is printed and whatever fields were already put are still
                // delivered.
                e.printStackTrace();
            }
            // 只记录状态，不记录磁道数据
            LogUtil.e(TAG, "OK>>>" + resultJson.optString("state"));
            setSwipeResult(resultJson.toString());
        }

        @Override
        public void onError(int errcode, String paramString) {
            setSwipeResult(null);
        }
    }

}
