/*
 * Drives a card reader over the headset jack: it raises media volume, connects through the shared
 * CommandControl, sends a card-data request, waits for an acknowledgement and then the swipe
 * frame, and parses length-prefixed frames into a CardBean. Progress is never passed to the
 * listener directly. Each step puts a numeric state on one shared Intent and broadcasts it to this
 * app's package, and ServiceReceiver maps the number back to listener callbacks. Only STATE_IDLE
 * allows a new start. A sample-rate factor saved under Config/sampleF sets the connection rate;
 * while it is 0, the first device lookup probes for a factor and saves it.
 */
package com.fenvetix.cswiper4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.a3650.fsk.io.FskInputStream.FskInputStreamUserStop;
import com.a3650.fsk.io.FskInputStream.FskReadTimeOutException;
import com.a3650.fsk.lib.Logger;
import com.a3650.fsk.lib.TypeConversion;
import com.fenvetix.cswiper4.CSwiperController.CSwiperControllerState;
import com.fenvetix.cswiper4.CSwiperController.DecodeResult;

import elvotro.ftfcoder.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 
 * 刷卡的核心类，完成通信，读数，数据的获取和校验，以及后续的数据的解析相关功能
 *
 */

final class CSwiper {
	
	/**
	 * Preference store for the Config keys sampleF, AudioMode and AudioVolume; these are read back
	 * as integers with Integer.valueOf.
	 */
	com.a3650.fsk.lib.SharedPreferencesUtils shutils;
	
	private Logger logger = new Logger(CSwiper.class);
	/**
	 * Singleton connection shared with every other user of CommandControl; GetUsedState is checked
	 * before a start so a busy line is reported instead of reused.
	 */
	private CommandControl command = CommandControl.getInstance();
	/**
	 * Set true on a plug event and false on an unplug event by ServiceReceiver.
	 */
	private boolean devicestate = false;
	private CommandConstant CMD = new CommandConstant();
	/**
	 * One Intent reused for every progress broadcast; extras put on it stay across sends, so each
	 * broadcast carries every extra set so far and the receiver reads only the keys its state
	 * needs.
	 */
	Intent intent;
	
	
	private ServiceReceiver serviceReceiver;
	private RouteChangeReceiver routeChangeReceiver;
	private Context context;
	private boolean detectDeviceChange = false;
	/**
	 * True from just before the card request is sent until a final frame, decode error or timeout
	 * clears it; stop paths send the exit command and keep the connection open while it is set.
	 */
	private boolean needexit = false;
	/**
	 * Held true while stopCSwiper runs its stop sequence.
	 */
	private boolean instop = false;
	private AudioManager audioManager;
	
	/**
	 * Outcomes of sendcmdwithack: success for a matching acknowledgement, false for no or wrong
	 * reply, exit for user stop or I/O failure, timeout for a read timeout.
	 */
	private static int check_false = 2,check_success = 1,check_exit = 3,check_timeout = 4;
	private CSwiperController.CSwiperStateChangedListener stateChangedListener;
	/**
	 * Gate for starts: only STATE_IDLE lets startCSwiper proceed, and resetCSwiper is the only
	 * place shown that returns here apart from the constructor default.
	 */
	private CSwiperController.CSwiperControllerState state = CSwiperController.CSwiperControllerState.STATE_IDLE;
	
	// 失败类型  	
	private static final int DECODE_SWIPE_FAIL = 0x01;			// SWIPE FAIL
	private static final int DECODE_CRC_ERROR = 0x02;				// CRC check fail												
	private static final int DECODE_COMM_ERROR = 0x03;			// 通信或其他异常错误
	/**
	 * These four values travel as errresult on state-9 broadcasts and are mapped to DecodeResult
	 * in ServiceReceiver; any other value produces no callback.
	 */
	private static final int DECODE_UNKNOWN_ERROR = 0x04;
	
	// 失败类型参数
	private static int ERROR = 0x01;
	/**
	 * Only ERROR is put on an Intent in the code shown, as the errcode of the line-busy error.
	 */
	private static int ERROR_FAIL_TO_START = 0x02;
	private static int ERROR_FAIL_TO_GET_KSN = 0x03;
	
	

	/**
	 * Construction has side effects: it registers the broadcast receiver and changes ringer mode
	 * and volume, which deleteCSwiper undoes.
	 */
	public CSwiper(Context ctx, CSwiperController.CSwiperStateChangedListener s) {
		this.context = ctx;
		this.stateChangedListener = s;
		detectDeviceChange = false;
		shutils = new com.a3650.fsk.lib.SharedPreferencesUtils(context);
		// A stored 0 means no rate has been found yet; the field is raised to 1 so a connection
		// can still be made, but the stored value stays 0, so startDetector and SearchDevice still
		// run the probe.
		samplef = Integer.valueOf(shutils.getConfigString("Config","sampleF")); 
		// Restricting the package keeps these progress broadcasts inside this app, where
		// ServiceReceiver picks them up.
		intent = new Intent("com.bbpos.cswiper4.STOP_RECORDING");
		intent.setPackage(context.getPackageName());
		if (samplef == 0)
			samplef = 1;
		registerServiceReceiver();
		setAudioVolume();
		
	}
	// 开启扩音
	private void setAudioVolume(){
		audioManager =(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		com.a3650.fsk.lib.SharedPreferencesUtils shputils = new com.a3650.fsk.lib.SharedPreferencesUtils(context);
		
		// The ringer mode and music volume are saved before being changed, so getAudioVolume can
		// put them back later.
		shputils.setConfigString("Config", "AudioMode", audioManager.getRingerMode()+"");
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		
		shputils.setConfigString("Config", "AudioVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+"");
		int maxvolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Music volume is set to 85 percent of the maximum using integer division; for example, a
		// maximum of 15 gives 15*85/100 = 12. Flag 0 shows no volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,maxvolume*85 / 100,0);  
	}
	// 恢复模式
	private void getAudioVolume(){
		com.a3650.fsk.lib.SharedPreferencesUtils shputils = new com.a3650.fsk.lib.SharedPreferencesUtils(context);
		
		// Restores the values saved by setAudioVolume; they come from preferences, so they survive
		// even if this object was recreated in between.
		int AudioMode =Integer.valueOf(shputils.getConfigString("Config", "AudioMode"));
		audioManager.setRingerMode(AudioMode);				
		
		int AudioVolume =Integer.valueOf(shputils.getConfigString("Config", "AudioVolume"));		
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,AudioVolume,0);  
	}
		
	/**
	 * 启动读卡设备进行读卡 
	 * 带了基本参数 
	 */
	public boolean startCSwiper() {
		if (state != CSwiperControllerState.STATE_IDLE)
			return false;
		// Defaults are control mode 6, no random or appended data, and a 30 s swipe wait; mode 6
		// has bit 0x0002 set, so parseCardData expects a trailing 8-byte MAC.
		return startDetector(6, null, null, 30);
	}
	
	
	/**
	 * timer is in seconds and becomes the swipe read timeout, timer*1000 ms.
	 */
	public boolean startCSwiper(int ctrlmode, byte[] random, byte[] appenddata, int timer) {
		//状态为空闲时，进入到监听刷卡模式
		if(state == CSwiperControllerState.STATE_IDLE){
			return startDetector(ctrlmode,random,appenddata,timer);
		}else{
			return false;
		}
	}
	// 通讯连接
	public void startConnect(boolean savelog){
		// Connects only when not already connected, with a 5000 ms timeout at the current rate
		// factor; an IOException broadcasts state 6, which stops the reader and reports an
		// interruption.
		if(!command.isConnect()){
			try {
				command.connect(5000,savelog,samplef);
			} catch (IOException e) {
				logger.debug("通讯连接，系统异常");
				sendBroadcast(6);
			}
		}
	}
	// 用户取消操作，直接关闭连接无需发送取消
	public void SstopCSwiper(){		
		logger.debug("ss关闭连接 "+ needexit);
		// While a request is outstanding the connection is left open; the state returns to idle
		// either way.
		if(!needexit){
			try {
				if(command.isConnect())
					command.closeConnect();
			} catch (IOException e) {}
		}
		resetCSwiper();
	}	
/**
 * 主动发起取消读卡指令
 */
	public void initFskCSwiper (){
		try {
			
			// The order matters: reading stops first, and the exit command is sent only for an
			// outstanding request. Clearing needexit afterwards lets the following SstopCSwiper
			// close the connection.
			if(command.isConnect()){
				logger.debug("开始关闭inputstream");
				if(state != CSwiperControllerState.STATE_IDLE){
					command.in.stopRead();
					if(needexit){
						// 主动发起取消读数指令
						Cancellastcmd();
						needexit = false;
					}
				}					
				logger.debug("发送取消指令完成");
			}
		} catch (Exception ex) {
		}
	}
	/**
	 * 获取读卡器当前状态
	 */
	CSwiperControllerState getCSwiperState() {
		return state;
	}

	// 当前设备是否存在
	
	public boolean isDevicePresent() {
		// Passing a null receiver returns the last sticky headset Intent without registering
		// anything; the reader counts as present only when state is 1 and microphone is 1.
		boolean isPresent = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        Intent intent = context.registerReceiver(null, filter);
        if (intent != null) {
	        int state = 0; //0代表耳机拔出
	        int microphone = 0; //1代表带有麦克风的耳机插入
	        microphone = intent.getExtras().getInt("microphone");
	        state = intent.getExtras().getInt("state");
	        if(state == 1 && microphone == 1){
	        	isPresent = true;
	        }
        }
		return isPresent;
	}
	
	/**
	 * 是否检测耳机变更
	 */
	
	public boolean detectDeviceChange() {
		return detectDeviceChange;
	}
	
	/**
	 * 设置耳机变更
	 * @param detectDeviceChange
	 */
	
	public void setDetectDeviceChange(boolean detectDeviceChange) {
		this.detectDeviceChange = detectDeviceChange;
	}
	
    /**
     *  获取刷卡器的终端号
     * @return KSN
     */
	public String getKSN() {
		// SearchDevice may connect or run the rate probe, so stopCSwiper follows to close the
		// line; the terminal number is hex-encoded, and an empty string is returned when none was
		// obtained.
		CardBean ksncard = SearchDevice();
		stopCSwiper();		
		if(ksncard != null && ksncard.Card_terserilNo != null){
			String ksncode = Util.BinToHex(ksncard.Card_terserilNo,0,ksncard.Card_terserilNo.length);
			return ksncode;
		}else{
			return "";
		}	
	}
	
	/**
	 * Rate factor handed to connect; it is logged as factor*8000, so factor 4 is reported as
	 * 32000.
	 */
	int samplef ;
	/**
	 * @return 返回匹配成功后查询到的ksn信息
	 */
	
	public CardBean getAdaptation(){
		// Tries factors 4, 2 and 1 in turn. The first non-null KSN reply fixes the factor; a null
		// reply, timeout or I/O error halves it (4 to 2 to 1 to 0), and reaching 0 ends the loop.
		// A user stop ends it at once. When nothing answers, an empty CardBean is returned and
		// nothing is saved.
		CardBean ksnbean =  new CardBean();
		logger.debug("进行手机适配性检查");
		int frequency = 0;
		int frequencycurrent = 4; 
		// Any open connection is dropped first so the next connect uses the probe factor.
		SstopCSwiper();
		while(frequencycurrent >= 1 && frequency == 0 ){
			try {
				command.connect(8000, false, frequencycurrent);
				// A KSN request with a 4000 ms reply wait is the probe: any parsed reply counts as
				// a working rate.
				byte[] responedata = command.submit(CMD.RRQUEST_GETKSN,4000);		
				if(responedata != null){
					ksnbean = parseKsn(responedata);
					frequency = frequencycurrent;
				}else{
					// 重新检查，进行匹配重启服务
					stopCSwiper();
					frequencycurrent = frequencycurrent/2 ;
				}				
			} catch (FskInputStreamUserStop e) {				
				logger.debug("用户取消操作异常");
				frequencycurrent = 0;
				break;
			} catch (FskReadTimeOutException e) {				
				if(frequency == 0 ){
					// 重新检查
					stopCSwiper();
					frequencycurrent = frequencycurrent/2;
				}
				
			} catch (IOException e) {
				if(frequency == 0 ){
					// 重新检查
					stopCSwiper();					
					frequencycurrent = frequencycurrent/2;
				}
			}
			
		}  
		
		// Saves the working factor so later starts and SearchDevice skip the probe; samplef is
		// updated for this process too.
		if(frequency != 0){
			samplef = frequency;
			logger.debug("这款手机的适配频率为: " + frequency*8000);
			shutils.setConfigString("Config", "sampleF", frequency+"");
		}else{
			logger.debug("自动搜索适配频率失败");
		}
		
		return ksnbean;
	}
		
	/**
	 * 取消当前操作
	 */
	public void Cancellastcmd(){
		if(command.isConnect()){			
			// Sends the exit command without waiting for a reply, and only when connected.
			command.write(CMD.RRQUEST_EXIT);
		}
		
	}
	/**
	 * 删除刷卡器，退出刷卡服务
	 */
	public void deleteCSwiper() {
		// Teardown order: cancel any outstanding request, close and reset, stop receiving
		// broadcasts, then restore the saved audio settings. After this, no progress callbacks are
		// delivered.
		if(state != CSwiperControllerState.STATE_IDLE){
			if(needexit){
				initFskCSwiper();
			}			
		}
		SstopCSwiper();
		resetCSwiper();
		//注销广播接收器
		unregisterServiceReceiver();
		//恢复手机音量等设置
		getAudioVolume();
		
	}
	/**
	 * 停止刷卡器操作
	 */
	public void stopCSwiper(){
		while(instop);
		// The stop sequence sends the exit command when a request is outstanding, then closes the
		// connection and returns to idle.
		if(!instop){
			instop = true;
			if(state != CSwiperControllerState.STATE_IDLE){
				if(needexit){
					initFskCSwiper();
				}							
			}
			SstopCSwiper();
			resetCSwiper();
			instop = false;
		}		
	}
    
    /**
     * 重置状态，准备下次操作
     */
	public void resetCSwiper() {
		// Only the state is reset; needexit and the connection are left as they are.
		state = CSwiperControllerState.STATE_IDLE;
	}
	
	//开始读数任务，检查刷卡器连接，正常等待设备连接
	private boolean startDetector(int ctrlmode, byte[] random, byte[] appenddata, int timer) {
		// 检查通信线路是否被占用
		if (command.GetUsedState()) {
			// A busy line is reported as a state-8 error carrying ERROR, and the start fails
			// without touching state.
			onusedError();	
			return false;
		}
		// 将状态置为正在等待刷卡器连接
		if (state != CSwiperControllerState.STATE_IDLE)
			return false;
		// The state leaves idle here, so a second start is refused until a terminal broadcast or
		// stop resets it.
		state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
		sendBroadcast(2);		
		// While no rate is stored, SearchDevice runs the probe first; its CardBean is discarded
		// and only the saved factor matters.
		int adaptation = Integer.valueOf(shutils.getConfigString("Config", "sampleF"));
		if(adaptation == 0){
			SearchDevice();
		}
			// This call blocks through the acknowledgement wait and the swipe read; on success,
			// the parsed fields go onto the Intent and state 10 makes ServiceReceiver call
			// onDecodeCompleted and then stop.
			CardBean cardBean = onWaitingCard(ctrlmode, random, appenddata, timer);
			if (cardBean != null) {				
				intent.putExtra("formatID", cardBean.formatID);
				intent.putExtra("ksn", cardBean.ksn);
				intent.putExtra("encTracks", cardBean.encTracks);
				intent.putExtra("track1Length", cardBean.track1Length);
				intent.putExtra("track2Length", cardBean.track2Length);
				intent.putExtra("track3Length", cardBean.track3Length);
				intent.putExtra("randomNumber", cardBean.randomNumber);
				intent.putExtra("maskedPAN", cardBean.maskedPAN);
				intent.putExtra("expiryDate", cardBean.expiryDate);
				intent.putExtra("cardHolderName", cardBean.cardHolderName);
				sendBroadcast(10);
				return true;
			} else {
					return false;
			}		
	}
	
	private CardBean onWaitingCard(int ctrlmode,byte[] rand,byte[] appdata, int timer) {
		// 建立通讯连接
		startConnect(false);
		// Every failure path broadcasts its own terminal state and returns null; only a decoded
		// frame returns a bean.
		int issueece = check_false;
		CardBean cardbean = null;
		byte[] grant = CMD.RRQUEST_CARDDATA(ctrlmode, rand, appdata, timer);
		// Set before sending so a cancel arriving during the wait sends the exit command.
		needexit = true;
		issueece = sendcmdwithack(grant);
		// Only a missing or mismatched acknowledgement is retried, once; a timeout or exit is not.
		if(issueece == check_false ){
			// 重发一次
			issueece = sendcmdwithack(grant);
		}
		if(issueece == check_timeout){
			needexit = false;
			intent.putExtra("errcode", 1);
			intent.putExtra("errormsg", "设备异常");
			sendBroadcast(8);
		}else if(issueece == check_exit){
			// 被用户主动中断操作
			Interrupt();
		}else if(issueece == check_success){
		try {			
				// 进入监听刷卡状态
				state = CSwiperControllerState.STATE_RECORDING;
				sendBroadcast(3);
				// For example, a timer of 30 gives a 30000 ms wait for the swipe frame.
				byte[] cardbyte = command.read(timer * 1000);
				if (cardbyte != null) {
					sendBroadcast(4);
					// Offsets 3 to 5 of the raw frame are body bytes 1 to 3 after the two-byte
					// length; 2, 3, 0x81 is reported as DecodeError(1), a swipe failure.
					if (cardbyte[3] == 2 && cardbyte[4] == 3 && cardbyte[5] == (byte)0x81) {
					DecodeError(1); // 传递刷卡失败标识
					
					}else {
						state = CSwiperControllerState.STATE_DECODING;
						sendBroadcast(5);
						// 解析刷卡信息
						cardbean = parseEncCardNo(ctrlmode, cardbyte);
						
						return cardbean;
						
					}
				} else {
					// 校验没有通过
					DecodeError(2);
				}
			
			} catch (FskInputStreamUserStop e) {
				logger.debug("用户取消操作");
				Interrupt();
			} catch (FskReadTimeOutException e) {
				logger.debug("刷卡超时错误");
				Timeout();
			} catch (IOException e) {
				logger.debug("系统异常");
				Interrupt();
			}			
		}	else{
			// Reached when the retried acknowledgement still returned check_false; it is reported
			// as error code 1 through state 8.
			intent.putExtra("errcode", 1);
			intent.putExtra("errormsg", "设备异常");
			sendBroadcast(8);
		}
		
		return null;
	}
	
	// 发送指令并检查终端应答
	private int sendcmdwithack(byte[] grant){
		byte[] temp;
		int issueece = check_false;
		try {
			
			// Waits 3000 ms for the reply; user stop and I/O errors both map to check_exit, so
			// both end as an interruption in onWaitingCard.
			temp = command.submit(grant,3000);	
			issueece = isSueecePan(temp,grant);
		} catch (FskInputStreamUserStop e) {
			// 终端主动放弃读取
			logger.debug("用户取消操作异常");
			issueece = check_exit;
		} catch (FskReadTimeOutException e) {
			logger.debug("超时");
			issueece = check_timeout;
		} catch (IOException e) {
			// 终端主动放弃读取
			logger.debug("系统异常");
			issueece = check_exit;
		}	
		
		return issueece;
	}
	
	/**
	 * Body byte 3 after the 2-byte length picks the case. 0x83 means another frame must be read
	 * within 20 s and parsed. 0x01 is reported as a timeout, and 0x00 holds the card data itself.
	 * Anything else is a communication error. needexit is cleared only when a data frame is
	 * parsed.
	 */
	private CardBean parseEncCardNo(int ctrlmode,byte[] carddata) {
		if (carddata == null)
			return null; 
		CardBean cardbean = new CardBean();
		int commandlen = TypeConversion.bytesToShortEx(carddata, 0);
		byte[] com1 = new byte[commandlen];
		System.arraycopy(carddata, 2, com1, 0, com1.length);
		if (com1[1] == 2 &&
				com1[2] == 3 &&
				com1[3] == (byte)(0x83)) {
			try {				
				byte[] cardbyte = command.read(20000); //等待后续数据
			
				if (cardbyte != null) {
					needexit = false;
					cardbean = parseCardData(ctrlmode, cardbyte);
					
				} else {
					// 校验失败					
					DecodeError(2);
					cardbean = null;
				}
			} catch (FskInputStreamUserStop e) {
				logger.debug("用户取消操作");
				Interrupt();
				cardbean = null;
			} catch (FskReadTimeOutException e) {
				logger.debug("刷卡超时错误");
				Timeout();
				cardbean = null;
			} catch (IOException e) {
				Interrupt();
				logger.debug("系统异常");
				cardbean = null;
			}
		} else if (com1[1] == 2 &&
				com1[2] == 3 &&
				com1[3] == (byte)(0x01)) {
			Timeout();
			cardbean = null;

		} else if (com1[1] == 2 &&
				com1[2] == 3 &&
				com1[3] == (byte)(0x00)) {
			needexit = false;
			return parseCardData(ctrlmode,carddata);
		}else {
			// 发生异常 (其他错误)
			DecodeError(3);
			cardbean = null;
		}
		return cardbean;
	}
		
	/**
	 * True only when body bytes 1 to 3 are 3, 1 and 0x80; a null reply gives false.
	 */
	private boolean isSueece(byte[] temp){
		boolean res = false;
		if (temp != null) {
				int commandlen = TypeConversion.bytesToShortEx(temp, 0);
				byte[] com1 = new byte[commandlen];
				System.arraycopy(temp, 2, com1, 0, com1.length);
				if (com1[1] == 3 &&
						com1[2] == 1 &&
						com1[3] == (byte)(0x80)) {
						res = true;					
					
				}				
			}
		return  res;
	}
	/**
	 * The reply counts as an acknowledgement when body bytes 1 and 2 equal bytes 1 and 2 of the
	 * sent command and body byte 3 is 0x80; a null reply gives check_false.
	 */
	private int isSueecePan(byte[] temp,byte[] sourcecmd){
		int issueece = check_false;
		if(temp == null){
			issueece = check_false;
		}else{
			int commandlen = TypeConversion.bytesToShortEx(temp, 0);
			byte[] com1 = new byte[commandlen];
			System.arraycopy(temp, 2, com1, 0, com1.length);
			if (com1[1] == sourcecmd[1] &&
					com1[2] == sourcecmd[2] &&
					com1[3] == (byte)(0x80)) {
					issueece = check_success;					
				}	
		}		
		return issueece;
	}
	// 解析刷卡信息 返回的命令中包含了刷卡信息
	private CardBean parseCardData(int ctrlmode,byte[] carddata) {
		// Body layout after the 2-byte length: bytes 1 to 3 hold command and status, 4 to 5
		// datalen, 6 to 8 the track lengths, 9 the random length, 10 the terminal-number length
		// and 11 the card-number length. Data starts at offset 12 in the order tracks, random,
		// terminal number, ASCII card number, 4-byte expiry, then an 8-byte MAC when mode bit
		// 0x0002 is set.
		int commandlen = TypeConversion.bytesToShortEx(carddata, 0);
		CardBean cardbean = new CardBean();
		byte[] com1 = new byte[commandlen];
		System.arraycopy(carddata, 2, com1, 0, com1.length);
		if (com1[1] == 2 &&
				com1[2] == 3 &&
				com1[3] == (byte)(0x00)) {
			
			int datalen = TypeConversion.bytesToShortEx(com1, 4);
			// Frames too short to hold the length bytes are reported as DecodeError(4), an unknown
			// error.
			if(datalen > 6 && commandlen > 10){
				// 获取tracklen1
				cardbean.setTrack1Length(com1[6]);
				cardbean.setTrack2Length(com1[7]);
				cardbean.setTrack3Length(com1[8]);
				int cardTracklen = com1[6] + com1[7] + com1[8];
				// 获取随机数长度
				int randomlength = com1[9];
				// 获取终端编码
				int terlength = com1[10];
				// 获取卡号长度
				int cardlen = com1[11];			

				// Worked example with MAC: tracks 24+40+0 = 64, random 8, terminal 10, card 19
				// gives 6+8+64+10+19+4+8 = 119. If datalen is smaller, or fewer than 6 bytes lie
				// beyond it, the bean is returned with only track lengths set and no broadcast.
				int len = 6 + randomlength + cardTracklen + terlength + cardlen;
				// The mode bit 0x0002 is set for modes such as 2, 3, 6 and 7, including the
				// default 6.
				if ((byte)(ctrlmode & 0x0002) != 0) {
					len += (4 + 8);
				} else {
					len += 4;
				}
				// 检查长度是否合法
				if (datalen < len || (commandlen - datalen < 6))
					return cardbean;
				
				// 加密的磁道信息
				if (cardTracklen != 0) {
					byte[] enctrack = new byte[cardTracklen];
					System.arraycopy(com1, 6 + 6, enctrack, 0, cardTracklen);
					cardbean.setEncTrack(enctrack);
					// 磁道信息
					String track = TypeConversion.byte2hex(com1,6 + 6,cardTracklen);							
					cardbean.setEncTracks(track);
					
				}
				// 磁卡随机数
				byte[] cardrandom = new byte[randomlength];
				// The random bytes follow the tracks; in the example above they sit at offsets 76
				// to 83.
				System.arraycopy(com1, cardTracklen + 6 + 6, cardrandom, 0, randomlength);
				cardbean.setRandom(cardrandom);
				// 终端编号
				if (terlength != 0) {
					byte[] cardterNo = new byte[terlength];
					System.arraycopy(com1, cardTracklen + randomlength + 6 + 6, cardterNo, 0, terlength);
					cardbean.setCardterNo(cardterNo);
					cardbean.setKsn(Util.BinToHex(cardterNo, 0,
							cardterNo.length));
				}
						
				if ((byte)(ctrlmode & 0x0002) != 0) {
					byte[] mac = new byte[8];
					// In the example, the MAC offset is 64+10+8+19+4+12 = 117, just after the
					// 4-byte expiry at 113 to 116.
					System.arraycopy(com1, cardTracklen + terlength + randomlength + cardlen + 4 + 6 + 6, mac, 0, 8);
					cardbean.setCardMAC(mac);
				}
				
				// If a string decode fails, the trace is printed and the card number, expiry and
				// random string stay unset while the rest of the bean is kept.
				try {
					String cardstr = TypeConversion
							.asciiToString(com1, cardTracklen + terlength + randomlength + 6 + 6, cardlen);
					cardbean.setMaskedPAN(cardstr);
					String carddate = TypeConversion
							.asciiToString(com1, cardTracklen + terlength + randomlength + cardlen + 6 + 6, 4);
					cardbean.setExpiryDate(carddate);
					
					String randomNumber = TypeConversion.byte2hex(com1, cardTracklen + 6 + 6, randomlength);
					cardbean.setRandomNumber(randomNumber);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			else{
				DecodeError(4);
				cardbean = null;
				}
			
		} else if (com1[1] == 2 &&
				com1[2] == 3 &&
				com1[3] == (byte)(0x01)) {
			Timeout();
			cardbean = null;
		}else
		{
			//解析异常
			
				DecodeError(3);
				cardbean = null;
			
		}
		
		return cardbean;
	}

	//获取ksn，这个过程中获取ksn信息
	private CardBean SearchDevice() {
		// Returns null when the line is busy or on a connect or read failure; it broadcasts 6 for
		// a user stop or I/O error and 7 for a timeout.
		if (command.GetUsedState()) {
			onusedError();
			CardBean msg = null;
			return msg;
		} else {
			CardBean msg = null;
			byte[] temp;
			
			int adaptation = Integer.valueOf(shutils.getConfigString("Config", "sampleF"));
				
			if(adaptation == 0){
				// 初次进行手机适配性检查
				msg = getAdaptation();
				// samplef is read back from storage, so it stays 0 when the probe found no rate.
				samplef = Integer.valueOf(shutils.getConfigString("Config", "sampleF"));
				return msg;
			}else{		
				
				try {
					// Connects with an 8000 ms timeout at the saved factor and asks for the KSN
					// with a 3000 ms reply wait.
					command.connect(8000,false, samplef);
					temp = command.submit(CMD.RRQUEST_GETKSN,3000);
				} catch (FskInputStreamUserStop e) {
					logger.debug("用户取消操作异常");
					sendBroadcast(6);
					return msg;
				} catch (FskReadTimeOutException e) {
					logger.debug("超时操作异常");
					sendBroadcast(7);
					return msg;
				} catch (IOException e1) {
					logger.debug("系统异常");
					sendBroadcast(6);
					return msg;
				}
				msg = parseKsn(temp);
				return msg;
			}		
		}
	}

	/**
	 * A good reply has body bytes 1 to 3 equal to 2, 0 and 0. The terminal number is datalen-7
	 * bytes from offset 6, and the last 7 body bytes are the version; for example, datalen 17
	 * gives a 10-byte number at 6 to 15. A non-null bean is always returned, even after an error
	 * broadcast.
	 */
	private CardBean parseKsn(byte[] temp) {
		CardBean msg = new CardBean();
		if (temp != null) {
			int commandlen = TypeConversion.bytesToShortEx(temp, 0);
			byte[] com1 = new byte[commandlen];
			System.arraycopy(temp, 2, com1, 0, com1.length);
			if (com1[1] == 2 &&
					com1[2] == 0 &&
					com1[3] == 0) {
					int datalen = TypeConversion.bytesToShortEx(com1, 4);
					byte[] cardterNo = new byte[datalen - 7];
					System.arraycopy(com1, 6, cardterNo, 0, datalen - 7);
					msg.setCardterNo(cardterNo);
					
					try {
						msg.setKsn(TypeConversion.asciiToString(cardterNo,0,cardterNo.length));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					byte[] ver = new byte[7];
					System.arraycopy(com1, com1.length-7, ver, 0, 7);
					msg.SetterVersion(ver);
				} else {
					intent.putExtra("errcode", 3);
					intent.putExtra("errormsg", "读取KSN命令错误");
					sendBroadcast(8);
				}
		}else {
			DecodeError(2);
		}
		return msg;
	}
	
	/**
	 * Listens for this class's own progress action and for headset plug events; both branches
	 * register the same filter on the existing receiver.
	 */
	public void registerServiceReceiver(){
		if(serviceReceiver == null){
			logger.debug("serviceReceiver create");
			serviceReceiver = new ServiceReceiver();
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction("com.bbpos.cswiper4.STOP_RECORDING");
			filter1.addAction(Intent.ACTION_HEADSET_PLUG);
			registerOwnReceiver(filter1);
			logger.debug("register ServiceReceiver");
		}else{
			logger.debug("serviceReceivera");
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction("com.bbpos.cswiper4.STOP_RECORDING");
			filter1.addAction(Intent.ACTION_HEADSET_PLUG);
			registerOwnReceiver(filter1);
			logger.debug("register ServiceReceiver");
		}
	}
	private void registerOwnReceiver(IntentFilter filter){
		// From API 33, a receiver registered at runtime for non-system actions must declare
		// whether it is exported; not exported keeps other apps from sending it the progress
		// action.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			context.registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			context.registerReceiver(serviceReceiver, filter);
		}
	}
	public void unregisterServiceReceiver(){
		if(serviceReceiver != null){
			context.unregisterReceiver(serviceReceiver);
			serviceReceiver =null;
			logger.debug("unregister ServiceReceiver");
		}else{
			logger.debug("serviceReceiver 为空");
		}
	}
	private class ServiceReceiver extends BroadcastReceiver{
		/**
		 * For headset events: state 0 reports unplugged, state 1 with a microphone reports
		 * plugged, and a plug without a microphone is only logged.
		 */
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) ){
				int state = 0; //0代表耳机拔出
				int microphone = 0; //1代表带有麦克风的耳机插入
				microphone = intent.getExtras().getInt("microphone");
				state = intent.getExtras().getInt("state");
				logger.debug("----state:"+state+"microphone"+microphone);
				  if(CSwiper.this.state == CSwiperControllerState.STATE_RECORDING)
					  logger.debug("received ACTION_HEADSET_PLUG: " + (state == 0 ? "Unplugged" : "Plugged") + " " + (microphone == 1 ? "Present" : "NotPresent")); 
						   					
	                if(state == 0){
	                	logger.debug("耳机拔出");
	                	devicestate = false;
	                	stateChangedListener.onDeviceUnplugged();
	                }else if(state == 1){
	                	devicestate = true;
	                	if(microphone == 1){

	                		logger.debug("带麦克风的耳机插入");
	                		stateChangedListener.onDevicePlugged();
	                			                		
	                		
	                	}else {
	        				// 普通耳机插入
	                		logger.debug("无麦克风的耳机插入");
	                	}
	                }
				
			}
			//自定义广播命令执行，获取返回的错误信息或者超时信息，或取消操作信息
			else if(intent.getAction().equals("com.bbpos.cswiper4.STOP_RECORDING")){
				
				// Progress states 2 to 5 only forward a callback. Terminal states 6 to 9 first run
				// stopCSwiper, which sends exit if needed, closes and resets, and then call back.
				// State 10 calls back first and stops afterwards.
				int state = intent.getExtras().getInt("state");
				switch (state) {
				case 2:
						onWaitingForDevice();
					break;
				case 3:
						onWaitingForCardSwipe();
					break;
				case 4:					
	                    onCardSwipeDetected();
					break;
				case 5:
		           onDecodingStart();
					break;				
				case 6:
					stopCSwiper();
					onInterrupted();
					break;
				case 7:
					stopCSwiper();
					onTimeout();
					break;
					
				case 8:
					stopCSwiper();
					onError(intent.getExtras().getInt("errcode"), intent.getExtras().getString("errormsg"));
					break;
					
				case 9:
					stopCSwiper();
					int result = intent.getExtras().getInt("errresult");
					switch (result) {
					case DECODE_SWIPE_FAIL:
						onDecodeError(DecodeResult.DECODE_SWIPE_FAIL);
						break;
					case DECODE_CRC_ERROR:
						onDecodeError(DecodeResult.DECODE_CRC_ERROR);
						break;
					case DECODE_COMM_ERROR:
						onDecodeError(DecodeResult.DECODE_COMM_ERROR);
						break;
					case DECODE_UNKNOWN_ERROR:
						onDecodeError(DecodeResult.DECODE_UNKNOWN_ERROR);
						break;
					default:
						break;
					}
					break;
				case 10:
					onDecodeCompleted(intent.getExtras().getString("formatID"),
							intent.getExtras().getString("ksn"),
							intent.getExtras().getString("encTracks"),
							intent.getExtras().getInt("track1Length"),
							intent.getExtras().getInt("track2Length"),
							intent.getExtras().getInt("track3Length"),
							intent.getExtras().getString("randomNumber"),
							intent.getExtras().getString("maskedPAN"),
							intent.getExtras().getString("expiryDate"),
							intent.getExtras().getString("cardHolderName"));
					// onDecodeCompleted has already reset to idle, so this stop just closes the
					// connection.
					stopCSwiper();
					break;
				default:
					break;

				}
			}
		}
	}

	// 没有检测到刷卡器，回收资源，转入idle状态
	private void onNoDeviceDetected() {
		resetCSwiper();
		stateChangedListener.onNoDeviceDetected();
	}
	// 下发错误信息
	private void onError(int errorcode, String err) {
		stateChangedListener.onError(errorcode, err);
	}
	// 程序被动中断 针对断开链接中断和主动取消中断
	private void onInterrupted() {
		resetCSwiper();
		stateChangedListener.onInterrupted();
	}
	private void onusedError(){
		intent.putExtra("errcode", ERROR );
		intent.putExtra("errormsg", "通信线路使用中");
		sendBroadcast(8);
	}
	// 等待超时
	private void onTimeout() {
		resetCSwiper();
		stateChangedListener.onTimeout();
	}
	
	// 等待设备链接（开始准备）
	private void onWaitingForDevice() {
		stateChangedListener.onWaitingForDevice();
	}
	// 准备链接结束，准备刷卡开始
	private void onWaitingForCardSwipe() {	
		stateChangedListener.onWaitingForCardSwipe();
	}
	
	// 检测到刷卡
	private void onCardSwipeDetected() {	
		stateChangedListener.onCardSwipeDetected();
	}
	
	// 刷卡完成，进入解码等待下发结果
	private void onDecodingStart() {
		// The state may already be DECODING from onWaitingCard; setting it here keeps it right
		// when state 5 arrives on its own.
		state = CSwiperControllerState.STATE_DECODING;
		stateChangedListener.onDecodingStart();
	}
	
	// 解码完成，下发解码结果，切换到idle状态
	private void onDecodeCompleted(String formatID, String ksn,
			String encTracks, int track1Length, int track2Length,
			int track3Length, String randomNumber, String maskedPAN,
			String expiryDate, String cardHolderName) {
		resetCSwiper();
		stateChangedListener.onDecodeCompleted(formatID, ksn, encTracks,
				track1Length, track2Length, track3Length, randomNumber, maskedPAN,
				expiryDate, cardHolderName);		
	}
	
	// 卡片解析失败，下发失败类型
	private void onDecodeError(DecodeResult decodeError) {
		stateChangedListener.onDecodeError(decodeError);
	}
	/**
	 * 发送结果广播
	 * @param val 对应活动结果
	 */
	private void sendBroadcast(int val){
		// Only the state key is replaced on each send; earlier errcode, errresult and card extras
		// stay on the shared Intent.
		intent.putExtra("state",val);
		// A copy, so each queued broadcast keeps the state it was sent with.
		context.sendBroadcast(new Intent(intent));
	}
	
	private void DecodeError(int errorcode){
		// needexit is cleared before broadcasting, so the stop handler closes the connection
		// without sending the exit command.
		needexit = false;
		intent.putExtra("errresult",errorcode);
		
		sendBroadcast(9);
		
	}
	private void Timeout(){
		// Like DecodeError, this clears needexit so the state-7 stop closes without sending exit.
		needexit = false;
		sendBroadcast(7);
	}
	private void Interrupt(){
		// needexit is left as it is, so a state-6 stop during an outstanding request sends the
		// exit command.
		sendBroadcast(6);
	}
	private class RouteChangeReceiver extends BroadcastReceiver {
		 
        @Override
        public void onReceive(Context context, Intent intent) {
 
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getExtras().getInt("state");
                int microphone = intent.getExtras().getInt("microphone");
 
                // Only a plug event with a microphone counts as connected; every other event,
                // including a plug without a microphone, is reported as unplugged.
                boolean connected = (state == 1) &&
                        (microphone == 1);
 
                if (connected) {
                    						// 设备已插入
                	stateChangedListener.onDevicePlugged();
                } else {
                    						// 设备已拔出
                	stateChangedListener.onDeviceUnplugged();
                }
            }
        }
    }
	
}
