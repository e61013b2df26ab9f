/*
 * Opens a Bluetooth link to a card reader through one of two vendor SDKs. The Landi path is
 * synchronous: it builds that SDK's own DeviceInfo, opens the device and reports success. The
 * Newland path only hands the address and a close listener to the controller, which reports later
 * drops through the caller's handler.
 */
package cn.com.privador.android.payment.device.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.landicorp.robert.comm.api.DeviceInfo;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.device.landi.impl.LandiMPOSBlockImpl;
import cn.com.privador.android.payment.device.newland.controller.NewlandController;
import cn.com.privador.android.payment.device.utils.DeviceUtils;
import cn.com.privador.android.payment.device.utils.ToolUtils;

/**
 * Connects the Bluetooth card readers: the Landi reader by its address, the Newland reader through its
 * controller.
 */
public class BluetoothUtils {

    private static final String TAG = "BluetoothUtils";
    private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";

    public static void openBluetoothAdapter() {
        DeviceUtils.openBluetoothAdapter();
    }

    /** Opens the Landi reader at this address; true when it answers. */
    public static boolean initLandiBuletooth(Context context, String mac) {
        // This DeviceInfo is the Landi SDK's type, not the app's bean. The Bluetooth name comes
        // from the reader saved by DeviceUtils, so it is "" when none was saved.
        DeviceInfo deviceInfo = new DeviceInfo(DeviceUtils.getBluetoothName(context), mac,
                DeviceInfo.DevChannel.BLUETOOTH);
        String result = LandiMPOSBlockImpl.getInstance(context).openDevice(deviceInfo);
        LogUtil.d(TAG, "initLandiBuletooth: " + result);
        // Only the exact answer "9000" counts as opened; any other answer, including null, gives
        // false.
        return "9000".equals(result);
    }

    /**
     * Readies the Newland controller for the reader at this address. When the connection drops, the handler,
     * if any, gets what 0 with the reason.
     */
    public static void initNewlandBuletooth(Context context, NewlandController controller, String mac,
            final Handler handler) {
        controller.init(context, ME3X_DRIVER_NAME, new BlueToothV100ConnParams(mac),
                new DeviceEventListener<ConnectionCloseEvent>() {

                    @Override
                    public Handler getUIHandler() {
                        // No UI handler is offered; the drop is reported through the captured
                        // handler instead.
                        return null;
                    }

                    @Override
                    public void onEvent(ConnectionCloseEvent event, Handler uiHandler) {
                        // Closes not marked as failed are dropped silently. A failed close reaches
                        // the handler only if one was given, because ToolUtils.sendHandler ignores
                        // a null handler.
                        if (event.isFailed()) {
                            LogUtil.d(TAG, "connection lost: " + event.getException());
                            ToolUtils.sendHandler(handler, "设备连接异常断开！", 0);
                        }
                    }
                });
    }
}
