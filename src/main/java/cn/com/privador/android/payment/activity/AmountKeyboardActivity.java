/*
 * Lets the user key in a payment amount on a digit pad and returns it to the caller. Typed digits
 * build up in sb as a whole number of cents, at most nine digits. Each click redraws the amount
 * view as ¥ plus that number divided by 100, with two decimals. PAY_TYPE in the PARAMS_INFO JSON
 * extra decides which pay button stays visible. A pay button returns AMOUNT and PAY_TYPE as JSON
 * with result code 1.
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
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.util.ResourceUtil;

import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONObject;

public class AmountKeyboardActivity extends BaseActivity implements View.OnClickListener
{

    protected static final String TAG = "AmountKeyboardActivity";
    /**
     * Digits typed so far, read as cents. A zero value clears it, so it never keeps a leading
     * zero.
     */
    private StringBuilder sb = new StringBuilder();
    private Vibrator vibrator;
    private Button cashBtn, swipeCardBtn;
    private LinearLayout back, clear, one, two, three, four, five, six, seven, eight, nine, zero;
    private TextView amount;
    private String moneyStr;
    /**
     * Pay-type codes read from PAY_TYPE in the incoming JSON and written back as PAY_TYPE in the
     * result.
     */
    private final int PAY_SWIPECARD = 0, PAY_CASH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // initView must run first, because initData hides buttons that initView looks up.
        initView();
        initData();
    }

    /**
     * With PAY_TYPE 0 the cash button is hidden, and with 1 the swipe-card button is hidden; any
     * other number leaves both shown. A missing extra or an empty PAY_TYPE finishes with
     * amount_data_error. Bad JSON or a non-numeric PAY_TYPE is caught, and the screen finishes
     * with parse_network_result_error.
     */
    private void initData()
    {
        String params = getIntent().getStringExtra("PARAMS_INFO");
        try
        {
            if (!TextUtils.isEmpty(params)) {
                String paramsStr = new JSONObject(params).optString("PAY_TYPE");
                if (!TextUtils.isEmpty(paramsStr)) {
                    if (Integer.parseInt(paramsStr) == PAY_SWIPECARD) {
                        cashBtn.setVisibility(View.GONE);
                    } else if (PAY_CASH == Integer.parseInt(paramsStr)){
                        swipeCardBtn.setVisibility(View.GONE);
                    } 
                } else {
                    showToast(ResourceUtil.getStringById(this, "R.string.amount_data_error"));
                    finish();
                }
                
            } else {
                showToast(ResourceUtil.getStringById(this, "R.string.amount_data_error"));
                finish();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            showToast(ResourceUtil.getStringById(this, "R.string.parse_network_result_error"));
            finish();
        }
    }

    private void initView()
    {
        setContentView(ResourceUtil.getLayoutId("R.layout.amount_keyboard"));
        setTitleBar();
        amount = (TextView) findViewById(ResourceUtil.getId("R.id.amount"));
        amount.setText(ResourceUtil.getStringById(this, "R.string.amount_zero"));
        cashBtn = (Button) findViewById(ResourceUtil.getId("R.id.cash_btn"));
        swipeCardBtn = (Button) findViewById(ResourceUtil.getId("R.id.swipeCard_btn"));
        one = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_one_layout"));
        two = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_two_layout"));
        three = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_three_layout"));
        four = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_four_layout"));
        five = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_five_layout"));
        six = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_six_layout"));
        seven = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_seven_layout"));
        eight = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_eight_layout"));
        nine = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_nine_layout"));
        zero = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_zero_layout"));
        back = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_back_layout"));
        clear = (LinearLayout) findViewById(ResourceUtil.getId("R.id.input_clear_layout"));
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
        cashBtn.setOnClickListener(this);
        swipeCardBtn.setOnClickListener(this);
    }

    private void setTitleBar()
    {
        TitleBarManager.create(this).setTitle(ResourceUtil.getStringById(this, "R.string.amount_title"))
                .setLeftButton();
    }

    /**
     * The amount comes from the displayed text, not from sb. substring(1) drops the leading sign,
     * so "¥12.34" becomes "12.34". A lone "." shows amount_cross and keeps the screen open.
     * Otherwise the launching intent is returned with PARAMS_INFO replaced.
     */
    private void inputSure(int payType)
    {
        JSONObject data = new JSONObject();
        moneyStr = amount.getText().toString();
        moneyStr =  moneyStr.substring(1);
        if ( moneyStr.length() == 1 && moneyStr.equals(".")) {
            showToast(ResourceUtil.getStringById(AmountKeyboardActivity.this, "R.string.amount_cross"));
        }else {
            try
            {
                data = new JSONObject();
                data.put("AMOUNT", moneyStr);
                data.put("PAY_TYPE", "" + payType);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            Intent intent = getIntent();
            intent.putExtra("PARAMS_INFO", data.toString());
            setResult(1, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        // inputSure finishes the activity, but this method keeps running afterwards: it vibrates
        // and redraws from the unchanged sb.
        if ( v == cashBtn ) {
            inputSure(PAY_CASH);  
        }
        if ( v == swipeCardBtn ) {
            inputSure(PAY_SWIPECARD);
        }
        vibrator.vibrate(70);
        // position stays -1 unless a key 1 to 9 was pressed. Zero is appended on its own line,
        // with its own cap check.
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
            amount.setText(ResourceUtil.getStringById(this, "R.string.amount_zero"));
        }
        // Back on an empty buffer does nothing; "1234" (12.34) becomes "123" (1.23).
        if ( v == back && sb.length() > 0 )
        {
            sb.deleteCharAt( sb.length() - 1 );
        }
        // The nine-digit cap makes the largest amount 999999999 cents, shown as 9999999.99.
        if ( position != -1 && sb.length() < 9 )
        {
            sb.append( position + "" );
        }
        if ( sb.length() > 0 )
        {
            // Example: keys 1, 0, 5 give sb "105", value 1.05, shown as "¥1.05". A lone 0 gives
            // value 0, so sb is cleared and amount_zero is shown.
            double value = Double.parseDouble( sb.toString() ) / 100;
            if ( value == 0 )
            {
                sb.delete(0, sb.length());
                amount.setText(ResourceUtil.getStringById(this, "R.string.amount_zero"));
            } else
            { 
                String strValue = format( value + "" );
                amount.setText( "\uffe5" + strValue );
            }
        } else
        {
            amount.setText(ResourceUtil.getStringById(this, "R.string.amount_zero")); 
        }
    }

    /**
     * Pattern "0.00" under Locale.CHINA gives a '.' separator, exactly two decimals and no
     * grouping, e.g. 0.5 becomes "0.50".
     */
    public static String format( String value )
    {
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance( Locale.CHINA );
        df.applyPattern( "0.00" );
        return df.format( Double.parseDouble( value ) );
    }

    /**
     * Back leaves with AppConfig.RESULTOK_CODE and no data intent. The pay buttons use result code
     * 1 instead.
     */
    @Override
    public void onBackPressed()
    {
        setResult(AppConfig.RESULTOK_CODE);
         finish();
    }
}
