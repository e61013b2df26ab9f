/*
 * Runs a contactless QPBOC transaction on the device reached through ConnUtils' device manager,
 * for an amount either passed in or typed on the device keyboard. Both paths fetch the QPBOC
 * module, start the transaction with a 15-second timeout, and hand the outcome to
 * SimpleTransferListener.onQpbocFinished. That call may store a record built from the waybill info
 * held here. Failures come back as an EmvTransInfo whose execute result is 4, not as exceptions,
 * and a cancelled amount entry gives 5.
 */
package com.cylalix.qd.huiyintong.newland;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.newland.me.ConnUtils;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;
import com.cylalix.qd.huiyintong.db.WayBillInfo;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class Qpboc {

    public Context mContext;
    public WayBillInfo waybillInfo;

    /**
     * Both fields are passed on to every SimpleTransferListener created here, so waybillInfo
     * should be set before a transaction reaches onQpbocFinished, which reads it.
     */
    public Qpboc(Context context, WayBillInfo waybillInfo) {
        this.mContext = context;
        this.waybillInfo = waybillInfo;
    }

    /**
     * Blocks until the module returns or its 15-second timeout runs out. An exception from the
     * module lookup, the transaction or the listener is caught and replaced by a new EmvTransInfo
     * with result 4, so the caller gets a status object instead of an exception.
     */
    public EmvTransInfo startQPBOC(BigDecimal amt) {
        EmvTransInfo rslt = null;
        try {
            QPBOCModule qpbocModule = (QPBOCModule) ConnUtils.getDeviceManager().getDevice()
                    .getStandardModule(ModuleType.COMMON_QPBOC);
            EmvTransInfo emvTransInfo = qpbocModule.startQPBOC(amt, 15, TimeUnit.SECONDS);
            SimpleTransferListener l = new SimpleTransferListener(mContext,
                    waybillInfo);
            rslt = l.onQpbocFinished(emvTransInfo);
        } catch (Exception e) {
            e.printStackTrace();
            rslt = new EmvTransInfo();
            rslt.setExecuteRslt(4);
        }
        return rslt;
    }

    /**
     * Returns at once; the result arrives later through lis from the keyboard event callback. The
     * prompt reads "electronic cash transaction" and "please enter amount:", and input times out
     * after 15 seconds.
     */
    public void startQPBOC_keyBoard(final OnReturnValueLisener lis) {
        KeyBoard kb = (KeyBoard) ConnUtils.getDeviceManager().getDevice()
                .getStandardModule(ModuleType.COMMON_KEYBOARD);

        kb.readAmt(DispType.NORMAL, "电子现金交易", "请输入金额：", 0, 5, 15,
                TimeUnit.SECONDS, new DeviceEventListener<KeyBoardReadingEvent<BigDecimal>>() {
                    public void onEvent(
                            KeyBoardReadingEvent<BigDecimal> keyBoardReadingEvent,
                            Handler handler) {

                        // A successful read runs the same steps as startQPBOC(BigDecimal), inline,
                        // and delivers the result through lis instead of returning it.
                        if (keyBoardReadingEvent.isSuccess()) {
                            BigDecimal amt = keyBoardReadingEvent.getRslt();
                            try {
                                QPBOCModule qpbocModule = (QPBOCModule) ConnUtils
                                        .getDeviceManager()
                                        .getDevice()
                                        .getStandardModule(ModuleType.COMMON_QPBOC);
                                EmvTransInfo emvTransInfo = qpbocModule
                                        .startQPBOC(amt, 15,
                                                TimeUnit.SECONDS);
                                SimpleTransferListener l = new SimpleTransferListener(
                                        mContext, waybillInfo);
                                EmvTransInfo rslt = l.onQpbocFinished(emvTransInfo);
                                lis.onReturnValue(rslt);
                            } catch (Exception e) {
                                // status 4: transaction error
                                e.printStackTrace();
                                EmvTransInfo rslt = new EmvTransInfo();
                                rslt.setExecuteRslt(4);
                                lis.onReturnValue(rslt);
                            }
                        } else {
                            // status 5: amount entry cancelled on the device
                            EmvTransInfo rslt = new EmvTransInfo();
                            rslt.setExecuteRslt(5);
                            lis.onReturnValue(rslt);
                            Log.v("取消输入",
                                    "======输入金额时在设备上按了取消======");
                        }
                    }

                    @Deprecated
                    public Handler getUIHandler() {
                        return null;
                    }
                });
    }

    /**
     * Receives the final EmvTransInfo of the keyboard path; its execute result uses the same codes
     * as startQPBOC, plus 5 for an amount entry cancelled on the device.
     */
    public interface OnReturnValueLisener {
        void onReturnValue(EmvTransInfo rslt);
    }
}
