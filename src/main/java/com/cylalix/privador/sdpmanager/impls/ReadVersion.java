/*
 * Posts to the version URL with no parameters and passes the response text to the IDataParser
 * given at construction; the parser also serves as the completion callback. Each ReadBusiness call
 * makes a new AsyncHttpClient and returns before the reply arrives.
 */
package com.cylalix.privador.sdpmanager.impls;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cylalix.privador.sdpapi.Tools;
import com.cylalix.privador.sdpmanager.interfaces.IDataParser;
import com.cylalix.privador.sdpmanager.interfaces.IReadBusiness;

import org.apache.http.Header;

public class ReadVersion implements IReadBusiness {

	private String request_url;
	private IDataParser parser;

	public ReadVersion(String RequestUrl, IDataParser parser) {
		request_url = RequestUrl;
		this.parser = parser;
	}

	@Override
	public void ReadBusiness() {
		AsyncHttpClient client = new AsyncHttpClient();

		client.post(request_url, new AsyncHttpResponseHandler() {
			@Override
			protected void onSuccess(int statusCode, Header[] headers,
					byte[] response, long BytesWritten) {
				super.onSuccess(statusCode, headers, response, BytesWritten);
				parser.parseData(Tools.byteToString(response));
			}

			@Override
			public void onFailure(Throwable error, String str) {
				// Null stands for failure, and the parser sees it before the error is logged.
				parser.parseData(null);
				Log.d("ReadVersion", error.toString());
				error.printStackTrace();
				super.onFailure(error, str);
			}

		});
	}
}
