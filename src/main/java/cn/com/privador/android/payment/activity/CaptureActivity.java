/*
 * Scans QR codes from the camera preview. The camera lives from onResume to onPause and the
 * drawing surface from surfaceCreated to surfaceDestroyed. The preview needs both, so it starts
 * from whichever of the two arrives second. Every preview frame goes to onPreviewFrame, which
 * tries a decode and, on the first success, sets the result and finishes. Leaving without a code,
 * by Back or for lack of a camera, returns the default canceled result with no data.
 */
package cn.com.privador.android.payment.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.util.LogUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR code scanner (started for result 16): shows the camera preview and decodes its frames with zxing
 * until one holds a QR code, then returns its text as "result" with RESULT_OK.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "CaptureActivity";

	private final QRCodeReader reader = new QRCodeReader();
	Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_caputure);
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open throws when there is no camera or another app holds it. camera then
			// stays null, because onPause cleared it, and the screen closes.
			camera = Camera.open();
		} catch (RuntimeException e) {
			LogUtil.e(TAG, "no camera", e);
		}
		if (camera == null) {
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		if (holder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		// Unhooking the callback before release stops frames arriving for a released camera.
		// Releasing here frees the camera for other apps while this screen is paused.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			LogUtil.e(TAG, "no preview", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
	}

	/** A frame in the camera's default NV21 format: its first width x height bytes are the luminance. */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		// The crop covers the whole frame from (0,0), without mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (ReaderException e) {
			// No QR code in this frame: wait for the next one.
		} finally {
			// Clears the reader's state so that each frame is decoded on its own.
			reader.reset();
		}
	}
}
