package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the UnionPay payment plug-in's pay screen: it answers at once with RESULT_OK and
 * "pay_result" = answer, which is "cancel" (the payer backs out) unless a test sets another answer
 * ("success", "fail").
 */
public class PayActivity extends Activity {

	public static String answer = "cancel";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("pay_result", answer));
		finish();
	}
}
