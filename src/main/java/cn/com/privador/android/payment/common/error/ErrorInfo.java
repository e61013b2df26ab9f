/*
 * Plain holder for one stored error record: a key, a JSON text and a count, each read and written
 * through its getter and setter without checks.
 */
package cn.com.privador.android.payment.common.error;

/**
 * 错误报告数据库中的一条记录
 */
public class ErrorInfo {
	private String key;
	private String json;
	private int num;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
