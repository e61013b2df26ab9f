/*
 * Maps numeric result codes to fixed description strings; small codes and two-byte status-word
 * values share one switch.
 */
package com.landicorp.mpos.reader.model;

/**
 * 错误码的描述
 */
public final class MPosResultCode {

	private MPosResultCode() {
	}

	public static String getDescription(int code) {
		switch (code) {
		case 1:
			return "组包失败";
		case 2:
			return "厂商代码错";
		case 3:
			return "通讯超时";
		case 16:
			return "设备未连接";
		case 18:
			return "数据发送失败";
		case 19:
			return "应答数据错误";
		case 21:
			return "交易失败";
		case 22:
			return "指令执行异常";
		case 4095:
			return "打印失败";
		case 0x6A82:
			return "未找到卡片或应用";
		case 0x6983:
			return "密钥校验失败";
		case 0x6985:
			return "使用条件不满足";
		case 0x6A86:
			return "参数错误";
		case 0x6D00:
			return "指令不支持";
		default:
			// Unknown codes fall back to a four-digit uppercase hex label; e.g. 0x6A80 gives
			// 错误码6A80.
			return String.format("错误码%04X", code);
		}
	}
}
