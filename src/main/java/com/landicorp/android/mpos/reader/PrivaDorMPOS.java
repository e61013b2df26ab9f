/*
 * Wraps one shared card-reader object behind a process-wide singleton and turns its listener-based
 * calls into payment-terminal operations. Many methods forward their arguments straight to the
 * reader. Others do one of three things: build parameter objects with fixed indexes and timeouts,
 * decode hex TLV strings into AID and public-key records, or chain several asynchronous calls. In
 * a chain, each success callback starts the next reader call and every error goes to the caller's
 * listener. onlineDataProcess passes the host response to the card and maps the card's final
 * decision into an approve, deny or failed option.
 */
package com.landicorp.android.mpos.reader;

import android.content.Context;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult.OnlineDataProcessOption;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.android.mpos.reader.pin.InputPinDataFactory;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.AbstractDeviceReader;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners.*;
import com.landicorp.mpos.reader.model.CardHolderValidationStep;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PrivaDorMPOS {
	/**
	 * The single cached instance; it stays null if the constructor threw, so a later getInstance
	 * call tries again.
	 */
	private static PrivaDorMPOS mBasicSimpleReader;
	private Context mContext;
	protected long mCommandId;
	/**
	 * Reader obtained from BasicReader.getInstance. Search, open, close and file download cast it
	 * to AbstractDeviceReader, so those calls throw ClassCastException if the instance is another
	 * subtype.
	 */
	protected BasicReader basicReader;
	
	/**
	 * init must run before any reader call.
	 */
	private PrivaDorMPOS(Context context){
		// Any exception from BasicReader.getInstance or init propagates to the catch in
		// getInstance, which then returns null.
		mContext=context;
		basicReader=BasicReader.getInstance();
		((AbstractDeviceReader) basicReader).init(context);
	}
	/**
	 * Once an instance exists, the context passed on later calls is ignored. Being synchronized
	 * keeps two threads from both seeing null and creating two instances.
	 */
	public static synchronized PrivaDorMPOS getInstance(Context context){
		if (mBasicSimpleReader!=null) {
			return mBasicSimpleReader;
		}
		try {
			mBasicSimpleReader=new PrivaDorMPOS(context);
		} catch (Exception e) {
			mBasicSimpleReader=null;
			return mBasicSimpleReader;
		}
		return mBasicSimpleReader;
	}
	
	/**
	 * Bluetooth and USB flags and the timeout reach the reader unchanged.
	 */
	public void startSearchDev(DeviceSearchListener listener,boolean isSearchBlue,	boolean isSearchUsb,long timeout){
			((AbstractDeviceReader) basicReader).searchDevices(listener, isSearchBlue, isSearchUsb, timeout);
	}
	public void stopSearchDev(){
		basicReader.stopSearch();
	}
	public void openDevice(DeviceInfo deviceInfo,
			OpenDeviceListener openDeviceListener){
		((AbstractDeviceReader) basicReader).openDevice(deviceInfo, openDeviceListener);
	};
	
	public boolean isConnected(){
		return basicReader.isConnected();
	}
	
	/**
	 * Same as the two-argument openDevice, but lets the caller pick the communication mode through
	 * openDeviceWithMode.
	 */
	public void openDevice(CommunicationMode mode,
			DeviceInfo deviceInfo,
			OpenDeviceListener openDeviceListener){
		((AbstractDeviceReader) basicReader).openDeviceWithMode(mode,deviceInfo, openDeviceListener);
	};
	
	public void breakOpenProcess(){
		basicReader.breakOpen();
	};
	public void closeDevice(CloseDeviceListener closeDeviceListener){
		((AbstractDeviceReader) basicReader).closeDevice(closeDeviceListener);	
	};
	public void getDateTime(GetDateTimeListener getDateTimeListener){
		basicReader.getDateTime(getDateTimeListener);
	}
	;
	public void getDeviceCapability(GetDeviceCapabilityListener getDeviceCapabilityListener){
		basicReader.getDeviceCapability(getDeviceCapabilityListener);
	}
	;
	public void getDeviceElectricity(GetDeviceElectricityListener getDeviceElectricityListener){
		basicReader.getDeviceElectricity(getDeviceElectricityListener);
	}
	;
	public void getDeviceInfo(GetDeviceInfoListener getDeviceInfoListener){
		basicReader.getDeviceInfo(getDeviceInfoListener);
	}
	;
	/**
	 * All display arguments, including the clear-screen flag and show value, are passed to the
	 * reader as given.
	 */
	public void displayLines(int ypos, int xpos, String text, boolean cleanScreen,int show,
			DisplayLinesListener displayLinesListener){
		basicReader.displayLines(ypos, xpos, text, cleanScreen,show, displayLinesListener);
	}
	;
	public void querryKeyInfo(QuerryKeyInfoListener querryKeyInfoListener){
		basicReader.queryKeyInfo(querryKeyInfoListener);
	}
	;
	/**
	 * Wraps the caller's master key index and key in a LoadKeyParameter with the key ID fixed at
	 * 0. loadPinKey, loadTrackKey and loadSessionKey build the same parameter and differ only in
	 * which reader call receives it.
	 */
	public void loadMacKey(Byte index, byte[] key, LoadMacKeyListener loadMacKeyListener){
		LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
		loadKeyParameter.setMasterKeyIndex(index);
		loadKeyParameter.setKey(key);
		loadKeyParameter.setKeyID((byte) 0);
		basicReader.loadMacKey(loadKeyParameter, loadMacKeyListener);
	}
	;
	
	public void loadPinKey(Byte index, byte[] key, LoadPinKeyListener loadPinKeyListener){
		LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
		loadKeyParameter.setMasterKeyIndex(index);
		loadKeyParameter.setKey(key);
		loadKeyParameter.setKeyID((byte) 0);
		basicReader.loadPinKey(loadKeyParameter, loadPinKeyListener);
	}
	;
	public void loadTrackKey(Byte index, byte[] key, LoadTrackKeyListener loadTrackKeyListener){
		LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
		loadKeyParameter.setMasterKeyIndex(index);
		loadKeyParameter.setKey(key);
		loadKeyParameter.setKeyID((byte) 0);
		basicReader.loadTrackKey(loadKeyParameter, loadTrackKeyListener);
	}
	;
	public void loadSessionKey(Byte index, byte[] key, LoadSessionKeyListener loadSessionKeyListener){
		LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
		loadKeyParameter.setMasterKeyIndex(index);
		loadKeyParameter.setKey(key);
		loadKeyParameter.setKeyID((byte) 0);
		basicReader.loadSessionKey(loadKeyParameter, loadSessionKeyListener);
	}
	;

	/**
	 * Also the first step of getMagneticCardNo and the five-argument getTrackDataCipher, which
	 * start their read only from this listener's success callback.
	 */
	public void waitingCard(WaitCardType waitCardType, String cardNotify,
			String pinPadNotify, int waitCardTimeout,
			WaitingCardListener waitingCardListener){
		basicReader.waitCard(waitCardType, cardNotify, pinPadNotify, waitCardTimeout, waitingCardListener);
	}
	;

	/**
	 * Packs the amount hex string into bytes, two characters per byte, then has
	 * InputPinDataFactory build the PIN request from the timeout, packed amount and card number.
	 */
	public void inputPin(InputPinParameter inputPinParamter,InputPinListener inputPinListener){
		MPosInputPinDataIn pinIn =new MPosInputPinDataIn();
		// The int timeout is cast to byte, so only its low 8 bits survive; 200, for example,
		// becomes -56.
		byte timeout=(byte) inputPinParamter.getTimeout();
		String amount=inputPinParamter.getAmount();
		// An odd-length amount loses its last character; "000000001000" (12 chars) gives 6 bytes.
		int len=(int) (amount.length()/2);
		byte[] bAmount=new byte[len];
		char[] pos=amount.toCharArray();
		int i=0;
		// 金额字符串按两位一组压缩为字节
		for(int j=0;j<len;j++){
			// Digits stay as their character codes. The final byte cast drops all but the high
			// digit's low nibble, and the & 0x0f keeps only the low digit's low nibble. For "12",
			// '1' (0x31) << 4 is 0x310 and '2' is 0x32, so the byte is 0x12.
			byte cHight=(byte) pos[i++];
			byte cLow=(byte) pos[i++];
			// For 'C', 'C' - 'A' + 10 gives 12, nibble C. For lowercase 'c' the result is 44
			// (0x2C), whose low nibble is still C, so masking yields the same byte.
			if((cHight>='A'&&cHight<='F')||(cHight>='a'&&cHight<='f')){
				cHight=(byte)(cHight-'A');
				cHight=(byte)(cHight+10);
			}
			if((cLow>='A'&&cLow<='F')||(cLow>='a'&&cLow<='f')){
				cLow=(byte) (cLow-'A');
				cLow=(byte)(cLow+10);
			}
			bAmount[j]=(byte) ((cHight<<4)|(cLow&0x0f));
		}
		// The request built by the factory replaces the one allocated above; it carries the
		// caller's card number unchanged.
		pinIn= InputPinDataFactory.create(timeout, bAmount, inputPinParamter.getCardNO());

		basicReader.inputPin(pinIn, inputPinListener);
	}
	;

	/**
	 * Decodes the hex string into a TLV table and copies the tags into an MPosAID. Every tag read
	 * here must be present: a missing one makes get return null and the call throws
	 * NullPointerException before anything is sent.
	 */
	public void AddAid(String addAidString,AddAidListener addAidListener){
		byte[] 	temp=null;
		temp=ByteUtils.hex2byte(addAidString);
		// Always four zero bytes, because a new Java byte array is zero-filled.
		byte[] aidVer=new byte[4];
		Hashtable< String,BERTLV > tlvList=TlvUtils.parseTLV(temp);

		MPosAID mPosAid=new MPosAID();
		mPosAid.setAidVersion(aidVer);
		mPosAid.setAid(tlvList.get("9F06").getValueBytes());
		// ASI, DF16 and DF17 keep only the first byte of their values; longer values are truncated
		// to that byte.
		mPosAid.setAsi(tlvList.get("DF01").getValueBytes()[0]);
		mPosAid.setAppVer(tlvList.get("9F09").getValueBytes());
		mPosAid.setTACDefault(tlvList.get("DF11").getValueBytes());
		mPosAid.setTACOnline(tlvList.get("DF12").getValueBytes());
		mPosAid.setTACDenial(tlvList.get("DF13").getValueBytes());
		mPosAid.setFloorLmt(tlvList.get("9F1B").getValueBytes());
		mPosAid.setRandomLmt(tlvList.get("DF15").getValueBytes());
		mPosAid.setRandomPerMax(tlvList.get("DF16").getValueBytes()[0]);
		mPosAid.setRandomPer(tlvList.get("DF17").getValueBytes()[0]);
		mPosAid.setDDOL(tlvList.get("DF14").getValueBytes());
		basicReader.addAid(mPosAid, addAidListener);
	}
	; 
	
	/**
	 * Builds a public-key record from hex TLV. DF25 is optional, while 9F06, 9F22, DF05, DF02,
	 * DF04 and DF03 must all be present or a NullPointerException is thrown.
	 */
	public void addPubKey(String addPubKeyString,AddPubKeyListener addPubKeyListener){
		MPosAddPublicKeyParameter pubkey=new MPosAddPublicKeyParameter();	
		byte[] temp=null;
		byte[] pval1={0x00,0x00,0x00,0x01};// df 25
		
		temp=ByteUtils.hex2byte(addPubKeyString);
		
		Hashtable< String,BERTLV > tlvList=TlvUtils.parseTLV(temp);

		MPosAddPublicKeyParameter mPosAid=new MPosAddPublicKeyParameter();
		mPosAid.setPublicVersion(pval1);
		// Replaces the default version only when the input carries DF25.
		if(tlvList.get("DF25")!=null){
			mPosAid.setPublicVersion(tlvList.get("DF25").getValueBytes());
		}
		mPosAid.setRid(tlvList.get("9F06").getValueBytes());
		// The key index is the first byte of the 9F22 value.
		mPosAid.setIndex(tlvList.get("9F22").getValueBytes()[0]);
		mPosAid.setExpireData(tlvList.get("DF05").getValueBytes());
		mPosAid.setMod(tlvList.get("DF02").getValueBytes());
		mPosAid.setExp(tlvList.get("DF04").getValueBytes());
		mPosAid.setHash(tlvList.get("DF03").getValueBytes());
		basicReader.addPublicKey(mPosAid, addPubKeyListener);
		
	}
	;


	public void clearAids(ClearAidsListener clearAidsListener){
		basicReader.clearAids(clearAidsListener);
	}
	;

	public void clearPubKey(ClearPubKeysListener clearPubKeysListener){
		basicReader.clearPublicKeys(clearPubKeysListener);
	}
	;

	/**
	 * Runs a five-stage chain, each stage begun only from the previous stage's success callback:
	 * configure the online DOL, start the EMV trade, run EMV processing, enter the PIN, continue
	 * the trade. An error at any stage goes to pBOCStartListener and stops the chain, and
	 * emvProcessListener receives only the processing result, never errors.
	 */
	public void startPBOC(StartPBOCParam startPBOCParam,EMVProcessListener emvProcessListener,PBOCStartListener pBOCStartListener){
		final MPosEMVStartParameter param=new MPosEMVStartParameter();
		param.setAuthorizedAmount(startPBOCParam.getAuthorizedAmount());
		param.setDate(startPBOCParam.getDate());
		param.setForbidContactCard(startPBOCParam.isForbidContactCard());
		param.setForbidContactlessCard(startPBOCParam.isForbidContactlessCard());
		param.setForbidMagicCard(startPBOCParam.isForbidMagicCard());
		// When forceOnline is null the parameter keeps whatever default MPosEMVStartParameter has.
		if(startPBOCParam.getForceOnline()!=null)
			param.setForceOnline(startPBOCParam.getForceOnline());
		param.setOtherAmount(startPBOCParam.getOtherAmount());
		param.setTime(startPBOCParam.getTime());
		param.setTransactionType(startPBOCParam.getTransactionType());
		
		// The tags configured here are what the reader later returns as DOL data, which becomes
		// the IC card data in the success result.
		List<String> onlineDol = new ArrayList<String>();
		onlineDol.add("9F26");//Application Cryptogram
		onlineDol.add("9F27");//Cryptogram Information Data
		onlineDol.add("9F10");//Issuer Application Data
		onlineDol.add("9F37");//Unpredictable number
		onlineDol.add("9F36");//Application Transaction Counter
		onlineDol.add("95");//Terminal Verification Results
		onlineDol.add("9A");//Transaction Date
		onlineDol.add("9C");//Transaction Type
		onlineDol.add("9F02");//Amount，Authorised
		onlineDol.add("5F2A");//Transaction Currency Code
		onlineDol.add("82");//Application Interchange Profile
		onlineDol.add("9F1A");//Terminal Country Code
		onlineDol.add("9F03");//Amount，Other
		onlineDol.add("9F33");//Terminal Capabilities
		onlineDol.add("9F34");//Cardholder Verification  Method Results
		onlineDol.add("9F35");//Terminal Type
		onlineDol.add("9F1E");//IFD Serial Number
		onlineDol.add("84");//Dedicated File Name
		onlineDol.add("9F09");//Application Version Number
		onlineDol.add("9F41");
		
		
		// DOL configuration has to succeed first; the trade is started only from onConfigDolSucc.
		basicReader.configDol(DOLType.ONLINE_DOL, onlineDol, new ConfigDolListener() {
			
			@Override
			public void onError(int arg0, String arg1) {
				pBOCStartListener.onError(arg0,arg1);
			}
			
			@Override
			public void onConfigDolSucc() {
				basicReader.startEmvTrade(param, new StartEmvTradeListener() {

					@Override
					public void onError(int arg0, String arg1) {
						pBOCStartListener.onError(arg0,arg1);
					}

					@Override
					public void onStartEmvTradeSucc(
							MPosSelectApplicationResult arg0) {
						basicReader.emvProcess(new EMVProcessListener() {
							
							@Override
							public void onError(int arg0, String arg1) {
								pBOCStartListener.onError(arg0,arg1);
							}
							
							@Override
							public void onEMVProcessSucc(MPosEMVProcessResult arg0) {
								// The caller sees the processing result before PIN entry begins.
								emvProcessListener.onEMVProcessSucc(arg0);//回调返回结果
								MPosInputPinDataIn ins=new MPosInputPinDataIn();
								// The PIN timeout is fixed at 60. The amount comes from the
								// authorized amount string through StringUtil.hexStringToBytes
								// rather than the packing loop in inputPin, and the PAN comes from
								// the processing result.
								ins = InputPinDataFactory.create(
										(byte) 60,
										StringUtil.hexStringToBytes(param.getAuthorizedAmount()),
										arg0.getPan());
								basicReader.inputPin(ins,new InputPinListener(){
	

									@Override
									public void onError(int arg0,
											String arg1) {
										pBOCStartListener.onError(arg0,arg1);
									}

									@Override
									public void onInputPinSucc(byte[] arg0) {
										// Kept final so the continue-trade callback can return the
										// PIN data with the card data.
										final byte[] pwddata=arg0;
										MPosCardHolderValidResult ret=new MPosCardHolderValidResult();	
										// Tells the reader that cardholder verification finished
										// by online PIN, so the trade can continue after PIN
										// entry.
										ret.setStep(CardHolderValidationStep.COMPLETE);
										ret.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);
										basicReader.emvContinueTrade(ret, new EMVContinueTradeListener() {
											@Override
											public void onError(int arg0,
													String arg1) {
												pBOCStartListener.onError(arg0,arg1);
											}

											@Override
											public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult arg0) {
												// The success result joins the PIN data from the
												// previous stage with the DOL data from continue
												// trade.
												StartPBOCResult retResult=new StartPBOCResult();
												retResult.setPwdData( pwddata);
												retResult.setICCardData(arg0.getDol());
												pBOCStartListener.onPBOCStartSuccess(retResult);//调用申请联机流程回调
											}
											
										});
									}
									
								});
							}
						});
					}
				});
			}
		});

	
		
	
	}
	
	/**
	 * Configures the response DOL, pulls issuer authentication and scripts from the host's TLV
	 * data, and passes them to emvComplete. The card's decision is then mapped into an
	 * OnlineDataProcessResult. A null listener is allowed here: each callback checks it before
	 * use.
	 */
	public void onlineDataProcess(final PBOCOnlineData param,final PBOCOnlineDataProcessListener pBOCOnlineDataProcessListener) {
		
			final MPosPBOCOnlineData data=new MPosPBOCOnlineData();
			// Only the response code and online data are copied into this object, and only those
			// two fields are read later.
			final PBOCOnlineData param1 = new PBOCOnlineData();  
			param1.setAuthRespCode(param.getAuthRespCode());
			param1.setOnlineData(param.getOnlineData());
			
			// Same tags as the online DOL in startPBOC, plus 4F, 9B, 50 and 5F34.
			List<String> script = new ArrayList<String>();
			script.add("9F26");//Application Cryptogram
			script.add("9F27");//Cryptogram Information Data
			script.add("9F10");//Issuer Application Data
			script.add("9F37");//Unpredictable number
			script.add("9F36");//Application Transaction Counter
			script.add("95");//Terminal Verification Results
			script.add("9A");//Transaction Date
			script.add("9C");//Transaction Type
			script.add("9F02");//Amount，Authorised
			script.add("5F2A");//Transaction Currency Code
			script.add("82");//Application Interchange Profile
			script.add("9F1A");//Terminal Country Code
			script.add("9F03");//Amount，Other
			script.add("9F33");//Terminal Capabilities
			script.add("9F34");//Cardholder Verification  Method Results
			script.add("9F35");//Terminal Type
			script.add("9F1E");//IFD Serial Number
			script.add("84");//Dedicated File Name
			script.add("9F09");//Application Version Number
			script.add("9F41");
			script.add("4F");
			script.add("9B");
			script.add("50");
			script.add("5F34");
			
			basicReader.configDol(DOLType.RESPONSE_DOL, script, new ConfigDolListener() {
				@Override
				public void onError(int arg0, String arg1) {
					if (pBOCOnlineDataProcessListener!=null) {
						pBOCOnlineDataProcessListener.onError(arg0, arg1);
					}
				}

				@Override
				public void onConfigDolSucc() {
					// The host's online data must be BER-TLV bytes; tags 91, 71 and 72 are looked
					// up in it.
					Hashtable< String,BERTLV > tlv=TlvUtils.parseTLV(param1.getOnlineData());
					BERTLV tlv0=tlv.get("91");
					if (tlv0 != null){
						byte[] rbyte=(byte[]) tlv0.getValueBytes();
						data.setIssuerAuthentication( rbyte);
						// 91 的最后两个字节为授权响应码
						byte[] ret=new byte[2];
						// With a 10-byte tag 91 value, bytes 8 and 9 become the response code. A
						// value shorter than two bytes makes arraycopy throw.
						System.arraycopy(	rbyte, rbyte.length-2, ret, 0, 2);
						data.setAuthorizationRespCode(ret);
					}			
					else
						data.setAuthorizationRespCode(param1.getAuthRespCode());
					// Scripts 71 and 72 are each optional and are set only when present.
					BERTLV tlv71=tlv.get("71");
					if (tlv71!= null) {
						data.setScript71(tlv71.getValueBytes());
					}
					BERTLV tlv72=tlv.get("72");
					if (tlv72!= null){
						data.setScript72(tlv72.getValueBytes());
					}
					basicReader.emvComplete(data,new EMVCompleteListener() {
						
						@Override
						public void onError(int arg0, String arg1) {
							if (pBOCOnlineDataProcessListener!=null) {
								pBOCOnlineDataProcessListener.onError(arg0, arg1);
							}
						}
						
						@Override
						public void onEMVCompleteSucc(MPosEMVCompleteResult arg0) {
							final OnlineDataProcessResult retData=new OnlineDataProcessResult();
							retData.setICCardData(arg0.getResponDOL());
							// AC_DENIAL maps to DENIAL and AC_APPROVE to APPROVE. Any other value
							// maps to IC_TRADE_FAILED.
							if(arg0.getAc().compareTo(MPosEMVCompleteResult.AC.AC_DENIAL)==0){
								retData.setOnlineDataProcessOption(OnlineDataProcessOption.DENIAL);//拒绝
							}
							else if(arg0.getAc().compareTo(MPosEMVCompleteResult.AC.AC_APPROVE)==0){
								retData.setOnlineDataProcessOption(OnlineDataProcessOption.APPROVE);//批准
							}
							else {
								retData.setOnlineDataProcessOption(OnlineDataProcessOption.IC_TRADE_FAILED);
							}
							//非空检测
							if (pBOCOnlineDataProcessListener!=null) {
								pBOCOnlineDataProcessListener.onPBOCOnlineDataProcess(retData);
							}
						}

					});
						
				}
			});


	}
	
	
	/**
	 * Translates the reader's EMV stop callbacks into the caller's PBOC stop listener.
	 */
	public void PBOCStop(PBOCStopListener pBOCStopListener) {
		basicReader.emvStop(new EMVStopListener() {
			@Override
			public void onError(int arg0, String arg1) {
				pBOCStopListener.onError(arg0,arg1);
			}
			
			@Override
			public void onEMVStopSucc() {
				pBOCStopListener.onPBOCStopSuccess();
			}
		});
	}
	
	public void qpbocStartTrade(MPosQPBOCStartTradeParameter parameter, QpbocStartListener qpbocStartListener){
		basicReader.qpbocStart(parameter,qpbocStartListener);
	}
	;
	/**
	 * The lock on this object is held only for the forwarding call, so the four offline-flow
	 * requests are handed to the reader one at a time.
	 */
	public synchronized void readAOfflineFlow(int index,ReadOfflineFlowListener readOfflineFlowListener){
		basicReader.readOfflineFlow(index, readOfflineFlowListener);
	}
	;
	public synchronized void getOfflineFlowNum(GetOfflineFlowNumListener getOfflineFlowNumListener){
		basicReader.getOfflineFlowNum(getOfflineFlowNumListener);
	}
	;
	public synchronized void deleteAOfflineFlow(int index, DeleteOfflineFlowListener deleteOfflineFlowListener){
		basicReader.deleteOfflineFlow(index, deleteOfflineFlowListener);
	}
	;
	public synchronized void		deleteAllOffilineFlow(DeleteAllOfflineFlowListener deleteAllOfflineFlowListener){
		basicReader.deleteAllOfflineFlow(deleteAllOfflineFlowListener);
	}
	;
	public void calculateMac(final byte[] macDatas,
			CalcMacListener calcMacListener){
		
		// The MAC is always computed with key index 1; the caller only supplies the data.
		final MPocCalculateMacDataIn min=new MPocCalculateMacDataIn();
		min.setMacKeyIndex((byte) 1);
		min.setMacDataIn(macDatas);
		basicReader.calcMac(min, calcMacListener);
	}
	;
	
	public void getTrackDataCipher(
			GetTrackDataCipherListener getTrackDataCipherListener){
					
		// Cipher track reads use PAN cache 1, timeout 96, track key index 0 and manufacturer code
		// 1.
		MPosTrackParameter mp=new MPosTrackParameter();
		mp.setPanCache( (byte)1);
		mp.setTimeout((byte)96);
		mp.setTrackKeyIndex((byte) (0));
		mp.setManufacturerCode((byte) (1));
		basicReader.getTrackDataCipher(mp, getTrackDataCipherListener);
	}
	;
	
	public void getTrackDataPlain(
			GetTrackDataPlainListener getTrackDataPlainListener){
		// Same PAN cache and timeout as the cipher read, but track key index 1 and no manufacturer
		// code.
		MPosTrackParameter mp=new MPosTrackParameter();
		mp.setPanCache( (byte)1);
		mp.setTimeout((byte)96);
		mp.setTrackKeyIndex((byte) (1));
		basicReader.getTrackDataPlain(mp, getTrackDataPlainListener);
	};

	public void getPANPlain(GetPANListener getPANListener){
		// Plain and cipher PAN reads use the same fixed settings: manufacturer code 1, force swipe
		// 0, data key index 1.
		PANParameter mp=new PANParameter();
		mp.setManufacturerCode((byte) (1));
		mp.setForceSwipe((byte)0);
		mp.setDataKeyIndex((byte) (1));
		basicReader.getPan(mp, getPANListener);
	}
	;

	public void getPANCipher(
			GetPANCipherListener getPANCipherListener){
		PANParameter mp=new PANParameter();
		mp.setManufacturerCode((byte) (1));
		mp.setForceSwipe((byte)0);
		mp.setDataKeyIndex((byte) (1));
		basicReader.getPanCipher(mp, getPANCipherListener);
	}
	;
	/**
	 * Callers must handle the checked Exception this method declares.
	 */
	public void sendAPDU(byte[] apduRequest,
			SendAPDUListener sendAPDUListener) throws Exception{
		basicReader.sendAPDU(apduRequest, sendAPDUListener);	
	}
	;
	public void powerUpICCard(PowerUpICCardListener powerUpICCardListener){
		basicReader.powerUpICCard(powerUpICCardListener);
	}
	;	
	public void powerDownICCard(PowerDownICCardListener powerDownICCardListener){
		basicReader.powerDownICCard(powerDownICCardListener);
	}
	;
	
	protected void enterFirmwareUpdateMode(
			EnterFirmwareUpdateModeListener enterFirmwareUpdateModeListener) { 
		basicReader.enterFirmwareUpdateMode(enterFirmwareUpdateModeListener);
	}
	
	/**
	 * Sends the file at fwPath to the reader through downloadFile; progress and result arrive on
	 * downloadCallback.
	 */
	protected void updateFirmware(String fwPath,DownloadCallback downloadCallback){
		((AbstractDeviceReader) basicReader).downloadFile(fwPath, downloadCallback);
	}
	
	/**
	 * The master key goes to the reader as index and key directly, not wrapped in a
	 * LoadKeyParameter like the other key loads.
	 */
	protected void loadMasterKey(Byte index,byte[] key,LoadMasterKeyListener loadMasterKeyListener){
		 basicReader.loadMasterKey(index, key, loadMasterKeyListener);
	}
	
	public void cancleTrade(){
		basicReader.cancelExchange();
	}
	
/**
 * Reads the plain PAN, then masks it. For a 19-digit PAN such as "6222021234567890123", the first
 * 6 and last 4 digits stay and 9 asterisks replace the rest: "622202*********0123". A PAN of 10 or
 * fewer characters is returned with spaces removed but unmasked, and a null or empty one gives "".
 */
public void getPANPlainMask(final GetPANListener listener){
		
		getPANPlain(new GetPANListener() {
			@Override
			public void onError(int errorCode, String message) {
				listener.onError(errorCode, message);
			}
			
			@Override
			public void onGetPANSucc(String pan) {
				String maskdata="";
				if (pan!=null&&!pan.equals("")) {
					pan=pan.replace(" ","");
					maskdata=pan;
					// 保留前6位和后4位，中间用*遮盖
					if(pan.length()>10){
						String s1 = pan.substring(0, 6);
						String s3 = pan.substring(pan.length()-4);
						// Number of hidden digits; it is positive because this branch needs more
						// than 10 characters.
						int i=pan.length()-10;
						String str="";
						for(int j=0;j<i;j++){
							str+="*";
						}
						maskdata=s1+str+s3;
					}

				}
				listener.onGetPANSucc(maskdata);
			}
		});
		

	}

	/**
	 * Waits for a card, then reads the plain PAN whatever card type was reported. Errors from
	 * either step go to the same listener.
	 */
	public void getMagneticCardNo(final WaitCardType waitCardType,final String cardNotify,final String pinPadNotify,final int waitCardTimeout,final GetPANListener listener) {

		waitingCard(waitCardType, cardNotify, pinPadNotify, waitCardTimeout, new WaitingCardListener() {

			@Override
			public void onError(int errorCode, String message) {
				listener.onError(errorCode, message);
			}

			@Override
			public void onWaitingCardSucc(CardType cardType) {
				getPANPlain(new GetPANListener() {
		
					@Override
					public void onError(int errorCode, String message) {
						listener.onError(errorCode, message);
					}
		
					@Override
					public void onGetPANSucc(String pan) {
						listener.onGetPANSucc(pan);
					}
				});
			}
			
		});
		
	}

	
	/**
	 * Font size, lines and left start position reach the reader unchanged.
	 */
	public void printSlip(int fontSize,ArrayList<MPosPrintLine> lineData,int leftStartPos,PrintListener listener){
		basicReader.print(fontSize, lineData, leftStartPos, listener);
	}
	
/**
 * Waits for a card with the given prompts and timeout, then reads the track cipher with the fixed
 * settings of the one-argument overload.
 */
public void getTrackDataCipher(final WaitCardType waitCardType,final String cardNotify, final String pinPadNotify,
		final int waitCardTimeout,final GetTrackDataCipherListener listener) {
	
		waitingCard(waitCardType, cardNotify, pinPadNotify, waitCardTimeout, new WaitingCardListener() {
			@Override
			public void onError(int errorCode, String message) {
				listener.onError(errorCode, message);
			}
			
			@Override
			public void onWaitingCardSucc(CardType cardType) {
				getTrackDataCipher(new GetTrackDataCipherListener() {
					
					@Override
					public void onError(int errorCode, String message) {
						listener.onError(errorCode, message);
					}
					
					@Override
					public void onGetTrackDataCipherSucc(String track1,
							String track2, String track3, String trackRandom) {
						listener.onGetTrackDataCipherSucc(track1, track2, track3, trackRandom);
					
					}
				});
			
			}
		});
		
	}
	//先取卡号输密码，再读磁道密文
	public void inputPinAndGegetTrack(
			final InputPinParameter inputPinParam,
			final InputPinAndGegetTrackListener inputPinAndGegetTrackListener) {
		
		// The PAN is written into the caller's InputPinParameter, so a reused parameter keeps the
		// last card number.
		getPANPlain(new GetPANListener() {
		@Override
		public void onError(int errorCode, String message) {
			inputPinAndGegetTrackListener.onError(errorCode, message);
		}
		
		@Override
		public void onGetPANSucc(String pan) {
			inputPinParam.setCardNO(pan);
			inputPin(inputPinParam, new InputPinListener() {
				
				@Override
				public void onError(int errorCode, String message) {
					inputPinAndGegetTrackListener.onError(errorCode, message);
				}
				
				@Override
				public void onInputPinSucc(byte[] pinBlock) {
					// The PIN block is hex-encoded now and held for the final callback.
					final String	strpinBlock=ByteUtils.byte2hex(pinBlock);
					getTrackDataCipher(new GetTrackDataCipherListener() {
						
						@Override
						public void onError(int errorCode, String message) {
							inputPinAndGegetTrackListener.onError(errorCode, message);
						}
						
						@Override
						public void onGetTrackDataCipherSucc(String track1,
								String track2, String track3, String trackRandom) {
							// The trackRandom value is dropped, and the hex PIN block goes in the
							// fourth position instead.
							inputPinAndGegetTrackListener.onInputPinAndGetTrackSucc(track1, track2, track3, strpinBlock);
						}

						
					});

					
				}

			});
			
		}
		});
	}

	

	/**
	 * 
	 * <p>Title: waitForInputData</p>
	 * <p>Description: 输入处理程序，参数原样交给读卡器</p>
	 */
	public void waitForInputData(String m,byte length,byte length2,byte flag,int timeout,WaitForInputDataListener waitForInputDataListener){
		// All input settings, including both length bytes, the flag and the timeout, reach the
		// reader unchanged.
		basicReader.waitForInputData(m, length, length2, flag, timeout, waitForInputDataListener);
	}
}
