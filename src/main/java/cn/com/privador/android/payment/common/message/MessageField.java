/*
 * Holds the string constants used to build payment messages. FN constants give the field name for
 * each numbered message field, and the rest are four-digit transaction and response codes.
 * Transaction codes come in _CS/_SC pairs where the _SC value is always the _CS value plus one,
 * running from 0000/0001 to 0044/0045 with 0030 to 0035 unassigned. Some codes share a value with
 * another constant, for example CHECKIN_CS and RESPCODE_OK are both "0000", so a code alone does
 * not show which meaning applies.
 */
package cn.com.privador.android.payment.common.message;

/**
 * 报文字段定义类
 */
public class MessageField
{
	/** 报文类型 */
	public static final String FN0 = "msgType";

	/** 主账号 */
	public static final String FN2 = "mainAccount";

	/** 交易渠道 */
	public static final String FN3 = "channelType";

	/** 交易金额 */
	public static final String FN4 = "transMoney";

	/** 订单号 */
	public static final String FN5 = "orderNo";

	/** 第三方订单号 */
	public static final String FN6 = "thirdOrderNo";

	/** 交易时间 */
	public static final String FN7 = "transTime";

	/** 原交易时间 */
	public static final String FN8 = "originalTransTime";

	/** 批次号 */
	public static final String FN9 = "batchNo";

	/** 证件鉴定编号 */
	public static final String FN10 = "certifNo";

	/** 交易流水号 */
	public static final String FN11 = "transNo";

	/** 原交易流水号 */
	public static final String FN12 = "originalTransNo";

	/** 应用代码 */
	public static final String FN13 = "appCode";

	/** 地区码 */
	public static final String FN14 = "areaCode";

	/** 终端信息 */
	public static final String FN15 = "terminalInfo";

	/** 卡类型 */
	public static final String FN16 = "cardType";

	/** 交易代码 */
	public static final String FN17 = "transCode";

	/** 其他金额（费率） */
	public static final String FN18 = "otherMoney";

	/** 设备类别 */
	public static final String FN22 = "deviceType";

	/**
	 * 矢量类型
	 * <li>1：ANDROID</li>
	 * <li>2：IOS</li>
	 * <li>3：WINDOWILS PHONE</li>
	 * <li>4：PC</li>
	 */
	public static final String FN23 = "vectorType";

	/** 终端序列号 */
	public static final String FN28 = "sn";

	/** 物理地址 */
	public static final String FN29 = "pn";

	/** 姓名 */
	public static final String FN30 = "name";

	/** 手机号 */
	public static final String FN31 = "phone";

	/** 证件类型 */
	public static final String FN32 = "certType";

	/** 证件号 */
	public static final String FN33 = "certNo";

	/** 二磁道数据 */
	public static final String FN35 = "track2";

	/** 三磁道数据 */
	public static final String FN36 = "track3";

	/** 卡有效期 */
	public static final String FN37 = "cardLife";

	/** 响应代码描述 */
	public static final String FN38 = "respCodeDes";

	/** 响应代码 */
	public static final String FN39 = "respCode";

	/** 交易状态码 */
	public static final String FN40 = "transStatusCode";

	/** 用户ID */
	public static final String FN41 = "userId";

	/** 商户号 */
	public static final String FN42 = "merchantId";

	/** 管理员帐号 */
	public static final String FN43 = "adminAccount";

	/** 管理员密码 */
	public static final String FN44 = "adminPassword";

	/** 商城ID */
	public static final String FN45 = "mallId";

	/** 附加数据（短） */
	public static final String FN48 = "additionData";

	/** 附加数据（长） */
	public static final String FN49 = "longAddition";

	/** PIN */
	public static final String FN52 = "pin";

	/** IC卡数据域 */
	public static final String FN55 = "icCardData";

	/** 自定义域60 */
	public static final String FN60 = "customDomin60";

	/** MAC */
	public static final String FN64 = "mac";

	/** 响应码成功 */
	public static final String RESPCODE_OK = "0000";

	// 交易编号定义

	/** 错误 */
	public static final String KEY_ERROR = "0100";

	/** 系统签到 */
	public static final String CHECKIN_CS = "0000";
	/**
	 * Pair of CHECKIN_CS; like every _SC code it is its _CS code plus one.
	 */
	public static final String CHECKIN_SC = "0001";

	/** 签退 */
	public static final String CHECKOUT_CS = "0002";
	/**
	 * Pair of CHECKOUT_CS.
	 */
	public static final String CHECKOUT_SC = "0003";

	/** 查询余额 */
	public static final String QUERYBALANCE_CS = "0004";
	/**
	 * Pair of QUERYBALANCE_CS.
	 */
	public static final String QUERYBALANCE_SC = "0005";

	/** 缴费 */
	public static final String PAY_CS = "0006";
	/**
	 * Pair of PAY_CS.
	 */
	public static final String PAY_SC = "0007";

	/** 查询 */
	public static final String RECORDQUERY_CS = "0008";
	/**
	 * Pair of RECORDQUERY_CS.
	 */
	public static final String RECORDQUERY_SC = "0009";

	/** 冲正 */
	public static final String RECORDDISCARD_CS = "0010";
	/**
	 * Pair of RECORDDISCARD_CS.
	 */
	public static final String RECORDDISCARD_SC = "0011";

	/** 绑定银行卡 */
	public static final String BINDCARD_CS = "0012";
	/**
	 * Pair of BINDCARD_CS.
	 */
	public static final String BINDCARD_SC = "0013";

	/** 解绑银行卡 */
	public static final String UNBINDCARD_CS = "0014";
	/**
	 * Pair of UNBINDCARD_CS.
	 */
	public static final String UNBINDCARD_SC = "0015";

	/** 搜索卡列表 */
	public static final String SEARCHCARDLIST_CS = "0016";
	/**
	 * Pair of SEARCHCARDLIST_CS.
	 */
	public static final String SEARCHCARDLIST_SC = "0017";

	/** 搜索充值记录 */
	public static final String SEARCHCHARGE_CS = "0018";
	/**
	 * Pair of SEARCHCHARGE_CS.
	 */
	public static final String SEARCHCHARGE_SC = "0019";

	/** 创建订单 */
	public static final String CREATEORDER_CS = "0020";
	/**
	 * Pair of CREATEORDER_CS.
	 */
	public static final String CREATEORDER_SC = "0021";

	/** 查询银行卡列表 */
	public static final String UPOP_SEARCH_BANKCARD_CS = "0022";
	/**
	 * Pair of UPOP_SEARCH_BANKCARD_CS.
	 */
	public static final String UPOP_SEARCH_BANKCARD_SC = "0023";

	/** 快捷支付 */
	public static final String UPOP_PAY_CS = "0024";
	/**
	 * Pair of UPOP_PAY_CS.
	 */
	public static final String UPOP_PAY_SC = "0025";

	/** 重发短信 */
	public static final String SEND_VALID_MESSAGE_CS = "0026";
	/**
	 * Pair of SEND_VALID_MESSAGE_CS.
	 */
	public static final String SEND_VALID_MESSAGE_SC = "0027";

	/** 打印小票 */
	public static final String PRINT_TICKET_CS = "0028";
	/**
	 * Pair of PRINT_TICKET_CS; the next pair skips from 0029 to 0036.
	 */
	public static final String PRINT_TICKET_SC = "0029";

	/** 银行卡账号验证2 */
	public static final String BANKCARD_VALID_CS = "0036";
	/**
	 * Pair of BANKCARD_VALID_CS; codes 0030 to 0035 are not assigned in this class.
	 */
	public static final String BANKCARD_VALID_SC = "0037";

	/** 通联支付 */
	public static final String TONGLIAN_TRANSFER_CS = "0038";
	/**
	 * Pair of TONGLIAN_TRANSFER_CS.
	 */
	public static final String TONGLIAN_TRANSFER_SC = "0039";

	/**
	 * GET_TN_CS and GET_TN_SC follow the same even/odd pairing as the documented codes.
	 */
	public static final String GET_TN_CS = "0040";
	/**
	 * Pair of GET_TN_CS.
	 */
	public static final String GET_TN_SC = "0041";



	/** 上传电子现金离线数据 */
	public static final String UPLOAD_ELECTRONICCASH_OFFLINE_CS = "0042";
	/**
	 * Pair of UPLOAD_ELECTRONICCASH_OFFLINE_CS.
	 */
	public static final String UPLOAD_ELECTRONICCASH_OFFLINE_SC = "0043";

	/** 资料核对当面确认请求/提交 */
	public static final String CL_ONLINE_REQUEST_COMMIT_CS = "0044";
	/**
	 * This is the last pair; the three response codes after it stand alone with no counterpart.
	 */
	public static final String CL_ONLINE_REQUEST_COMMIT_SC = "0045";
	
	/** 卡类型错误问题 单独进行一些处理 **/
	public static final String CARD_TYPE_ERROR_RESPONSE = "0168";
	
	/** 冲正提示问题 **/
	public static final String RECORD_DISCARD_AGAIN_RESPONSE = "0198";
	
	/** 重新上传电子现金数据请求 需要特殊处理 **/
	public static final String ELECTRONIC_CASH_UPLOAD_AGAIN_RESPONSE = "0236";
}
