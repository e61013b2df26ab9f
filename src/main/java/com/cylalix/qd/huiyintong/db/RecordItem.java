/*
 * A database row bean for the NewLandRecords table. It inherits the mid key from BaseBean and
 * keeps every column as a public String field that starts out empty rather than null.
 */
package com.cylalix.qd.huiyintong.db;

public class RecordItem extends BaseBean {

	private static final long serialVersionUID = 2174559667398096718L;
	
	
    public String ORDER_ID = ""; // 订单编号
    public String USER_ID = "";
    public  String USER_NAME = "";
    public  String MER_ID = "";
    public  String OPERATER_ID = "";//操作员编号
    public  String ACOUNT_CODE = ""; //账户号码
    public  String ACOUNT_NAME = "";//账户名称
    public  String PN = "";
    public  String SN = "";
    
    public   String CARDVALIDDATE = "";// 有效期
    public   String CARDSEQUENCENUMBER = "";// 卡片序列号
    public   String ACCOUNTNO = "";// 银行卡号
    public   String TRANSMONEY = "";// 交易金额
    public   String TRANSTIME = "";// 交易时间
    public   String TRANSDATE = "";// 交易日期
    public   String CURRENCY = "";// 货币代码
    public   String DOMAIN55 = ""; // 55域信息
    public   String DATA8583 = ""; // 8583信息
   
}
