/*
 * Web host activity that takes its entry URL from saved state when recreated, or otherwise from
 * the url intent extra, then opens it.
 */
package cn.com.privador.android.payment.activity;

import android.os.Bundle;

import cn.com.privador.android.payment.common.util.LogUtil;

public class WebViewHostActivity2 extends WebViewHostActivity {

	private WebViewHostActivity2 instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		LogUtil.d("New Create");
		// 初始化视图
		initView();

		initData(savedInstanceState);

		// Records the entry URL as the latest one before openEntry runs.
		latestEntryUrl = entryUrl;

		// 打开起始页面
		openEntry();
	}

	/**
	 * The parent's setup runs first, then entryUrl is overwritten.
	 */
	@Override
	protected void initData(Bundle savedInstanceState) {
		super.initData(savedInstanceState);

		if (savedInstanceState != null) {
			entryUrl = savedInstanceState.getString("ENTRY_URL");
		} else {
			entryUrl = getIntent().getStringExtra("url");
		}
	}
}
