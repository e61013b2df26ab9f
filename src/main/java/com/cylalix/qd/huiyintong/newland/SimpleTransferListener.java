/*
 * Handles the end of EMV and QPBOC card transactions reported by the device library. For a QPBOC
 * result of 0 or 1, the transaction info packs the fixed tag list L_55TAGS into a TLV package,
 * which is hex-encoded as field 55 data. If that hex string is not empty and the amount is not
 * "0", a RecordItem is saved through Crud; it combines the device serials, waybill fields and card
 * data. Other QPBOC results are only logged. EMV callbacks asking for PIN entry, application
 * selection or confirmation cancel the transaction through the controller.
 */
package com.cylalix.qd.huiyintong.newland;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.newland.me.ConnUtils;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.cylalix.qd.huiyintong.db.Crud;
import com.cylalix.qd.huiyintong.db.RecordItem;
import com.cylalix.qd.huiyintong.db.WayBillInfo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SimpleTransferListener implements TransferListener {


    private String TAG = "SimpleTransferListener";
    private SharedPreferences sp;
    /**
     * Tag numbers handed, in this order, to setExternalInfoPackage when building the field 55
     * package; the raw list holds Integer values and is shared by all instances.
     */
    private static List L_55TAGS = new ArrayList();
    static {
        L_55TAGS.add(Integer.valueOf(40742));
        L_55TAGS.add(Integer.valueOf(40759));
        L_55TAGS.add(Integer.valueOf(40758));
        L_55TAGS.add(Integer.valueOf(130));
        L_55TAGS.add(Integer.valueOf(149));
        L_55TAGS.add(Integer.valueOf(40755));
        L_55TAGS.add(Integer.valueOf(40720));
        L_55TAGS.add(Integer.valueOf(40706));
        L_55TAGS.add(Integer.valueOf(24362));
        L_55TAGS.add(Integer.valueOf(40730));
        L_55TAGS.add(Integer.valueOf(154));
        L_55TAGS.add(Integer.valueOf(156));
        L_55TAGS.add(Integer.valueOf(40707));
        L_55TAGS.add(Integer.valueOf(40743));
        L_55TAGS.add(Integer.valueOf(138));
    }

    private Context mContext;
    private WayBillInfo waybillInfo;

    /**
     * Leaves waybillInfo null, so instances built this way can take the EMV callbacks but not
     * onQpbocFinished, which reads waybill fields when it saves a record.
     */
    public SimpleTransferListener(Context mContext) {
        super();
        this.mContext = mContext;
    }

    public SimpleTransferListener(Context mContext, WayBillInfo waybillInfo) {
        super();
        this.mContext = mContext;
        this.waybillInfo = waybillInfo;
    }



    /**
     * Only a successful EMV run builds the field 55 package; its packed byte length is logged and
     * the package is not kept here.
     */
    @Override
    public void onEmvFinished(boolean isSuccess, EmvTransInfo context)
            throws Exception {
        Log.v(TAG, "emv交易结束:" + isSuccess);
        if (isSuccess) {
            TLVPackage tlvPackage = context.setExternalInfoPackage(L_55TAGS);
            Log.v(TAG, ">>>>55域打包完成，长度:" + tlvPackage.pack().length);
        }
    }

    /**
     * Only logs; String.valueOf turns a null exception message into the text "null" instead of
     * failing.
     */
    @Override
    public void onError(EmvTransController controller, Exception e) {
        Log.v(TAG, "emv交易失败");
        Log.v(TAG, String.valueOf(e.getMessage()));
    }

    public void onFallback(EmvTransInfo context) throws Exception {
    }

    public void onOpenCardreaderCanceled() {
        Log.v(TAG, "用户撤销刷卡操作！");
    }

    /**
     * Returns the same object it was given, with the execute result changed only when the packed
     * field 55 data is empty (set to 4). Result 2 is logged as declined, and 3 as an e-cash
     * balance too low for an offline payment, asking for an online transaction; any other value is
     * logged as an unexpected status.
     */
    @Override
    public EmvTransInfo onQpbocFinished(EmvTransInfo emvTransInfo) {
        Log.v(TAG, "qpboc交易结束:" + emvTransInfo.getExecuteRslt());
        if (emvTransInfo.getExecuteRslt()==2) {
            Log.v(TAG, "交易失败：【交易拒绝】！");
        } else if (emvTransInfo.getExecuteRslt() == 3) {
            Log.v(TAG, "联机：【电子现金余额不足，请发起联机交易】！");
        } else if (emvTransInfo.getExecuteRslt() == 0 || emvTransInfo.getExecuteRslt() == 1) {
            TLVPackage tlvPackage = emvTransInfo
                    .setExternalInfoPackage(L_55TAGS);
            Log.v(TAG, "55域打包完成，长度:" + tlvPackage.pack().length);
            // pack() is called again for each use, here and below. An empty hex string means
            // nothing was packed, and the result becomes 4 so callers of Qpboc treat it as an
            // error.
            if(!ISOUtils.hexString(tlvPackage.pack()).equals("")){
                String pn;
                String sn;
                // The device serials are best effort: if either lookup throws, both become empty
                // strings and the record is still built.
                try {
                    pn = ConnUtils.getDeviceManager().getDevice()
                            .getDeviceInfo().getCSN();
                    sn = ConnUtils.getDeviceManager().getDevice()
                            .getDeviceInfo().getSN();
                } catch (Exception e){
                    pn = "";
                    sn = "";
                    e.printStackTrace();
                }
                RecordItem recordItem = new RecordItem();
                recordItem.PN = pn;
                recordItem.SN = sn;
                // USER_NAME and ACOUNT_NAME both take getAcountName(), and ACOUNT_CODE takes the
                // waybill phone number.
                recordItem.USER_ID = waybillInfo.getUserId();
                recordItem.USER_NAME = waybillInfo.getAcountName();
                recordItem.MER_ID = waybillInfo.getMerchantId();
                recordItem.OPERATER_ID = waybillInfo.getOperaterId();
                recordItem.ACOUNT_CODE = waybillInfo.getPhone();
                recordItem.ACOUNT_NAME = waybillInfo.getAcountName();
                recordItem.ORDER_ID = waybillInfo.getOrderId();
                recordItem.CARDVALIDDATE = emvTransInfo.getCardExpirationDate();
                recordItem.CARDSEQUENCENUMBER = emvTransInfo.getCardSequenceNumber();
                recordItem.ACCOUNTNO = emvTransInfo.getCardNo();
                recordItem.TRANSMONEY = emvTransInfo.getAmountAuthorisedNumeric();

                // TRANSTIME is the local clock time at recording, formatted like "yyyy-MM-dd
                // HH:mm:ss", separate from the card's TRANSDATE.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String transtime = timeformat.format(c.getTime());

                recordItem.TRANSTIME = transtime;
                recordItem.TRANSDATE = emvTransInfo.getTransactionDate();
                recordItem.CURRENCY = emvTransInfo.getTransactionCurrencyCode();
                recordItem.DOMAIN55 = ISOUtils.hexString(tlvPackage.pack());
                // A plain string comparison: only an amount of exactly "0" is skipped, so a zero
                // amount written another way would still be saved.
                if (!emvTransInfo.getAmountAuthorisedNumeric().equals("0")) {
                    Crud crud = new Crud(mContext);
                    crud.saveAndUpdate(recordItem);
                    List<RecordItem> recordItemList = new ArrayList<RecordItem>();
                    // The stored records are reloaded only to log how many there are.
                    recordItemList = crud.getRecordItems();
                    Log.v(TAG, "交易完成。新增成功。数据库中有" + recordItemList.size() + "条");
                }
            }else{
                emvTransInfo.setExecuteRslt(4);
            }
        }else{
            Log.v(TAG, "错误的qpboc状态返回！" + emvTransInfo.getExecuteRslt());
        }
        return emvTransInfo;
    }

    @Override
    public void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo)
            throws Exception {

    }

    /**
     * This flow does not expect a PIN request, so the request is logged as an error and the EMV
     * transaction is cancelled; the next two callbacks do the same.
     */
    @Override
    public void onRequestPinEntry(EmvTransController controller, EmvTransInfo transInfo)
            throws Exception {
        Log.v(TAG, "错误的事件返回，不可能要求密码输入！");
        controller.cancelEmv();
    }

    @Override
    public void onRequestSelectApplication(EmvTransController controller,
                                           EmvTransInfo transInfo) throws Exception {
        Log.v(TAG, "错误的事件返回，不可能要求应用选择！");
        controller.cancelEmv();
    }

    @Override
    public void onRequestTransferConfirm(EmvTransController controller,
                                         EmvTransInfo transInfo) throws Exception {
        Log.v(TAG, "错误的事件返回，不可能要求交易确认！");
        controller.cancelEmv();
    }

    @Override
    public void onSwipMagneticCard(SwipResult swipResult, BigDecimal amt) {

    }
}
