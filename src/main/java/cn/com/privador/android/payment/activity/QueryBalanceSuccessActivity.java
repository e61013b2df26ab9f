/*
 * Shows the available balance passed in the "transMoney" intent extra, formatted from cents by
 * ToolUtils and followed by 元. The title-bar back button and the submit button both just finish
 * the screen, returning no result.
 */
package cn.com.privador.android.payment.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.device.utils.ToolUtils;

public class QueryBalanceSuccessActivity extends BaseActivity {

    private TextView mBalanceText;
    private Button mSubmitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        // The layout is set here, before findViewById, because the view lookups depend on it.
        setContentView(R.layout.activity_querybalance_success);
        mBalanceText= (TextView)findViewById(R.id.balance);
        mSubmitBtn= (Button)findViewById(R.id.submit_button);
        TitleBarManager.create(this).setTitle("余额查询").setLeftButton(new SuperOnClickListener(mInstance) {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                finish();
            }
        });
        mSubmitBtn.setOnClickListener(new SuperOnClickListener(mInstance) {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                finish();
            }
        });
        // The balance text is built once when the screen is created.
        mBalanceText.setText("可用余额 ： " +ToolUtils.moneyFormatFromCent(getIntent().getStringExtra("transMoney"))+"元");
    }

}
