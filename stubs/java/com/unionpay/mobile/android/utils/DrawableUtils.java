package com.unionpay.mobile.android.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Stand-in for the UnionPay plug-in's DrawableUtils: row backgrounds. The corner mask rounds the
 * top-left (1), top-right (2), bottom-right (4) and bottom-left (8) corners.
 */
public class DrawableUtils {

	private static final float RADIUS = 10f;
	private static final int COLOR_NORM = -787971;
	private static final int COLOR_PRESS = -12607521;

	public static Drawable createGradientDrawable(int color, int cornerMask) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		float[] radii = new float[8];
		for (int corner = 0; corner < 4; corner++) {
			float r = (cornerMask & (1 << corner)) != 0 ? RADIUS : 0f;
			radii[corner * 2] = r;
			radii[corner * 2 + 1] = r;
		}
		drawable.setCornerRadii(radii);
		return drawable;
	}

	public static Drawable createRoundDrawable(boolean normal) {
		return createGradientDrawable(normal ? COLOR_NORM : COLOR_PRESS, 15);
	}

	public static Drawable createStateDrawable(Drawable normal, Drawable pressed) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		drawable.addState(new int[] {}, normal);
		return drawable;
	}
}
