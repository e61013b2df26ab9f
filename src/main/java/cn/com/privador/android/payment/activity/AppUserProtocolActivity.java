/*
 * Shows the page at RequestUrls.APP_INTRO in a WebView with JavaScript and zoom enabled and the
 * cache bypassed. The WebViewClient calls showDialog when a page starts loading and dismissDialog
 * when it finishes. Each start is thus paired with a dismiss.
 */
package cn.com.privador.android.payment.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.util.ResourceUtil;

public class AppUserProtocolActivity extends BaseActivity{
	private WebView webView; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayoutId("R.layout.app_userprotocol_layout"));
		TitleBarManager.create(this).setTitle(ResourceUtil.getStringById(this, "R.string.app_userprotocol_title")).setLeftButton().show();
		webView = (WebView) findViewById(ResourceUtil.getId("R.id.webview"));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);

		/** 不使用缓存加载 */
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Scrollbars are drawn over the page content and take no padding.
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebViewClient(new WebViewClient(){
			// Redirects and link clicks inside the view trigger these callbacks again, each with
			// its own show and dismiss.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showDialog();
			};

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dismissDialog();
			};
		}); 
		// Loading starts only after the client is set, so the first page's start and finish reach
		// the dialog calls.
		webView.loadUrl(RequestUrls.APP_INTRO);
	}

}
