/*
 * Drives a card reader over a communication channel by running all device I/O on one background
 * HandlerThread and delivering results on the Android main thread. Public methods run on the
 * caller's thread: each stores the listener for its operation in a field and posts a Message,
 * keyed by a DeviceHandler code, to workHandler. DeviceHandler then calls the
 * CommunicationManagerBase and posts either a listener callback or one of the abstract hooks back
 * through mainHandler. For request/response exchanges, CommCallback receives the manager's events
 * and forwards them to onDataReceived, onSendComplete, onTimeout2, onFailure and onProgressUpdate
 * on the main thread. init must run before any call that posts to workHandler, and openDevice or
 * openDeviceWithMode must choose communicationManager before exchanges can succeed. Each listener
 * field holds only the latest listener registered, so a second call of the same operation replaces
 * the earlier callback.
 */
package com.landicorp.mpos.reader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReaderListeners.*;
import com.landicorp.mpos.reader.model.MPosContext;
import com.landicorp.mpos.reader.model.MPosResultCode;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备通信基类，在工作线程中收发数据，并在主线程回调结果
 */
public abstract class AbstractDeviceReader {
	/**
	 * Tag for the debug-only hex dumps written by CommCallback.onReceive and by the MSG_EXCHANGE
	 * and MSG_SEND branches.
	 */
	private static final String LOG_TAG = "AbstractReader";
	protected static final long ZERO_TIME = 0;

	/**
	 * Default exchange timeout in milliseconds, 20000 for the 20 seconds named on
	 * dispatchRequest(Command). It is static, so it is shared by every reader instance.
	 */
	private static int exchangeTimeout = 20000;

	/**
	 * Listener fields are filled by the public method that starts an operation and read when its
	 * result arrives. In this class only openDeviceListener, closeDeviceListener, sendListener and
	 * cancelTradeListener are assigned; the rest are protected so subclasses can set and call
	 * them.
	 */
	protected OpenDeviceListener openDeviceListener;
	protected CloseDeviceListener closeDeviceListener;
	protected ResetDeviceListener resetDeviceListener;
	protected SendListener sendListener;
	protected GetDeviceCapabilityListener getDeviceCapabilityListener;
	protected GetDateTimeListener getDateTimeListener;
	protected SetDateTimeListener setDateTimeListener;
	protected GetDeviceInfoListener getDeviceInfoListener;
	protected SetTerminalInfoListener setTerminalInfoListener;
	protected TestCommunicationLinkListener testCommunicationLinkListener;
	protected CheckICCardOnListener checkICCardOnListener;
	protected WaitingCardListener waitingCardListener;
	protected WaitingCardUnplugListener waitingCardUnplugListener;
	protected PowerUpICCardListener powerUpICCardListener;
	protected PowerDownICCardListener powerDownICCardListener;
	protected SendAPDUListener sendAPDUListener;
	protected ClearScreenAndBackLightOffListener clearScreenAndBackLightOffListener;
	protected SetBackLightLevelListener setBackLightLevelListener;
	protected BackLightOffListener backLightOffListener;
	protected BackLightOnListener backLightOnListener;
	protected ClearScreenListener clearScreenListener;
	protected DisplayLinesListener displayLinesListener;
	protected BeepListener beepListener;
	protected LightOnListener lightOnListener;
	protected LightOffListener lightOffListener;
	protected GetDeviceElectricityListener getDeviceElectricityListener;
	protected PrintListener printListener;
	protected WriteReversalListener writeReversalListener;
	protected ReadReversalListener readReversalListener;
	protected ClearReversalListener clearReversalListener;
	protected AddAidListener addAidListener;
	protected ClearAidsListener clearAidsListener;
	protected DeleteAidListener deleteAidListener;
	protected RequestRSAPinListener requestRSAPinListener;
	protected LoadX509CrtListener loadX509CrtListener;
	protected AddPubKeyListener addPubKeyListener;
	protected ClearPubKeysListener clearPubKeysListener;
	protected DeletePubKeyListener deletePubKeyListener;
	protected SetTLVListener setTLVListener;
	protected ConfigDolListener configDolListener;
	protected GetDolDataListener getDolDataListener;
	protected StartEmvTradeListener startEmvTradeListener;
	protected FinalSelectListener finalSelectListener;
	protected EMVProcessListener emvProcessListener;
	protected EMVContinueTradeListener emvContinueTradeListener;
	protected EMVCompleteListener emvCompleteListener;
	protected EMVStopListener emvStopListener;
	protected LoadPinKeyListener loadPinKeyListener;
	protected LoadMacKeyListener loadMacKeyListener;
	protected LoadTrackKeyListener loadTrackKeyListener;
	protected WaitForInputDataListener waitForInputDataListener;
	protected LoadSessionKeyListener loadSessionKeyListener;
	protected CalcMacListener calcMacListener;
	protected InputPinListener inputPinListener;
	protected GetTrackDataCipherListener getTrackDataCipherListener;
	protected GetTrackDataPlainListener getTrackDataPlainListener;
	protected GetPANCipherListener getPANCipherListener;
	protected GetPANListener getPANListener;
	protected QuerryKeyInfoListener querryKeyInfoListener;
	protected AcquireTerminalAuthenDataListener acquireTerminalAuthenDataListener;
	protected DispatchServerAuthenDataListener dispatchServerAuthenDataListener;
	protected AcquireKeyLoadRequestDataListener acquireKeyLoadRequestDataListener;
	protected UpdateMasterKeyListener updateMasterKeyListener;
	protected EnterFirmwareUpdateModeListener enterFirmwareUpdateModeListener;
	protected GetDeviceKeyBoardListener getDeviceKeyBoardListener;
	protected SetUserDataListener setUserDataListener;
	protected GetUserDataListener getUserDataListener;
	protected GetTaximeterDataListener getTaximeterDataListener;
	protected LoadMasterKeyListener loadMasterKeyListener;
	protected QpbocStartListener qpbocStartListener;
	protected ReadOfflineFlowListener readOfflineFlowListener;
	protected GetOfflineFlowNumListener getOfflineFlowNumListener;
	protected DeleteOfflineFlowListener deleteOfflineFlowListener;
	protected DeleteAllOfflineFlowListener deleteAllOfflineFlowListener;
	protected CancelTradeListener cancelTradeListener;
	protected CreateKeyPairListtener createKeyPairListener;
	protected GetCipherDataListener getCipherDataListener;

	/**
	 * Chosen per device channel by openDevice or openDeviceWithMode and null until then. Every
	 * worker branch checks it: open reports openFail, exchange reports failure 16, send reports
	 * sendFail(16), and close, download and cancel do nothing.
	 */
	private CommunicationManagerBase communicationManager;
	/**
	 * Created in init and handed to exchangeData and to the duplex openDevice, so those events
	 * come back through CommCallback.
	 */
	private CommCallback commCallback;
	private Context context;
	/**
	 * Hosts the looper that workHandler runs on. workHandler and mainHandler are null before init,
	 * and release sets them back to null.
	 */
	private HandlerThread handlerThread = null;
	private Handler workHandler = null;
	private Handler mainHandler = null;
	/**
	 * Reset to zero by init. This class itself only reaches it through its private accessors.
	 */
	protected long startTime = 0;

	/**
	 * 超时处理接口
	 */
	protected abstract void onTimeout2();

	/**
	 * 失败处理接口
	 *
	 * @param arg0
	 *            return code
	 */
	protected abstract void onFailure(int arg0);

	/**
	 * 数据接收接口
	 *
	 * @param arg0
	 *            data
	 */
	protected abstract void onDataReceived(byte[] arg0);

	/**
	 * 获取解析器状态
	 *
	 * @return 状态值
	 *
	 * @see {@link ReaderCommands}
	 */
	protected abstract ReaderCommands getReaderState();

	/**
	 * 通信进度接口，用于大数据通信，比如应用升级通知
	 */
	protected abstract void onProgressUpdate();

	/**
	 * 通信基本事件的处理类
	 *
	 */
	private final class CommCallback implements CommunicationCallBack {

		/**
		 * Reads mainHandler into a local once, so a release that nulls the field between the check
		 * and the post cannot cause a NullPointerException. Events that arrive after release are
		 * dropped.
		 */
		private void postMain(Runnable r) {
			Handler h = mainHandler;
			if (h != null)
				h.post(r);
		}

		@Override
		public final void onError(final int errorCode, final String arg1) {
			// Error codes 12 and 13 are logged in debug mode but never reach onFailure. Every
			// other code is posted to onFailure on the main thread.
			if (debugEnabled)
				Log.e("arg0==", errorCode + "");

			// 错误码 12、13 不回调失败
			if (errorCode != 12 && errorCode != 13)
				postMain(new Runnable() {

					@Override
					public void run() {
						onFailure(errorCode);
					}
				});

		}

		@Override
		public final void onProgress(final byte[] data) {
			// The progress bytes are not passed on; the event only triggers onProgressUpdate.
			postMain(new Runnable() {

				@Override
				public void run() {
					onProgressUpdate();
				}
			});

		}

		@Override
		public final void onReceive(final byte[] data) {

			// The same array reference that is logged here is later handed to onDataReceived on
			// the main thread.
			if (debugEnabled)
				Log.d(LOG_TAG, "Recv Data from M35:" + StringUtil.bytesToHexString(data, data.length));

			postMain(new Runnable() {

				@Override
				public void run() {
					onDataReceived(data);

				}
			});

		}

		@Override
		public final void onSendOK() {

			postMain(new Runnable() {

				@Override
				public void run() {
					// Turns the manager's send acknowledgement into the subclass hook
					// onSendComplete on the main thread.
					onSendComplete();
				}
			});

		}

		@Override
		public final void onTimeout() {
			postMain(new Runnable() {

				@Override
				public void run() {
					// The hook is called onTimeout2 because an unqualified call to onTimeout here
					// would resolve to this inner method itself rather than to the outer class.
					onTimeout2();
				}
			});

		}

	}

	/**
	 * 工作线程消息处理
	 *
	 */
	private final class DeviceHandler extends Handler {
		/**
		 * Consecutive codes from 0 to 6 used as Message.what. A new code must get its own value,
		 * and the callers must use these constants.
		 */
		public static final int MSG_OPEN = 0;
		public static final int MSG_CLOSE = MSG_OPEN + 1;
		public static final int MSG_EXCHANGE = MSG_CLOSE + 1;
		public static final int MSG_DOWNLOAD = MSG_EXCHANGE + 1;
		public static final int MSG_CANCEL = MSG_DOWNLOAD + 1;
		public static final int MSG_DUPLEX_OPEN = MSG_CANCEL + 1;
		public static final int MSG_SEND = MSG_DUPLEX_OPEN + 1;

		public DeviceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on handlerThread, so requests are handled one at a time in the order they were
		 * posted. Results always go back through mainHandler.
		 */
		@Override
		public final void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_OPEN:
				// Reached when openDevice got a null DeviceInfo and no manager was chosen earlier.
				// The open fails without touching the channel.
				if (communicationManager == null) {
					if (openDeviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openDeviceListener.openFail();
							}
						});
					}
				} else {
					// Master-slave open passes only the identifier, with no callback. A return of
					// 0 means success and any other value means openFail.
					if (communicationManager.openDevice((String) msg.obj) == 0) {
						if (openDeviceListener != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									openDeviceListener.openSucc();
								}
							});

						}
					} else {
						if (openDeviceListener != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									openDeviceListener.openFail();
								}
							});
						}
					}
				}
				break;
			case MSG_CLOSE:
				if (communicationManager != null) {
					communicationManager.closeDevice();
				}
				// closeSucc is posted even when no manager exists, so any registered close
				// listener always hears success.
				if (closeDeviceListener != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							closeDeviceListener.closeSucc();
						}
					});;
				break;
			case MSG_EXCHANGE:
				// The list is turned into an array only for the debug log; exchangeData still
				// receives the original list.
				byte[] data = com.landicorp.robert.comm.util.StringUtil.ByteList2byteArray((List<java.lang.Byte>) msg.obj);
				if (debugEnabled)
					Log.d(LOG_TAG, "Send Data 2 M35:" + StringUtil.bytesToHexString(data, data.length));
				if (communicationManager == null) {
					// With no device opened, the request fails at once with code 16 on the main
					// thread.
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							MPosResultCode.getDescription(16);
							onFailure(16);
						}
					});
				} else {
					// msg.arg1 carries the timeout. A nonzero return fails with 18 right away. On
					// 0 the reply, timeout or error arrives later through commCallback.
					if (communicationManager != null && communicationManager.exchangeData((List<java.lang.Byte>) msg.obj, msg.arg1, commCallback) != 0) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								MPosResultCode.getDescription(18);
								onFailure(18);
							}
						});
					}
				}
				break;
			case MSG_DOWNLOAD:
				// The path travels in the Bundle and the DownloadCallback in obj. Without a
				// manager, nothing is reported to the callback.
				String filepath = msg.getData().getString("filepath");
				if (communicationManager != null)
					communicationManager.downLoad(filepath, (DownloadCallback) msg.obj);
				break;
			case MSG_CANCEL:
				if (communicationManager != null)
					communicationManager.cancelExchange();
				break;
			case MSG_DUPLEX_OPEN:

				if (communicationManager == null) {
					if (openDeviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openDeviceListener.openFail();
							}
						});
					}
				} else {
					// Duplex open registers commCallback with MODE_DUPLEX, so data from the device
					// goes through CommCallback from the moment it opens.
					if (communicationManager.openDevice((String) msg.obj, commCallback, CommunicationMode.MODE_DUPLEX) == 0) {
						if (openDeviceListener != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									openDeviceListener.openSucc();
								}
							});

						}
					} else {
						if (openDeviceListener != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									openDeviceListener.openFail();
								}
							});
						}
					}
				}
				break;

			case MSG_SEND:
				// Unlike MSG_EXCHANGE, this branch calls exchangeData without a callback. sendSucc
				// and sendFail(18) reflect only its return code, and 16 means no manager was
				// chosen.
				byte[] sendData = com.landicorp.robert.comm.util.StringUtil.ByteList2byteArray((List<java.lang.Byte>) msg.obj);
				if (debugEnabled)
					Log.d(LOG_TAG, "Send Data 2 M35:" + StringUtil.bytesToHexString(sendData, sendData.length));
				if (communicationManager == null) {
					if (sendListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								sendListener.sendFail(16);
							}
						});
					}
				} else {
					if (communicationManager.exchangeData((List<java.lang.Byte>) msg.obj, msg.arg1) == 0) {
						if (sendListener != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									sendListener.sendSucc();
								}
							});
						}
					} else {
						if (sendListener != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									sendListener.sendFail(18);
								}
							});
						}

					}
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Does nothing. init must be called before opening, sending or closing.
	 */
	public AbstractDeviceReader() {
	}

	/**
	 * 初始化
	 *
	 * @param arg0
	 *            Context
	 */
	public synchronized void init(Context arg0) {
		this.context = arg0;
		// The thread must be started before getLooper, because HandlerThread.getLooper returns
		// null for a thread that is not running.
		handlerThread = new HandlerThread("CommunicationWithDeviceThread");
		handlerThread.start();
		commCallback = new CommCallback();
		workHandler = new DeviceHandler(handlerThread.getLooper());
		mainHandler = new Handler(Looper.getMainLooper());
		startTime = 0;
		// Also hands the context to MPosContext for code outside this class.
		MPosContext.setContext(arg0);
	}

	/**
	 *
	 * 设备注销
	 */
	public synchronized void release() {
		// Quitting the looper discards pending messages. Call init again before openDevice,
		// closeDevice, sendData or dispatchRequest, because they use workHandler without a null
		// check.
		handlerThread.getLooper().quit();
		workHandler = null;
		mainHandler = null;
		context = null;
	}

	/**
	 * Read on the worker thread and by CommCallback to decide whether to log hex dumps.
	 */
	protected boolean debugEnabled = false;

	public void setDebugEnabled(boolean debug) {
		debugEnabled = debug;
		// Also switches the BluetoothLog output of the communication library.
		BluetoothLog.setEnabled(debug);
	}

	/**
	 * 搜索设备
	 */
	public synchronized void searchDevices(DeviceSearchListener deviceSearchListener, boolean searchAudio, boolean searchRs232Port, long timeoutMillis) {
		// Uses the context stored by init, so it passes null if init has not been called.
		CommunicationManagerBase.searchDevices(deviceSearchListener, searchAudio, searchRs232Port, timeoutMillis, context);
	}

	/**
	 * 停止搜索设备
	 */
	public synchronized void stopSearch() {
		CommunicationManagerBase.stopSearchDevices();
	}

	/**
	 * 中断打开动作，只有在尝试执行打开设备时才会生效，比如蓝牙方式的连接阶段 !重要的前提是，此方法执行后，打开设备返回值必须忽略
	 */
	public void breakOpen() {
		// Not synchronized and not posted to the worker, so it can interrupt an open that is
		// blocking handlerThread. As noted above, the open's result must then be ignored.
		if (communicationManager != null) {
			communicationManager.breakOpenProcess();
		}
	}

	/**
	 * 打开设备
	 *
	 * @param dev
	 *            @see {@link DeviceInfo}
	 * @param r
	 *            @see {@link OpenDeviceListener}
	 */
	public synchronized void openDevice(DeviceInfo dev, OpenDeviceListener r) {
		this.openDeviceListener = r;
		Message message = Message.obtain();
		message.what = DeviceHandler.MSG_OPEN;
		if (dev != null) {
			// The manager is chosen here on the caller's thread, before the worker runs. If dev is
			// null, the previous manager stays and obj is null, so the worker either fails or
			// opens a null identifier.
			communicationManager = CommunicationManagerBase.getInstance(dev.getDevChannel(), context);
			message.obj = dev.getIdentifier();
		}
		workHandler.sendMessage(message);
	}

	/**
	 * 打开设备---扩展升级接口，支持duplex
	 *
	 * @param mode
	 *            @see {@link CommunicationMode}
	 * @param dev
	 *            @see {@link DeviceInfo}
	 * @param r
	 *            @see {@link OpenDeviceListener}
	 */
	public synchronized void openDeviceWithMode(CommunicationMode mode, DeviceInfo dev, OpenDeviceListener r) {
		this.openDeviceListener = r;
		Message message = Message.obtain();
		// Message.obtain starts with what set to 0, which equals MSG_OPEN. Any mode other than the
		// two named here therefore opens in master-slave form.
		if (CommunicationMode.MODE_MASTERSLAVE == mode) {
			message.what = DeviceHandler.MSG_OPEN;
		} else if (CommunicationMode.MODE_DUPLEX == mode) {
			message.what = DeviceHandler.MSG_DUPLEX_OPEN;
		}
		if (dev != null) {
			communicationManager = CommunicationManagerBase.getInstance(dev.getDevChannel(), context);
			message.obj = dev.getIdentifier();
		}
		workHandler.sendMessage(message);
	}

	/**
	 * 获取设备连接状态，执行openDevice后底层异步建链，必须通过监听OpenDeviceListener判断打开设备最终结果 否则请通过要职方法判断
	 *
	 * @return 连接状态 true，表示已连接 false，表示尚未连接
	 */
	public boolean isConnected() {
		// Asks the manager directly on the caller's thread, not through the worker queue.
		return (communicationManager == null) ? false : communicationManager.isConnected();
	}

	public synchronized void connect(Context arg0, DeviceInfo dev, OpenDeviceListener r) {
		// Each call runs init again and so starts a new worker thread before opening.
		this.init(arg0);
		openDevice(dev, r);
	}

	/**
	 * 关闭设备
	 *
	 * @param r
	 *            @see {@link CloseDeviceListener}
	 */
	public synchronized void closeDevice(CloseDeviceListener r) {
		this.closeDeviceListener = r;
		Message message = Message.obtain();
		message.what = DeviceHandler.MSG_CLOSE;
		// The close is queued behind any exchange already posted, and closeSucc comes from the
		// worker.
		workHandler.sendMessage(message);
	}

	/**
	 * 中断交易
	 */
	public synchronized void cancelExchange() {
		Message message = Message.obtain();
		message.what = DeviceHandler.MSG_CANCEL;
		// Without init, or after release, the cancel is silently skipped.
		if (workHandler != null)
			workHandler.sendMessage(message);
	}

	/**
	 * 取消交易
	 *
	 * @param r
	 *            @see {@link CancelTradeListener}
	 */
	public synchronized void cancelTrade(CancelTradeListener r) {
		this.cancelTradeListener = r;
		// Only stores the listener; the cancel itself goes through MSG_CANCEL, and this class does
		// not call cancelTradeListener.
		cancelExchange();
	}

	/**
	 * 发送数据
	 *
	 * @param data
	 *            byte[]
	 * @param r
	 *            SendListener
	 */
	public void sendData(byte[] data, SendListener r) {
		// Boxes the bytes into a list because the manager's exchangeData takes List<Byte>. A null
		// array throws NullPointerException here on the caller's thread.
		List<java.lang.Byte> bs = new ArrayList<java.lang.Byte>();
		for (int i = 0; i < data.length; i++) {
			bs.add(data[i]);
		}
		this.sendListener = r;
		Message message = Message.obtain();
		message.what = DeviceHandler.MSG_SEND;
		message.obj = bs;
		// arg1 is passed as the exchangeData timeout argument: 1 here, against the 20000 that
		// dispatchRequest uses.
		message.arg1 = 1;
		workHandler.sendMessage(message);
	}

	/**
	 * 升级文件下载
	 *
	 * @param filepath
	 *            文件路径
	 * @param callback
	 *            @see {@link DownloadCallback}
	 */
	public void downloadFile(String filepath, DownloadCallback callback) {
		Message message = Message.obtain();
		message.what = DeviceHandler.MSG_DOWNLOAD;
		message.obj = callback;
		Bundle data = new Bundle();
		data.putString("filepath", filepath);
		message.setData(data);
		// Without a worker handler, the download request is dropped and the callback never hears
		// of it.
		if (workHandler != null)
			workHandler.sendMessage(message);
	}

	/**
	 * 读写交易主方法, 封装了默认20秒超时时间。
	 *
	 * @param comm
	 *            通信指令
	 */
	protected final void dispatchRequest(Command comm) {
		// Any exception from serializing or posting the command is caught here. Code 22 is then
		// reported through onFailure on the calling thread, not through mainHandler.
		try {
			dispatchRequest(comm, exchangeTimeout);
		} catch (Exception ex) {
			ex.printStackTrace();
			com.landicorp.mpos.reader.model.MPosResultCode.getDescription(22);
			onFailure(22);
		}
	}

	/**
	 * 读写交易主方法，使用指定的超时时间。
	 *
	 * @param comm
	 *            通信指令
	 * @param arg0
	 *            超时时间
	 */
	protected final void dispatchRequest(Command comm, int arg0) throws Exception {
		// comm.toBytes gives the frame that sendBytes queues. Exceptions from it reach the caller
		// of this overload.
		sendBytes(comm.toBytes(), arg0);
	}

	/**
	 * 底层通信数据发送方法
	 *
	 * @param data
	 *            byte[]
	 * @param arg0
	 *            超时时间
	 */
	protected final void sendBytes(byte[] data, int arg0) {
		// Copies the array into a boxed list for exchangeData. The timeout rides in arg1; for
		// example, dispatchRequest(comm) puts 20000 there.
		List<java.lang.Byte> dataList = new ArrayList<java.lang.Byte>();
		for (int i = 0; i < data.length; i++) {
			dataList.add(Byte.valueOf(data[i]));
		}
		Message message = Message.obtain();
		message.what = DeviceHandler.MSG_EXCHANGE;
		message.obj = dataList;
		message.arg1 = arg0;
		workHandler.sendMessage(message);
	}

	/**
	 * Posts the same MSG_EXCHANGE as sendBytes but takes an already boxed list, which is queued
	 * without copying.
	 */
	private void sendByteList(List<java.lang.Byte> dataList, int arg0) {
		Message message = Message.obtain();
		message.what = DeviceHandler.MSG_EXCHANGE;
		message.obj = dataList;
		message.arg1 = arg0;
		workHandler.sendMessage(message);
	}

	/**
	 * Called on the main thread after CommCallback.onSendOK; for an exchange, data then arrives
	 * through onDataReceived.
	 */
	protected abstract void onSendComplete();

	@SuppressWarnings("unused")
	private CommunicationManagerBase getCommunicationManager() {
		return communicationManager;
	}

	@SuppressWarnings("unused")
	private void setCommunicationManager(CommunicationManagerBase communicationManager) {
		this.communicationManager = communicationManager;
	}

	@SuppressWarnings("unused")
	private CommCallback getCommCallback() {
		return commCallback;
	}

	@SuppressWarnings("unused")
	private void setCommCallback(CommCallback commCallback) {
		this.commCallback = commCallback;
	}

	@SuppressWarnings("unused")
	public Context getContext() {
		return context;
	}

	@SuppressWarnings("unused")
	private void setContext(Context context) {
		this.context = context;
	}

	@SuppressWarnings("unused")
	private HandlerThread getHandlerThread() {
		return handlerThread;
	}

	@SuppressWarnings("unused")
	private void setHandlerThread(HandlerThread handlerThread) {
		this.handlerThread = handlerThread;
	}

	@SuppressWarnings("unused")
	private Handler getWorkHandler() {
		return workHandler;
	}

	@SuppressWarnings("unused")
	private void setWorkHandler(Handler workHandler) {
		this.workHandler = workHandler;
	}

	@SuppressWarnings("unused")
	private Handler getMainHandler() {
		return mainHandler;
	}

	@SuppressWarnings("unused")
	private void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}

	@SuppressWarnings("unused")
	private long getStartTime() {
		return startTime;
	}

	@SuppressWarnings("unused")
	private void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
