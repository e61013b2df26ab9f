/*
 * About screen that shows the app name followed by "V" and the version name. Three texts from the
 * layout act as links. The phone number opens the dialer, the protocol text opens
 * AppUserProtocolActivity, and the web address opens in a browser. Each link acts on the text as
 * displayed, so changing the layout text changes the target.
 */
package cn.com.privador.android.payment.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.update.SoftwareUtils;
import cn.com.privador.android.payment.common.util.ResourceUtil;

public class AppIntroActivity extends Activity{
    private TextView versionName;
    private TextView httpText, numberText, protocolText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId("R.layout.activity_appintro"));
        TitleBarManager.create(this).setTitle(ResourceUtil.getStringById(this, "R.string.app_about")).setLeftButton().show();
        versionName = (TextView) findViewById(ResourceUtil.getId("R.id.version_name"));
        versionName.setText(AppUtils.getApplicationName(this) + "V" + SoftwareUtils.getVersionName(this));
        numberText = (TextView) findViewById(ResourceUtil.getId("R.id.number_text"));
        protocolText = (TextView) findViewById(ResourceUtil.getId("R.id.protocol_text"));
        httpText = (TextView) findViewById(ResourceUtil.getId("R.id.http_text"));
        setClickListener();
    }

	private void setClickListener() {
		numberText.setOnClickListener(new SuperOnClickListener(this){
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// Hyphens are stripped before building the tel: URI, so "12-34" dials "1234".
				// ACTION_DIAL only fills in the dialer and places no call.
				String number = numberText.getText().toString().replace("-", "");
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
				startActivity(callIntent);
			}
		});
		
		protocolText.setOnClickListener(new SuperOnClickListener(this){
			@Override
			public void onClick(View v) {
				super.onClick(v);
				startActivity(new Intent(AppIntroActivity.this, AppUserProtocolActivity.class));
			}
		});                                                                                     
		
		httpText.setOnClickListener(new SuperOnClickListener(this){
			@Override
			public void onClick(View v) {
				super.onClick(v);
				String url = httpText.getText().toString();
				if(!url.startsWith("http")){
					url = "http://" + url;
				}
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		} ); 
	}
}
