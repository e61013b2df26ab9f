/*
 * Blocking HTTP GET and POST helpers over HttpURLConnection that return the response body as a
 * string. Both set a 180-second connect timeout and require status 200, throwing
 * NullPointerException with the code otherwise. They then read the whole body through readStream
 * and disconnect. POST sends the given string as UTF-8 bytes with a form-urlencoded content type.
 * Both must be called off the main thread, since every step blocks.
 */
package com.landicorp.mpos.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtil {

	private static final String METHOD_POST = "POST";
	private static final String METHOD_GET = "GET";
	/**
	 * 180000 ms is 180 s. It is applied only as the connect timeout; no read timeout is set.
	 */
	private static final int TIMEOUT_MS = 180000;
	private static final int HTTP_OK = 200;

	private static String get(String urlAddr) throws IOException {
		String result = null;
		HttpURLConnection conn = null;

		URL url = new URL(urlAddr);
		conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setRequestMethod(METHOD_GET);
		conn.setRequestProperty("accept", "*/*");
		conn.connect();

		int responseCode = conn.getResponseCode();
		if (responseCode != HTTP_OK) {
			// Non-200 codes surface as NullPointerException, so a caller catching only IOException
			// will not see them.
			throw new NullPointerException("请求失败:" + responseCode);
		}

		InputStream is = conn.getInputStream();
		result = readStream(is);
		conn.disconnect();

		return result;
	}

	private static String post(String urlAddr, String jsonStr)
			throws IOException

	{

		// Content-Length below counts these bytes, not characters: "é" is one character but two
		// UTF-8 bytes.
		byte[] datas = jsonStr.getBytes("utf-8");

		String result = null;
		HttpURLConnection conn = null;

		URL url = new URL(urlAddr);
		conn = (HttpURLConnection) url.openConnection();

		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod(METHOD_POST);
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Length",
				String.valueOf(datas.length));
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		conn.connect();
		// 获取URLConnection对象对应的输出流
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.write(datas);
		dos.flush();
		dos.close();

		// Read after the body is fully written and the stream is closed.
		int responsecode = conn.getResponseCode();
		if (responsecode != HTTP_OK) {
			throw new NullPointerException("请求失败,responseCode:" + responsecode);
		}

		InputStream is = conn.getInputStream();
		String resulte = readStream(is);// 返回请求到的数据
		result = resulte;
		conn.disconnect();

		return result;
	}

	private static String readStream(InputStream is) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			// Reads to end of stream. On an IOException, the bytes gathered so far are still
			// returned.
			for (int len; (len = is.read(buf)) != -1;) {
				bo.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] bytes = bo.toByteArray();
		// Decoded with the platform default charset, not the UTF-8 used for the request.
		String result = new String(bytes);
		return result;
	}

}
