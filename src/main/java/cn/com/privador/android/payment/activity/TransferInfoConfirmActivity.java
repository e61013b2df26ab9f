/*
 * Shows the transfer details held in PayCommonInfo for confirmation, gets the bank card password
 * from SecretInputActivity, and starts the transfer. Views are bound in initView before initData
 * fills them, and a failure in either step shows a toast and backs out. Submit stores the password
 * in PayCommonInfo, checks the network, then calls PaymentUtil.tonglianTransfer. The response code
 * decides whether to open TransferPayResultActivity, finish with an OK result, or only show the
 * message. Request codes 10 and 11 link the password screen and the result screen back through
 * onActivityResult.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.common.util.PaymentUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.android.http.RequestManager;

import java.util.Map;

/**
 * 转账信息确认
 */
public class TransferInfoConfirmActivity extends BaseActivity {
    private TextView mReceiveBankcardNoText;
    private TextView mReceiveNameText;
    private TextView mPayBankcardNoText;
    private TextView mCertifyTypeText;
    private TextView mCertifyNoText;
    private TextView mTransferAmountText;
    private TextView mPayFeeText;
    private TextView mBankPasswordText;
    private Button mChangeBtn;
    private Button mSubmitBtn;
    /**
     * Stays null until SecretInputActivity returns, and submit is refused while it is empty.
     */
    private String mBankPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            initView();
            initData();
        } catch (Exception exception) {
            showToast("转账信息不完整");
            setBack();
        }
    }

    private void initData() {
        // Card numbers are masked by SystemUtil.getBankNoWithStar, and amounts are formatted by
        // moneyFormatFromCent.
        mReceiveBankcardNoText.setText(SystemUtil.getBankNoWithStar(PayCommonInfo.receiveNo));
        mReceiveNameText.setText(PayCommonInfo.receiveName);
        mPayBankcardNoText.setText(SystemUtil.getBankNoWithStar(PayCommonInfo.payAccount));
        mCertifyTypeText.setText(SystemUtil.getCertifyType(PayCommonInfo.certType));
        mCertifyNoText.setText(PayCommonInfo.certNo);
        mTransferAmountText.setText("￥" + ToolUtils.moneyFormatFromCent(PayCommonInfo.transMoney));
        mPayFeeText.setText("￥" + ToolUtils.moneyFormatFromCent(PayCommonInfo.otherMoney));
    }

    private void initView() {
        setContentView(ResourceUtil.getLayoutId("R.layout.transferinfo_confirm_activity"));
        TitleBarManager.create(this).setTitle("转账信息确认").setLeftButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setBack();
            }
        });
        mReceiveBankcardNoText = (TextView) findViewById(ResourceUtil.getId("R.id.receive_bankcard_no"));
        mReceiveNameText = (TextView) findViewById(ResourceUtil.getId("R.id.receive_name"));
        mPayBankcardNoText = (TextView) findViewById(ResourceUtil.getId("R.id.pay_bankcard_no"));
        mCertifyTypeText = (TextView) findViewById(ResourceUtil.getId("R.id.certify_type"));
        mCertifyNoText = (TextView) findViewById(ResourceUtil.getId("R.id.certify_no"));
        mTransferAmountText = (TextView) findViewById(ResourceUtil.getId("R.id.transfer_amount"));
        mPayFeeText = (TextView) findViewById(ResourceUtil.getId("R.id.pay_fee"));
        mBankPasswordText = (TextView) findViewById(ResourceUtil.getId("R.id.bank_password"));
        mChangeBtn = (Button) findViewById(ResourceUtil.getId("R.id.change_btn"));
        mSubmitBtn = (Button) findViewById(ResourceUtil.getId("R.id.submit_btn"));
        setClickListener();
    }

    private void setClickListener() {
        mBankPasswordText.setOnClickListener(new SuperOnClickListener(this) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                Intent intent = new Intent(mInstance, SecretInputActivity.class);
                // Request code 10 is matched in onActivityResult to read the password back.
                startActivityForResult(intent, 10);
            }
        });
        // The change button just backs out with RESULTBACK_CODE so the caller can edit the
        // details.
        mChangeBtn.setOnClickListener(new SuperOnClickListener(this) {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                setBack();
            }
        });
        mSubmitBtn.setOnClickListener(new SuperOnClickListener(this) {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (TextUtils.isEmpty(mBankPassword)) {
                    showToast("请输入银行卡密码");
                } else {
                    // The password is stored in PayCommonInfo before transfer, which reads the
                    // shared fields rather than taking arguments.
                    PayCommonInfo.setBankcardPassword(mBankPassword);
                    transfer();
                }

            }
        });
    }

    private void transfer() {
        if (!SystemUtil.isNetworkAvaliable(mInstance)) {
            showToast("网络不可用,请检查您的网络环境");
        } else {
            PaymentUtil.getInstance().tonglianTransfer(mInstance, new RequestManager.RequestListener() {

                @Override
                public void onError(String message, String tag, int id) {
                    dismissDialog();
                    TransferInfoConfirmActivity.this.showToast(ResourceUtil.getAppStringById(mInstance, "R.string.network_error"));
                }

                @Override
                public void onSuccess(String response, String tag, int id) {
                    dismissDialog();
                    try {
                        Map<String, Object> message = MessageRequestUtil.getIntance(mInstance).parseResponse(response);
                        // Code "0000" opens the result screen with the raw response. "0135"
                        // finishes this screen with an OK result after toasting the message. Any
                        // other code only toasts and leaves the user here to retry.
                        if ("0000".equals(message.get("respCode"))) {
                            Intent intent = new Intent(mInstance, TransferPayResultActivity.class);
                            intent.putExtra("response", response);
                            mInstance.startActivityForResult(intent, 11);
                        } else if ("0135".equals(message.get("respCode"))) {
                            AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
                            setResult(AppConfig.RESULTOK_CODE);
                            SystemUtil.toastResult(mInstance, message);
                            finish();
                        } else {
                            SystemUtil.toastResult(mInstance, message);
                        }

                    } catch (Exception e) {
                        TransferInfoConfirmActivity.this.showToast(ResourceUtil.getStringById(mInstance, "R.string.upmp_pay_createorder_fail"));
                    }
                }

                @Override
                public void onRequest() {
                    // The progress dialog opened here is dismissed at the start of both onError
                    // and onSuccess.
                    TransferInfoConfirmActivity.this.showDialog();
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            // A null intent, such as when the password screen is backed out of, leaves the stored
            // password and the label unchanged.
            if (data != null) {
                mBankPassword = data.getStringExtra("psw");
                mBankPasswordText.setText("******");
            }
        } else if (requestCode == 11) {
            // The result screen's code is passed straight on to this screen's caller, closing both
            // screens.
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setBack();
    }

    /**
     * The code is written to the AppConfig global as well as to setResult.
     */
    private void setBack() {
        AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
        setResult(AppConfig.RESULTBACK_CODE);
        finish();
    }
}
