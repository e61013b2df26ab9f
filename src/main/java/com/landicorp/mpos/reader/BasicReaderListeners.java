package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosKeyBoardData;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.UserData;

/**
 * 读卡器各指令的回调接口。成功回调带出指令结果；onError 带出错误码（本地码如 3 超时、19 数据错，或读卡器
 * 返回的状态字如 0x6A82）及其描述。
 */
public final class BasicReaderListeners {

	private BasicReaderListeners() {
	}

	/** 卡类型 */
	public enum CardType {
		MAGNETIC_CARD, IC_CARD, RF_CARD
	}

	/** 等待的卡类型 */
	public enum WaitCardType {
		MAGNETIC_CARD, IC_CARD, RF_CARD, MAGNETIC_IC_CARD, MAGNETIC_IC_CARD_RFCARD
	}

	/** 电量状态，由低到高 */
	public enum DeviceElectricity {
		BAD_BATTERY, NEED_CHARGE, LOW_BATTERY, NORMAL_BATTERY, HIGH_BATTERY, FULL_BATTERY
	}

	/** 非接交易结果 */
	public enum QpbocStartTrade {
		OFFLINE_APPROVE, OFFLINE_REFUSE, TURN_ONLINE, TURN_PAYOFF, FAILURE
	}

	/** 主密钥查询结果 */
	public enum QuerryMasterKeyResult {
		HAS_MATERKEY, NO_MASTERKEY
	}

	public interface AcquireKeyLoadRequestDataListener {
		void onAcquireKeyLoadRequestDataSucc(byte[] arg0);
		void onError(int code, String desc);
	}

	public interface AcquireTerminalAuthenDataListener {
		void onAcquireTerminalAuthenDataSucc(byte[] arg0);
		void onError(int code, String desc);
	}

	public interface AddAidListener {
		void onAddAidSucc();
		void onError(int code, String desc);
	}

	public interface AddPubKeyListener {
		void onAddPubKeySucc();
		void onError(int code, String desc);
	}

	public interface BackLightOffListener {
		void onBackLightOffSucc();
		void onError(int code, String desc);
	}

	public interface BackLightOnListener {
		void onBackLightOnSucc();
		void onError(int code, String desc);
	}

	public interface BeepListener {
		void onBeepSucc();
		void onError(int code, String desc);
	}

	public interface CalcMacListener {
		void onCalcMacSucc(byte[] arg0);
		void onError(int code, String desc);
	}

	public interface CancelTradeListener {
		void onCancelTradeSucc();
	}

	public interface CheckICCardOnListener {
		void onCheckICCardOnSucc(boolean arg0);
	}

	public interface ClearAidsListener {
		void onClearAidsSucc();
		void onError(int code, String desc);
	}

	public interface ClearPubKeysListener {
		void onClearPubKeysSucc();
		void onError(int code, String desc);
	}

	public interface ClearReversalListener {
		void onClearReversalSucc();
		void onError(int code, String desc);
	}

	public interface ClearScreenAndBackLightOffListener {
		void onClearScreenAndBackLightOffSucc();
		void onError(int code, String desc);
	}

	public interface ClearScreenListener {
		void onClearScreenSucc();
		void onError(int code, String desc);
	}

	public interface CloseDeviceListener {
		void closeSucc();
	}

	public interface ConfigDolListener {
		void onConfigDolSucc();
		void onError(int code, String desc);
	}

	public interface CreateKeyPairListtener {
		void onCreateKeyPairListtener(String publicKeyHex);
		void onError(int code, String desc);
	}

	public interface DeleteAidListener {
		void onDeleteAidSucc();
		void onError(int code, String desc);
	}

	public interface DeleteAllOfflineFlowListener {
		void onDeleteAllOfflineFlow();
		void onError(int code, String desc);
	}

	public interface DeleteOfflineFlowListener {
		void onDeleteOfflineFlow();
		void onError(int code, String desc);
	}

	public interface DeletePubKeyListener {
		void onDeletePubKeySucc();
		void onError(int code, String desc);
	}

	public interface DispatchServerAuthenDataListener {
		void onDispatchServerAuthenDataSucc();
		void onError(int code, String desc);
	}

	public interface DisplayLinesListener {
		void onDisplayLinesSucc();
		void onError(int code, String desc);
	}

	public interface EMVCompleteListener {
		void onEMVCompleteSucc(MPosEMVCompleteResult arg0);
		void onError(int code, String desc);
	}

	public interface EMVContinueTradeListener {
		void onEMVContinueTradeSucc(MPosEMVContinueTradeResult arg0);
		void onError(int code, String desc);
	}

	public interface EMVProcessListener {
		void onEMVProcessSucc(MPosEMVProcessResult arg0);
		void onError(int code, String desc);
	}

	public interface EMVStopListener {
		void onEMVStopSucc();
		void onError(int code, String desc);
	}

	public interface EnterFirmwareUpdateModeListener {
		void onEnterFirmwareUpdateModeSucc();
		void onError(int code, String desc);
	}

	public interface FinalSelectListener {
		void onFinalSelectSucc(MPosSelectApplicationResult arg0);
		void onError(int code, String desc);
	}

	public interface GetCipherDataListener {
		void onGetCipherData(byte[] arg0);
		void onError(int code, String desc);
	}

	public interface GetDateTimeListener {
		void onGetDateTimeSucc(String arg0);
		void onError(int code, String desc);
	}

	public interface GetDeviceCapabilityListener {
		void onGetDeviceCapabilitySucc(MPosCapability arg0);
		void onError(int code, String desc);
	}

	public interface GetDeviceElectricityListener {
		void onGetDeviceElectricitySucc(DeviceElectricity arg0);
		void onError(int code, String desc);
	}

	public interface GetDeviceInfoListener {
		void onGetDeviceInfoSucc(MPosDeviceInfo arg0);
		void onError(int code, String desc);
	}

	public interface GetDeviceKeyBoardListener {
		void onGetDeviceKeyBoardSucc(MPosKeyBoardData arg0);
		void onError(int code, String desc);
	}

	public interface GetDolDataListener {
		void onGetDolDataSucc(byte[] arg0);
		void onError(int code, String desc);
	}

	public interface GetOfflineFlowNumListener {
		void onGetOfflineFlowNum(int arg0);
		void onError(int code, String desc);
	}

	public interface GetPANCipherListener {
		void onGetPANCipherSucc(String pan);
		void onError(int code, String desc);
	}

	public interface GetPANListener {
		void onGetPANSucc(String pan);
		void onError(int code, String desc);
	}

	public interface GetTaximeterDataListener {
		void onGetTaximeterDataSucc(UserData arg0);
		void onError(int code, String desc);
	}

	public interface GetTrackDataCipherListener {
		void onGetTrackDataCipherSucc(String arg0, String arg1, String arg2, String arg3);
		void onError(int code, String desc);
	}

	public interface GetTrackDataPlainListener {
		void onGetTrackDataPlainSucc(String arg0, String arg1, String arg2);
		void onError(int code, String desc);
	}

	public interface GetUserDataListener {
		void onGetUserDataSucc(String arg0);
		void onError(int code, String desc);
	}

	public interface InputPinListener {
		void onInputPinSucc(byte[] arg0);
		void onError(int code, String desc);
	}

	public interface LightOffListener {
		void onLightOffSucc();
		void onError(int code, String desc);
	}

	public interface LightOnListener {
		void onLightOnSucc();
		void onError(int code, String desc);
	}

	public interface LoadMacKeyListener {
		void onLoadMacKeySucc();
		void onError(int code, String desc);
	}

	public interface LoadMasterKeyListener {
		void onLoadMasterKeySucc();
		void onError(int code, String desc);
	}

	public interface LoadPinKeyListener {
		void onLoadPinKeySucc();
		void onError(int code, String desc);
	}

	public interface LoadSessionKeyListener {
		void onLoadSessionKeySucc();
		void onError(int code, String desc);
	}

	public interface LoadTrackKeyListener {
		void onLoadTrackKeySucc();
		void onError(int code, String desc);
	}

	public interface LoadX509CrtListener {
		void onLoadX509CrtSucc();
		void onError(int code, String desc);
	}

	public interface OpenDeviceListener {
		void openSucc();
		void openFail();
	}

	public interface PowerDownICCardListener {
		void onPowerDownICCardSucc();
		void onError(int code, String desc);
	}

	public interface PowerUpICCardListener {
		void onPowerUpICCardSucc();
		void onError(int code, String desc);
	}

	public interface PrintListener {
		void onPrintSucc();
		void onError(int code, String desc);
	}

	public interface QpbocStartListener {
		void onQpbocStartSucc(QpbocStartTrade arg0);
		void onError(int code, String desc);
	}

	public interface QuerryKeyInfoListener {
		void onQuerryKeyInfoSucc(QuerryMasterKeyResult arg0, Byte keyIndex);
		void onError(int code, String desc);
	}

	public interface ReadOfflineFlowListener {
		void onReadOfflineFlowSucc(MPosQpbocReadFlowResult arg0);
		void onError(int code, String desc);
	}

	public interface ReadReversalListener {
		void onReadReversalSucc(byte[] arg0);
		void onError(int code, String desc);
	}

	public interface RequestRSAPinListener {
		void onRequestRSAPinSucc(byte[] arg0);
		void onError(int code, String desc);
	}

	public interface ResetDeviceListener {
		void onResetDeviceSucc();
		void onError(int code, String desc);
	}

	public interface SendAPDUListener {
		void onSendAPDUSucc(byte[] apdu);
		void onError(int code, String desc);
	}

	public interface SendListener {
		void sendSucc();
		void sendFail(int arg0);
	}

	public interface SetBackLightLevelListener {
		void onSetBackLightLevelSucc();
		void onError(int code, String desc);
	}

	public interface SetDateTimeListener {
		void onSetDateTimeSucc();
		void onError(int code, String desc);
	}

	public interface SetTLVListener {
		void onSetTLVSucc();
		void onError(int code, String desc);
	}

	public interface SetTerminalInfoListener {
		void onSetTerminalInfoSucc();
		void onError(int code, String desc);
	}

	public interface SetUserDataListener {
		void onSetUserDataSucc();
		void onError(int code, String desc);
	}

	public interface StartEmvTradeListener {
		void onStartEmvTradeSucc(MPosSelectApplicationResult arg0);
		void onError(int code, String desc);
	}

	public interface TestCommunicationLinkListener {
		void onTestCommunicationLinkSucc();
		void onError(int code, String desc);
	}

	public interface UpdateMasterKeyListener {
		void onUpdateMasterKeySucc();
		void onError(int code, String desc);
	}

	public interface WaitForInputDataListener {
		void onWaitForInputDataSucc(String arg0);
		void onError(int code, String desc);
	}

	public interface WaitingCardListener {
		void onWaitingCardSucc(CardType arg0);
		void onError(int code, String desc);
	}

	public interface WaitingCardUnplugListener {
		void onWaitingCardUnplugSucc();
		void onError(int code, String desc);
	}

	public interface WriteReversalListener {
		void onWriteReversalSucc();
		void onError(int code, String desc);
	}
}
