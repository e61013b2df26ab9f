/*
 * Runs one card-reader session and turns its outcome into a server request and an activity result.
 * onCreate reads the reader type from DeviceUtils.getDeviceInfo, and readCard dispatches on it.
 * Bluetooth readers may first fetch serial numbers and run a check-in that loads keys, while
 * headset readers are driven on worker threads and answer with a state string. Worker threads
 * mostly report by posting numbered messages to readHandler, whose what codes decide whether to
 * submit, retry, report an error or finish. Binding, balance query or payment is chosen from
 * intent extras and PayCommonInfo.operaType, and child screens such as the PIN pad and result page
 * come back through onActivityResult. Much of the shared state lives in static fields of
 * PayCommonInfo, AppConstants and PaymentApp, which this class both reads and writes.
 */
package cn.com.privador.android.payment.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.privador.android.payment.PaymentApp;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppConstants;
import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.dialog.BaseDialog.ButtonClickListener;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.message.MessagePackeManager;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.common.util.BankcardManagerUtil;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.PaymentUtil;
import cn.com.privador.android.payment.common.util.PaymentUtil.MessageErrorListener;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.SwipeResultInterface;
import cn.com.privador.android.payment.device.ac.ACHeadSetAPI;
import cn.com.privador.android.payment.device.bbpos.BBPOSSwiperHeadSetAPI;
import cn.com.privador.android.payment.device.bluetooth.BluetoothUtils;
import cn.com.privador.android.payment.device.dovila.HeadSetAPI;
import cn.com.privador.android.payment.device.dovila.TLVTools;
import cn.com.privador.android.payment.device.elvotro.ElvotroControllerImpl;
import cn.com.privador.android.payment.device.fenvetix.FenvetixManager;
import cn.com.privador.android.payment.device.landi.CardUtilsLandi;
import cn.com.privador.android.payment.device.landi.LandiMPOSBlock;
import cn.com.privador.android.payment.device.landi.impl.LandiMPOSBlockImpl;
import cn.com.privador.android.payment.device.newland.NewlandControllerImpl;
import cn.com.privador.android.payment.device.newland.NewlandDeviceManager;
import cn.com.privador.android.payment.device.newland.SimpleTransferListener;
import cn.com.privador.android.payment.device.suppay.ReadCardSupPay;
import cn.com.privador.android.payment.device.utils.DeviceUtils;
import cn.com.privador.android.payment.device.utils.DeviceUtils.DeviceChangeListener;
import cn.com.privador.android.payment.device.utils.SecurityUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;
import cn.com.whty.DovilaSDKLib.DovilaSDKInterface;

import com.android.http.RequestManager;
import com.android.http.RequestManager.RequestListener;
import com.newland.me.ConnUtils;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.quickpass.QPCardModule;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadCardActivity extends BaseActivity {
	private static final String TAG = "ReadCardActivity";
	
	 private TitleBarManager mTitleBarManager;
	 private Context mContext;
	 private ImageView cardImg;
	 private Animation cardAnimation;
	 private View swipeCardLayout;
	 private View attacheCardLayout;
	 /**
	  * Reader type code taken from DEVICE_ID in the stored device info; readCard,
	  * readBluetoothDevice, signInResult and the reset and release calls all branch on it.
	  */
	 private String mDeviceType;
	 /**
	  * When true, a successful headset read opens SecretInputActivity for the PIN; when false,
	  * setReadCardResult finishes without submitting anything.
	  */
	 private boolean isSoftKeyboard = false;
	 /**
	  * Set from the IS_GET_CARD_NO extra; the Bluetooth readers then only read the card number and
	  * return it with result code 19 instead of paying.
	  */
	 private boolean isGetCardNo = false;
	 /**
	  * PIN returned by SecretInputActivity under "psw". Message 0 sets it back to null before
	  * submit, so that path sends no soft-keyboard password.
	  */
	 private String mBankcardPassword = null;
	 /**
	  * Bluetooth address handed to the Newland and Landi connection helpers; it stays empty until
	  * initData fills it.
	  */
	 private String mDeviceBluetoothMac = "";
	 private String random;
	 private byte[] DFBRandom;
	 /**
	  * Set from IS_GET_DATA_FROM_KEYBOARD; the Bluetooth readers then collect keypad input on the
	  * device and return it with result code 22. The next four fields hold the prompt text, length
	  * limits and timeout, and they keep these defaults when the extras are absent.
	  */
	 private boolean isGetDataFromKeyboard = false;
	 private String getDataFromKeyboardInStr = "";
	 private int getDataFromKeyboardMin = 0;
	 private int getDataFromKeyboardMax = 127;
	 private int getDataFromKeyboardTimeOut = 30;

	 /**
	  * Generates the session randoms before initData, because readCard and the reader calls it
	  * starts use them.
	  */
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        mContext = this;
	        // random is 8 random bytes as 16 uppercase hex chars, and it is sent to or built into
	        // most readers. DFBRandom is 3 bytes, used only by the 1003/1005 reader, and becomes 6
	        // hex chars in resultElvotro.
	        random = SecurityUtil.hexEncode(ToolUtils.getRandom(8)).toUpperCase();
	        DFBRandom = ToolUtils.getRandom(3);
	        
	        //注册设备热插拔状态变化监听Listener
	        DeviceUtils.setDeviceChangeListener(deviceChangeListener);
	        // The hot-plug listener is registered before the read starts, so an unplug during
	        // setup already leads to message 5, which releases audio and finishes.
	        initView();
	        initData();
	    }
	
	private void initView() {
		// Layout, view ids and the animation are looked up by name through ResourceUtil, so a
		// renamed resource fails only at run time.
		setContentView(ResourceUtil.getLayoutId("R.layout.read_card"));

        cardImg = (ImageView) findViewById(ResourceUtil.getId("R.id.iamge_card"));
        swipeCardLayout = findViewById(ResourceUtil.getId("R.id.swiping_card_layout"));
        attacheCardLayout = findViewById(ResourceUtil.getId("R.id.attaching_card_layout"));

        mTitleBarManager = TitleBarManager.create(this);
        // The left title-bar button behaves like onBackPressed: it posts message 4, which resets
        // the reader and finishes, except for type "0002", where it does nothing. It checks the
        // static PayCommonInfo.deviceType, not mDeviceType.
        mTitleBarManager.setLeftButton(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (!PayCommonInfo.deviceType.equals("0002")) {
                    ToolUtils.sendHandler(readHandler, null, 4);

                }
            }
        });
        mTitleBarManager.setTitle("读卡");
		
		// The swipe animation is attached and started at once and keeps running while the reader
		// works.
		cardAnimation = AnimationUtils.loadAnimation(this,
				ResourceUtil.getAnimId("R.anim.card_swip"));
		cardImg.setAnimation(cardAnimation);
		cardAnimation.startNow();
		
		// PAY_TYPE "2" shows the layout asking the user to hold the card on the reader, and every
		// other value shows the swipe layout; the same value later switches message 0 and
		// newlandReadCard into the card-balance flow.
		if ("2".equals(AppConstants.PAY_TYPE)) {
            swipeCardLayout.setVisibility(View.GONE);
            attacheCardLayout.setVisibility(View.VISIBLE);
        } else {
            swipeCardLayout.setVisibility(View.VISIBLE);
            attacheCardLayout.setVisibility(View.GONE);
        }
	}
	
	 private void initData() {
		 // optString returns "" for a missing key, so an unknown or missing DEVICE_ID matches no
		 // branch in readCard and the screen just waits with its animation.
		 JSONObject jsonObj = DeviceUtils.getDeviceInfo(this);
	    	mDeviceType = jsonObj.optString("DEVICE_ID");
	        isSoftKeyboard = jsonObj.optBoolean("SOFT_KEYBOARD");
	        mDeviceBluetoothMac = jsonObj.optString("BLUETOOTH_MAC");
	        isGetCardNo = getIntent().getBooleanExtra("IS_GET_CARD_NO", false);
	        isGetDataFromKeyboard = getIntent().getBooleanExtra("IS_GET_DATA_FROM_KEYBOARD", false);
	        // The keyboard extras are read only when the flag is set, so otherwise the field
	        // defaults stay in force; a missing prompt string is stored as null.
	        if (isGetDataFromKeyboard) {
	        	getDataFromKeyboardInStr = getIntent().getStringExtra("GET_DATA_FROM_KEYBOARD_IN_STR");
	        	getDataFromKeyboardMin = getIntent().getIntExtra("GET_DATA_FROM_KEYBOARD_MIN", 0);
	        	getDataFromKeyboardMax = getIntent().getIntExtra("GET_DATA_FROM_KEYBOARD_MAX", 127);
	        	getDataFromKeyboardTimeOut = getIntent().getIntExtra("GET_DATA_FROM_KEYBOARD_TimeOut", 30);
	        }
	        readCard();
	}
	
	 /**
	  * Picks how to drive the reader from mDeviceType. For a payment the Bluetooth readers first
	  * fetch serial numbers and check in unless PaymentApp.isKeyForSign is already set, in which
	  * case message 6 goes straight to reading. The headset readers are started on new threads,
	  * while type "0005" is started on the calling thread and answers through a callback.
	  */
	 private void readCard() {
	        try {
	            if("1006".equals(mDeviceType) || "1004".equals(mDeviceType)){//新大陆的刷卡设备
	            	BluetoothUtils.openBluetoothAdapter();
	            	// In this branch the keyboard request is checked before the card-number
	            	// request, while the Landi branch below checks them in the opposite order, so
	            	// when both extras are set the two reader families do different things.
	            	if (isGetDataFromKeyboard) {
	            		newLandGetDataFromKeyboard(getDataFromKeyboardInStr, getDataFromKeyboardMin, getDataFromKeyboardMax, getDataFromKeyboardTimeOut);
	                } else if (isGetCardNo) {
	                    newlandGetCardNo();
	                } else {
	                	// Check-in chain: getNewlandPnAndSn posts 3, message 3 runs checkIn,
	                	// signInResult posts 6 after loading keys, and message 6 calls
	                	// readBluetoothDevice.
	                	if (!PaymentApp.isKeyForSign) {
	                		showDialog("正在获取设备信息..");
	                    	getNewlandPnAndSn();
						} else {
							ToolUtils.sendHandler(readHandler, null, 6);
						}
	                	
	                }
	            }else if ("1003".equals(mDeviceType) || "1005".equals(mDeviceType)) {
	                new Thread(
	                        new Runnable() {

	                            @Override
	                            public void run() {
	                                elvotroReadCard();
	                            }
	                        }
	                ).start();
	            } else if("1002".equals(mDeviceType)){
	                new Thread(
	                        new Runnable() {

	                            @Override
	                            public void run() {
	                                supPayReadCard();
	                            }
	                        }
	                ).start();
	            }else if("0002".equals(mDeviceType)){
	                new Thread(
	                        new Runnable() {

	                            @Override
	                            public void run() {
	                                acReadCard();
	                            }
	                        }
	                ).start();
	            }else if("0001".equals(mDeviceType)){
	                new Thread(
	                        new Runnable() {

	                            @Override
	                            public void run() {
	                                dovilaSwipeCard();
	                            }
	                        }
	                ).start();
	            }else if("0004".equals(mDeviceType)){
	                new Thread(
	                        new Runnable() {

	                            @Override
	                            public void run() {
	                                BBPOSSwipeCard();
	                            }
	                        }
	                ).start();
	            }else if("1001".equals(mDeviceType)){
	                new Thread(
	                        new Runnable() {

	                            @Override
	                            public void run() {
	                                
	                            }
	                        }
	                ).start();
	            }else if("0003".equals(mDeviceType)){
	                new Thread(
	                        new Runnable() {

	                            @Override
	                            public void run() {
	                                
	                            }
	                        }
	                ).start();
	            }else if("0005".equals(mDeviceType)){//拉卡拉
	            	fenvetixSwipeCard();
	            } else if ("1007".equals(mDeviceType) || "1008".equals(mDeviceType)) {
	            	BluetoothUtils.openBluetoothAdapter();
	            	if (isGetCardNo) {
	            		landiGetCardNo();
	            	} else if (isGetDataFromKeyboard) {
	            		landiGetDataFromkeyboard(getDataFromKeyboardInStr, getDataFromKeyboardTimeOut);
	            	} else {
	            		if (!PaymentApp.isKeyForSign) {
	                		showDialog("正在获取设备信息..", true);
	                    	getLandiPnAndSn();
						} else {
							ToolUtils.sendHandler(readHandler, null, 6);
						}
	            		
	                }
	            }
	     
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	 
	 
	    /**
	     * Callback for PaymentUtil.getDeviceInfo, reached from acSearchCardlist after a card is
	     * bound. The string from parseDeviceInfo is checked only for the word ERROR: if present,
	     * message 10 reports a communication failure, otherwise the card list is fetched.
	     */
	    private GetSnAndPnListener getSnAndPnListener = new GetSnAndPnListener() {

	        @Override
	        public void onGetSnAndPnResult(JSONObject result) {
	            dismissDialog();
	            String data = PaymentUtil.getInstance().parseDeviceInfo(result);
	            if (data.contains("ERROR")) {
	                ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
	            } else {
	                buildSearchCardlistMessage();
	            }
	        }

	    };
	    
	    /**
	     * Handles the server reply to the balance-card consume request sent from message 0's
	     * confirm button. On respCode "0000" it parses additionData, stores mac1, the terminal
	     * deal number and the order number, then writes the purchase to the card on a worker
	     * thread. Any other code, an empty additionData or mac1, or a parse exception shows a
	     * toast, sets RESULTBACK_CODE and finishes.
	     */
	    private RequestListener onlineRequestlistener = new RequestListener() {
			
			@Override
			public void onSuccess(String response , String url , int actionId ) {
				try {
					//string response转换成Map<String, Object>
					Map<String, Object> message = MessageRequestUtil.getIntance(mInstance).parseResponse(response);
					Log.i("json", "[消费申请返回message=]" + message );
					if("0000".equals( message.get("respCode") )){
						String orderNo = (String)message.get("orderNo");
						String additionData=(String)message.get("additionData");
						if(additionData != null && !"".equals(additionData)){
							int start = 0;
							/**
							additionData 格式:
							1.前6位固定数据
							2.2位 mac1 的长度, 随后为 mac1
							3.2位 服务端分配的终端号的长度, 随后为该终端号
							*/
							//字符串截取 前6位固定数据
							additionData.substring(start, start+6);
							String mac1 = null;
							String terminalDealNo = null;
							//截取 mac1
							String mac1Len = additionData.substring(start+6, start+8);
							int mac1InLen = Integer.parseInt(mac1Len);
							mac1 = additionData.substring(start+8 , start + 8 + mac1InLen);
							LogUtil.i("json", "[消费申请返回mac1=]" + mac1 );
							//截取服务de分配的终端号
							String terminalDealNoLen = additionData.substring(start + 8 + mac1InLen, start + 8 + mac1InLen  + 2 ); 
							int terminalDealNoInLen = Integer.parseInt(terminalDealNoLen);
							terminalDealNo = additionData.substring(start + 8 + mac1InLen + 2, start + 8 + mac1InLen + 2 + terminalDealNoInLen );
							//把服务de分配的终端号转16进制补零
							terminalDealNo = StringUtils.getFormatedNumBcdString(Integer.toHexString( Integer.parseInt(terminalDealNo) ) , 8);
							
							// cv48 is a shared static store: purchase and chkPurchase on the
							// worker thread read mac1 and terminalDealNo back from it, and
							// cardDealNo was put there by newlandReadCard during the prepare step.
							PayCommonInfo.cv48.put("mac1",mac1);
							PayCommonInfo.cv48.put("terminalDealNo",terminalDealNo);
							
							PayCommonInfo.orderNo = orderNo;
							
							if(!TextUtils.isEmpty(mac1)){
								new Thread(
										new Runnable() {
										
										@Override
										public void run() {												
											// The card module is taken from the device that
											// newlandReadCard connected, so that connection must
											// still be open when the user confirms.
											QPCardModule icmodule = (QPCardModule) ConnUtils.getDeviceManager().getDevice().getStandardModule(ModuleType.COMMON_NCCARD);

											String result = null;
											try {
												result = NewlandDeviceManager.purchase(
								        				icmodule,
								        				PayCommonInfo.cv48.getAsString("terminalDealNo"),
								        				PayCommonInfo.cv48.getAsString("mac1"), 
								        				PayCommonInfo.transTime);
											} catch (Exception e) {
												e.printStackTrace();
												Log.i("json", "城联消费写卡异常" + e.toString() );
											}
											// When purchase returns an empty reply or throws,
											// chkPurchase is queried with the card deal number
											// from the prepare step, and its reply replaces the
											// empty one for the check below.
											if(TextUtils.isEmpty(result)){
												//fail 查询
												String cardDealNo = PayCommonInfo.cv48.getAsString("cardDealNo");
												result = NewlandDeviceManager.chkPurchase(
													icmodule ,
													cardDealNo
												);
												
											}
											Intent intent = new Intent(ReadCardActivity.this, PaymentResultActivity.class);
											// A write counts as done only if the reply is longer
											// than 16 characters and ends in "9000": the first 8
											// characters become tac and the next 8 mac2. For
											// example "AAAAAAAABBBBBBBB9000" gives tac "AAAAAAAA"
											// and mac2 "BBBBBBBB"; anything else stores
											// writeCardStatus "01" with empty tac and mac2.
											if(result != null && result.length() >16 && result.endsWith("9000")){
												PayCommonInfo.cv48.put("writeCardStatus","00");
												PayCommonInfo.cv48.put("tac",  result.substring(0, 8));
												PayCommonInfo.cv48.put("mac2",  result.substring(8, 16));
												intent.putExtra("isSuccess",true);
											}else{
												PayCommonInfo.cv48.put("writeCardStatus","01");
												PayCommonInfo.cv48.put("tac",  "");
												PayCommonInfo.cv48.put("mac2",  "");
												intent.putExtra("isSuccess",false);
											}
											intent.putExtra("flag", "sdcl");
								            // The result page answers on request 11, which
								            // onActivityResult passes up as this screen's result
								            // before finishing.
								            startActivityForResult(intent, 11);
											/**
											 * 成功或失败都要进行 该方法的调用。				
											 */
											SystemUtil.onLineConsumeCommit(mInstance, onlineCommitlistener);
											dismissDialog();
										}
									}).start();
							}else{
								dismissDialog();
								showToast("MAC1为空");
								setResult(AppConfig.RESULTBACK_CODE);
					            finish();
							}
						}else{
							dismissDialog();
							showToast("消费申请48与返回数据为空");
							setResult(AppConfig.RESULTBACK_CODE);
				            finish();
						}
					}else{
						dismissDialog();
						LogUtil.i("json", "[消费申请返回消息错误message=]" + message );
						SystemUtil.toastResult(mInstance, message);
						setResult(AppConfig.RESULTBACK_CODE);
			            finish();
					}
				} catch (Exception e) {
					dismissDialog();
					LogUtil.i("json", "其他错误");
					showToast("其他错误");
					setResult(AppConfig.RESULTBACK_CODE);
		            finish();
				}
				
				
			}
			
			// A network failure on the consume request closes the screen without setting a result.
			@Override
			public void onError(String response ,String url , int actionId ) {
				dismissDialog();
				finish();
			}

			@Override
			public void onRequest() {
				
			}
		};

		/**
		 * Listener for onLineConsumeCommit, which reports the card-write outcome; it only logs the
		 * parsed reply and ignores errors, so the commit never changes this screen.
		 */
		private RequestListener onlineCommitlistener=new RequestListener() {

			@Override
			public void onRequest() {
				
			}

			@Override
			public void onSuccess(String response , String url , int actionId ) {
				Map<String, Object> message = MessageRequestUtil.getIntance(mInstance).parseResponse(response);
				if (message != null) {
					LogUtil.i("json", "[消费申请返回message=]" + message );
					LogUtil.i("json", "[消费申请返回code=]" + message.get("respCode") );
					LogUtil.i("json", "山东城联数据提交 onSuccess  response =  "+response);
				}
			}

			@Override
			public void onError(String message , String url , int actionId ) {
			}

		};

	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if (requestCode == 11 || requestCode == 19 || requestCode == 22) {
	            if (data != null && !TextUtils.isEmpty(data.getStringExtra("msg"))) {
	                setResult(resultCode, data);
	            } else {
	                setResult(resultCode);
	            }
	            finish();
	        } else if (requestCode == 10) {
	            // A cancelled PIN screen returns no data, so its result code is passed up and the
	            // screen finishes; with data the PIN is kept and submit sends the request.
	            if (data != null) {
	                mBankcardPassword = data != null ? data.getStringExtra("psw") : null;
	                submit();
	            } else {
	                setResult(resultCode);
	                finish();
	            }
	        } else if (requestCode == 15) {
	        	// A returned PARAMS_INFO replaces the static AMOUNT_INFO before this screen
	        	// closes.
	        	if (data != null) {
	        		AppConstants.AMOUNT_INFO = data.getStringExtra("PARAMS_INFO");
	        	}
	        	finish();
	        }
	    }
	    
	    /**
	     * Chooses the server call after a successful read: the bankcardManager extra means
	     * binding; otherwise operaType 0 is a balance query and 1 a payment, and any other value
	     * sends nothing and leaves the screen open.
	     */
	    private void submit() {
	        	if (getIntent().getBooleanExtra("bankcardManager", false)) {
		    		acBindcard();
		    	} else {
		    		if(PayCommonInfo.operaType == 0) {
		                queryBalance();
		            } else if(1 == PayCommonInfo.operaType) {
		                pay();
		            }
		    	}
	    }
	    
	    /**
	     * Binds the card just read using mBankcardPassword. On respCode "0000" the returned
	     * mainAccount is stored and acSearchCardlist refreshes the card list; other codes show the
	     * reply and finish; a network error goes through message 4, which also resets the reader.
	     * An exception while parsing is only printed, so the screen stays open.
	     */
	    private void acBindcard() {
	        RequestListener requestListener = new RequestListener() {

	            @Override
	            public void onSuccess(String response , String url , int actionId ) {
	                dismissDialog();
	                try {
	                    Map<String, Object> map = MessageRequestUtil.getIntance(ReadCardActivity.this).parseResponse(response);
	                    String respCode = (String)map.get("respCode");
	                    if("0000".equals(respCode)) {
	                    	PayCommonInfo.mainAccount = (String)map.get("mainAccount");
	                        acSearchCardlist();
	                    } else {
	                        SystemUtil.toastResult(ReadCardActivity.this, map);
	                        finish();
	                    }
	                } catch(Exception e) {
	                    e.printStackTrace();
	                }
	            }

	            @Override
	            public void onError(String message , String url , int actionId ) {
	                dismissDialog();
	                LogUtil.d(TAG + " onError: ", message);
	                ToolUtils.sendHandler(readHandler, ResourceUtil.getAppStringById(mInstance, "R.string.network_error") , 4);
	            }

	            @Override
	            public void onRequest() {
	                showDialog("正在绑卡, 请稍候..");
	            }
	        };
	        // The returned loader handle is kept in mLoadControler, a field declared outside this
	        // class.
	        mLoadControler = PaymentUtil.getInstance().bindBankcard(this, mBankcardPassword, requestListener);
	    }

	    /**
	     * Sends a balance query with the card data. Both outcomes store data through
	     * DeviceUtils.inutDcData: the parsed reply as a string on success, null on a network
	     * error. If queryBalanceSuccess throws, the reply is treated as a network error through
	     * message 4.
	     */
	    private void queryBalance() {
	        RequestListener requestListener = new RequestListener() {

	            @Override
	            public void onSuccess(String response , String url , int actionId ) {
	                dismissDialog();
	                Map<String, Object> parsed = MessageRequestUtil.getIntance(ReadCardActivity.this).parseResponse(response);
	                String resonseStr = parsed != null ? parsed.toString() : null;
	                LogUtil.d(TAG + " response : ", String.valueOf(resonseStr));
	                DeviceUtils.inutDcData(mContext,resonseStr , mDeviceType);
	                try {
	                    SystemUtil.queryBalanceSuccess(mInstance, response);
	                } catch(Exception e) {
	                    ToolUtils.sendHandler(readHandler, ResourceUtil.getAppStringById(mInstance, "R.string.network_error") , 4);
	                }
	            }

	            @Override
	            public void onError(String message , String url , int actionId ) {
	                LogUtil.d(TAG + " onError: ", message);
	                DeviceUtils.inutDcData(mContext,null , mDeviceType);
	                ToolUtils.sendHandler(readHandler, ResourceUtil.getAppStringById(mInstance, "R.string.network_error") , 4);
	            }

	            @Override
	            public void onRequest() {
	                showDialog("正在查询余额, 请稍候..");
	            }
	        };
	        mLoadControler = PaymentUtil.getInstance().swipeQueryBalance(this, mBankcardPassword, requestListener);
	    }
	    
	    /**
	     * Step between binding and the card-list request: getDeviceInfo answers through
	     * getSnAndPnListener. An exception while building the request shows a toast and finishes.
	     */
	    private void acSearchCardlist() {
	        try {
	            showDialog();
	            PaymentUtil.getInstance().getDeviceInfo(this, getSnAndPnListener);
	        } catch (Exception e) {
	            showToast("拼装报文出错");
	            finish();
	        }
	    }

	    /**
	     * Fetches the bound-card list and hands the raw reply to BankcardManagerUtil.addList; it
	     * then pays at once when bindBankcardPay is set and otherwise finishes.
	     */
	    private void buildSearchCardlistMessage() {
	        RequestListener requestListener = new RequestListener() {

	            @Override
	            public void onSuccess(String response, String url, int actionId) {
	                dismissDialog();
	                BankcardManagerUtil.getInstance().addList(ReadCardActivity.this, response, true);
	                if (getIntent().getBooleanExtra("bindBankcardPay", false)) {
	                	pay();
	                } else {
	                	finish();
	                }
	            }

	            @Override
	            public void onError(String message, String url, int actionId) {
	                dismissDialog();
	                showToast(ResourceUtil.getAppStringById(ReadCardActivity.this, "R.string.network_error"));
	                finish();
	            }

	            @Override
	            public void onRequest() {
	                showDialog(ResourceUtil.getStringById(ReadCardActivity.this, "R.string.loading_bankcard_list"));
	            }
	        };
	        mLoadControler = PaymentUtil.getInstance().buildSearchCardlistMessage(this, requestListener);
	    }
	    
	    /**
	     * Sends the payment, using the bound-card request when bindBankcardPay is set and the
	     * swiped-card request otherwise, both with mBankcardPassword.
	     */
	    private void pay() {
	        RequestListener requestListener = new RequestListener() {

	            @Override
	            public void onSuccess(String response, String url, int actionId) {
	                dismissDialog();
	                try {
	                    // An empty or unparseable reply is treated as a failed payment, yet both
	                    // the static RESULT_CODE and the activity result are set to RESULTOK_CODE,
	                    // so the caller receives that code and only the toast shows the failure.
	                    if (TextUtils.isEmpty(response)) {
	                    	DeviceUtils.inutDcData(mContext,null , mDeviceType);
	                        showToast(ResourceUtil.getAppStringById(mInstance, "R.string.pay_fail_reason"));
	                        AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
	                        setResult(AppConfig.RESULTOK_CODE);
	                        finish();
	                        return;
	                    }
	                    Map<String, Object> message = MessageRequestUtil.getIntance(mInstance).parseResponse(response);
	                    if (message == null) {
	                    	DeviceUtils.inutDcData(mContext,null , mDeviceType);
	                        showToast(ResourceUtil.getAppStringById(mInstance, "R.string.pay_fail_reason"));
	                        AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
	                        setResult(AppConfig.RESULTOK_CODE);
	                        finish();
	                        return;
	                    } else {
	                    	// On a parsed reply the data is first stored with the reply text; a
	                    	// respCode other than "0000" then stores it again with null before
	                    	// payFail.
	                    	DeviceUtils.inutDcData(mContext,message.toString() , mDeviceType);
	                    }
	                    String respCode = (String)message.get("respCode");
	                    if("0000".equals(respCode)) {
	                        //支付成功
	                        SystemUtil.paySuccess(mInstance, (String)message.get("orderNo"), 1, true);
	                    } else {
	                        //支付失败
	                    	DeviceUtils.inutDcData(mContext,null , mDeviceType);
	                        SystemUtil.payFail(mInstance, 1, SystemUtil.toastResult(message), respCode);
	                    }
	                } catch(Exception e) {
	                    ToolUtils.sendHandler(readHandler, ResourceUtil.getAppStringById(mInstance, "R.string.network_error") , 4);
	                }
	            }

	            @Override
	            public void onError(String message, String url, int actionId) {
	                LogUtil.d(TAG + " onError: ", message);
	                ErrorReportUtils.reportError(ReadCardActivity.this, "NET_ERROR", "Payment", "0", Thread.currentThread().getStackTrace()[2], message);
	                ToolUtils.sendHandler(readHandler, ResourceUtil.getAppStringById(mInstance, "R.string.network_error") , 4);
	            }

	            @Override
	            public void onRequest() {
	                showDialog(ResourceUtil.getAppStringById(getContext(), "R.string.paying"));
	            }
	        };
	        // Errors raised while building the payment message skip the network and go through
	        // message 4 with the given text.
	        MessageErrorListener messageErrorListener = new MessageErrorListener() {

	            @Override
	            public void onFailure(String errorMsg) {
	                ToolUtils.sendHandler(readHandler, errorMsg, 4);
	            }
	        };
	        if (getIntent().getBooleanExtra("bindBankcardPay", false)) {
	        	PaymentUtil.getInstance().bindcardPay(mInstance, mBankcardPassword, requestListener, messageErrorListener);
	        } else {
	        	PaymentUtil.getInstance().swipePay(mInstance, mBankcardPassword, requestListener, messageErrorListener);
	        }
	    }

	    /**
	     * Hub for the worker threads; as a field initialiser it is bound to the main thread's
	     * looper. Each message first dismisses the dialog. Codes: 0 read succeeded, 1 and 4 show
	     * optional text, reset the reader and finish, 2 starts the Newland read again, 3 checks
	     * in, 5 releases audio after an unplug and finishes, 6 starts the Bluetooth read, 7 toasts
	     * and finishes, 9 shows a failure page and 10 reports a device error without finishing.
	     */
	    public Handler readHandler = new Handler() {

	        public void handleMessage(Message msg) {
	        	dismissDialog();
	        	switch (msg.what) {
	        	case 0:
	        		// Balance-card flow: msg.obj is "success" after a prepared purchase, or "-1"
	        		// when newlandReadCard saw an insufficient balance. On success the amount and
	        		// balance are shown from cents, and confirming sends the consume request
	        		// answered by onlineRequestlistener; cancelling resets the reader and returns
	        		// result 1.
	        		if("2".equals(AppConstants.PAY_TYPE)){
			            showDialog("交易中，请勿将卡片移开...");
			            String flags = String.valueOf(msg.obj);
			            if ("success".equals(flags)) {
			                String balance = PayCommonInfo.cv48.getAsString("cardBalance");
			                StringBuffer sb = new StringBuffer();
			                sb.append("消费额：").append(ToolUtils.moneyFormatFromCent(PayCommonInfo.transMoney))
			                        .append("元\n余额：").append(ToolUtils.moneyFormatFromCent(balance)).append("元");
			                DialogUtils.showTextDialog(mInstance, sb.toString(), 3, new ButtonClickListener() {
			                    @Override
			                    public void onButtonClick(int button, View v) {
			                        if (button == BaseDialog.BUTTON_CONFIRM) {
			                        	Log.i("json", "消费申请" );
			                            SystemUtil.onLineConsumeRequest(mInstance, onlineRequestlistener);
			                        } else {
			                        	DeviceUtils.resetDevice(mContext, mDeviceType);
			                            setResult(1);//取消刷卡交易
			                            finish();
			                        }
			                    }
			                });
			            } else {
			                // Any obj other than "success" lands here: confirm opens the amount
			                // keyboard with request 15, and both buttons then return result 1 and
			                // finish this screen.
			                DialogUtils.showTextDialog(mInstance, "电子现金不足，请刷(插)卡付款", new ButtonClickListener() {
			                    @Override
			                    public void onButtonClick(int button, View v) {
			                        if (button == BaseDialog.BUTTON_CONFIRM) {
			                            Intent intent=new Intent(mInstance,AmountKeyboardActivity.class);
			                            intent.putExtra("PARAMS_INFO", AppConstants.PARAMS_INFO);
			                            intent.putExtra("transMoney", PayCommonInfo.transMoney);
			                            startActivityForResult(intent,15);
			                            setResult(1);//刷卡失败
			                            finish();
			                        } else {
			                        	DeviceUtils.resetDevice(mContext, mDeviceType); 
			                            setResult(1);//取消刷卡交易
			                            finish();
			                        }
			                    }
			                });
			            }
	        		}else{
	        			// Other pay types submit right away with no soft-keyboard PIN.
	        			showDialog(ResourceUtil.getStringById(mContext, "R.string.paying"));
	        			mBankcardPassword = null;
	        			submit();
	        		}
		            break;
	        	case 1:
	        		if (!TextUtils.isEmpty((String)msg.obj)) {
	        			Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
	        		}
	        		DeviceUtils.resetDevice(mContext, mDeviceType);
	        		finish();
	        		break;
	        	case 2:
	                newlandReadCard();
	                break;
	        	case 3:
	        		checkIn();
	        		break;
	        	case 4:
	        		if (!TextUtils.isEmpty((String)msg.obj)) {
	        		    showToast((String)msg.obj);
	        		}
	        		DeviceUtils.resetDevice(mContext, mDeviceType);
	                finish();
	        		break;
	        	case 5:
	        		DeviceUtils.releaseAudio(mContext, mDeviceType);
	        		finish();
	        		break;
	        	case 6:
	        		readBluetoothDevice();
	        		break;
	        	case 7:
	        		Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
	        		finish();
	        		break;
	        	// Builds an ERROR-prefixed response from msg.obj for PaymentResultActivity; a
	        	// balance query shows it and finishes, while a payment waits for request 11 to
	        	// pass the result up.
	        	case 9:
	        		DeviceUtils.inutDcData(mContext,null , mDeviceType);
	        		Intent intent = new Intent(ReadCardActivity.this,PaymentResultActivity.class);
	                intent.putExtra("response", "ERROR"+msg.obj);
	                if(PayCommonInfo.operaType == 0) {
	                    startActivity(intent);
	                    finish();
	                }else if(1 == PayCommonInfo.operaType) {
	                    startActivityForResult(intent, 11);
	                }
	        		break;
	        	// Reports the device error with the reader type appended, toasts and resets the
	        	// reader, then leaves the next step to parseDeviceInfoFailed; this case does not
	        	// call finish itself.
	        	case 10:
	        		ErrorReportUtils.reportError(ReadCardActivity.this, "DEVICE_ERROR", "READ_CARD", "0", Thread.currentThread().getStackTrace()[2], (String)msg.obj + ":" + mDeviceType);
	        		Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
	                DeviceUtils.resetDevice(mContext, mDeviceType);
	                PaymentUtil.getInstance().parseDeviceInfoFailed(ReadCardActivity.this);
	        		break;
	        	default:
	        		break;
	        	}
	        }
	    };
	    
	    /**
	     * Reached through message 6 once keys are in place; only the two Bluetooth families act,
	     * and other types ignore it.
	     */
	    private void readBluetoothDevice() {
	    	if ("1006".equals(mDeviceType) || "1004".equals(mDeviceType)) {
	    		newlandReadCard();
	    	} else if ("1007".equals(mDeviceType) || "1008".equals(mDeviceType)) {
	    		landiReadCard();
	    	}
	    }
	    
	    /**
	     * Runs on a worker thread for types "1003" and "1005". vectorType "01" does an IC-card
	     * read with the submit time minus its first two characters, DFBRandom, the amount and a
	     * transaction type derived from it; any other value swipes with DFBRandom and the amount
	     * as bytes. An exception leaves result null, which resultElvotro turns into message 10.
	     */
	    private void elvotroReadCard() {
	        JSONObject result = null;
	        LogUtil.d("cardRead", "读卡载体: "+PayCommonInfo.vectorType);
	        LogUtil.d("cardRead", "交易类型: "+DeviceUtils.getTransType(PayCommonInfo.transMoney));
	        try {
	            if("01".equals(PayCommonInfo.vectorType)) {
	                result = ElvotroControllerImpl.getInstance(mContext).readICCard(ToolUtils.getSubmitTime().substring(2),
	                        DFBRandom,PayCommonInfo.transMoney,DeviceUtils.getTransType(PayCommonInfo.transMoney));
	            } else {
	                result = ElvotroControllerImpl.getInstance(mContext).swipCard(DFBRandom,PayCommonInfo.transMoney.getBytes());
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        resultElvotro(result);
	    }
	    
	    /**
	     * 新大陆蓝牙刷卡
	     */
	    private void newlandReadCard() {
    		LogUtil.d("readcard", "开始读卡.."); 
			if("2".equals(AppConstants.PAY_TYPE)){//如果是城联，需要提示用户
				showDialog(ResourceUtil.getStringById(mContext, "R.string.put_card_on_induction_zone"), true);	
			}else{
				showDialog(ResourceUtil.getStringById(mContext, "R.string.device_connecting"), true);
			}
			// Connection and read run on a worker thread; initBlueHandlerCheck receives Bluetooth
			// setup failures, and a null device after connectDevice becomes message 10.
			new Thread(new Runnable() {
	
	            @Override
	            public void run() {
	            	BluetoothUtils.initNewlandBuletooth(mContext, NewlandControllerImpl.getInstance(), mDeviceBluetoothMac, initBlueHandlerCheck);
	                try{
	                    NewlandDeviceManager.connectDevice(NewlandControllerImpl.getInstance(), readHandler);
	                    if (ConnUtils.getDeviceManager().getDevice()!=null ) {
							if("2".equals(AppConstants.PAY_TYPE)){//判断是否是城联
							    // The terminal number is the user phone field with "8" appended;
							    // amount, time and terminal number go into cv48 for the later
							    // purchase write.
							    String terminalNo =new StringBuilder(String.valueOf(PayCommonInfo.userPhone)).append("8").toString();
							    
							    PayCommonInfo.cv48.put("dealNum", PayCommonInfo.transMoney);
							    PayCommonInfo.cv48.put("dealTime", PayCommonInfo. transTime);
							    
							    PayCommonInfo.cv48.put("terminalNo", terminalNo);
							    
							    QPCardModule icmodule = (QPCardModule) ConnUtils.getDeviceManager().getDevice().getStandardModule(ModuleType.COMMON_NCCARD);
								    String result = null;
								    
								    //城联余额查询
								    boolean isReadSuccess = false;//是否读取IC卡信息成功标识
								    // Each try calls purchasePrepar. A reply ending in "9000"
								    // yields the card deal number from characters 8 to 12 and the
								    // card random from 22 to 30, so it must be at least 30
								    // characters long; a reply of "-1" is the insufficient-balance
								    // case. Both end the loop and post message 0; null or other
								    // replies try again, and three misses post message 1.
								    for (int i = 0; i < 3; i++) {//最多循环查询三次
								    	result = NewlandDeviceManager.purchasePrepar(
										    icmodule,
										    PayCommonInfo.transMoney,
										    terminalNo
										    );
								    	if (result != null) {
								    		if(result.endsWith("9000")) {
								    			isReadSuccess = true;
								    			String cardDealNo = result.substring(8, 12);
								    			String cardRandom = result.substring(22, 30);//卡片产生的随机数
										        PayCommonInfo.cv48.put("cardDealNo", cardDealNo);
										        PayCommonInfo.cv48.put("random", cardRandom);
										        LogUtil.e("json", "cardDealNo = " + cardDealNo);
										        LogUtil.e("json", "cacardRandomrdNo = " + cardRandom);
										        ToolUtils.sendHandler(readHandler, "success", 0);
										        break;
									    	} else if ("-1".equals(result)) {//表示余额不足
									    		LogUtil.i("json", "城联一卡通,余额不足");
									    		isReadSuccess = true;
									    		ToolUtils.sendHandler(readHandler, "-1", 0);
									    		break;
									    	}
								    	}
								    }
								    if (!isReadSuccess) {
								    	ToolUtils.sendHandler(readHandler, "获取卡信息失败请重试", 1);
								    }
							}else{
								// Card flow: getCardCipher waits up to 60*1000 ms, that is 60
								// seconds, for the amount formatted by moneyFormatCent. IC data
								// arrives in onRequestOnline and swipe data in onSwipMagneticCard,
								// both passed to resultMe31, while errors and fallback finish
								// through message 4.
								NewlandDeviceManager.getCardCipher(
		    	                        NewlandControllerImpl.getInstance(),
		    	                        ToolUtils.moneyFormatCent(PayCommonInfo.transMoney),
		    	                        60*1000L,
		    	                        new SimpleTransferListener(NewlandControllerImpl.getInstance()) {
		    	                            @Override
												public void onError(EmvTransController controller, Exception exception) {
													super.onError(controller, exception);
													LogUtil.e(TAG, exception.getMessage());
													ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_bluetooth_pin_empty") , 4);												}
		    	                            @Override
		    	                            public void onFallback(EmvTransInfo context) throws Exception {
		    	                                super.onFallback(context);
		    	                                ToolUtils.sendHandler(readHandler, "IC卡读取失败" , 4);
		    	                            }
		    	
		    	                            @Override
		    	                            public void onRequestOnline(EmvTransController controller, EmvTransInfo context) throws Exception {
		    	                                super.onRequestOnline(controller, context);
		    	                                resultMe31(NewlandDeviceManager.getICDataInfo(NewlandControllerImpl.getInstance(), context));
		    	                            }
		    	
		    	                            @Override
		    	                            public void onEmvFinished(boolean isSuccess, EmvTransInfo context) throws Exception {
		    	                                super.onEmvFinished(isSuccess, context);
		    	                                LogUtil.e(TAG, "EMV success? " + isSuccess);
		    	                                LogUtil.e(TAG, "EMV errorCode: " + ISOUtils.hexdump(context.getErrorcode()));
		    	                                LogUtil.e(TAG, "EMV result " + context.getExecuteRslt());
		    	                                // A failed EMV run whose execute result is 255 shows
		    	                                // the interrupted-transaction text; other failures
		    	                                // close silently through message 4, and a successful
		    	                                // run posts nothing here.
		    	                                if (!isSuccess) {
		    	                                	if (context.getExecuteRslt().intValue() == 255) {
		    	                                		ToolUtils.sendHandler(readHandler, "交易中断" , 4);
													} else {
														ToolUtils.sendHandler(readHandler, null, 4);
													}
		    	                                }
		    	                            }
		    	
		    	                            @Override
		    	                            public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {
		    	                                super.onSwipMagneticCard(swipRslt, amt);
		    	                                resultMe31(NewlandDeviceManager.getSwipCardInfo(NewlandControllerImpl.getInstance(), swipRslt, amt));
		    	                            }
		    	                        }
		    	                );
							}
	                    } else {
	                    	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
	                    }
	                } catch (Exception e) {
	                	// DeviceRTException codes decide the outcome: 1003 closes silently, -101
	                	// shows the empty-PIN text, and everything else, including exceptions of
	                	// other types, is logged and reported as a communication failure through
	                	// message 10.
	                	DeviceRTException de = e instanceof DeviceRTException ? (DeviceRTException)e : null;
	                	LogUtil.e(TAG, de != null ? de.code+"" : e.toString());
	                	if (de != null && de.code == 1003) {
	                		ToolUtils.sendHandler(readHandler, null, 4);
	                	} else if (de != null && de.code == -101) {
	                		ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_bluetooth_pin_empty") , 4);
	                	} else {
	                		TraceLogUtil.logException(e.toString());
	                    	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
	                	}
	                }
	            }
	        }).start();
	    }
	    
	    /**
	     * Connects the Landi reader on a worker thread and asks for the card ciphertext for the
	     * amount; resultLandi maps the reply. A failed Bluetooth init becomes message 10, and a
	     * JSONException is only printed.
	     */
	    private void landiReadCard() {
	    	showDialog(ResourceUtil.getStringById(mContext, "R.string.device_connecting"), true);	
	    	final LandiMPOSBlock landi = LandiMPOSBlockImpl.getInstance(mContext);
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (BluetoothUtils.initLandiBuletooth(mContext, mDeviceBluetoothMac)) {
							JSONObject result = CardUtilsLandi.getCardCipher(landi, PayCommonInfo.transMoney);
					    	resultLandi(result);
						} else {
							ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
	    	
	    	
	    }
	    
	    /**
	     * Connects the Newland reader and reads keypad input with the prompt, length range and
	     * timeout. The answer goes back in the launching intent with result code 22: state "9000"
	     * plus the result when it is non-empty, else state "8E11". With no device connected,
	     * DeviceSelectActivity opens flagged errorDevice on request 22, whose result
	     * onActivityResult passes up.
	     */
	    private void newLandGetDataFromKeyboard(final String inStr, final int min, final int max, final int timeOut) {
	    	showDialog(ResourceUtil.getStringById(mContext, "R.string.device_connecting"), true);
	    	new Thread(new Runnable() {
	            @Override
	            public void run() {
                	BluetoothUtils.initNewlandBuletooth(mContext, NewlandControllerImpl.getInstance(), mDeviceBluetoothMac, initBlueHandlerCheck);
	                try{
	                    NewlandDeviceManager.connectDevice(NewlandControllerImpl.getInstance(), readHandler);
	                    if (ConnUtils.getDeviceManager().getDevice()!=null ) {
	                        String result = NewlandDeviceManager.getDataFromKeyboard(NewlandControllerImpl.getInstance(), inStr, min, max, timeOut);
	                        LogUtil.e("readCard", "empty: " + TextUtils.isEmpty(result));
	                        Intent intent = getIntent();
	                        if (!TextUtils.isEmpty(result)) {
	                        	intent.putExtra("state", "9000");
		                        intent.putExtra("result", result);
							} else {
								intent.putExtra("state", "8E11");
							}
	                        setResult(22, intent);
	            			finish();
	                    } else {
	                    	LogUtil.d("readcard", "蓝牙设备连接失败");
		                    Intent intent = new Intent(mContext, DeviceSelectActivity.class);
		                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    intent.putExtra("errorDevice", true);
		                    ((Activity) mContext).startActivityForResult(intent, 22);
	                    }
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	            }
	        }).start();
	    }
	    
	    /**
	     * Landi keypad input: the reader's own state and result are copied into the launching
	     * intent with result code 22, and a failed Bluetooth init opens DeviceSelectActivity as in
	     * the Newland path.
	     */
	    private void landiGetDataFromkeyboard(final String inStr, final int timeOut) {
	    	showDialog(ResourceUtil.getStringById(mContext, "R.string.device_connecting"));
	    	final LandiMPOSBlock landi = LandiMPOSBlockImpl.getInstance(mContext);
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (BluetoothUtils.initLandiBuletooth(mContext, mDeviceBluetoothMac)) {
							LogUtil.d("readcard", "蓝牙设备连接成功");
							JSONObject result = CardUtilsLandi.getDataFromKeyboard(landi, inStr, timeOut);
							LogUtil.e("readCard", "state: " + (result != null ? result.optString("state") : null));
							Intent intent = getIntent();
							intent.putExtra("state", result.optString("state"));
							intent.putExtra("result", result.optString("result"));
							setResult(22, intent);
		        			finish();
						} else {
							LogUtil.d("readcard", "蓝牙设备连接失败");
							Intent intent = new Intent(mContext, DeviceSelectActivity.class);
		                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    intent.putExtra("errorDevice", true);
		                    ((Activity) mContext).startActivityForResult(intent, 22);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
	    }
	    
	    /**
	     * Reads only the card number from the Landi reader and returns state and result with
	     * result code 19; a failed init goes to errorBluetoothDevice.
	     */
	    private void landiGetCardNo() {
	    	showDialog(ResourceUtil.getStringById(mContext, "R.string.device_connecting"));
	    	final LandiMPOSBlock landi = LandiMPOSBlockImpl.getInstance(mContext);
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (BluetoothUtils.initLandiBuletooth(mContext, mDeviceBluetoothMac)) {
							LogUtil.d("readcard", "蓝牙设备连接成功");
							JSONObject result = CardUtilsLandi.getCardNo(landi);
							LogUtil.e("readCard", "state: " + (result != null ? result.optString("state") : null));
							Intent intent = getIntent();
			                intent.putExtra("state", result.optString("state"));
			                intent.putExtra("result", result.optString("result"));
			                setResult(19, intent);
			                finish();
						} else {
		                    errorBluetoothDevice();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
	    }
	    
	    /**
	     * 新大陆蓝牙读取卡号
	     */
	    private void newlandGetCardNo() {
	    	showDialog(ResourceUtil.getStringById(mContext, "R.string.device_connecting"));	
			new Thread(new Runnable() {
	
	            @Override
	            public void run() {
	                // The two try blocks are independent: a connection exception opens
	                // DeviceSelectActivity through errorBluetoothDevice, and the second block
	                // still runs and checks for a device.
	                try{
	                	BluetoothUtils.initNewlandBuletooth(mContext, NewlandControllerImpl.getInstance(), mDeviceBluetoothMac, initBlueHandlerCheck);
	                    NewlandDeviceManager.connectDevice(NewlandControllerImpl.getInstance(), readHandler);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                	TraceLogUtil.logException(e.toString());
	                	errorBluetoothDevice();
	                }
	                try{
	                	if (ConnUtils.getDeviceManager().getDevice()!=null ) {
	                    		// getCardNo waits up to 60 seconds; the reader's state and result
	                    		// are passed through unchanged with result code 19.
	                    		JSONObject result = NewlandDeviceManager.getCardNo(
		    	                        NewlandControllerImpl.getInstance(),
		    	                        60*1000L
		    	                );	      
	                    		String state = result.optString("state");
		                        Intent intent = getIntent();
		                        intent.putExtra("state", state);
		                        intent.putExtra("result", result.optString("result"));
		                        setResult(19, intent);
		                        finish();
	                    } else {
	                        errorBluetoothDevice();
	                    }
	                } catch (Exception e) {
	                	e.printStackTrace();
	                	TraceLogUtil.logException(e.toString());
	                }
	            }
	        }).start();
	    }
	    
	    /**
	     * Opens device selection flagged errorDevice and getCardNo on request 19, so
	     * onActivityResult passes its result up; it is called from worker threads.
	     */
	    private void errorBluetoothDevice() {
	    	LogUtil.d("readcard", "蓝牙设备连接失败");
			Intent intent = new Intent(mContext, DeviceSelectActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("errorDevice", true);
            intent.putExtra("getCardNo", true);
            ((Activity) mContext).startActivityForResult(intent, 19);
	    }
	    
	    /**
	     * Runs on a worker thread for type "0002"; the swipe answers through asAcSwipeListener
	     * into setReadCardResult.
	     */
	    private void acReadCard() {
	    	ACHeadSetAPI mAcHeadSetAPI = ACHeadSetAPI.getInstance(this);
	    	mAcHeadSetAPI.swipeAC(asAcSwipeListener);
	    }
	    
	    /**
	     * Opens the headset connection, reads the card with the hex random, amount and submit
	     * time, and hands the JSON to resultSupPay; a JSONException leaves it null, which becomes
	     * the fixed 8100 message. A failed open calls handleHeadSet with false and posts message
	     * 10.
	     */
	    private void supPayReadCard() {
	        JSONObject result = null;
	            if(DovilaSDKInterface.handleHeadSet(mContext, true)){
	                try {
	                    result = ReadCardSupPay.getInstance(mContext).ReadCardCipher(random, PayCommonInfo.transMoney,ToolUtils.getSubmitTime());
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	                resultSupPay(result);
	            }else{
	                DovilaSDKInterface.handleHeadSet(mContext, false);
	                ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
	            }
	    }
	    
	    private SwipeResultInterface asAcSwipeListener = new SwipeResultInterface() {
			
			@Override
			public void onSwiperResult(String result) {
				setReadCardResult(result);
			}
		};
	    
	    /**
	     * Shared tail for headset readers that answer with a JSON string. On state "9000" a
	     * non-empty random from the reader first replaces the generated one, so
	     * buildPayCommonInfoFromDevice stores the reader's value. Any other state, a null or
	     * malformed string, or an exception from these calls becomes message 10.
	     */
	    private void setReadCardResult(String result) {
	        JSONObject data = null;
	        try {
	            data = new JSONObject(result);
	            if ("9000".equals(data.optString("state"))) {
	            	if (!TextUtils.isEmpty(data.optString("random"))) {
	            		random = data.optString("random");
					}
	            	DeviceUtils.buildPayCommonInfoFromDevice(mContext, mDeviceType, random, data);
	                // The PIN screen answers on request 10, whose handler calls submit; without a
	                // soft keyboard nothing is submitted here and the screen finishes.
	                if (isSoftKeyboard) {
	                    Intent intent = new Intent(this, SecretInputActivity.class);
	                    startActivityForResult(intent, 10);
	                } else {
	                    finish();
	                }
	            } else {
	            	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
	        }
	    }
	    
	    /**
	     * Sends one command made of a fixed hex prefix and the 16-character random, initialising
	     * the headset only when no serial is known yet. The last four characters of the reply are
	     * taken as the state; any exception, including one from a null or short reply, calls
	     * setReadCardResult(null), which posts message 10.
	     */
	    private void dovilaSwipeCard() {
	        try {
	            HeadSetAPI headSetAPI = HeadSetAPI.getInstance();
	            String sn = HeadSetAPI.SN;
	            if (sn == null) {
	            	headSetAPI.init(mContext);
	            }
	            String apdu="F0D0000110"+random;
	            String result = headSetAPI.sendApdu(apdu);
	            // The reply is TLV hex in this order: C0 serial, C1 enciphered track, C2 random, C3 read type, then the status word.
	            TLVTools tlv = new TLVTools(result);
	            setReadCardResult(new JSONObject().put("sn", tlv.getTLV("C0")).put("mData", tlv.getTLV("C1")).put("random", tlv.getTLV("C2"))
	            		.put("type", tlv.getTLV("C3")).put("state", result.substring(result.length() - 4)).toString());
	        } catch (Exception e) {
	            setReadCardResult(null);
	        }
	    }
	    
	    /**
	     * initSwiper registers the callback before swipe() starts the read, and the callback's
	     * JSON string goes to setReadCardResult.
	     */
	    private void BBPOSSwipeCard() {
	    	BBPOSSwiperHeadSetAPI mBBPOSSwiperHeadSetAPI = BBPOSSwiperHeadSetAPI.getInstance(this);
	        mBBPOSSwiperHeadSetAPI.initSwiper(new SwipeResultInterface() {
				
				@Override
				public void onSwiperResult(String result) {
					setReadCardResult(result);
					
				}
			});
	        mBBPOSSwiperHeadSetAPI.swipe();
	    }
	    
	    /**
	     * Runs on the calling thread; the reader's callback string goes to setReadCardResult.
	     */
	    private void fenvetixSwipeCard() {
	    	FenvetixManager.getInstance(this).swipe(new SwipeResultInterface() {
				
				@Override
				public void onSwiperResult(String result) {
					setReadCardResult(result);
				}
			});
	    }
	    
	    /**
	     * Maps a Newland reply: "9000" stores the card data and posts 0; "1003", "1004" and "1006"
	     * close silently; "1007" closes with the empty-PIN text; any other state posts 2, which
	     * runs newlandReadCard again, so an unlisted state repeats the read. A null reply posts 1
	     * with the empty-PIN text.
	     */
	    private void resultMe31(JSONObject result) {
	        if(result != null) {
	            String state = result.optString("state");
	            LogUtil.e(TAG, "result:" + result);
	            if (state.equals("9000")) {
	            	DeviceUtils.buildPayCommonInfoFromDevice(mContext, mDeviceType, random, result);
	                ToolUtils.sendHandler(readHandler, null, 0);
	            } else if (state.equals("1003") || state.equals("1004") || state.equals("1006")) {
	                ToolUtils.sendHandler(readHandler, null, 4);
	            } else if (state.equals("1007")) {
	            	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_bluetooth_pin_empty") , 4);
	            } else {
	                ToolUtils.sendHandler(readHandler, null, 2);
	            }
	        } else {
	            LogUtil.e(TAG, "result null");
	            ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_bluetooth_pin_empty") , 1);
	        }
	    }
	    
	    /**
	     * Maps a Landi reply: "9000" stores the card data and posts 0, "8E11" closes silently,
	     * "0003" and "8E10" close with the empty-PIN text, and any other state closes with the
	     * connection-failure text followed by the state in brackets. A null reply posts 1.
	     */
	    private void resultLandi(JSONObject result) {
	        if(result != null) {
	            String state = result.optString("state");
	            if (state.equals("9000")) {
	            	DeviceUtils.buildPayCommonInfoFromDevice(mContext, mDeviceType, random, result);
	                ToolUtils.sendHandler(readHandler, null, 0);
	            } else if (state.equals("8E11")) {
	            	ToolUtils.sendHandler(readHandler, null, 4);
	            } else if (state.equals("0003") || state.equals("8E10")){
	            	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_bluetooth_pin_empty") , 4);
	            } else {
	            	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.connect_bluetooth_device_failed") + "(" + state + ")", 4);
	            }
	        } else {
	            LogUtil.e(TAG, "result null");
	            ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_bluetooth_pin_empty") , 1);
	        }
	    }
	    
	    /**
	     * Maps the headset reply: "9000" stores the card data, "8005" and "8006" close silently,
	     * "8004" and "8027" ask the user to retry, and other states show a contact-support text
	     * with the state in brackets.
	     */
	    private void resultSupPay(JSONObject result) {
	        if(result != null) {
	            String state = result.optString("state");
	            LogUtil.e(TAG, "result:" + result);
	            if (state.equals("9000")) {
	            	DeviceUtils.buildPayCommonInfoFromDevice(mContext, mDeviceType, random, result);
	                ToolUtils.sendHandler(readHandler, null, 0);
	            } else if (state.equals("8005") || state.equals("8006")) {
	            	ToolUtils.sendHandler(readHandler, null, 4);
	            } else if (state.equals("8004") || state.equals("8027")){
	                ToolUtils.sendHandler(readHandler, "刷卡超时,请重试(" + state + ")", 4);
	            } else {
	            	ToolUtils.sendHandler(readHandler, "其它错误,请联系客服(" + state + ")", 4);
	            }
	        } else {
	            ToolUtils.sendHandler(readHandler, "其它错误,请联系客服(8100)", 4);
	        }
	    }
	    
	    /**
	     * Unlike the other mappers this passes the hex form of DFBRandom to
	     * buildPayCommonInfoFromDevice instead of random. "9001" and unlisted states are device
	     * errors through message 10, "9002" closes silently and "9003" shows the empty-IC-card
	     * text.
	     */
	    private void resultElvotro(JSONObject result) {
	        String state = result != null ? result.optString("state") : "";
	        LogUtil.e(TAG, "result:" + result);
	        if (state.equals("9000")) {
	        	DeviceUtils.buildPayCommonInfoFromDevice(mContext, mDeviceType, SecurityUtil.hexEncode(DFBRandom).toUpperCase(), result);
	            ToolUtils.sendHandler(readHandler, null, 0);
	        } else if (state.equals("9001")) {
	        	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
	        } else if (state.equals("9002")) {
	        	ToolUtils.sendHandler(readHandler, null, 4);
	        } else if (state.equals("9003")) {
	        	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.ic_card_empty"), 4);
	        } else {
	        	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
	        }
	    }
	    
	    /**
	     * Back acts like the title-bar button: message 4 for every type except "0002", where the
	     * press is ignored and the activity stays open.
	     */
	    @Override
	    public void onBackPressed() {
	    	if (!PayCommonInfo.deviceType.equals("0002")) {
	    		ToolUtils.sendHandler(readHandler, null, 4);
	    	}
	    }
	    
	    /**
	     * Builds the check-in message; text containing ERROR, or an exception while posting, goes
	     * to message 1. With isKeyForSign unset the message is posted to NEW_PAYMENT_SERVER, and
	     * on respCode "0000" the batch number is saved before signInResult loads keys; other
	     * codes, a null parse and network errors report the error and finish through message 7.
	     * With isKeyForSign set the network step is skipped.
	     */
	    private void checkIn() {
	        String message = MessageRequestUtil.getIntance(this).buildCheckinMessage();
	        RequestListener checkinListener = new RequestListener() {

	            @Override
	            public void onSuccess(String response , String url , int actionId ) {
	                dismissDialog();
	                Map<String, Object> message = MessageRequestUtil.getIntance(ReadCardActivity.this).parseResponse(response);
	                if (message != null) {
	                    LogUtil.d(TAG + "设备签到结果 response : ", message.toString());
	                    if ("0000".equals((String)message.get("respCode"))) {
	                        PayCommonInfo.setBatchNo((String)message.get("batchNo"));//保存批次号
	                        signInResult();
	                    } else {
	                        ErrorReportUtils.reportError(ReadCardActivity.this, "DATA_ERROR", "CHECK_IN", "0", Thread.currentThread().getStackTrace()[2], (String)message
	                                .get("respCodeDes") + "(" + (String)message.get("respCode") + ")");
	                        ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.checking_error") + SystemUtil.toastResult(message) , 7);
	                    }
	                } else {
	                    ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.checking_error") , 7);
	                }
	            }
	            
	            @Override
	            public void onError(String message , String url , int actionId ) {
	                LogUtil.d(TAG + " onError: ", message);
	                ErrorReportUtils.reportError(ReadCardActivity.this, "NET_ERROR", "CHECK_IN", "0", Thread.currentThread().getStackTrace()[2], "网络连接失败");
	                ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.network_error") , 7);
	            }
	            
	            @Override
	            public void onRequest() {
	                showDialog(ResourceUtil.getStringById(mContext, "R.string.checking"));
	            }
	        };
	        try {
	        	if (message.contains("ERROR")) {
	        		ToolUtils.sendHandler(readHandler, message, 1);
				} else {
					if (!PaymentApp.isKeyForSign) {
						RequestManager.getInstance().post(RequestUrls.NEW_PAYMENT_SERVER, message, checkinListener, 0);
					} else {
						signInResult();
					}
				}
	        } catch (Exception e) {
	            ToolUtils.sendHandler(readHandler, message, 1);
	        }
	    }
	    
	    /**
	     * Loads the check-in keys and their check values from MessagePackeManager into the reader.
	     * For Newland a true result posts 6 to start reading and false posts 7; the Landi call
	     * receives readHandler, so its next step comes from CardUtilsLandi. Other types do nothing
	     * here.
	     */
	    private void signInResult() {
	    	if ("1006".equals(mDeviceType) || "1004".equals(mDeviceType)) {
	    		if (NewlandDeviceManager.signIn(NewlandControllerImpl.getInstance(),
	                        MessagePackeManager.CheckInPIK,
	                        MessagePackeManager.CheckInSK,
	                        MessagePackeManager.CheckInMAK,
	                        MessagePackeManager.CheckInPIKKCV,
	                        MessagePackeManager.CheckInSKKCV,
	                        MessagePackeManager.CheckInMAKKCV)) {
	
	        		ToolUtils.sendHandler(readHandler, null, 6);
	            } else {
	            	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.checking_error") , 7);
	            }
	    	} else if ("1007".equals(mDeviceType) || "1008".equals(mDeviceType)) {
	    		CardUtilsLandi.signIn(mContext, readHandler,
	    				MessagePackeManager.CheckInPIK,
	                    MessagePackeManager.CheckInSK,
	                    MessagePackeManager.CheckInMAK,
	                    MessagePackeManager.CheckInPIKKCV,
	                    MessagePackeManager.CheckInSKKCV,
	                    MessagePackeManager.CheckInMAKKCV);
	    	}  
	    }
	    
	    /**
	     * Connects the Newland reader on a worker thread, stores its SN and, from getCSN, its PN
	     * in PayCommonInfo, then posts 3 for check-in; a missing device or any exception becomes
	     * message 10.
	     */
	    private void getNewlandPnAndSn() {
	    	LogUtil.d("readcard", "获取PN和SN");
	    	new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	BluetoothUtils.initNewlandBuletooth(mContext, NewlandControllerImpl.getInstance(), mDeviceBluetoothMac, initBlueHandlerCheck);
	                try {
	                	NewlandDeviceManager.connectDevice(NewlandControllerImpl.getInstance(), readHandler);
						if (ConnUtils.getDeviceManager().getDevice() != null) {
	                        PayCommonInfo.setSN(NewlandControllerImpl.getInstance().getDeviceInfo().getSN());
	                        PayCommonInfo.setPN(NewlandControllerImpl.getInstance().getDeviceInfo().getCSN());
	                        LogUtil.d("readcard SN ", PayCommonInfo.sn);
	                        LogUtil.d("readcard PN ", PayCommonInfo.pn);
	                        ToolUtils.sendHandler(readHandler, null, 3);
	                    } else {
	                    	LogUtil.d("readcard", "蓝牙设备连接失败");
	                        ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
	                    }
	                } catch (Exception e) {
	                	LogUtil.e("readcard", "异常:蓝牙设备连接失败");
	                	TraceLogUtil.logException(e.toString());
	                    e.printStackTrace();
	                	ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
	                }
	            }
	        }).start();
	    }
	    
	    /**
	     * Landi counterpart: only a device-info map whose STATE is "9000" counts, with PN taken
	     * from C_SN and SN from D_SN before posting 3. A null map, another state or a failed
	     * Bluetooth init is logged and reported as message 10.
	     */
	    private void getLandiPnAndSn() {
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (BluetoothUtils.initLandiBuletooth(mContext, mDeviceBluetoothMac)) {
						Map<String, String> resultMap = LandiMPOSBlockImpl.getInstance(mContext).getDeviceInfo();
						
						if (resultMap == null) {
							LogUtil.e("readcard", "resultMap is null");
						}
						
						if (resultMap != null && !"9000".equals(resultMap.get("STATE"))) {
							LogUtil.e("readcard", "resultMap not is 9000");
						}
						
						if (resultMap != null && "9000".equals(resultMap.get("STATE"))) {
							PayCommonInfo.setPN(resultMap.get("C_SN"));
							PayCommonInfo.setSN(resultMap.get("D_SN"));
							ToolUtils.sendHandler(readHandler, null, 3);
						} else {
			            	LogUtil.d("readcard", "蓝牙设备连接失败");
			                ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
			            }
					} else {
						LogUtil.d("readcard", "蓝牙设备初始化失败");
						ToolUtils.sendHandler(readHandler, ResourceUtil.getStringById(mContext, "R.string.equipment_communication_failed") , 10);
					}
				}
			}).start();
	    }
	    
	    /**
	     * Registered with DeviceUtils in onCreate; only removal of the reader is acted on.
	     */
	    private DeviceChangeListener deviceChangeListener = new DeviceChangeListener() {

	        @Override
	        public void onDeviceChanged(boolean hasDevice) {
	            //设备拔出时释放音频
	            if(!hasDevice) {
	                ToolUtils.sendHandler(readHandler, null, 5);
	            }
	        }
	    };
	    
	    /**
	     * Passed to each initNewlandBuletooth call; what 0 shows the text in obj and finishes, and
	     * other codes are ignored. As a field initialiser it is bound to the main thread's looper.
	     */
	    Handler initBlueHandlerCheck = new Handler() {

	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == 0) {
	                showToast((String)msg.obj);
	                finish();
	            }
	        }
	    };
}
