package cn.com.privador.android.payment.device.landi;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reader operations for one device. Methods that return a value hand back the reader's result on
 * return; only the three key loads report through LoadKeyListener. Results use String status
 * codes. CardUtilsLandi treats "00" and "01" from waitingCard as the card type, any other
 * 4-character value as a status, and a "State" entry of "9000" in the returned maps as success.
 */
public interface LandiMPOSBlock {

	/**
	 * 打开设备
	 * 
	 * @param deviceInfo
	 * @return
	 */
	public String openDevice(DeviceInfo deviceInfo);
	

	/**
	 * 关闭设备
	 * 
	 * @return
	 */
	public String closeDevice(DeviceInfo deviceInfo);

	/**
	 * 是否连接
	 * 
	 * @return
	 */
	public boolean isConneected();

	/**
	 * 终端输入密码并获取2,3磁道密文信息
	 * 
	 * @param inputPinParameter
	 * @return
	 */
	public HashMap<String, String> inputPinAndGegetTrack(InputPinParameter inputPinParameter);

	/**
	 * 获取设备编号
	 * 
	 * @return
	 */
	public Map<String, String> getDeviceInfo();

	/**
	 * 下载密钥1
	 * 
	 * @param wKPin
	 * @param checkValuePin
	 * @param listener
	 */
	public void loadPinKey(String wKPin, String checkValuePin, LoadKeyListener listener);

	/**
	 * 下载密钥2
	 * 
	 * @param wKMag
	 * @param checkValuenMag
	 * @param listener
	 */
	public void loadTrackKey(String wKMag, String checkValuenMag, LoadKeyListener listener);

	/**
	 * 下载密钥3
	 * 
	 * @param wKMac
	 * @param checkValuemac
	 * @param listener
	 */
	public void loadMacKey(String wKMac, String checkValuemac, LoadKeyListener listener);

	/**
	 * 终端输入密码
	 * 
	 * @param inputPinParameter
	 * @return
	 */
	public String inputPin(InputPinParameter inputPinParameter);

	/**
	 * 获取2或3磁道明文信息
	 * 
	 * @return
	 */
	public String getPANPlain();

	/**
	 * 获取第2和3磁道密文信息以及用户输入的PIN
	 * 
	 * @return
	 */
	public String getTrackDataCipher();

	/**
	 * 获取第2和3磁道掩码信息
	 * 
	 * @return
	 */
	public String getPANPlainMask();

	/**
	 * 获取第2和3磁道密文信息
	 * 
	 * @return
	 */
	public String getPANCipher();

	/**
	 * 等待刷卡,插卡或挥卡
	 * 
	 * @param waitCardType
	 * @param amount
	 * @param message
	 * @param timeout
	 * @return
	 */
	public String waitingCard(BasicReaderListeners.WaitCardType waitCardType, String amount, String message, int timeout);

	/**
	 * 终端打印
	 * 
	 * @param printTimes
	 * @param objectList
	 * @param timeout
	 * @return
	 */
	public String printSlip(int printTimes, final ArrayList<MPosPrintLine> objectList, int timeout);

	/**
	 * 终端与ICC交换信息
	 * 
	 * @param startPBOCParam
	 * @return
	 */
	public HashMap<String, String> startPBOC(StartPBOCParam startPBOCParam);

	/**
	 * 停止PBOC
	 * 
	 * @return
	 */
	public String PBOCStop();

	/**
	 * 终端上电
	 * 
	 * @return
	 */
	public String powerUpICCard();

	/**
	 * 取消交易
	 */
	public void cancelTrade();

	/**
	 * 与ICC通讯
	 * 
	 * @param apduBytes
	 * @return
	 */
	public String sendApduString(String apduBytes);

	/**
	 * 与ICC通讯
	 * 
	 * @param apduBytes
	 * @return
	 */
	public String sendApdu(byte[] apduBytes);

	/**
	 * 获取密钥输入数据
	 * 
	 * @param inStr
	 * @param timeOut
	 * @return
	 */
	public HashMap<String, String> getDataFromKeyboard(String inStr, int timeOut);

}
