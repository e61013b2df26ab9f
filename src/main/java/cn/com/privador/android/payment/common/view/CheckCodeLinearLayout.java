/*
 * Shows a four-character image code and checks the typed answer. The constructor inflates the
 * layout by name, wires a tap on the image to refreshCode and draws the first code; refreshCode
 * picks random characters, clears the input and redraws; isCodeRight compares the input with the
 * current code. The only state is the current code, which every tap replaces.
 */
package cn.com.privador.android.payment.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.privador.android.payment.common.util.ResourceUtil;

import java.util.Random;

/**
 * 图形验证码（com_checkcode_layout）：登录失败后显示，图片显示随机码，点击图片换一个；isCodeRight()检查输入
 */
public class CheckCodeLinearLayout extends LinearLayout {
	/**
	 * 32 characters, leaving out look-alikes such as 0, 1, O and I.
	 */
	private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final int CODE_LENGTH = 4;

	private Random mRandom = new Random();
	private String mCode;
	private EditText mCodeEdit;
	private ImageView mCodeImage;

	public CheckCodeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layout and ids are found by name, so ResourceUtil.init must have run first; otherwise
		// the ids are 0 and inflating fails.
		LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("R.layout.com_checkcode_layout"), this);
		mCodeEdit = (EditText) findViewById(ResourceUtil.getId("R.id.chkcode_chinamobile_et"));
		mCodeImage = (ImageView) findViewById(ResourceUtil.getId("R.id.chkcode_chinamobile_image"));
		mCodeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCode();
			}
		});
		refreshCode();
	}

	/**
	 * 换一个验证码并清空输入
	 */
	public void refreshCode() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			sb.append(CHARS.charAt(mRandom.nextInt(CHARS.length())));
		}
		mCode = sb.toString();
		mCodeEdit.setText("");
		mCodeImage.setImageBitmap(drawCode(mCode));
	}

	private Bitmap drawCode(String code) {
		// Four characters at 26-pixel steps from x=10 start at 10, 36, 62 and 88, all inside the
		// 120-pixel width.
		int width = 120, height = 48;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(230, 230, 230));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(32);
		for (int i = 0; i < code.length(); i++) {
			// Each channel stays in 0 to 149 so the text stays darker than the 230 grey
			// background.
			paint.setColor(Color.rgb(mRandom.nextInt(150), mRandom.nextInt(150), mRandom.nextInt(150)));
			// The baseline 36 moves by -4 to +3 per character.
			canvas.drawText(String.valueOf(code.charAt(i)), 10 + i * 26, 36 + mRandom.nextInt(8) - 4, paint);
		}
		for (int i = 0; i < 4; i++) {
			// The four random lines use the full colour range and may cross the text.
			paint.setColor(Color.rgb(mRandom.nextInt(255), mRandom.nextInt(255), mRandom.nextInt(255)));
			canvas.drawLine(mRandom.nextInt(width), mRandom.nextInt(height), mRandom.nextInt(width),
					mRandom.nextInt(height), paint);
		}
		return bitmap;
	}

	/**
	 * 输入是否与验证码相同（不区分大小写）；验证码未显示时不需要输入
	 */
	public boolean isCodeRight() {
		// The input is trimmed and case is ignored, so for the code "AB3K" the input "ab3k "
		// passes.
		return getVisibility() != View.VISIBLE || mCode.equalsIgnoreCase(mCodeEdit.getText().toString().trim());
	}
}
