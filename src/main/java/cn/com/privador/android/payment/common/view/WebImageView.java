/*
 * Loads an image URL on a new background thread per call and posts the decoded bitmap to the UI
 * thread through View.post. The default resource is shown at once and stays when loading or
 * decoding fails.
 */
package cn.com.privador.android.payment.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * 异步加载网络图片的ImageView，加载完成前和失败时显示默认图片
 */
public class WebImageView extends ImageView {
	private String mUrl;

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setURLAsync(final String url, int defaultResId) {
		// Records the latest request; each posted result compares its own url with this before
		// showing.
		mUrl = url;
		setImageResource(defaultResId);
		// Every call starts its own thread with no cache, even for a URL already loaded.
		new Thread() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					in = new URL(url).openStream();
					// Returns null for data that isn't a decodable image, which leaves the default
					// showing.
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap != null) {
						post(new Runnable() {
							@Override
							public void run() {
								// 列表复用视图时只显示最后一次请求的图片
								if (url.equals(mUrl)) {
									setImageBitmap(bitmap);
								}
							}
						});
					}
				} catch (Exception e) {
					// 保留默认图片
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
}
