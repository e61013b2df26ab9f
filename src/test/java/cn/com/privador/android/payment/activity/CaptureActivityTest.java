/*
 * Checks that CaptureActivity keeps scanning camera preview frames until one holds a QR code, then
 * finishes with RESULT_OK and the decoded text under "result". Frames are fed through
 * ShadowCamera's preview callback, and frame() builds each one as NV21: a blank white image or one
 * with the encoded code.
 */
package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CaptureActivityTest {

	@Test
	public void returnsTheTextOfTheFirstFrameHoldingAQrCode() throws Exception {
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// Frames are sized to the camera's preview size so the buffer matches what the callback
		// decodes.
		Camera.Size size = activity.camera.getParameters().getPreviewSize();
		ShadowCamera camera = shadowOf(activity.camera);

		camera.invokePreviewCallback(frame(null, size.width, size.height));
		assertFalse(activity.isFinishing());

		camera.invokePreviewCallback(frame("http://127.0.0.1:18080/order?id=42", size.width, size.height));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("http://127.0.0.1:18080/order?id=42", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	/** An NV21 frame: white, with the QR code of text (if any) in its luminance plane. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes,
		// 1.5 bytes a pixel: 640×480 gives 460800. Filling with 128 leaves the chroma neutral.
		byte[] nv21 = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		// The code is scaled to fill the whole frame.
		BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dark modules get luma 0 and everything else 255, so a null code gives an
				// all-white frame with nothing to decode.
				nv21[y * width + x] = code != null && code.get(x, y) ? 0 : (byte) 255;
			}
		}
		return nv21;
	}
}
