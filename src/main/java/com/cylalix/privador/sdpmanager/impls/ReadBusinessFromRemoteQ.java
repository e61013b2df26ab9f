/*
 * Follows the same POST-and-parse flow as the AsyncHttpClient variant, but sends the request
 * through the shared ResourceLoader instance for the given Context. The listener is a field, so
 * every call on one object reports to the same parser.
 */
package com.cylalix.privador.sdpmanager.impls;

import android.content.Context;

import com.cylalix.qd.net.OnLoadListener;
import com.cylalix.qd.net.ResourceLoader;
import com.cylalix.privador.sdpmanager.interfaces.IDataParser;
import com.cylalix.privador.sdpmanager.interfaces.IReadBusiness;

public class ReadBusinessFromRemoteQ implements IReadBusiness {
	private String request_url;
	private IDataParser json_parser;
	private Context m_context;

	public ReadBusinessFromRemoteQ(Context context,String RequestUrl, IDataParser JsonParser) {
		m_context = context;
		request_url = RequestUrl;
		json_parser = JsonParser;
	}

	@Override
	public void ReadBusiness() {
		ResourceLoader.getInstance(m_context).startLoadingResource(request_url, "POST", null, null, null, 0, 0, false, false,
				mOnLoadListener, 0);
	}

	private OnLoadListener mOnLoadListener = new OnLoadListener()
	{
		public void data(byte[] data, int length, String url,
				int responseCode, int key)
		{
			// Decodes the whole array with the platform default charset; the length argument is
			// not used.
			String s = new String(data);
			json_parser.parseData(s);
		}

		public void error(int ErrorCode, String url, String error,
				int responseCode, int key)
		{
			// Null tells the parser that the load failed.
			json_parser.parseData(null);
		}
	};
}
