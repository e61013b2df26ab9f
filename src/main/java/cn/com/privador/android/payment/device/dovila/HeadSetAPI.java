/*
 * Drives an audio-jack card reader through DovilaApi. init loads per-model audio tuning, either
 * from SharedPreferences or from a raw resource, and then finds a working baud rate by running a
 * fixed APDU probe. That probe leaves SN, HWVER and BINVER in static fields. sendApdu exchanges
 * hex commands, retrying while DeviceUtils.hasDevice holds, reassembles multi-package replies with
 * receiveMultiPackage, and caches the ATR and card-select replies so repeats skip the device. init
 * must run before sendApdu, because terminateProcess reads the context that init stores.
 */
package cn.com.privador.android.payment.device.dovila;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.utils.DeviceUtils;
import cn.com.privador.android.payment.device.utils.SecurityUtil;

import com.cylalix.dovila.sdk.DovilaApi;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HeadSetAPI {
	
	/**
	 * Lets getAudio and freeAudio call initAudio or uninitAudio only when the state changes. init
	 * sets it true without calling initAudio.
	 */
	public static boolean isInitAudio = false;

	private static SharedPreferences getSharePreferences(Context context) {
		SharedPreferences spf = context.getSharedPreferences("init",
				Context.MODE_PRIVATE);
		return spf;
	}

	/**
	 * Key for the per-model config: the brand followed by the model, upper-cased. For example,
	 * brand "abc" and model "X1" give "ABCX1".
	 */
	private final static String OEM_KEY = new StringBuilder(
			String.valueOf(Build.BRAND)).append(Build.MODEL).toString().toUpperCase();

	/**
	 * Returns an empty string when no config was stored for this model. getOEMHex treats empty as
	 * absent and falls back to the raw resource.
	 */
	public static String getConfigHex(Context context) {
				String configHex = getSharePreferences(context).getString(
				OEM_KEY, "");
		return configHex;
	}

	public static void setConfigHex(Context context, String configHex) {
		getSharePreferences(context).edit().putString(OEM_KEY, configHex)
				.commit();
	}

	public static boolean hasSuccess(Context context) {
		return getSharePreferences(context)
				.getBoolean("haveSuccess", false);
	}

	public static void setDeviceStatus(Context context, boolean haveSuccess) {
		getSharePreferences(context).edit().putBoolean("haveSuccess", haveSuccess)
				.commit();
	}
	
	
	
	private static final String TAG = "HandSetAPI";

	/**
	 * sendApdu compares commands to this case-insensitively to decide whether the reply can come
	 * from lastUPCardResult.
	 */
	public final static String cupmobileAID = "00A404000FA0000003334355502D4D4F42494C45";

	/**
	 * Rate codes passed to DovilaApi.initSDK and changeBaudrate. The log in init pairs 0 with 3675
	 * and 3 with 14700.
	 */
	private static final int BAUD_RATE_3675 = 0 ;
	private static final int BAUD_RATE_14700 = 3 ;
	
	/**
	 * These are indices into cmds, so each cmds entry must sit at the index of its constant.
	 * cmdIndexs leaves out CMD_ELE, so the rate probe sends only ATR, hardware info and the two SN
	 * steps, in that order.
	 */
	private static final int CMD_ATR = 0 ;
	private static final int CMD_HWINFO = 1 ; //0xF0C1
	private static final int CMD_SN_P1 = 2 ; //SN PART1
	private static final int CMD_SN_P2 = 3 ; //SN PART2
	private static final int CMD_ELE = 4 ;
	
	private static final int[]  cmdIndexs = {CMD_ATR,CMD_HWINFO,CMD_SN_P1,CMD_SN_P2};	
	private static final String[] cmds = {"F0C2000000","F0C1000000","00a404000c73656375726974792d706179","8050000108","F0A0000000" };
	
	/**
	 * Thresholds that init compares against the last number found in the decoded BINVER.
	 */
	private static final int SE = 812 ;
	private static final int SE1 = 2737 ;
	
	/**
	 * Filled as side effects of parserResult during the probe. HWINFO is the raw hardware-info
	 * reply, and HWVER and BINVER are its 30 and 31 values.
	 */
	public static String SN = null ;
	public static String HWINFO = null ; //0xF0C1
	public static String HWVER = null ;
	public static String BINVER = null ;
	public static boolean SE2 = false ;
	public static int ELE = 0 ;
	
	/**
	 * Rate code passed with every sendApdu exchange. init starts the SDK with it and then replaces
	 * it with the rate that initRate finds.
	 */
	private static int currentRate = BAUD_RATE_14700;
	
	/**
	 * When needATR is false and lastATRResult is set, sendApdu answers the ATR command from the
	 * cache. needSelectUPCard and lastUPCardResult do the same for the cupmobileAID select.
	 */
	private static boolean needATR = true; //ATR是否需要测试
	private static String lastATRResult = null; //上次执行ATR的结果
	private static boolean needSelectUPCard = true;
	private static String lastUPCardResult = null;
	
	private Context mContext = null;
	
	private static HeadSetAPI api = null;

	/**
	 * Lazily creates one shared instance. Every field except mContext is static, so all callers
	 * share that state anyway.
	 */
	public static HeadSetAPI getInstance(){
		if(api == null){
			api = new HeadSetAPI();
		}
		return api;
	}
	
	public static void freeAudio(Context _mContext) {
		//音频模块释放资源
		if(isInitAudio){
			DovilaApi.uninitAudio();
		}
		isInitAudio = false;
	}
	
	public static void getAudio(Context _mContext) {
		
		//音频模块初始化
		if(!isInitAudio){
			DovilaApi.initAudio();
		}
		isInitAudio = true;
	}
	
	/**
	 * Clears SN first, so a failed probe leaves it null and getSn reports 9001. Exceptions from
	 * initSDK are only printed, and the steps after it still run.
	 */
	public void init(Context _mContext) {
		mContext = _mContext;
		SN = null ;
		isInitAudio = true;
		try {
			DovilaApi.initSDK(currentRate);
			DovilaApi.setCmdPrefix(false);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		initOEM(_mContext);
		int rate = initRate(_mContext);
		
		if(rate != -1) {
			currentRate = rate;
			LogUtil.e("DovilaConfig currentRate  0-3675， 3-14700", currentRate + "") ;
			LogUtil.e("SN", SN + "") ;
			LogUtil.e("HWVER", new String(SecurityUtil.hexDecode(HWVER==null?"":HWVER)) + "") ;
			LogUtil.e("BINVER", new String(SecurityUtil.hexDecode(BINVER==null?"":BINVER)) + "") ;
			LogUtil.e("SDKVER", DovilaApi.getSdkVersion()) ;
			// The ATR cache becomes usable once an ATR reply has been saved. needSelectUPCard is
			// set so the next select still reaches the card.
			needATR = false;
			needSelectUPCard = true;
			// Example: a decoded BINVER of "V1.2.900" yields 1, 2 and 900. Only 900 counts; it is
			// above SE and below SE1, so SE2 turns on with no prefix. A number above SE1 also
			// enables the prefix. A number equal to SE1, or at or below SE, turns SE2 off.
			Pattern p = Pattern.compile("\\d{1,}");
			Matcher m = p.matcher(new String(SecurityUtil.hexDecode(BINVER==null?"":BINVER)));
			ArrayList<String> strs = new ArrayList<String>();
			while (m.find()) {
				strs.add(m.group(0));
			}
			if (strs.size()>0) {
				String verStr = strs.get(strs.size()-1);
				int ver = Integer.parseInt(verStr);
				if(ver > SE && ver < SE1){
					SE2 = true ;
				}else if(ver > SE1){
					SE2 = true ;
					DovilaApi.setCmdPrefix(true);
				}else{
					SE2 = false ;
				}
			}	
			LogUtil.e( "SE2" , SE2 ? "ON":"OFF") ;
		}else{
			SN = null;
		}

	}

	/**
	 * Never talks to the device: it reports the SN cached by the last probe as state 9000, or
	 * state 9001 with no sn.
	 */
	public void getSn(GetSnAndPnListener mGetSnListener) throws Exception {
		JSONObject obj = new JSONObject();
		if (SN != null) {
			obj.put("state", "9000");
			obj.put("sn", SN);
		} else {
			obj.put("state", "9001");
		}

		mGetSnListener.onGetSnAndPnResult(obj);
	}
	
	
	/**
	 * Each tag that is present is parsed as hex and passed to its setter; for example, F2 020FA0
	 * gives setMaxAmplitude(4000). The instance getTLV consumes what it passes, so the config must
	 * list the tags in this order, or tags that appear earlier are lost.
	 */
	private void initOEM(Context ctx) {
		String hex = getOEMHex(ctx);
		if (!TextUtils.isEmpty(hex)) {
			LogUtil.e(TAG, "有该机型配置");
			TLVTools tlv = new TLVTools(hex);
			String f2 = tlv.getTLV("F2"); 		// MaxAmplitude
			String f6 = tlv.getTLV("F6");		// sampleRate
			String f7 = tlv.getTLV("F7");		// minAvailableAmplitude
			String f8 = tlv.getTLV("F8");		// initBufferArgs
			String f9 = tlv.getTLV("F9");		// timeOut
			String fb = tlv.getTLV("FB");  		// playDelay
			String fc = tlv.getTLV("FC");  		// initTrackBufferArgs
			
			if (f2 != null) {
				DovilaApi.setMaxAmplitude(Integer.parseInt(f2,16));
			}	
			if (f6 != null) {
				DovilaApi.changeSampleRate(Integer.parseInt(f6,16));
			}	
			if (f7 != null) {
				DovilaApi.setMinAvailableAmplitude(Integer.parseInt(f7,16));
			}
			if (f8 != null) {
				DovilaApi.setInitBufferArgs(Integer.parseInt(f8,16));
			}		
			if (f9 != null) {
				DovilaApi.setTimeOut(Integer.parseInt(f9,16));
			}
			if (fb != null) {
				DovilaApi.setPlayDelay(Integer.parseInt(fb,16));
			}
			if (fc != null) {
				DovilaApi.setInitTrackBufferArgs(Integer.parseInt(fc,16));
			}
		} else {
			LogUtil.e(TAG, "无该机型配置");
		}
	}

	/**
	 * A stored download wins. Otherwise each raw config3 line is a TLV string whose F0 and F1
	 * values, hex-decoded together, form the model key. For the first line whose key equals
	 * OEM_KEY, getSrc returns the rest of that line after those two elements. Returns null when no
	 * line matches.
	 */
	private String getOEMHex(Context ctx) {

		String hex = getConfigHex(ctx);
		if (!TextUtils.isEmpty(hex)) {
			LogUtil.e(TAG, "有下载配置");
		} else {
			// hex null then load local
			LogUtil.e(TAG, "无下载配置，加载本地");
			String result = null;
			InputStream is = ctx.getResources().openRawResource(ResourceUtil.getRawId("R.raw.config3"));
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try {
				String line = null;
				while((line = br.readLine()) != null) {
					TLVTools tlv = new TLVTools(line);
					String f0 = tlv.getTLV("F0");
					String f1 = tlv.getTLV("F1");
					String key = new String(SecurityUtil.hexDecode(f0+f1));
					String value = tlv.getSrc();
					if (OEM_KEY.equals(key)) {
						result = value;
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) { }
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) { }
				}
			}
			hex = result;
		}

		return hex;
	}
	
	/**
	 * Tries the rate saved under "Rate" first and probes both rates only if it fails. A found rate
	 * is saved back. A result of -1 is not saved, so any old value stays.
	 */
	private int initRate(Context ctx){ 
		SharedPreferences r = ctx.getSharedPreferences("Rate", Context.MODE_PRIVATE);
		
		int rate = -1;
		rate = r.getInt("Rate", -1);
		if(rate == -1){
			rate = rateTest();
		}else{	
			boolean canused = chkHistoryRate(rate);
			if(!canused){
				rate = rateTest();
			}
		}
		if(rate != -1){
			SharedPreferences.Editor edit = r.edit();
			edit.putInt("Rate", rate);
			edit.commit();
		}
		return rate;
	}

	private int rateTest(){
		int rate = BAUD_RATE_14700; //默认14700	
		/* this method controls when to switch, now it is: 
		 * start from 14700, if failed, switch to 3675;
		 * if failed still, exits returns -1; */

		LogUtil.e(TAG, "test rate: 14700");
		// The 3675 path also raises the SDK timeout to 3500.
		boolean result = testApduRate(rate);
		if(result) {
			LogUtil.e(TAG, "14700 成功");
		}else{
			rate = BAUD_RATE_3675;
			LogUtil.e(TAG, "test rate: 3675");
			result = testApduRate(rate);
			if(result) {
				LogUtil.e(TAG, "3675 成功");
				DovilaApi.setTimeOut(3500);
			}else{
				rate = -1;
			}
		}
		
		return rate;
	}
	private boolean chkHistoryRate(int rate){

			boolean result = testApduRate(rate);
			return result;

	}
	

	/**
	 * Switches the SDK to the given rate and sends the probe commands in order, retrying each
	 * once. Any command that fails twice aborts with false, leaving the commands after it unsent.
	 */
	private boolean testApduRate(int rate) {

		DovilaApi.changeBaudrate(rate);
		for(int i=0; i<cmdIndexs.length; i++) {
			String result = testApdu(cmds[cmdIndexs[i]]);
			boolean ret = parserResult(cmdIndexs[i],result);
			if(!ret) {
				result = testApdu(cmds[cmdIndexs[i]]);
				ret = parserResult(cmdIndexs[i],result);
				if (!ret)
					return ret;
			}
		}
		
		return true;
	}
	
	/**
	 * Replies shorter than 4 hex digits always fail. SN part 2 always passes, setting SN to the
	 * reply without its 9000 status or to null, so a reader without an SN still passes the rate
	 * probe.
	 */
	private boolean parserResult(int cmdIndex, String result) {
		if(result==null || result.length()<4)
			return false;
		switch (cmdIndex) {
		case CMD_ATR:
			return result.endsWith("9000");
			
		case CMD_HWINFO: //获取硬件信息，F0C1
			
			HWINFO = result;
			
			// Example: for reply 30034142433101789000, HWVER is 414243. Skipping 4 plus its 6
			// digits leaves 3101789000, so BINVER is 78. The skip assumes the 30 element starts
			// the reply.
			HWVER = getTLV(result, "30");
			if(HWVER != null) {
				String tmp = result.substring(4+HWVER.length());
				BINVER = getTLV(tmp, "31"); 
			}
			
			if(HWINFO != null && HWVER != null && BINVER != null) {
				return true;
			}
			break;
			
		case CMD_SN_P1:
			
			if(result.startsWith("61") || result.endsWith("9000")){
				return true;
			}
			break;
			
		case CMD_SN_P2: //获得SN
			
			if(result.endsWith("9000")){
				SN = result.substring(0, result.length()-4);
				return true;
			}else{
				SN = null;
				return true;
			}
		case CMD_ELE:
			
			if(result.endsWith("9000")){
				ELE = Integer.parseInt(result.substring(0, result.length()-4), 16);
			}
			return true;
			
		default:
			break;
		}
		
		return false;
	}

	/**
	 * Used only by the probe: a single attempt, with no device check or retry and no multi-package
	 * handling.
	 */
	private String testApdu(String apdu) {
		LogUtil.e(TAG,"test apdu:" + apdu); 

		byte[] cmd = hexDecode(apdu);       
		byte[] result = new byte[254];
		try {
			int len = DovilaApi.transCommand(cmd, cmd.length, result);
			LogUtil.e(TAG,"ret len: " + len); 	
			String s = SecurityUtil.hexEncode(java.util.Arrays.copyOf(result, len));
			LogUtil.e(TAG,"返回值: " + s);
			return s;
			
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Goes through sendApdu, so the answer may come from the ATR cache. "0000" means failure, as
	 * it does in sendApdu.
	 */
	public String reset() {
		try {
			return sendApdu(cmds[CMD_ATR]);
		} catch (Exception e) {
			e.printStackTrace();
			return "0000";
		}
	}

	public String sendApdu(String apdu) throws Exception {
		return sendApdu(hexDecode(apdu));
	}
	
	 /**
	  * A cached ATR also resets needSelectUPCard, so a select after a reset reaches the card. Any
	  * other 00A4 command invalidates the select cache, because another applet may now be
	  * selected.
	  */
	 public String sendApdu(byte[] apdu) {
		 String CMD = SecurityUtil.hexEncode(apdu);
		 LogUtil.e("HandSetAPI sendApdu:>>",CMD+"");
		 String result=null;
		 //优化获取ATR指令
		 if(CMD.equals(cmds[CMD_ATR]) && !needATR && lastATRResult != null) {
			 LogUtil.e(TAG, "This is ATR,state is ok,skip!");
			 needSelectUPCard = true;
			 return lastATRResult;
		 } else if (CMD.equalsIgnoreCase(HeadSetAPI.cupmobileAID) && !needSelectUPCard && lastUPCardResult != null) {
			 LogUtil.e(TAG, "This is SelectUPCard,state is ok,skip!");
			 return lastUPCardResult;
		 } else {
			if (CMD.startsWith("00A4")) {
				needSelectUPCard = true;
			}
			int len = -1;
			byte[] resb = new byte[255];
			
			// Each failure sets needATR so the next ATR goes to the device. terminateProcess may
			// clear hasDevice when the headset is gone, which ends the loop early.
			for(int i=0;DeviceUtils.hasDevice && i < 3; i++){
				try {
					len = DovilaApi.transCommand(apdu, apdu.length, resb,currentRate);
				}catch (Exception e) {
					e.printStackTrace();
					needATR = true;
				}
				if(len > 0){break;}
				LogUtil.e("result len:<< ",len+"");
				needATR = true;
				terminateProcess();
			}	
			
			// -1 means every try threw or no try ran because hasDevice was false.
			if(len < 0) {
				LogUtil.e("result len:<< ",len+"");
				needATR = true;
				terminateProcess();
				return "0000";
			}
			
			//Multi handle Start
        	// A 0x88 0x81 trailer means more data follows. The two bytes before it are the
        	// remaining length, big-endian.
        	if(len >= 4 && resb[len - 2] == (byte)0x88 && resb[len-1] == (byte)0x81)
        	{
            	LogUtil.e("多包第一包接收的长度: ", "多包第一包接收的长度:" + len);
            	// Example: a tail of 01 20 88 81 gives length 0x0120, or 288 bytes still to come.
            	int length = (resb[len - 3] & 0xff) | (resb[len - 4] << 8);
            	LogUtil.e("length: ", length +"");
                LogUtil.e("多包第一包接收的数据: ", "多包第一包接收的数据: " + SecurityUtil.hexEncode(java.util.Arrays.copyOf(resb, len)));
                byte[] data = receiveMultiPackage(resb, len);
                result = SecurityUtil.hexEncode(data);
            } else {
            	result = SecurityUtil.hexEncode(java.util.Arrays.copyOf(resb, len));
            }
			//Multi Handle End
			
			LogUtil.e("HandSetAPI result: <<",result+"");
			
			//优化获取ATR指令
			if(CMD.equals(cmds[CMD_ATR]) && result!= null && result.endsWith("9000")) {
				// Only a 9000 ATR reply is cached. A select reply is cached on 9000 or on a 61
				// status.
				needATR = false ;
				lastATRResult = result;
				LogUtil.e(TAG, "This is ATR,state is ok,save!");
				needSelectUPCard = true; //重新标记需要走一次SelectUP
			} else if (CMD.equalsIgnoreCase(HeadSetAPI.cupmobileAID) && result!= null && (result.endsWith("9000") || result.startsWith("61"))) {
				needSelectUPCard = false;
				lastUPCardResult = result;
				LogUtil.e(TAG, "This is SelectUPCard,state is ok,save!");
			}
			
			//返回值
			if(result == null) {
				result = "0000";
			}
			return result;
		}

	}
	
	/**
	 * If the device flag is set but no wired headset is reported, clears the flag and broadcasts a
	 * headset-unplug intent with state 0. Clearing the flag also stops the retry loops in sendApdu
	 * and receiveMultiPackage.
	 */
	private void terminateProcess() {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		if (DeviceUtils.hasDevice && !audioManager.isWiredHeadsetOn()) {
			DeviceUtils.hasDevice = false;
			if (mContext != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_HEADSET_PLUG);
				intent.putExtra("state", 0);
				mContext.sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * 多包第一包接收完毕后，弹开多包密令读取数据
	 * 
	 * @param FirstPackage
	 *            接收多包的第一包数据
	 * @param FirstPackageLength
	 *            第一包的字节数
	 * @return 完整数据
	 */
	private byte[] receiveMultiPackage(byte[] FirstPackage,int FirstPackageLength)
	{
	        //接收的数据，包含第一包返回有效数据
	        byte[] alldata = null;
	        //开始接收的位置
	        int startPostion = 0;
	        
	        // The last four bytes of the first package are the remaining length and the 88 81
	        // marker. Only the bytes before them are kept.
	        if(FirstPackage==null || FirstPackage.length<FirstPackageLength)
	                return null;
	        LogUtil.e("HandSetAPIreceiveSubPackage()", "接收的第一包数据: " + bytesToHexString(FirstPackage,FirstPackageLength));
	        
	        //本包数据剩余返回长度
	        int RemainLength = ((FirstPackage[FirstPackageLength - 4] << 8) & 0xff00)
				| (FirstPackage[FirstPackageLength - 3] & 0xff) ;

	        //申请接收的缓存空间
	        byte[] buffer = new byte[64*1024];
	        
	        //拆包发送命令缓存
	        byte[] command ={-16, -128, 0, 0, 0};
	        //已经接收的数据长度
	        int HaveReceivedLength=FirstPackageLength - 4;
	        //拷贝数据
	        System.arraycopy(FirstPackage, startPostion, buffer, 0, HaveReceivedLength);
	        //继续接收数据
	        while(RemainLength > 0 ){
	            // Each request asks for at most 128 bytes, with the count in the last command
	            // byte. RemainLength is not decremented but replaced by each reply's own trailer,
	            // so the loop ends when the device reports 0.
	            int PackageLen=0;
	            if(RemainLength > 128){
	            	PackageLen = 128 ;
	            }else{
	            	PackageLen = RemainLength ;
	            }
	            command[4] = (byte) PackageLen ;
	            
	            int len = -1;
	            byte[] result = new byte[300];
	            LogUtil.e("HandSetAPIreceiveSubPackage()", "发送接收数据命令：\n"+bytesToHexString(command, command.length)+"\n");
	            int retry = 0;
				// Same three-try policy as sendApdu, including the needATR and unplug handling.
				while(DeviceUtils.hasDevice && retry < 3){
					try {
						len = DovilaApi.transCommand(command, command.length, result ,currentRate);
					}catch (Exception e) {
						e.printStackTrace();
						needATR = true;
					}
					if(len > 0){break;}
					LogUtil.e("result len:<< ",len+"");
					needATR = true;
					terminateProcess();
					retry++;
					LogUtil.e("HandSetAPI SUBPACK","retry: " + retry);
				}
	            
				
				//多包处理
				if(len >= 4 && result[len - 2] == (byte)0x88 && result[len-1] == (byte)0x81)
		        {
		        	
	            LogUtil.e("HandSetAPIreceiveSubPackage()", "返回数据：\n"+bytesToHexString(result, len)+"\n");

	            //返回包数据长度 
	            RemainLength = ((result[len - 4] << 8) & 0xff00)
							| (result[len - 3] & 0xff) ;

	            // The marker and length are removed so that only data is appended.
	            len=len - 4 ;
		        }else if (len == 2){
	            	LogUtil.e("HandSetAPIreceiveSubPackage()", "返回数据：\n"+bytesToHexString(result, len)+"\n");
	            	// A bare two-byte reply, a status word, replaces all the data collected so
	            	// far. Any other length without the trailer aborts with null.
	            	alldata = new byte[2] ;
	            	alldata[0] = result[0] ;
	            	alldata[1] = result[1] ;
	            	return alldata;
	            }else {
	            	LogUtil.e("HandSetAPIreceiveSubPackage()", "返回数据长度:  " + len + "\n");
	            	return null;
	            }
				        
	            //拷贝数据
	            System.arraycopy(result, 0, buffer, HaveReceivedLength, len);
	            
	            HaveReceivedLength += len;
	            LogUtil.e("HandSetAPIreceiveSubPackage()", "剩余要返回的数据长度： " + RemainLength + "\n");
	        }
	        //获得合并数据
	        alldata = new byte[HaveReceivedLength];
	        //复制合并数据包
	        System.arraycopy(buffer, 0, alldata, 0, alldata.length);
	        return alldata;
	}
	
	/** 
	 * 字节数组转16进制字符串
	 */
	private String bytesToHexString(byte[] src, int len) {

		// Lower case with zero padding; for example, bytes 0A FF with len 2 give "0aff". Returns
		// null for empty input or a len of 0 or less.
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0 || len <= 0) {
			return null;
		}
		for (int i = 0; i < len; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Reads two hex digits per byte, so "00A4" gives 00 A4. An odd-length string throws at its
	 * last digit.
	 */
	private byte[] hexDecode(String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length(); i += 2) {
			int b = Integer.parseInt(data.substring(i, i + 2), 16);
			b = b & 0xff;
			out.write(b);
		}
		return out.toByteArray();
	}
	
	/**
	 * Plain indexOf, so the tag can match inside another value. Returns null when the tag is
	 * absent, when the length is 0 or not hex, or when fewer than len bytes follow.
	 */
	private  String getTLV(String src, String tag){
		
		if(src == null){
			return null ;
		}
		
		int index = src.indexOf(tag) ;
		if(index == -1){
			return null ;
		}
		
		String lenstr = src.substring(index+tag.length(), index+tag.length()+2) ;
		int lenright = src.length() - (index+tag.length()) ;
		int len = 0 ;
		try{
			len = Integer.parseInt(lenstr, 16) ;
		}catch(NumberFormatException e){
		}
		
		//length is 0
		if(len == 0){
			return null ;
		}
		
		//len check
		if(lenright < len * 2 + 2){
			return null ;
		}

		String tlvstr = null ;
		try {
			tlvstr = src.substring(index+tag.length()+2, index+tag.length()+2+len*2) ;
		} catch (Exception e) {
			LogUtil.e(tag, src, e);
			e.printStackTrace();
		}
		
		return tlvstr ;
	}	
}
