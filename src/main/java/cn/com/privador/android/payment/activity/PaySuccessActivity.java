/*
 * Displays a successful trade or cancellation. It fills its fields from the "additionData" intent
 * extra, which SystemUtil.parsePrintTicket turns into a key/value map. onCreate first finds the
 * views, then fills them, then lets setPrintOrSign pick which of the print, sign and submit
 * buttons show, using the static PayCommonInfo fields. setBack reads those visibilities back and
 * only lets the user leave once no print or sign step is still shown; otherwise a toast names the
 * missing step. The print and sign screens are started for a result, and onActivityResult can
 * finish this screen from their outcome.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * 支付成功Activity
 */
public class PaySuccessActivity extends BaseActivity {

    /**
     * 终端号TextView
     */
    private TextView mTerminalNoText;

    /**
     * 订单号TextView
     */
    private TextView mOrderNoText;

    /**
     * 商户号TextView
     */
    private TextView mMerchantCodeText;

    /**
     * 商户名称TextView
     */
    private TextView mMerchantNameText;

    /**
     * 操作员TextView
     */
    private TextView mOperateNameText;

    /**
     * 卡号TextView
     */
    private TextView mCardNoText;

    /**
     * 授权号TextView
     */
    private TextView mCertifyNoText;

    /**
     * 日期TextView
     */
    private TextView mDateText;

    /**
     * 时间TextView
     */
    private TextView mTimeText;

    /**
     * 金额TextView
     */
    private TextView mAmountText;

    /**
     * 支付结果TextView
     */
    private TextView mPayResultText;

    /**
     * 打印Button
     */
    private Button mPrintBtn;

    /**
     * 签名Button
     */
    private Button mSignBtn;

    /**
     * 提交Button
     */
    private Button mSubmitBtn;

    /**
     * 打印签名布局
     */
    private View mPrintSignView;

    /**
     * 打印结果信息MAP
     */
    private Map<String, String> mResultDetail;

    /* (non-Javadoc)
     * @see cn.com.privador.android.payment.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("PaySuccessActivity onCreate");

        // The order matters: initData writes into TextViews that initView looks up, and
        // setClickListener needs the buttons and layout already found.
        initView();
        initData();
        setClickListener();
    }

    /**
     * 初始化View
     */
    private void initView() {
        setContentView(R.layout.activity_pay_success);

        mTerminalNoText = (TextView) findViewById(R.id.terminal_no);
        mOrderNoText = (TextView) findViewById(R.id.order_no);
        mMerchantCodeText = (TextView) findViewById(R.id.merchant_code);
        mMerchantNameText = (TextView) findViewById(R.id.merchant_name);
        mOperateNameText = (TextView) findViewById(R.id.operate_name);
        mCardNoText = (TextView) findViewById(R.id.card_no);
        mCertifyNoText = (TextView) findViewById(R.id.certify_no);
        mDateText = (TextView) findViewById(R.id.date);
        mTimeText = (TextView) findViewById(R.id.time);
        mAmountText = (TextView) findViewById(R.id.amount);
        mPayResultText = (TextView) findViewById(R.id.pay_result);

        mPrintBtn = (Button) findViewById(R.id.print_button);
        mSignBtn = (Button) findViewById(R.id.sign_button);
        mSubmitBtn = (Button) findViewById(R.id.submit_button);
        mPrintSignView = (View) findViewById(R.id.print_sign_layout);
        
        String title = "";
        // A missing typeflag counts as a trade (1). Any value other than 1 or 3, such as 0, leaves
        // both the result text and the title empty.
        int type = getIntent().getIntExtra("typeflag", 1);

        if (1 == type) { // 交易
            title = "交易成功";
        }  else if(3 == type) { // 撤销
            title = "撤销成功";
        }
        
        mPayResultText.setText(title);
        
        TitleBarManager.create(this)
            .setTitle(title)
            .setLeftButton(new SuperOnClickListener(mInstance) {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    // The title bar's back button goes through setBack, so the same print/sign
                    // checks block it as block the back key and the submit button.
                    PaySuccessActivity.this.setBack();
                }
            });

    }

    /**
     * 初始化数据
     */
    private void initData() {
        String additionData = getIntent().getStringExtra("additionData");
        // Each field below is looked up in this map by a fixed key, so the TextViews show whatever
        // parsePrintTicket produced under those keys.
        mResultDetail = SystemUtil.parsePrintTicket(additionData);

        mTerminalNoText.setText(mResultDetail.get("terminalNo"));
        mOrderNoText.setText(mResultDetail.get("orderNo"));
        mMerchantCodeText.setText(mResultDetail.get("merchantCode"));
        mMerchantNameText.setText(mResultDetail.get("merchantName"));
        mOperateNameText.setText(mResultDetail.get("operateName"));
        mCardNoText.setText(mResultDetail.get("cardNo"));
        mCertifyNoText.setText(mResultDetail.get("certifyNo"));
        mDateText.setText(mResultDetail.get("date"));
        mTimeText.setText(mResultDetail.get("time"));
        // The yuan sign is put in front of the raw amount string, so for example "12.50" is shown
        // as "￥ 12.50".
        mAmountText.setText("￥ "+ mResultDetail.get("amount"));
        // The same amount string is converted from yuan by ToolUtils.yuanToFen and stored in the
        // shared PayCommonInfo as the transaction money.
        PayCommonInfo.setTransMoney(ToolUtils.yuanToFen(mResultDetail.get("amount"))); // "分"为单位
    }

    /**
     * 设置监听器
     */
    private void setClickListener() {
        // Visibilities are set before any listener exists, and setBack relies only on the
        // visibilities chosen here.
        setPrintOrSign();

        // 打印
        mPrintBtn.setOnClickListener(new SuperOnClickListener(mInstance) {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                // The current payORDiscard value is added under "transType" so PrintBillsActivity
                // gets it with the ticket fields. The cast needs the parsed map to be
                // Serializable, or it throws ClassCastException.
                mResultDetail.put("transType", PayCommonInfo.payORDiscard);
                Intent intent = new Intent(mInstance, PrintBillsActivity.class);
                intent.putExtra("PRINT_INFO", (Serializable) mResultDetail);
                // Print and sign both use request code 11, and onActivityResult ignores the
                // request code, so either screen can end this one.
                startActivityForResult(intent, 11);
            }
        });

        // 立即签名转到签名Activity
        mSignBtn.setOnClickListener(new SuperOnClickListener(mInstance) {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                Intent intent = new Intent(mInstance, SignActivity.class);
                startActivityForResult(intent, 11);
            }
        });

        // 提交则退回
        mSubmitBtn.setOnClickListener(new SuperOnClickListener(mInstance) {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                PaySuccessActivity.this.setBack();
            }
        });
    }

    /**
     * 设置打印或者签名的显示
     */
    private void setPrintOrSign() {
        // payORDiscard must be non-null, because equals is called on it. The value "1" takes the
        // cancellation branch at the end; any other value is handled as a payment.
        if (!PayCommonInfo.payORDiscard.equals("1")) {
            // 如果"无需打印和签名"
            if (PayCommonInfo.isPrintnoSignno()) {
                mPrintSignView.setVisibility(View.GONE);
                mSubmitBtn.setVisibility(View.VISIBLE);
            } else {
                // Channel types "0003" and "0007" show only the sign button, so setBack keeps
                // asking for a signature until the user leaves through the sign flow.
                if ("0003".equals(PayCommonInfo.channelType)
                        || "0007".equals(PayCommonInfo.channelType)) {
                    mPrintSignView.setVisibility(View.VISIBLE);
                    mPrintBtn.setVisibility(View.GONE);  // 隐藏打印按钮
                    mSignBtn.setVisibility(View.VISIBLE);
                    mSubmitBtn.setVisibility(View.GONE);
                } else if ("0008".equals(PayCommonInfo.channelType)) {
                    // Channel type "0008" and bind-card payments skip print and sign just like the
                    // no-print-no-sign case.
                    mPrintSignView.setVisibility(View.GONE);
                    mSubmitBtn.setVisibility(View.VISIBLE);
                } else if (PayCommonInfo.isBindcardPay()) { // 绑卡支付
                    mPrintSignView.setVisibility(View.GONE);
                    mSubmitBtn.setVisibility(View.VISIBLE);
                } else {
                    mPrintSignView.setVisibility(View.VISIBLE);
                    // 除去指定设备隐藏打印按钮
                    if (!"1006".equals(PayCommonInfo.deviceType)
                            && !"1008".equals(PayCommonInfo.deviceType)
                            && !"1005".equals(PayCommonInfo.deviceType)) {
                        mPrintBtn.setVisibility(View.GONE);
                    } else {
                        mPrintBtn.setVisibility(View.VISIBLE);
                    }
                    mSignBtn.setVisibility(View.VISIBLE);
                    mSubmitBtn.setVisibility(View.GONE);
                }
            }
        } else { // 撤销展示打印签名
            // 指定设备允许打印
            if ("1006".equals(PayCommonInfo.deviceType)
                    || "1008".equals(PayCommonInfo.deviceType)
                    || "1005".equals(PayCommonInfo.deviceType)) {
                mPrintBtn.setVisibility(View.VISIBLE);
            } else {
                mPrintBtn.setVisibility(View.GONE);
            }
            mSignBtn.setVisibility(View.VISIBLE);
            mSubmitBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key is routed through setBack so it can be refused while a print or sign step
        // is pending.
        setBack();
    }

    /**
     * 设置返回时的操作
     */
    private void setBack() {
        // All three checks block leaving only while the print/sign layout is visible. With both
        // buttons shown the toast asks to sign or print, with only sign it asks to sign, and with
        // only print it asks to print. If the layout is hidden, or visible with both buttons gone,
        // control falls through.
        if(mPrintSignView.getVisibility() == View.VISIBLE
            && mSignBtn.getVisibility() == View.VISIBLE
            && mPrintBtn.getVisibility() == View.VISIBLE) {
            showToast("请签名或打印");
            return;
        }
        if(mPrintSignView.getVisibility() == View.VISIBLE
            && mSignBtn.getVisibility() == View.VISIBLE
            && mPrintBtn.getVisibility() == View.GONE) {
            showToast("请签名");
            return;
        }
        if(mPrintSignView.getVisibility() == View.VISIBLE
            && mSignBtn.getVisibility() == View.GONE
            && mPrintBtn.getVisibility() == View.VISIBLE) {
            showToast("请打印");
            return;
        }

        // On leaving, the OK code is written to the shared field and then reported as this
        // activity's result before finishing.
        AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
        setResult(AppConfig.RESULT_CODE);
        finish();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This finishes when the child returned the OK code, or when the shared
        // AppConfig.RESULT_CODE already holds OK. In either case the child's own result code is
        // passed back to this activity's caller.
        if (AppConfig.RESULTOK_CODE == resultCode || AppConfig.RESULT_CODE == AppConfig.RESULTOK_CODE) { 
            setResult(resultCode);
            finish();
        }
    }
}
