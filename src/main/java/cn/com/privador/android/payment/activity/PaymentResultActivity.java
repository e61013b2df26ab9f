/*
 * Shows the outcome of a payment, balance query or void once the transaction screen hands it a raw
 * reply in the "response" extra and a "flag" extra. initView chooses one of four panels (balance,
 * pay detail, void detail, failure) from the channel type, the flag and the parsed msgType and
 * respCode. It records the outcome both with setResult and in the static AppConfig.RESULT_CODE. On
 * success, setClickListener picks which of the print, sign and done buttons to show from
 * PayCommonInfo fields, and setBack reads those visibilities to keep the user on the screen until
 * they sign or print. Print and sign both start child screens with request code 11, and
 * onActivityResult closes this screen when a child or the stored code reports success.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.DataToUtils;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.common.util.AccountUtil;
import cn.com.privador.android.payment.common.util.PaymentUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SoundUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.android.http.RequestManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付结果页面
 *
 */
public class PaymentResultActivity extends BaseActivity {
    private TitleBarManager mTitleBarManager;
    private TextView mRespcodeText; //响应码
    private TextView mCertifyText; //签购单编号
    private TextView mOrderNoText; //订单单号

    private TextView mRecordDiscardOrderNoText; //撤销单号

    private TextView mAmountText; //订单金额
    private TextView mBalanceText; //余额
    private View mQueryBalanceDetailLayout; //余额layout
    private View mPayDetailLayout; //支付详情layout
    private View mRecordDiscardLayout; //撤销layout
    private View certifyLayout; //签购单编号layout

    private View mFailLayout; //失败信息
    private Button mPrintBtn; //打印部分按钮
    private Button mSignBtn; //签名部分按钮
    private Button mSubmitBtn; //完成部分按钮

    /**
     * Holds thirdOrderNo after a successful payment or orderNo after a successful void; it is only
     * written and displayed.
     */
    private String mOrderId = "";      //记录订单号
    /**
     * Set only by the non-"1" branch of setClickListener and read by setBack to decide whether
     * closing is blocked; it stays false on every failure path, on the payORDiscard "1" branch and
     * on the no-argument payResult path.
     */
    private boolean isPaySuccess = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(ResourceUtil.getLayoutId("R.layout.payment_result"));
        mTitleBarManager = TitleBarManager.create(this);
        // The title bar back button goes through setBack, so it obeys the same sign-or-print hold
        // as the hardware back key.
        mTitleBarManager.setLeftButton((new SuperOnClickListener(this) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                setBack();
            }
        }));

        mRespcodeText = (TextView) findViewById(ResourceUtil.getId("R.id.respcode"));
        mCertifyText = (TextView) findViewById(ResourceUtil.getId("R.id.certify_text"));
        mOrderNoText = (TextView) findViewById(ResourceUtil.getId("R.id.orderno_text"));
        mRecordDiscardOrderNoText = (TextView) findViewById(ResourceUtil.getId("R.id.record_discard_orderno_text"));
        mAmountText = (TextView) findViewById(ResourceUtil.getId("R.id.amount_text"));
        mBalanceText = (TextView) findViewById(ResourceUtil.getId("R.id.balance_text"));
        mPrintBtn = (Button) findViewById(ResourceUtil.getId("R.id.print_button"));
        mSignBtn = (Button) findViewById(ResourceUtil.getId("R.id.sign_button"));
        mSubmitBtn = (Button) findViewById(ResourceUtil.getId("R.id.submit_button"));
        mPayDetailLayout = findViewById(ResourceUtil.getId("R.id.pay_detail_layout"));
        mQueryBalanceDetailLayout  = findViewById(ResourceUtil.getId("R.id.query_balance_detail_layout"));
        mRecordDiscardLayout = findViewById(ResourceUtil.getId("R.id.record_discard_layout"));
        certifyLayout = findViewById(ResourceUtil.getId("R.id.certify_layout"));
        mFailLayout = findViewById(ResourceUtil.getId("R.id.fail_layout"));

    	// The 0008 path and the 0009/sdcl path never read response; on the other path a null
    	// response makes contains throw, and the catch below turns that into failView().
    	String response = getIntent().getStringExtra("response");
    	
    	String flag = getIntent().getStringExtra("flag");

        try{
        	// 通道0008直接显示成功
        	if ("0008".equals(PayCommonInfo.channelType)) {
        		// Channel 0008 skips parsing: it builds a map with respCode 0000 and the stored
        		// thirdOrderNo, so payResult always takes its success branch, with certifNo and
        		// orderNo read as null.
        		Map<String, Object> result = new HashMap<String, Object>();
        		result.put("respCode", "0000");
            	result.put("thirdOrderNo", PayCommonInfo.thirdOrderNo);
            	certifyLayout.setVisibility(View.GONE);
        		payResult(result);
        	} else if ("0009".equals(PayCommonInfo.channelType) && "sdcl".equals(flag)) {
        	    // Channel 0009 with flag "sdcl" takes its outcome from the boolean isSuccess extra
        	    // instead of from a parsed reply.
        	    payResult();
            } else {
        		//不是设备ERROR
        		if (!response.contains("ERROR")) {
        		    
        			MessageRequestUtil requestUtil = MessageRequestUtil.getIntance(this);

        			//解析报文
        			Map<String, Object> result = requestUtil.parseResponse(response);

        			// A null from parseResponse means the reply could not be decoded, so the
        			// generic network/pending text is shown instead of a server message.
        			if (result == null) {
        				failView();
        			} else {
        				//分析报文
        				parseResult(result);
        			}
        		} else {
        			// Reached when the reply text contains ERROR anywhere; it is treated as a
        			// device error and is not parsed.
        			failView();
        		}
        
	       }
        } catch (Exception e) {
        	// Any exception in the branches above, such as a null response or a missing msgType in
        	// parseResult, ends in the generic failure view.
        	failView();
        }
    }

    /**
     * 交易失败页面
     */
    private void failLayoutView() {
        // Each of the four panel switchers shows exactly one of the four panels and hides the
        // other three; certifyLayout and the buttons are set elsewhere.
        mQueryBalanceDetailLayout.setVisibility(View.GONE);
        mPayDetailLayout.setVisibility(View.GONE);
        mRecordDiscardLayout.setVisibility(View.GONE);
        mFailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 余额显示
     */
    private void queryBalanceDetailView() {
        mQueryBalanceDetailLayout.setVisibility(View.VISIBLE);
        mPayDetailLayout.setVisibility(View.GONE);
        mRecordDiscardLayout.setVisibility(View.GONE);
        mFailLayout.setVisibility(View.GONE);
    }

    /**
     * 支付详情显示
     */
    private void payDetailView() {
        mQueryBalanceDetailLayout.setVisibility(View.GONE);
        mPayDetailLayout.setVisibility(View.VISIBLE);
        mRecordDiscardLayout.setVisibility(View.GONE);
        mFailLayout.setVisibility(View.GONE);
    }

    /**
     * 撤销详情显示
     */
    private void recordDiscardView() {
        mQueryBalanceDetailLayout.setVisibility(View.GONE);
        mPayDetailLayout.setVisibility(View.GONE);
        mRecordDiscardLayout.setVisibility(View.VISIBLE);
        mFailLayout.setVisibility(View.GONE);
    }

    private void setClickListener() {
        // For payORDiscard "1", print shows only on device types 1005, 1006 and 1008, sign is
        // always shown and done is hidden, and isPaySuccess is left unchanged.
        if (!PayCommonInfo.payORDiscard.equals("1")) {
            if (PayCommonInfo.isPrintnoSignno()) {
                // With isPrintnoSignno() true, only done is shown and isPaySuccess is false, so
                // back closes the screen at once.
                isPaySuccess = false;
                // 不打印不签名，只显示完成按钮
                mPrintBtn.setVisibility(View.GONE);
                mSignBtn.setVisibility(View.GONE);
                mSubmitBtn.setVisibility(View.VISIBLE);
            } else {
                // True here arms setBack: while sign or print stays visible, back shows a prompt
                // instead of finishing.
                isPaySuccess = true;
                // 不需要打印小票
                if ("0003".equals(PayCommonInfo.channelType)
                        || "0007".equals(PayCommonInfo.channelType)) {
                    // Channels 0003 and 0007 get sign only, so setBack shows "请签名" until the sign
                    // screen returns.
                    mPrintBtn.setVisibility(View.GONE);
                    mSignBtn.setVisibility(View.VISIBLE);
                    mSubmitBtn.setVisibility(View.GONE);
                } else if ("0008".equals(PayCommonInfo.channelType)) {
                    mPrintBtn.setVisibility(View.GONE);
                    mSignBtn.setVisibility(View.GONE);
                    mSubmitBtn.setVisibility(View.VISIBLE);
                } else if (PayCommonInfo.isBindcardPay()) {
                    // 绑卡支付，只显示完成按钮
                    mPrintBtn.setVisibility(View.GONE);
                    mSignBtn.setVisibility(View.GONE);
                    mSubmitBtn.setVisibility(View.VISIBLE);
                } else {
                    // Example: channel 0001, not a bound-card payment, deviceType 1006 gives
                    // visible print and sign with done hidden, so back shows "请签名或打印"; with
                    // deviceType 1002 only sign shows.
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
        } else {
            // 只有部分设备类型支持打印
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

        // Listeners are attached even to hidden buttons; visibility alone decides what the user
        // can press.
        mPrintBtn.setOnClickListener((new SuperOnClickListener(this) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // 请求部分补打
                requestReplenishPrint(PayCommonInfo.orderNo, PayCommonInfo.payORDiscard);
            }
        }));

        mSignBtn.setOnClickListener((new SuperOnClickListener(this) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // 进入签名
                Intent intent = new Intent(PaymentResultActivity.this, SignActivity.class);
                // Request code 11 is shared with the reprint screen, and onActivityResult does not
                // check it.
                startActivityForResult(intent, 11);
            }
        }));

        mSubmitBtn.setOnClickListener((new SuperOnClickListener(this) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // 退出当前界面
                setBack();
            }
        }));
    }

    /**
     * 请求部分补打
     *
     * @param payOrderId 被请求的订单号
     * @param transType 交易类型
     */
    private void requestReplenishPrint(final String payOrderId, final String transType) {

        // onRequest shows the progress dialog, and onSuccess and onError each dismiss it.
        RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
            @Override
            public void onSuccess(String content, String url, int accionId) {
                dismissDialog();

                try {
                    MessageRequestUtil requestUtil =
                            MessageRequestUtil.getIntance(PaymentResultActivity.this);

                    //解析报文
                    Map<String, Object> result = requestUtil.parseResponse(content);

                    // Only respCode 0000 opens the reprint screen, with additionData turned into a
                    // string map by SystemUtil.parsePrintTicket; an exception anywhere in this
                    // block is caught with no message, so the screen stays as it was.
                    if ("0000".equals((String) result.get("respCode"))) {
                        String myData = (String) result.get("additionData");
                        Map<String, String> printInfo = SystemUtil.parsePrintTicket(myData);
                        // 补充显示标题
                        printInfo.put("transType", transType);

                        goReplenishPrint(printInfo);
                    } else {
                        //失败信息
                        SystemUtil.toastResult(PaymentResultActivity.this, result);
                    }
                } catch (Exception e) {
                }
            }// end onSuccess

            @Override
            public void onError(String content, String url, int accionId) {
                dismissDialog();
                showToast(ResourceUtil.getAppStringById(mInstance, "R.string.network_error"));
            }

            @Override
            public void onRequest() {
                showDialog();
            }
        };

        // The returned handle is kept in mLoadControler, inherited from BaseActivity.
        mLoadControler = PaymentUtil.getInstance().printTicket(PaymentResultActivity.this,
                requestListener, payOrderId);
    }


    /**
     * 跳转到部分补打界面
     *
     * @param myMap
     */
    private void goReplenishPrint(Map<String, String> myMap) {

        Intent intent = new Intent(this, PrintBillsActivity.class);
        // The cast throws if the map's type is not Serializable; when called from onSuccess, that
        // exception is swallowed by its catch.
        intent.putExtra("PRINT_INFO", (Serializable) myMap);
        startActivityForResult(intent, 11);
    }

    // 失败结果
    private void failView(Map<String, Object> result) {

        //--1 设置标题
        mTitleBarManager.setTitle("失 败");
        //--2 切换结果display
        failLayoutView();
        //--3 信息提示

        ErrorReportUtils.reportError(this, "DATA_ERROR", "PaymentResult",
                "0", Thread.currentThread().getStackTrace()[2],
                SystemUtil.toastResult(result));

        // The text built by SystemUtil.toastResult from the server reply is both reported and
        // shown.
        mRespcodeText.setText("失 败 : " + SystemUtil.toastResult(result));

        // The caller gets RESULTBACK_CODE with no data, whereas failView() below returns
        // RESULTOK_CODE with a "msg" extra.
        AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
        setResult(AppConfig.RESULTBACK_CODE);

    }

    /**
     * 失败页面，金额查询,交易撤销涉及到的失败
     */
    private void failView() {
        //--2 切换结果display
        failLayoutView();

        String msgFailTxt = "";

        //--1 设置标题
        if (1 == PayCommonInfo.operaType) {
            // operaType 1 shows a "submitted, check the records later" text instead of declaring
            // failure, since the outcome is not known here.
            mTitleBarManager.setTitle("交易提示");

            msgFailTxt = "交易申请已提交，具体交易结果请10分钟后至交易记录中查看。";

        } else {
            mTitleBarManager.setTitle("失败");

            msgFailTxt = "失 败 : 网络请求失败";
        }

        //--3 信息提示
        ErrorReportUtils.reportError(this, "NET_ERROR", "PaymentResult",
                "0", Thread.currentThread().getStackTrace()[2], msgFailTxt);

        mRespcodeText.setText(msgFailTxt);

        // Storing RESULTOK_CODE lets the caller treat this as finished and read the shown text
        // from the "msg" extra.
        AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
        Intent intent = new Intent();
        intent.putExtra("msg", msgFailTxt);
        setResult(AppConfig.RESULTOK_CODE, intent);
    }

    /**
     * 解析返回的数据
     *
     * @param result
     */
    private void parseResult(Map<String, Object> result) {

        // msgType is trimmed before the empty check, so a blank value counts as empty; a missing
        // msgType throws here and reaches the catch in initView.
        String resMsgType = (String) result.get("msgType");
        resMsgType = resMsgType.trim();
        if (TextUtils.isEmpty(resMsgType)) {
            // Dispatch by msgType: 0005 goes to balance, 0011 to void, 0007 or 0025 to payment,
            // and anything else to failure with the server message.
            failView(result);
        } else if ("0005".equals(resMsgType)) {
            //余额查询
            queryBalance(result);
        } else if ("0011".equals(resMsgType)) {
            //撤销
            recordDiscard(result);
        } else if ("0007".equals(resMsgType) || "0025".equals(resMsgType)) {
            //支付结果
            payResult(result);
        }
        else {
            //其它错误类型
            failView(result);
        }
    }

    /**
     * 余额查询
     *
     * @param result
     */
    private void queryBalance(Map<String, Object> result) {

        // Neither branch calls setResult or setClickListener, so the result code,
        // AppConfig.RESULT_CODE and the buttons stay as they were.
        String respCode = (String) result.get("respCode");  // 响应码

        //--成功(0000:成功 | other:失败)
        if ("0000".equals(respCode)) {

            //切换当前显示的页面
            queryBalanceDetailView();

            String transMoney = (String) result.get("transMoney"); //余额
            //--1 设置标题
            mTitleBarManager.setTitle("余额查询成功 ");
            mRespcodeText.setText("余额查询成功 ");
            //--2 余额显示
            mBalanceText.setText(DataToUtils.convertMoneyForDisplay(transMoney));
        } else {
            //--2 切换结果display
            failLayoutView();
            //--1 设置标题
            mTitleBarManager.setTitle("余额查询失败");
            ErrorReportUtils.reportError(this, "DATA_ERROR", "queryBalance",
                    "0", Thread.currentThread().getStackTrace()[2],
                    SystemUtil.toastResult(result));
            //--3 失败信息提示
            mRespcodeText.setText(SystemUtil.toastResult(result));
        }
    }

    /**
     * 支付结果
     *
     * @param result
     */
    private void payResult(Map<String, Object> result) {
        // On success this fills the pay detail panel, stores orderNo and certifNo in
        // PayCommonInfo, sets up the buttons and returns RESULTOK_CODE; any other respCode shows
        // the failure panel and returns RESULTBACK_CODE.
        String respCode = (String) result.get("respCode");  //响应码

        //--成功(0000:成功 | other:失败)
        //--1 设置标题
        if ("0000".equals(respCode)) {

            //语音提示
            if (AccountUtil.getInstance().getVoicePrompt(mInstance,
            		"VOICE_PROMPT")) {
            	//通道0008在交易成功页面播放语音
            	if ("0008".equals(PayCommonInfo.channelType)) {
            		// The sound plays here only for channel 0008, and only when the VOICE_PROMPT
            		// setting is on.
            		SoundUtil.playSound(mInstance);
            	}
            }

            //切换当前显示的页面
            payDetailView();

            // thirdOrderNo is what the user sees as the order number, while orderNo is stored in
            // PayCommonInfo and later sent by the print button.
            mOrderId = (String) result.get("thirdOrderNo");
            String certifno = (String) result.get("certifNo");
            //显示标题
            mTitleBarManager.setTitle("支付成功 ");
            //结果显示
            mRespcodeText.setText("支付成功 ");

            // The certificate row is hidden on every success, so certifno set below is not visible
            // but is still stored in PayCommonInfo.
            certifyLayout.setVisibility(View.GONE);

            mCertifyText.setText(certifno);
            mOrderNoText.setText(mOrderId);

            // Channel 0008 reads the amount from AppConfig.mTransMoney and other channels from
            // PayCommonInfo.transMoney; both are cent values formatted by moneyFormatFromCent.
            if ("0008".equals(PayCommonInfo.channelType)) {
                mAmountText.setText("￥ " + ToolUtils.moneyFormatFromCent(AppConfig.mTransMoney));
            } else {
                mAmountText.setText("￥ " + ToolUtils.moneyFormatFromCent(PayCommonInfo.transMoney));
            }

            //记录订单号
            PayCommonInfo.setOrderNo((String) result.get("orderNo"));
            //记录签购单编号
            PayCommonInfo.setCertifNo(certifno);

            // The print listener reads PayCommonInfo.orderNo only when clicked, so it sends the
            // value stored just above.
            setClickListener();

            // With RESULT_CODE at RESULTOK_CODE, onActivityResult finishes this screen after any
            // child returns, whatever that child's result code.
            AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
            setResult(AppConfig.RESULT_CODE);

        } else {
        	// respCode 0168 also sets AppConfig.cardTypeErrorResponse and resets PayCommonInfo's
        	// transMoney to AppConfig.mTransMoney and otherMoney to "0".
        	if("0168".equals(respCode)){
        		AppConfig.cardTypeErrorResponse = "0168";
				PayCommonInfo.setTransMoney(AppConfig.mTransMoney);
				PayCommonInfo.setOtherMoney("0");
        	}
            //显示标题
            mTitleBarManager.setTitle("支付失败");
            ErrorReportUtils.reportError(this, "DATA_ERROR", "payResult",
                    "0", Thread.currentThread().getStackTrace()[2],
                    SystemUtil.toastResult(result));

            //失败信息显示
            mRespcodeText.setText(SystemUtil.toastResult(result));

            //切换结果display
            failLayoutView();

            AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
            setResult(AppConfig.RESULT_CODE);
        }
    }

    private void payResult() {
        // isSuccess defaults to false when the extra is missing; both branches return
        // RESULTOK_CODE and leave AppConfig.RESULT_CODE untouched, so only the shown text differs.
        boolean isSuccess = getIntent().getBooleanExtra("isSuccess", false);
        //--成功
        //--1 设置标题
        if (isSuccess) {

            //语音提示
            if (AccountUtil.getInstance().getVoicePrompt(mInstance,
            		"VOICE_PROMPT")) {
            	SoundUtil.playSound(mInstance);
            }

            //显示标题
            mTitleBarManager.setTitle("交易成功 ");
            //结果显示
            mRespcodeText.setText("交易成功 ");
            
            setResult(AppConfig.RESULTOK_CODE);

        } else {
            //显示标题
            mTitleBarManager.setTitle("交易失败 ");
            //结果显示
            mRespcodeText.setText("交易失败 ");
            
            setResult(AppConfig.RESULTOK_CODE);
        }

        // No panel switcher runs here, so the pay detail and fail panels keep their layout state;
        // only the three views below are hidden explicitly.
        mOrderNoText.setText(PayCommonInfo.orderNo);

        mAmountText.setText("￥ " + ToolUtils.moneyFormatFromCent(PayCommonInfo.transMoney));

        mQueryBalanceDetailLayout.setVisibility(View.GONE);
        mRecordDiscardLayout.setVisibility(View.GONE);
        certifyLayout.setVisibility(View.GONE);

        // Only done is made visible; print and sign keep their layout state and isPaySuccess stays
        // false, so setBack always finishes.
        mSubmitBtn.setVisibility(View.VISIBLE);

        mSubmitBtn.setOnClickListener((new SuperOnClickListener(this) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // 退出当前界面
                setBack();
            }
        }));
    }

    //撤销交易报文处理
    private void recordDiscard(Map<String, Object> result) {
        String respCode = (String) result.get("respCode");  //撤销
        if ("0000".equals(respCode)) {

            //切换当前显示的页面
            recordDiscardView();

            // The void's orderNo is shown and stored in PayCommonInfo, so the print button sends
            // it to reprint.
            mOrderId = (String) result.get("orderNo");
            //--1 设置标题
            mTitleBarManager.setTitle("撤销成功 ");
            mRespcodeText.setText("撤销成功 ");
            mRecordDiscardOrderNoText.setText(mOrderId);
            //记录订单号
            PayCommonInfo.setOrderNo(mOrderId);

            // When payORDiscard is "1", setClickListener takes its branch that always shows sign
            // and shows print on some device types.
            setClickListener();

            AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
            setResult(AppConfig.RESULT_CODE);

        } else {
            //--2 失败
            //--2 切换结果display
            failLayoutView();
            //--1 设置标题
            mTitleBarManager.setTitle("撤销失败");
            ErrorReportUtils.reportError(this, "DATA_ERROR", "recordDiscard",
                    "0", Thread.currentThread().getStackTrace()[2],
                    SystemUtil.toastResult(result));
            mRespcodeText.setText(SystemUtil.toastResult(result));

            AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
            setResult(AppConfig.RESULT_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //判断response值，如果为10000关闭当前界面
        if (AppConfig.RESULTOK_CODE == resultCode || AppConfig.RESULT_CODE == AppConfig.RESULTOK_CODE) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * 处理返回键
     */
    @Override
    public void onBackPressed() {
        setBack();
    }

    /**
     * 未签名或打印时不能关闭界面判断
     */
    private void setBack() {
        // Bound-card payments always close; otherwise, while isPaySuccess is true, a visible sign
        // or print button blocks closing with a prompt naming it.
        if (PayCommonInfo.isBindcardPay()) {
            finish(); //finished layout
        } else if (this.isPaySuccess) {
            if (mSignBtn.getVisibility() == View.VISIBLE
                    && mPrintBtn.getVisibility() == View.VISIBLE) {
                showToast("请签名或打印");
            } else if (mSignBtn.getVisibility() == View.VISIBLE
                    && mPrintBtn.getVisibility() == View.GONE) {
                showToast("请签名");
            } else if (mSignBtn.getVisibility() == View.GONE
                    && mPrintBtn.getVisibility() == View.VISIBLE) {
                showToast("请打印");
            } else {
                finish(); //finished layout
            }
        } else {
            finish(); //finished layout
        }
    }
}
