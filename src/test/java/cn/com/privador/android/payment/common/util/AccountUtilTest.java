/*
 * Drives AccountUtil.requestCheckCode end to end over real HTTP. setUp starts a JDK HttpServer on
 * a free loopback port, points RequestUrls.BUSINESS_SERVER at it and initialises RequestManager.
 * Each test then sets the status code the server will answer with and calls send. The handler
 * records the request path and body in received and always replies with the same JSON body, so
 * only the status code decides between the success and error branches. send idles the main looper
 * while it waits, so that callbacks posted there can run.
 */
package cn.com.privador.android.payment.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.SecurityUtil;

import com.android.http.RequestManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountUtilTest {

	private HttpServer server;
	/**
	 * status is written by the test thread and read by the server thread, while received is
	 * written by the server thread and read by the test, hence volatile.
	 */
	private volatile int status;
	private volatile String received;
	private String success;
	private String error;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and the chosen port is read back into the base
		// URL below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// The body is read to end of stream before replying, so received holds the full
				// request.
				for (int b; (b = in.read()) != -1;) {
					body.write(b);
				}
				// Path and body are joined with one space, and the tests split on the first space;
				// this works because the path contains none.
				received = exchange.getRequestURI().getPath() + " " + body.toString("UTF-8");
				byte[] reply = "{\"ACTION_RETURN_CODE\":\"000000\"}".getBytes("UTF-8");
				// The same body is sent with status 500 as with 200, so the error branch is
				// reached through the status alone.
				exchange.sendResponseHeaders(status, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		// The /ctx/ prefix here is why the expected request path is /ctx/requestCheckCode.action.
		RequestUrls.BUSINESS_SERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/ctx/";
		RequestManager.getInstance().init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void checkCodeRequestReachesTheSuccessBranch() throws Exception {
		status = 200;
		send();
		assertEquals("{\"ACTION_RETURN_CODE\":\"000000\"}", success);
		assertNull(error);
		String path = received.substring(0, received.indexOf(' '));
		JSONObject request = new JSONObject(received.substring(received.indexOf(' ') + 1));
		assertEquals("/ctx/requestCheckCode.action", path);
		assertEquals("USER_VERIFY", request.getString("ACTION_NAME"));
		// ACTION_INFO holds SecurityUtil-encoded JSON, and decoding it recovers the phone number
		// passed to requestCheckCode.
		assertEquals("13800000000", new JSONObject(SecurityUtil.decode(request.getString("ACTION_INFO"))).getString("LOGIN_ACCOUNT"));
	}

	@Test
	public void httpErrorReachesTheErrorBranch() throws Exception {
		status = 500;
		send();
		assertNull(success);
		// The error message doubles as the assertion text, so a failure shows what was received.
		assertTrue(error, error.contains("500"));
	}

	private void send() throws InterruptedException {
		AccountUtil.getInstance().requestCheckCode("13800000000", new RequestManager.RequestListener() {
			@Override
			public void onRequest() {
			}

			@Override
			public void onSuccess(String response, String url, int actionId) {
				success = response;
			}

			@Override
			public void onError(String errorMsg, String url, int actionId) {
				error = errorMsg;
			}
		}, 7);
		// JUnit gives each test a fresh instance, so success and error start out null. The loop
		// runs at most 200 rounds of 25 ms, about 5 seconds, and stops as soon as either callback
		// has set its field. On timeout both stay null and the assertions fail.
		for (int i = 0; i < 200 && success == null && error == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
