/*
 * Adds three plain string fields to the inherited waybill bean so one object can carry a whole
 * receipt. They have no checks and start as null.
 */
package cn.com.privador.android.payment.device.print.domain;

import com.cylalix.qd.huiyintong.db.WayBillInfo;

/**
 * Receipt data for DevicePrint: the waybill bean, plus the operator, terminal and transaction type that a slip
 * prints.
 */
public class PrintInfo extends WayBillInfo {

    private String operaterName;
    private String terminalId;
    /**
     * Free text; nothing here checks it against DeviceUtils' "00" or "31" codes.
     */
    private String transType;

    public String getOperaterName() {
        return operaterName;
    }

    public void setOperaterName(String operaterName) {
        this.operaterName = operaterName;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }
}
