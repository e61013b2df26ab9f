/*
 * Amount keypad whose pay buttons are set up by the caller. PARAMS_INFO holds a JSON array, and
 * each of its first three entries with a KEY turns on one of buttonZero, buttonOne or buttonTwo.
 * That button is labelled with NAME and tagged with KEY. An optional transMoney extra presets the
 * display through ToolUtils.moneyFormatFromCent. Digits build up in sb as cents, up to nine. A pay
 * button returns AMOUNT plus the button's KEY as PAY_TYPE, and also stores both in static
 * AppConstants fields.
 */
package cn.com.privador.android.payment.activity;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppConstants;
import cn.com.privador.android.payment.common.DataToUtils;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmountKeyboardActivity_new extends BaseActivity implements View.OnClickListener{

	protected static final String TAG = "AmountKeyboardActivity";
	private StringBuilder sb = new StringBuilder();
	private Vibrator vibrator;
	private Button buttonZero,buttonOne,buttonTwo;
	private LinearLayout back,clear,one,two,three,four,five,six,seven,eight,nine,zero;
	private TextView amount;
	private String moneyStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		initView();
		initData();
	}
	
	
	/**
	 * Entries past index 2 are ignored. An entry whose KEY is missing or JSON null leaves its
	 * button untouched. Text size uses the whole array length, skipped entries included. An empty
	 * extra shows amount_data_error and finishes. Any exception while reading shows
	 * parse_network_result_error and finishes.
	 */
	private void initData() {
		String params = getIntent().getStringExtra("PARAMS_INFO");
		
		try {
			if (!TextUtils.isEmpty(params)) {
				JSONArray typeList = DataToUtils.stringToJSONArray(params);
				for (int i = 0; i < typeList.length(); i++) {
					if(!typeList.getJSONObject(i).isNull("KEY")){
						if(i == 0){
							buttonZero.setVisibility(View.VISIBLE);
							buttonZero.setText(typeList.getJSONObject(i).optString("NAME"));
							buttonZero.setTag(typeList.getJSONObject(i).optString("KEY"));
							buttonZero.setTextSize(getTextSize(typeList.length()));
						}
						if(i == 1){
							buttonOne.setVisibility(View.VISIBLE);
							buttonOne.setText(typeList.getJSONObject(i).optString("NAME"));
							buttonOne.setTag(typeList.getJSONObject(i).optString("KEY"));
							buttonOne.setTextSize(getTextSize(typeList.length()));
						}
						if(i == 2){
							buttonTwo.setVisibility(View.VISIBLE);
							buttonTwo.setText(typeList.getJSONObject(i).optString("NAME"));
							buttonTwo.setTag(typeList.getJSONObject(i).optString("KEY"));
							buttonTwo.setTextSize(getTextSize(typeList.length()));
						}
						
					}
				}
			} else {
				showToast(ResourceUtil.getStringById(this, "R.string.amount_data_error"));
				finish();
			}
		} catch (Exception e){
			e.printStackTrace();
			showToast(ResourceUtil.getStringById(this, "R.string.parse_network_result_error"));
			finish();
		}
	}


	/**
	 * Fewer buttons get larger text: length 3 gives 14, 2 gives 17, 1 gives 20. Any other length,
	 * including more than three, gives 0. setTextSize(float) takes the value as scaled pixels.
	 */
	private float getTextSize(int length) {
		float number = 0;
		if(length == 3){
			number = 14;
		}else if(length == 2){
			number = 17;
		}else if(length == 1){
			number = 20;
		}
		return number;
	}


	private void initView() {
		setContentView(ResourceUtil.getLayoutId("R.layout.amount_keyboard_new"));
		setTitleBar();
		amount = (TextView)findViewById(ResourceUtil.getId("R.id.amount"));
		amount.setText(ResourceUtil.getStringById(this, "R.string.amount_zero"));
		buttonZero = (Button)findViewById(ResourceUtil.getId("R.id.button_zero"));
		buttonOne = (Button)findViewById(ResourceUtil.getId("R.id.button_one"));
		buttonTwo = (Button)findViewById(ResourceUtil.getId("R.id.button_two"));
		one = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_one_layout"));
		two = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_two_layout"));
		three = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_three_layout"));
		four = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_four_layout"));
		five = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_five_layout"));
		six = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_six_layout"));
		seven = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_seven_layout"));
		eight = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_eight_layout"));
		nine = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_nine_layout"));
		zero = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_zero_layout"));
		back = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_back_layout"));
		clear = (LinearLayout)findViewById(ResourceUtil.getId("R.id.input_clear_layout"));
		one.setOnClickListener(this);
		two.setOnClickListener(this);
		three.setOnClickListener(this);
		four.setOnClickListener(this);
		five.setOnClickListener(this);
		six.setOnClickListener(this);
		seven.setOnClickListener(this);
		eight.setOnClickListener(this);
		nine.setOnClickListener(this);
		zero.setOnClickListener(this); 
		back.setOnClickListener(this);
		clear.setOnClickListener(this);
		buttonZero.setOnClickListener(this);
		buttonOne.setOnClickListener(this);
		buttonTwo.setOnClickListener(this);
		// Only the display is preset and sb stays empty. The first digit press rebuilds the text
		// from typed digits alone, while a pay button pressed first submits the preset text.
		String transMoney = getIntent().getStringExtra("transMoney");
		if (!TextUtils.isEmpty(transMoney)) {
			amount.setText("￥"+ToolUtils.moneyFormatFromCent(transMoney));
			
		} 
		

	} 
	
	private void setTitleBar() {
		TitleBarManager.create(this).setTitle(
				ResourceUtil.getStringById(mInstance,"R.string.amount_title")).setLeftButton();
	}
	/**
	 * The amount is the displayed text minus its first character, the ¥ sign, and a lone "." shows
	 * amount_cross and stays. Otherwise PAY_TYPE and the JSON go into AppConstants first. The same
	 * JSON then goes back under PARAMS_INFO with result code 1.
	 */
	private void inputSure(int payType) { 
		JSONObject data = new JSONObject();
		moneyStr = amount.getText().toString();
		moneyStr =  moneyStr.substring(1);
		if ( moneyStr.length() == 1 && moneyStr.equals(".")) {
			showToast(ResourceUtil.getStringById( this, "R.string.amount_cross"));
		}else {
			try {
				data = new JSONObject();
				data.put("AMOUNT", moneyStr);
				data.put("PAY_TYPE", "" + payType); 
				AppConstants.PAY_TYPE = String.valueOf(payType);
				AppConstants.AMOUNT_INFO = data.toString();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = getIntent();
			intent.putExtra("PARAMS_INFO", data.toString());
			setResult(1, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		
		// Logs the clicked view's tag; an untagged view logs "null".
		LogUtil.e("keyboard", String.valueOf(v.getTag()));
		
		// A pay button's tag is the KEY set in initData and must be an integer string, or
		// Integer.parseInt throws. After inputSure finishes the activity, the method still
		// vibrates and redraws from sb.
		if ( v == buttonZero ) {
			inputSure(Integer.parseInt(String.valueOf(v.getTag())));  
		}
		if ( v == buttonOne ) {
			inputSure(Integer.parseInt(String.valueOf(v.getTag())));  
		}
		if ( v == buttonTwo ) {
			inputSure(Integer.parseInt(String.valueOf(v.getTag())));  
		}
		vibrator.vibrate(70);
		// position is -1 unless a key 1 to 9 was pressed. Zero is appended separately, with its
		// own nine-digit check.
		int position = -1;
		if ( v == one )
			position = 1;
		if ( v == two )
			position = 2;
		if ( v == three )
			position = 3;
		if ( v == four )
			position = 4;
		if ( v == five )
			position = 5;
		if ( v == six )
			position = 6;
		if ( v == seven )
			position = 7;
		if ( v == eight )
			position = 8;
		if ( v == nine )
			position = 9;
		if ( v == zero && sb.length() < 9 )
			sb.append( 0 );
		if ( v == clear )
		{
			sb.delete( 0, sb.length() );
			amount.setText(ResourceUtil.getStringById( this, "R.string.amount_zero"));
		}
		// Removing the last digit turns "250" (2.50) into "25" (0.25).
		if ( v == back && sb.length() > 0 )
		{
			sb.deleteCharAt( sb.length() - 1 );
		} 
		if ( position != -1 && sb.length() < 9 )
		{
			sb.append( position+"" );
		}
		if ( sb.length() > 0 )
		{ 
			// Example: keys 2, 5, 0 give sb "250", value 2.5, shown as "¥2.50". A zero value
			// clears sb, so no leading zeros remain.
			double value = Double.parseDouble( sb.toString() ) / 100;
			if ( value == 0 )
			{
				sb.delete(0, sb.length());
				amount.setText(ResourceUtil.getStringById( this, "R.string.amount_zero"));
			}else
			{ 
				String strValue = format( value + "" );
				amount.setText( "￥" + strValue );
			}
		}else
		{
			amount.setText(ResourceUtil.getStringById( this, "R.string.amount_zero"));
		}
	}
	
	/**
	 * Locale.CHINA with "0.00" gives a '.' separator, two decimals and no grouping.
	 */
	public static String format( String value )
	{
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance( Locale.CHINA );
		df.applyPattern( "0.00" );
		return df.format( Double.parseDouble( value ) );
	} 
	/**
	 * Back returns AppConfig.RESULTOK_CODE with no data, so the caller gets no PARAMS_INFO.
	 */
	@Override
	public void onBackPressed()
	{
		setResult(AppConfig.RESULTOK_CODE);
		finish();
	} 

}
