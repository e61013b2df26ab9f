package cn.com.privador.android.payment.common.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.com.privador.android.payment.Configs;
import cn.com.privador.android.payment.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebResourceUtilTest {

	@Test
	public void servesTheBundleFilesOnTheConfiguredPort() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WebResourceUtil.updatePackageSourcePath(context, new String[] { "qdpay_base" });
		FileOutputStream out = new FileOutputStream(
				new File(WebResourceUtil.getPackagePath(context), "src/qdpay_base/index.html"));
		out.write("<html>QDPay</html>".getBytes("UTF-8"));
		out.close();
		int port = Integer.parseInt(context.getString(R.string.local_http_port));
		Configs.setPort(port);

		WebResourceUtil.startHttpServer(context);

		URL base = new URL("http://localhost:" + port + "/src/qdpay_base/");
		HttpURLConnection page = (HttpURLConnection) new URL(base, "index.html").openConnection();
		assertEquals(200, page.getResponseCode());
		assertEquals("text/html", page.getContentType());
		assertEquals("<html>QDPay</html>",
				new BufferedReader(new InputStreamReader(page.getInputStream(), "UTF-8")).readLine());
		assertEquals(404, ((HttpURLConnection) new URL(base, "missing.js").openConnection()).getResponseCode());
	}
}
