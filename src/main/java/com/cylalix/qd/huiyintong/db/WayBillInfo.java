/*
 * Carries one transaction record as a plain serializable bean with no behaviour beyond storing
 * values and formatting them in toString. Most fields are public and can be read or written
 * directly or through the getters and setters, which touch the same storage without validation. A
 * few fields (printFlag, sweepType, phone, authTime, picFront, picMugShot, unPassReson, isUndo)
 * are private and reachable only through accessors. Several fields start with defaults such as the
 * string "0", an empty string or a preset boolean, and these hold until a setter or a direct
 * assignment replaces them.
 */
package com.cylalix.qd.huiyintong.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 流水信息表
 * 
 */
public class WayBillInfo implements Serializable {
    /**
     * A fixed serial version lets instances serialized earlier be read back after compatible
     * changes to the class; changing the number makes those earlier streams fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Leaves every field at its declared initializer, so each String field without one is null and
     * the defaults below, such as modeType "0" and phone "", apply.
     */
    public WayBillInfo() {
    }

    /**
     * Sets only these six fields; all others keep their initializers. Passing null for phone
     * replaces its "" default, so getPhone then returns null instead of an empty string.
     */
    public WayBillInfo(String userId, String acountName, String merchantId, String operaterId,
                       String phone, String orderId) {
        this.userId = userId;
        this.acountName = acountName;
        this.merchantId = merchantId;
        this.operaterId = operaterId;
        this.phone = phone;
        this.orderId = orderId;
    }

    /**
     * Public fields can be changed without going through a setter, so no code in this class sees
     * or records a change.
     */
    public String id;// 该数据的主键
    public String orderId;// 订单号
    public String payOrderId;// 支付订单号
    public String userId;// 用户ID
    /**
     * The amount is kept as text; nothing here parses it or checks its format, so callers decide
     * how it is written.
     */
    public String amount;// 金额---应退款金额
    public String transDate;// 交易时间---退单时间
    public String status;// 状态---退单状态
    public String acountName;// 收单机构名称 ---不需要显示
    public String netName;// 受卡机构名称
    public String netId;// 受卡机构ID---受理商户号
    public String transTime;// 交易时间---退单时间
    public String mainCardAcount;//主账号
    public String receiveAcount;//接收账号
    public String serviceInfo;//业务信息
    public String payNumber;//卡号付款号码
    public String payAccount;//卡号付款帐号
    public String recordId;//账单ID;
    public String merchantCode;//商户编码
    public String merchantName;//商户名称
    public String merchantShortName;//商户简称
    public String merchantId;//商户申请单
    public String operaterId;//业务员号
    /**
     * Boolean accessors follow JavaBeans naming, so isMerId() and setMerId expose a property
     * called merId; likewise isICCard gives ICCard, isForcedRemark gives forcedRemark, isSign
     * gives sign, isDown gives down and isUndo gives undo.
     */
    public boolean isMerId =false;//是否需要商户号登录
    public String psamNo;//PSAM编号
    public String CSN;
    public String SN;
    public String signDistory;// 电子签名
    public String confirmFlag;
    /**
     * modeType, consumeType and role start as the string "0" rather than null, so a freshly built
     * record already holds a value for each.
     */
    public String modeType = "0";
    public String consumeType = "0";
    public String mobile;//手机号
    public String role="0";
    public String undoDate;
    /**
     * This is a primitive int, so it reads 0 until it is set rather than null.
     */
    public int undoPosition;
    /**
     * Starts null; setEquipmentTypeList stores the list it is given and the getter returns that
     * same object, so a change made through either reference is seen through both.
     */
    public ArrayList<String> equipmentTypeList;//刷卡机硬件代码集合
    public String equipmentType;//选择的刷卡机硬件代码
    public boolean isForcedRemark = false;
    public boolean isICCard = false;
    /**
     * printFlag defaults to "0" and sweepType to 0; both are private, so only their get and set
     * methods reach them.
     */
    private String printFlag = "0";
    private int sweepType = 0 ;//扫码类型
    public String printType;
    public String collectBank;     //收单机构
    public String collectBankEnglish;     //收单机构
    /**
     * selected starts true while isDown and isSign start false, so a new record counts as selected
     * before anything is set.
     */
    public boolean selected = true;
    public boolean isDown = false;
    public boolean isSign = false;
    /**
     * These private strings start as "" rather than null, unlike most public String fields, so
     * reading them before any set gives an empty string.
     */
    private String phone = "";
    private String authTime = "";
    private String picFront = "";
    private String picMugShot = "";
    private String unPassReson = "";

    /**
     * An unassigned boolean field, so it stays false until setUndo(true) is called.
     */
    private boolean isUndo ;//是否是冲正，默认false

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the public isICCard field; the setter's parameter name differs from the field only
     * in case, so the assignment still targets the field.
     */
    public boolean isICCard() {
        return isICCard;
    }

    public void setICCard(boolean ICCard) {
        isICCard = ICCard;
    }

    public ArrayList<String> getEquipmentTypeList() {
        return equipmentTypeList;
    }

    public void setEquipmentTypeList(ArrayList<String> equipmentTypeList) {
        this.equipmentTypeList = equipmentTypeList;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    public String getAuthTime() {
        return authTime;
    }

    public void setAuthTime(String authTime) {
        this.authTime = authTime;
    }

    public String getPicFront() {
        return picFront;
    }

    public void setPicFront(String picFront) {
        this.picFront = picFront;
    }

    public String getPicMugShot() {
        return picMugShot;
    }

    public void setPicMugShot(String picMugShot) {
        this.picMugShot = picMugShot;
    }

    public String getUnPassReson() {
        return unPassReson;
    }

    public void setUnPassReson(String unPassReson) {
        this.unPassReson = unPassReson;
    }

    /**
     * The only way to read or change the private isUndo flag; no other member of the class touches
     * it.
     */
    public boolean isUndo() {
        return isUndo;
    }

    public void setUndo(boolean undo) {
        isUndo = undo;
    }

    public String getSN() {
        return SN;
    }

    /**
     * SN and CSN are upper case, so JavaBeans introspection keeps their property names as SN and
     * CSN rather than lowering the first letter.
     */
    public void setSN(String SN) {
        this.SN = SN;
    }

    public boolean isForcedRemark() {
        return isForcedRemark;
    }

    public void setForcedRemark(boolean forcedRemark) {
        isForcedRemark = forcedRemark;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isMerId() {
        return isMerId;
    }

    public void setMerId(boolean merId) {
        isMerId = merId;
    }

    public String getNetId() {
        return netId;
    }

    public void setNetId(String netId) {
        this.netId = netId;
    }

    public int getUndoPosition() {
        return undoPosition;
    }

    public void setUndoPosition(int undoPosition) {
        this.undoPosition = undoPosition;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getUndoDate() {
        return undoDate;
    }

    public void setUndoDate(String undoDate) {
        this.undoDate = undoDate;
    }

    public String getConsumeType() {
        return consumeType;
    }

    public void setConsumeType(String consumeType) {
        this.consumeType = consumeType;
    }

    public String getMerchantShortName() {
        return merchantShortName;
    }

    public void setMerchantShortName(String merchantShortName) {
        this.merchantShortName = merchantShortName;
    }

    public String getPayOrderId() {
        return payOrderId;
    }

    public void setPayOrderId(String payOrderId) {
        this.payOrderId = payOrderId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The only read path for the private printFlag; it returns "0" until setPrintFlag is called.
     */
    public String getPrintFlag() {
        return printFlag;
    }

    public void setPrintFlag(String printFlag) {
        this.printFlag = printFlag;
    }

    public boolean isSign() {
        return isSign;
    }

    public void setSign(boolean sign) {
        isSign = sign;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * Returns the private sweepType, which is 0 until setSweepType stores another value; no range
     * is enforced.
     */
    public int getSweepType() {
        return sweepType;
    }

    public void setSweepType(int sweepType) {
        this.sweepType = sweepType;
    }

    public String getCollectBankEnglish() {
        return collectBankEnglish;
    }

    public void setCollectBankEnglish(String collectBankEnglish) {
        this.collectBankEnglish = collectBankEnglish;
    }

    public String getCollectBank() {
        return collectBank;
    }

    public void setCollectBank(String collectBank) {
        this.collectBank = collectBank;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public String getSignDistory() {
        return signDistory;
    }

    public void setSignDistory(String signDistory) {
        this.signDistory = signDistory;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getOperaterId() {
        return operaterId;
    }

    public void setOperaterId(String operaterId) {
        this.operaterId = operaterId;
    }

    public String getPsamNo() {
        return psamNo;
    }

    public void setPsamNo(String psamNo) {
        this.psamNo = psamNo;
    }

    public String getCSN() {
        return CSN;
    }

    public void setCSN(String CSN) {
        this.CSN = CSN;
    }

    public String getMainCardAcount() {
        return mainCardAcount;
    }

    public void setMainCardAcount(String mainCardAcount) {
        this.mainCardAcount = mainCardAcount;
    }

    public String getReceiveAcount() {
        return receiveAcount;
    }

    public void setReceiveAcount(String receiveAcount) {
        this.receiveAcount = receiveAcount;
    }

    public String getServiceInfo() {
        return serviceInfo;
    }

    public void setServiceInfo(String serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public String getPayNumber() {
        return payNumber;
    }

    public void setPayNumber(String payNumber) {
        this.payNumber = payNumber;
    }

    public String getPayAccount() {
        return payAccount;
    }

    public void setPayAccount(String payAccount) {
        this.payAccount = payAccount;
    }

    public String getConfirmFlag() {
        return confirmFlag;
    }

    public void setConfirmFlag(String confirmFlag) {
        this.confirmFlag = confirmFlag;
    }

    /**
     * selected defaults to true, so this returns true for any record whose selection was never
     * cleared.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getAcountName() {
        return acountName;
    }

    public void setAcountName(String acountName) {
        this.acountName = acountName;
    }

    public String getNetName() {
        return netName;
    }

    public void setNetName(String netName) {
        this.netName = netName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Returns whatever text setAmount or a direct assignment stored last, or null if neither
     * happened.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getModeType() {
        return modeType;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Builds one line that lists each of the class's fields, private ones included, by string
     * concatenation. Null fields print as "null", and equipmentTypeList prints through ArrayList's
     * own toString, for example "[a, b]". Phone, picture and account values appear as stored.
     */
    @Override
    public String toString() {
        return "WayBillInfo [id=" + id + ", orderId=" + orderId + ", payOrderId=" + payOrderId
                + ", userId=" + userId + ", amount=" + amount + ", transDate=" + transDate
                + ", status=" + status + ", acountName=" + acountName + ", netName=" + netName
                + ", netId=" + netId + ", transTime=" + transTime + ", mainCardAcount="
                + mainCardAcount + ", receiveAcount=" + receiveAcount + ", serviceInfo="
                + serviceInfo + ", payNumber=" + payNumber + ", payAccount=" + payAccount
                + ", recordId=" + recordId + ", merchantCode=" + merchantCode + ", merchantName="
                + merchantName + ", merchantShortName=" + merchantShortName + ", merchantId="
                + merchantId + ", operaterId=" + operaterId + ", isMerId=" + isMerId + ", psamNo="
                + psamNo + ", CSN=" + CSN + ", SN=" + SN + ", signDistory=" + signDistory
                + ", confirmFlag=" + confirmFlag + ", modeType=" + modeType + ", consumeType="
                + consumeType + ", mobile=" + mobile + ", role=" + role + ", undoDate=" + undoDate
                + ", undoPosition=" + undoPosition + ", equipmentTypeList=" + equipmentTypeList
                + ", equipmentType=" + equipmentType + ", isForcedRemark=" + isForcedRemark
                + ", isICCard=" + isICCard + ", printFlag=" + printFlag + ", sweepType="
                + sweepType + ", printType=" + printType + ", collectBank=" + collectBank
                + ", collectBankEnglish=" + collectBankEnglish + ", selected=" + selected
                + ", isDown=" + isDown + ", isSign=" + isSign + ", phone=" + phone + ", authTime="
                + authTime + ", picFront=" + picFront + ", picMugShot=" + picMugShot
                + ", unPassReson=" + unPassReson + ", isUndo=" + isUndo + "]";
    }


}
