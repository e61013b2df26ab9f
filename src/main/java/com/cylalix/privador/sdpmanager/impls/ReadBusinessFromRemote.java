/*
 * Sends a POST with no parameters to the URL given at construction and hands the reply to an
 * IDataParser, which is both the result sink and the completion callback. Each ReadBusiness call
 * starts one request on a new AsyncHttpClient and returns without waiting for the reply.
 */
package com.cylalix.privador.sdpmanager.impls;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cylalix.privador.sdpapi.Tools;
import com.cylalix.privador.sdpmanager.interfaces.IDataParser;
import com.cylalix.privador.sdpmanager.interfaces.IReadBusiness;

import org.apache.http.Header;

public class ReadBusinessFromRemote implements IReadBusiness {

	private String request_url;
	private IDataParser json_parser;

	public ReadBusinessFromRemote(String RequestUrl, IDataParser JsonParser) {
		request_url = RequestUrl;
		json_parser = JsonParser;
	}

	@Override
	public void ReadBusiness() {
		AsyncHttpClient client = new AsyncHttpClient();

		client.post(request_url, new AsyncHttpResponseHandler() {
			@Override
			protected void onSuccess(int statusCode, Header[] headers,
					byte[] response, long BytesWritten) {
				super.onSuccess(statusCode, headers, response, BytesWritten);
				json_parser.parseData(Tools.byteToString(response));
			}

			@Override
			public void onFailure(Throwable error, String str) {
				// A null argument is how the parser learns the request failed, and it is passed
				// before the error is logged.
				json_parser.parseData(null);
				Log.d("ReadVersion", error.toString());
				error.printStackTrace();
				super.onFailure(error, str);
			}

		});
	}
}
