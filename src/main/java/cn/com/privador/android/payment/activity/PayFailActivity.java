/*
 * Shows a failure screen whose headline, detail text and title bar text depend on the "typeflag"
 * intent extra, with the "failreason" extra appended to the detail text. Trade failures (1) and
 * cancellation failures (3) also store the back result code in the static AppConfig.RESULT_CODE
 * and report it as this activity's result. Balance query failures (0) set no result. The title
 * bar's left button and the submit button both just finish the activity.
 */
package cn.com.privador.android.payment.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;

/**
 * 支付失败Activity
 */
public class PayFailActivity extends BaseActivity {

    /**
     * 支付结果TextView
     */
    private TextView mResultText;
    
    /**
     * 支付结果详情TextView
     */
    private TextView mResultDetailText;
    
    /**
     * 提交返回Button
     */
    private Button mSubmitBtn;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initView();
    }
    
    /**
     * 初始化View
     */
    private void initView() {
        setContentView(R.layout.activity_pay_fail);

        mResultText = (TextView) findViewById(R.id.result);
        mResultDetailText = (TextView) findViewById(R.id.result_detail);
        mSubmitBtn = (Button) findViewById(R.id.submit_button);

        String title = "";
        // A missing typeflag defaults to 1, so the screen is treated as a trade failure. Values
        // other than 0, 1 and 3 leave the title empty and the two texts unchanged.
        int type = getIntent().getIntExtra("typeflag", 1);
        String failReason = getIntent().getStringExtra("failreason");
        
        if(1 == type) { // 交易
            title = "交易失败";
            mResultText.setText("交易失败");
            // If the failreason extra is absent, Java string concatenation appends the text "null"
            // after the fixed prefix.
            mResultDetailText.setText("对不起，您交易失败，原因如下：\n\n" + failReason);
            
            // The code is written to the shared static field before setResult, so that field and
            // this activity's result hold the same value.
            AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
            setResult(AppConfig.RESULT_CODE);
        } else if(0 == type) { // 余额查询
            title = "余额查询失败";
            mResultText.setText("余额查询失败");
            mResultDetailText.setText("对不起，您余额查询失败，原因如下：\n\n" + failReason);
        } else if(3 == type) { // 撤销
            title = "撤销失败";
            mResultText.setText("撤销失败");
            mResultDetailText.setText("对不起，您撤销失败，原因如下：\n\n" + failReason);
            
            AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
            setResult(AppConfig.RESULT_CODE);
        }
        
        TitleBarManager.create(this)
                .setTitle(title)
                .setLeftButton(new SuperOnClickListener(mInstance) {
                    @Override
                    public void onClick(View view) {
                        super.onClick(view);
                        PayFailActivity.this.finish();
                    }
                });

        mSubmitBtn.setOnClickListener(new SuperOnClickListener(mInstance) {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                PayFailActivity.this.finish();
            }
        });
    }
}
