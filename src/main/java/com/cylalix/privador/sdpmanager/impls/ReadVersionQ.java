/*
 * Fetches version data with a POST through the shared ResourceLoader and forwards the decoded
 * reply, or null on error, to the parser supplied at construction.
 */
package com.cylalix.privador.sdpmanager.impls;

import android.content.Context;

import com.cylalix.qd.net.OnLoadListener;
import com.cylalix.qd.net.ResourceLoader;
import com.cylalix.privador.sdpmanager.interfaces.IDataParser;
import com.cylalix.privador.sdpmanager.interfaces.IReadBusiness;

public class ReadVersionQ implements IReadBusiness {

	private String request_url;
	private IDataParser parser;
	private Context m_context;

	public ReadVersionQ(Context context,String RequestUrl, IDataParser parser) {
		m_context = context;
		request_url = RequestUrl;
		this.parser = parser;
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
			// Decodes the full array with the default charset; the length argument is ignored.
			String s = new String(data);
			parser.parseData(s);
		}

		public void error(int ErrorCode, String url, String error,
				int responseCode, int key)
		{
			// A null argument is the failure signal.
			parser.parseData(null);
		}
	};
	
}
