/*
 * Caches icons through the shared ResourceLoader. A background thread requests each missing icon,
 * and a listener writes each reply to disk. The listener reads the loop index and the icon count,
 * which are both fields, to decide when to call parseData(null) as the done signal.
 */
package com.cylalix.privador.sdpmanager.impls;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.cylalix.qd.net.OnLoadListener;
import com.cylalix.qd.net.ResourceLoader;
import com.cylalix.qd.upay.business.FileTools;
import com.cylalix.privador.sdpmanager.interfaces.IDataParser;
import com.cylalix.privador.sdpmanager.interfaces.IReadBusiness;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ReadIconQ implements IReadBusiness {

	private String cache_foldername;
	private Context mContext;
	private List<String> icon_urls;
	private boolean is_sdcache;
	private String cache_path;
	private IDataParser data_parser;
	private int icon_size = 0, current_loaded_index = 0;

	public ReadIconQ(Context c, String CacheFolderName, List<String> IconUrls,
			boolean IsSdcache, IDataParser dataParser) {
		mContext = c;
		cache_foldername = CacheFolderName;
		icon_urls = IconUrls;
		is_sdcache = IsSdcache;
		this.data_parser = dataParser;
	}
	
	@Override
	public void ReadBusiness() {
		if (icon_urls == null) {
			return;
		}
		icon_size = icon_urls.size();
		if (icon_size > 0) {
			if (is_sdcache) {
				cache_path = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "//" + cache_foldername;
			} else {
				cache_path = mContext.getFilesDir().getAbsolutePath() + "//"
						+ cache_foldername;
			}
			File cache_folder = new File(cache_path);
			if (!cache_folder.exists()) {
				cache_folder.mkdirs();
			}	
			new Thread(){
				@Override
				public void run() {
					// Gives this thread a message queue. Looper.loop() at the end keeps the thread
					// alive processing messages and does not return unless the looper is quit.
					Looper.prepare();
					for(int i = 0;i<icon_size;i++){
						String icon_url = icon_urls.get(i);
						String icon_name = FileTools.getFileName(icon_url);
						// No request is made for a URL whose derived name is empty or whose file
						// already exists.
						if(!icon_name.equals("")){
							final String pngPath = cache_path + "//" + icon_name;
							File pngFile = new File(pngPath);
							if (!pngFile.exists()) {
								ResourceLoader.getInstance(mContext).startLoadingResource(icon_url, 0, mOnLoadListener, 0);
							}
						}
						current_loaded_index = i;
					}
					Looper.loop();
				}
			}.start();
		}
	}

	
	private OnLoadListener mOnLoadListener = new OnLoadListener()
	{
		public void data(byte[] data, int length, String url,
				int responseCode, int key)
		{
			String icon_name = FileTools.getFileName(url);
			final String pngPath = cache_path + "//" + icon_name;
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(pngPath);
				fos.write(data);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Fires for each reply that arrives after the loop has reached the last URL; with 3
			// URLs, that is once current_loaded_index is 2. If no request was made, it never
			// fires.
			if(current_loaded_index ==  (icon_size -1)){
				data_parser.parseData(null);
			}
		}

		public void error(int ErrorCode, String url, String error,
				int responseCode, int key)
		{
			// Failures are only logged, and the parser receives no call for them.
			Log.d("cat shit", url+"|**|"+error);
		}
	};
	
}
