/*
 * Drives a card-payment terminal through the Newland device SDK. A single static DeviceManager is
 * initialised and connected, and each method then fetches the standard module it needs (PIN pad,
 * LCD, IC card, card reader, swiper, keyboard, printer, EMV) from the current device. For chip
 * cards the class sends raw APDU hex strings: selectPBOC selects the application,
 * getCardHolderInfo runs a GPO and reads the listed records, getAccountNumber and get55DataTLV
 * pull tag values out of the hex, execGAC requests a cryptogram, and build packs the results into
 * a TLV string. These steps pass data through the Tag_ fields, so they must run in that order on
 * one instance. getCardInfo and getCardNo wrap the whole flow and return status-coded hex strings.
 */
package cn.com.privador.android.payment.device.newland;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.device.newland.controller.NewlandController;
import cn.com.privador.android.payment.device.utils.SecurityUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Each instance holds the chip-card state of one transaction in its Tag_ fields. The device
 * connection is held statically, so every instance handed out by getInstance drives the same
 * device.
 */
public class NewlandControllerImpl implements NewlandController {
    /**
     * Obtained once when the class loads and shared by all instances, so init, connect, disconnect
     * or destroy called through any instance affects every other one.
     */
    private static DeviceManager deviceManager = ConnUtils.getDeviceManager();
    private DeviceLogger logger = DeviceLoggerFactory
            .getLogger(NewlandControllerImpl.class);
    /**
     * Kept from init and attached to the device as its bundle by connect; getDeviceConnParams
     * reads the bundle back rather than this field.
     */
    private DeviceConnParams connParams;

    /**
     * Private, so instances come only from getInstance.
     */
    private NewlandControllerImpl() {
    }

    @Override
    public void init(Context context, String driverName, DeviceConnParams params,
            DeviceEventListener<ConnectionCloseEvent> listener) {
        // Must be called before connect. The params are remembered because connect has to attach
        // them to the device it opens.
        deviceManager.init(context, driverName, params, listener);
        this.connParams = params;
    }

    @Override
    public DeviceConnParams getDeviceConnParams() {
        // Reads the bundle from whichever device is current, so the result is null before connect
        // or when no device is present.
        Device device = deviceManager.getDevice();
        DeviceConnParams bundle = device == null ? null : (DeviceConnParams)device.getBundle();
        return bundle;
    }

    public static NewlandController getInstance() {
        // Returns a fresh instance on every call. Tag_ fields start at their defaults for each
        // one, except the static Tag_5A and expiredate, which all instances share.
        return new NewlandControllerImpl();
    }

    @Override
    public void connect() throws Exception {
        // getDevice is only valid after this connect, so the bundle can be attached only at this
        // point and not earlier in init.
        deviceManager.connect();
        deviceManager.getDevice().setBundle(this.connParams);
    }

    @Override
    public void disConnect() {
        deviceManager.disconnect();
    }

    @Override
    public boolean updateMainKey(String mainKey, String kcv) {
        // Stays false on any mismatch and on any exception, including a missing PIN module or a
        // null kcv, because every failure is caught below.
        boolean updateFlag = false;
        try {
            PinInput PININPUT = (PinInput) deviceManager.getDevice()
                    .getStandardModule(ModuleType.COMMON_PININPUT);

            // Loads the ciphertext into main-key index 1, the same index updateWorkingKey uses as
            // the parent of every working key.
            byte[] kcvReturn = PININPUT.loadMainKey(KekUsingType.ENCRYPT_TMK,
                    1, SecurityUtil.hexDecode(mainKey), 0);
            String mainKcvReturn = SecurityUtil.hexEncode(kcvReturn);
            // String comparison, so case matters: kcv must be written with the same letter case
            // that SecurityUtil.hexEncode produces.
            updateFlag = kcv.equals(mainKcvReturn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateFlag;
    }

    @Override
    public boolean updateWorkingKey(WorkingKeyType workingKeyType,
            byte[] cipherPinKey, byte[] mainkcv) {
        byte[] rslt;
        PinInput PININPUT = (PinInput) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PININPUT);
        // Every working key is loaded under main key 1. Slots 2, 3 and 4 match WorkingKey(2) used
        // for PIN entry, WorkingKey(3) used by caculateMac and WorkingKey(4) used for swiper track
        // encryption.
        int MKIndex = 1;
        /* 载入工作密钥 */
        switch (workingKeyType) {
            case PININPUT:
                rslt = PININPUT.loadWorkingKey(WorkingKeyType.PININPUT,
                        MKIndex, 2, cipherPinKey);
                break;// 载入密码密钥
            case MAC:
                rslt = PININPUT.loadWorkingKey(WorkingKeyType.MAC, MKIndex, 3,
                        cipherPinKey);
                break;// 载入MAC密钥
            case DATAENCRYPT:
                rslt = PININPUT.loadWorkingKey(WorkingKeyType.DATAENCRYPT,
                        MKIndex, 4, cipherPinKey);
                break;// 载入磁道密钥
            default:
                // Any other key type is refused with code 1009 before the device is asked to do
                // anything.
                throw new DeviceRTException(1009, "unknown key type!"
                        + workingKeyType);
        }

        // Only the first four bytes of the device reply are compared, so mainkcv must be exactly
        // four bytes long for Arrays.equals to return true.
        byte[] kcv = new byte[4];
        System.arraycopy(rslt, 0, kcv, 0, kcv.length);
        /* 校验工作密钥 */
        return Arrays.equals(kcv, mainkcv);

    }

    @Override
    public PinInputEvent startPininput(String acctHash, int inputMaxlen,
            String disPlayText, int inputType) {
        // Stays null when inputType is neither 0 nor 1; in that case no prompt is shown.
        PinInputEvent event = null;
        // Checked before any module lookup so that a null account fails fast with code 1004.
        if (acctHash == null) {
            throw new DeviceRTException(1004, "acctNo should not be null!");
        }
        PinInput PININPUT = (PinInput) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PININPUT);
        // Type 0 passes acctHash as an account hash and type 1 passes it as a plain account
        // number. Both use PIN key slot 2, MKSK management, a 300-second timeout and a block until
        // the user finishes.
        if (inputType == 0) {
            event = PININPUT.startStandardPinInput(new WorkingKey(2),
                    PinManageType.MKSK, AccountInputType.USE_ACCT_HASH,
                    acctHash, inputMaxlen, new byte[] { (byte) 0x46,
                            (byte) 0x46, (byte) 0x46, (byte) 0x46,
                            (byte) 0x46, (byte) 0x46, (byte) 0x46,
                            (byte) 0x46, (byte) 0x46, (byte) 0x46 }, true,
                    disPlayText, 300, TimeUnit.SECONDS);
        } else if (inputType == 1) {
            event = PININPUT.startStandardPinInput(new WorkingKey(2),
                    PinManageType.MKSK, AccountInputType.USE_ACCOUNT, acctHash,
                    inputMaxlen, new byte[] { (byte) 0x46, (byte) 0x46,
                            (byte) 0x46, (byte) 0x46, (byte) 0x46,
                            (byte) 0x46, (byte) 0x46, (byte) 0x46,
                            (byte) 0x46, (byte) 0x46 }, true, disPlayText,
                    300, TimeUnit.SECONDS);
        }
        return event;
    }

    @Override
    public void startPininput(String acctHash, int inputMaxlen,
            String disPlayText,
            DeviceEventListener<PinInputEvent> eventProcessor, int inputType) {
        // Unlike the blocking overload, inputType is ignored here. The account is always sent as a
        // hash, the timeout is 30 seconds, and the outcome reaches eventProcessor instead of being
        // returned.
        if (acctHash == null) {
            throw new DeviceRTException(1004, "acctHash should not be null!");
        }
        PinInput PININPUT = (PinInput) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PININPUT);
        /* 启动密码键盘 */
        PININPUT.startStandardPinInput(new WorkingKey(2), PinManageType.MKSK,
                AccountInputType.USE_ACCT_HASH, acctHash, inputMaxlen,
                new byte[] { (byte) 0x46, (byte) 0x46, (byte) 0x46,
                        (byte) 0x46, (byte) 0x46, (byte) 0x46, (byte) 0x46,
                        (byte) 0x46, (byte) 0x46, (byte) 0x46 }, true,
                disPlayText, 30, TimeUnit.SECONDS, eventProcessor);
    }

    @Override
    public void showMessage(String msg) {
        // Does nothing when the device has no LCD module; clearScreen and showMessageWithinTime
        // follow the same rule.
        LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_LCD);
        if (lcd != null) {
            lcd.draw(msg);
        }
    }

    @Override
    public void clearScreen() {
        LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_LCD);
        if (lcd != null) {
            lcd.clearScreen();
        }
    }

    public LCD getLCD() {
        // May return null when the device has no LCD module; callers that use the result directly
        // need an LCD to be present.
        LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_LCD);
        return lcd;
    }

    /**
     * 检查插槽中IC卡状态
     * 
     * @return 返回插槽中IC卡插入情况
     */
    @Override
    public Map<ICCardSlot, ICCardSlotState> checkSlotsState() {
        // Returns null rather than an empty map when the device lacks an IC-card module.
        ICCardModule iccardModule = (ICCardModule) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_ICCARD);
        return iccardModule != null ? iccardModule.checkSlotsState() : null;
    }

    /**
     * 上电复位
     * 
     * @param SLOT
     *            要上电的卡槽
     * @param cardType
     *            卡类型
     * @return 上电成功,返回卡复位信息, 否则返回null
     */
    @Override
    public byte[] powerOn(ICCardSlot SLOT, ICCardType cardType) {
        // Returns the card reset bytes, or null when the IC-card module is missing.
        ICCardModule iccardModule = (ICCardModule) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_ICCARD);
        return iccardModule != null ? iccardModule.powerOn(SLOT, cardType)
                : null;
    }

    /**
     * 下电
     * 
     * @param SLOT
     *            要下电的卡槽
     * @param cardType
     *            卡类型
     */
    @Override
    public void powerOff(ICCardSlot SLOT, ICCardType cardType) {
        ICCardModule iccardModule = (ICCardModule) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_ICCARD);
        if (iccardModule != null) {
            iccardModule.powerOff(SLOT, cardType);
        }
    }

    @Override
    public byte[] call(ICCardSlot SLOT, ICCardType cardType, byte[] capdu,
            long timeout, TimeUnit timeunit) {
        // Passes a command APDU straight to the module and returns its raw reply, or null when the
        // module is missing. SendAPDU is the only caller in this class.
        ICCardModule iccardModule = (ICCardModule) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_ICCARD);
        return iccardModule != null ? iccardModule.call(SLOT, cardType, capdu,
                timeout, timeunit) : null;
    }

    // 发送APDU指令
    @Override
    public synchronized String SendAPDU(String strCmd) {
        // Takes and returns hex strings, always addressing slot IC1 as a CPU card with a 30-second
        // timeout. A reply shorter than two bytes is turned into "0000", which callers then treat
        // as a failed status.
        String strResult = "0000";
        LogUtil.e("IC卡通讯，","SendAPDU：" + strCmd);
        byte[] sendData = ISOUtils.hex2byte(strCmd);
        byte[] resultData = call(ICCardSlot.IC1, ICCardType.CPUCARD, sendData,
                30, TimeUnit.SECONDS);
        if (resultData.length < 2) {
            strResult = "0000";
            LogUtil.e("IC卡通讯失败，","Receive：" + strResult);
        } else {
            strResult = ISOUtils.hexString(resultData);
            // A reply beginning with 61 makes the method fetch the rest of the response with
            // 00C00000 plus the digits that follow, and return that second reply. For example, the
            // reply "6120" leads to the command "00C0000020".
            if (strResult.startsWith("61")) {
                strCmd = "00C00000" + strResult.substring(2);
                sendData = ISOUtils.hex2byte(strCmd);
                resultData = call(ICCardSlot.IC1, ICCardType.CPUCARD, sendData,
                        30, TimeUnit.SECONDS);
                strResult = ISOUtils.hexString(resultData);
            }
            LogUtil.e("IC卡通讯，","Receive：" + strResult);
        }
        return strResult;
    }

    /**
     * 选择PBOC应用，若返回84域则再用其中的AID选择个人化的PBOC应用
     */
    @Override
    public synchronized String selectPBOC() {
        // Synchronized like SendAPDU, so two threads cannot interleave the two SELECT exchanges on
        // the shared card slot.
        String strCmd = "";
        String strResult = "";

        strCmd = "00A4040007A0000003330101"; // 选择PBOC应用
        strResult = SendAPDU(strCmd);
        // Success is judged only by the last four hex digits of the reply, the status word, being
        // 9000.
        if (strResult.substring(strResult.length() - 4).contentEquals("9000")) {
            LogUtil.e("IC卡选择PBOC应用成功，", "selectPBOC：" + strResult);

            // 根据84域中的AID继续选择
            int tag_position = strResult.indexOf("84"); // 获取84的位置
            // The first occurrence of the digits 84 is taken as the tag. The next two digits give
            // the value length in bytes and twice that many digits form the value, so "84" + "07"
            // + 14 digits yields length_Int 7. The second SELECT reuses the same length byte as
            // its Lc.
            if (tag_position != -1) {
                int tag_length = 2;
                String length_String = strResult.substring(tag_position
                        + tag_length, tag_position + tag_length + 2); // 截取84的长度
                int length_Int = Integer.parseInt(length_String, 16);
                strResult = strResult.substring(tag_position + tag_length + 2,
                        tag_position + tag_length + 2 + length_Int * 2); // 截取84的值
                strCmd = "00A40400" + length_String + strResult; // 使用个人化的AID发送继续选择指令
                strResult = SendAPDU(strCmd);

                if (strResult.substring(strResult.length() - 4).contentEquals("9000")) {
                    LogUtil.e("IC卡选择专用PBOC应用成功，", "selectPBOC：" + strResult);
                } else {
                    LogUtil.e("IC卡选择专用PBOC应用失败，", "selectPBOC：" + strResult);
                }
            }
        } else {
            LogUtil.e("IC卡选择应用失败，", "selectPBOC：" + strResult);
        }
        // Returns the second SELECT's reply when an 84 value was found; otherwise it returns the
        // first reply, with its status word intact for the caller's check.
        return strResult;
    }

    @Override
    public String getCardHolderInfo() {
        String strCmd = "";
        String strResult = "";
        String strData = "";
        // Stays null when the reply carries no 9F38 value or when the GPO reply does not start
        // with 80, so callers must handle null.
        String RESULT = null;

        strResult = selectPBOC();
        // A failed selection returns the card's raw reply as the result, so a caller that searches
        // it for tag 57 sees no card data.
        if (!strResult.substring(strResult.length() - 4).contentEquals("9000")) {
            LogUtil.e("IC卡选择应用失败，", "selectPBOC：" + strResult);
            RESULT = strResult;
        } else {

            // 取出PDOL
            int tag_position = strResult.indexOf("9F38"); // 获取9F38的位置
            // The +6 bound ensures the two length digits and at least one value digit exist after
            // the four-digit 9F38 tag before they are cut out.
            if (tag_position != -1 && tag_position + 6 < strResult.length()) {
                int tag_length = 4;
                String length_String = strResult.substring(tag_position
                        + tag_length, tag_position + tag_length + 2); // 截取9F38的长度
                int length_Int = Integer.parseInt(length_String, 16);
                strData = strResult.substring(tag_position + tag_length + 2,
                        tag_position + tag_length + 2 + length_Int * 2); // 截取9F38的值
                strCmd = execGPO(strData);
                strResult = SendAPDU(strCmd);
                if (strResult != null && strResult.startsWith("80")) {
                    // Kept for build, which emits it as tag 82; the GPO reply is expected as 80,
                    // one length byte and then these four digits.
                    Tag_82 = strResult.substring(4,4+4);
                    strData = strResult.substring(4+4); // 去掉标签、长度和82域
                    // Each eight-digit segment is one record-locator entry for readRecoder. The
                    // trailing status word has only four digits and is dropped by the integer
                    // division. For example "800A" + "1234" + "08010100" + "10010300" + "9000"
                    // leaves 20 digits, giving 2 entries.
                    int recodeCount = strData.length() / 8; // 分成4字节段
                    String[] recodeArray = new String[recodeCount];
                    StringBuffer tlv = new StringBuffer(64);
                    for (int i = 0; i < recodeCount; i++) {
                        recodeArray[i] = strData.substring(i * 8, (i + 1) * 8);
                        tlv.append(readRecoder(recodeArray[i]));
                    }
                    RESULT = tlv.toString();
                }
            }
        }
        return RESULT;
    }

    @Override
    public void getAccountNumber(String CardHolderInfo) {
        // Assumes upper-case hex containing tag 57, which callers ensure by checking for 57 and
        // upper-casing first. The first occurrence is used: two length digits, then twice that
        // many value digits into Tag_57.
        int tag_position = CardHolderInfo.indexOf("57"); // 获取57的位置
        int tag_length = 2;
        String length_String = CardHolderInfo.substring(tag_position
                + tag_length, tag_position + tag_length + 2); // 截取57的长度
        int length_Int = Integer.parseInt(length_String, 16);
        Tag_57 = CardHolderInfo.substring(tag_position + tag_length + 2,
                tag_position + tag_length + 2 + length_Int * 2); // 截取57的值
        LogUtil.e("Tag_57", "57域的数据长度：" + Tag_57.length());

        tag_position = CardHolderInfo.indexOf("5F34"); // 获取5F34的位置
        // Tag 5F34 is optional; when it is absent the field becomes an empty string, and build
        // then leaves it out.
        if (tag_position == -1) {
            Tag_5F34 = "";
        } else {
            tag_length = 4;
            length_String = CardHolderInfo.substring(tag_position + tag_length,
                    tag_position + tag_length + 2); // 截取5F34的长度
            length_Int = Integer.parseInt(length_String, 16);
            Tag_5F34 = CardHolderInfo.substring(tag_position + tag_length + 2,
                    tag_position + tag_length + 2 + length_Int * 2); // 截取5F34的值
        }
        LogUtil.e("Tag_5F34", "Tag_5F34域的数据：" + Tag_5F34);

        // The digits before the D separator become Tag_5A, padded with F to a whole number of
        // bytes, and the four digits after D become expiredate. For example
        // "1234567890123456789D2512…" gives the 20-digit "1234567890123456789F" and "2512".
        if (Tag_57.indexOf("D") != -1) {
            Tag_5A = Tag_57.substring(0, Tag_57.indexOf("D"));
            LogUtil.e("Tag_5A", "Tag_5A的数据长度：" + Tag_5A.length());
            if (Tag_5A.length() % 2 != 0) {
                Tag_5A += "F";
            }
            expiredate = Tag_57.substring(Tag_57.indexOf("D") + 1, Tag_57
                    .indexOf("D") + 5); // 获取卡有效期
            LogUtil.e("expiredate", "expiredate的数据：" + expiredate);
        } else {
            // Without a separator the first 16 digits are used as Tag_5A, and expiredate keeps
            // whatever value it held before.
            Tag_5A = Tag_57.substring(0, 16);
        }
    }

    /**
     * Order matters: position i in this array is the case number fillData uses, so reordering it
     * sends each value into the wrong field.
     */
    public static final String[] TAGS = { "9F26", "9F27", "9F10", "9F36",
            "9F34", "9F35" };
    /**
     * Static, so the value is shared by every instance. getCardInfo and getCardNo read it after
     * getAccountNumber fills it in.
     */
    public static String Tag_5A = "";
    public static String expiredate = "";
    /**
     * Appended to the GPO data by execGPO whenever the card's 9F38 list mentions 9F7A.
     */
    public String Tag_9F7A = "00";
    /**
     * Overwritten twice before use: execGPO sets it while building the GPO, then get55DataTLV
     * replaces it with the amount passed in. execGAC expects 12 digits here.
     */
    public String Tag_9F02 = "000000000100";
    public String Tag_5F2A = "0156";
    /**
     * Filled from the GPO reply by getCardHolderInfo and emitted as tag 82 by build.
     */
    public String Tag_82 = "";
    /**
     * Set from the card's records by fillData and then overwritten from the GAC reply by execGAC
     * when that reply starts with 80.
     */
    public String Tag_9F26 = "";
    public String Tag_9F27 = "80";
    public String Tag_9F10 = "";
    public String Tag_9F36 = "";
    public String Tag_9F34 = "";
    public String Tag_9F35 = "";
    public String Tag_57 = "";
    public String Tag_5F34 = "";
    /**
     * Fixed value emitted as tag 9F33 by build; no code in this class changes it.
     */
    public String Tag_9F33 = "A04000";
    public String Tag_9F03 = "000000000000";
    public String Tag_9F1A = "0156";
    /**
     * Fixed five-byte value sent in the GAC command and emitted as tag 95.
     */
    public String Tag_95 = "0000000800";
    public String Tag_9A = "";
    /**
     * Set by getCardInfo before each chip read: 31 when Money is "0", 00 otherwise.
     */
    public String Tag_9C = "31"; // 00消费，31查询
    /**
     * Replaced by eight random hex digits on every execGAC call; the default is never sent.
     */
    public String Tag_9F37 = "00000000";
    public String Tag_9F21 = "";

    /**
     * Forty zero digits, i.e. 20 bytes, appended to every GAC command; execGAC's fixed Lc depends
     * on this width.
     */
    public String Tag_9F4E = "0000000000000000000000000000000000000000";

    @Override
    public String get55DataTLV(String getSubmitTime, String getTransAmt) {
        // Runs the application selection, the GPO and the record reads. The result must contain
        // tag 57 for parsing to continue; otherwise the method returns null.
        String HolderInfo = getCardHolderInfo();
        if (HolderInfo == null || HolderInfo.indexOf("57") == -1) {
            return null;
        }
        LogUtil.e("持卡人信息", HolderInfo);

        // getSubmitTime must have at least 12 characters: the first six go to Tag_9A and the next
        // six to Tag_9F21. getCardInfo passes yyMMddHHmmss, so this splits into yyMMdd and HHmmss.
        Tag_9A = getSubmitTime.substring(0, 6);
        Tag_9F21 = getSubmitTime.substring(6, 12);
        Tag_9F02 = getTransAmt;
        getAccountNumber(HolderInfo.toUpperCase());
        int index, start, len;
        for (int i = 0; i < TAGS.length; i++) {
            // Takes the first occurrence of each tag in the record data, reads its one-byte length
            // and stores the value via fillData. For example "9F3602" + "0012" stores "0012" in
            // Tag_9F36.
            index = HolderInfo.indexOf(TAGS[i]);
            if (index != -1) {
                start = index + TAGS[i].length();
                len = Integer.parseInt(HolderInfo.substring(start, start + 2),
                        16);
                fillData(i, HolderInfo.substring(start + 2, start + 2 + len
                        * 2));
            }
        }
        // execGAC overwrites 9F27, 9F36, 9F26 and 9F10 when its reply starts with 80, so the
        // record values found above survive only when it does not.
        execGAC();
        return build();
    }

    private String build() {
        // Emits each non-empty field as tag, one length byte counting value digits / 2, then the
        // value, in a fixed order. For example Tag_9F33 "A04000" becomes "9F3303A04000". Values
        // over 255 bytes would get a wrapped length from Int2HexStr.
        StringBuffer data = new StringBuffer(64);
        // 加入tag5A
        if (Tag_5A != null && Tag_5A.length() > 0) {
            data.append("5A");
            data.append(Int2HexStr(Tag_5A.length() / 2, 2));
            data.append(Tag_5A);
        }

        if (Tag_9F26 != null && Tag_9F26.length() > 0) {
            data.append("9F26");
            data.append(Int2HexStr(Tag_9F26.length() / 2, 2));
            data.append(Tag_9F26);
        }

        if (Tag_9F37 != null && Tag_9F37.length() > 0) {
            data.append("9F37");
            data.append(Int2HexStr(Tag_9F37.length() / 2, 2));
            data.append(Tag_9F37);
        }

        if (Tag_9F36 != null && Tag_9F36.length() > 0) {
            data.append("9F36");
            data.append(Int2HexStr(Tag_9F36.length() / 2, 2));
            data.append(Tag_9F36);
        }

        if (Tag_82 != null && Tag_82.length() > 0) {
            data.append("82");
            data.append(Int2HexStr(Tag_82.length() / 2, 2));
            data.append(Tag_82);
        }

        if (Tag_95 != null && Tag_95.length() > 0) {
            data.append("95");
            data.append(Int2HexStr(Tag_95.length() / 2, 2));
            data.append(Tag_95);
        }

        if (Tag_9F33 != null && Tag_9F33.length() > 0) {
            data.append("9F33");
            data.append(Int2HexStr(Tag_9F33.length() / 2, 2));
            data.append(Tag_9F33);
        }

        if (Tag_57 != null && Tag_57.length() > 0) {
            data.append("57");
            data.append(Int2HexStr(Tag_57.length() / 2, 2));
            data.append(Tag_57);
        }

        if (Tag_5F34 != null && Tag_5F34.length() > 0) {
            data.append("5F34");
            data.append(Int2HexStr(Tag_5F34.length() / 2, 2));
            data.append(Tag_5F34);
        }

        if (Tag_9F10 != null && Tag_9F10.length() > 0) {
            data.append("9F10");
            data.append(Int2HexStr(Tag_9F10.length() / 2, 2));
            data.append(Tag_9F10);
        }
        return data.toString();
    }

    private void fillData(int index, String val) {
        // Case numbers follow the positions in TAGS; index 5 is the last case and any other index
        // is ignored.
        switch (index) {
        case 0:
            Tag_9F26 = val;
            break;
        case 1:
            Tag_9F27 = val;
            break;
        case 2:
            Tag_9F10 = val;
            break;
        case 3:
            Tag_9F36 = val;
            break;
        case 4:
            Tag_9F34 = val;
            break;
        case 5:
            Tag_9F35 = val;
            break;
        default:
            break;
        }
    }

    private void execGAC() {
        // A new unpredictable number is drawn for each GAC: the first eight hex digits of
        // SecurityUtil.yieldHexRand.
        Tag_9F37 = cn.com.privador.android.payment.common.SecurityUtil.yieldHexRand().substring(0, 8);
        StringBuffer cmd = new StringBuffer(48);
        // The header carries Lc 34 hex, i.e. 52 bytes, and the appended fields must add up to
        // exactly that. In bytes: 9F02 6, 9F03 6, 9F1A 2, 95 5, 5F2A 2, 9A 3, 9C 1, 9F37 4, 9F21
        // 3, 9F4E 20, totalling 52. Changing a field's width requires changing Lc too.
        cmd.append("80AE400034");
        cmd.append(Tag_9F02);
        cmd.append(Tag_9F03);
        cmd.append(Tag_9F1A);
        cmd.append(Tag_95);
        cmd.append(Tag_5F2A);
        cmd.append(Tag_9A);
        cmd.append(Tag_9C);
        cmd.append(Tag_9F37);
        cmd.append(Tag_9F21);
        cmd.append(Tag_9F4E);
        // 发送APDU命令
        String result = SendAPDU(cmd.toString());
        // Reads the reply by fixed offsets after the two-byte 80 header: 9F27 one byte at digits
        // 4–6, 9F36 two bytes at 6–10, 9F26 eight bytes at 10–26, and 9F10 at digits 26–64. The
        // reply must therefore hold at least 64 digits.
        if (result.startsWith("80")) {
            Tag_9F27 = result.substring(4, 6);
            Tag_9F36 = result.substring(6, 10);
            Tag_9F26 = result.substring(10, 26);
            Tag_9F10 = result.substring(26, 64);
        }
        LogUtil.e("gac", result);
    }

    // 组装80a80000 GPO指令
    private String execGPO(String cardHolderInfo) {
        // Only checks whether 9F7A, 9F02 and 5F2A are named in the 9F38 value, not their requested
        // lengths or order, and appends fixed values in this order. With all three present the
        // data is 9 bytes, giving "80a800000B8309" + "00" + "000000000001" + "0156".
        cardHolderInfo = cardHolderInfo.toUpperCase();
        StringBuffer data = new StringBuffer();
        if (cardHolderInfo.indexOf("9F7A") != -1) {
            Tag_9F7A = "00";
            data.append(Tag_9F7A);
        }
        if (cardHolderInfo.indexOf("9F02") != -1) {
            Tag_9F02 = "000000000001";
            data.append(Tag_9F02);
        }
        if (cardHolderInfo.indexOf("5F2A") != -1) {
            Tag_5F2A = "0156";
            data.append(Tag_5F2A);
        }

        // The lengths are added from the inside out: first the length of the raw data after 83,
        // then the Lc counting 83, its length byte and the data. Both are one byte, written by
        // Int2HexStr.
        int len = data.length() / 2;
        data.insert(0, Int2HexStr(len, 2)); // 补长度
        data.insert(0, "83"); // 固定的
        data.insert(0, Int2HexStr(data.length() / 2, 2)); // 补data的长度
        data.insert(0, "80a80000"); // 固定前面的
        return data.toString();
    }

    private String readRecoder(String detectData) {
        // The eight-digit entry holds the record selector byte, the first and last record numbers,
        // and a fourth byte that is ignored here.
        String recoderIndex = detectData.substring(0, 2);
        int start = Integer.parseInt(detectData.substring(2, 4), 16);
        int end = Integer.parseInt(detectData.substring(4, 6), 16);

        // 计算读记录指令的P2参数
        int index = Integer.parseInt(recoderIndex, 16);
        // P2 is the selector byte ORed with 4. For example entry "08010300" gives P2 "0C" and
        // sends 00B2010C00, 00B2020C00 and 00B2030C00 for records 1 to 3 in turn.
        index = index | 4;
        recoderIndex = Int2HexStr(index, 2);

        StringBuffer tlv = new StringBuffer(16);
        for (; start <= end; start++) {
            String cmd = "00B2" + Int2HexStr(start, 2)// 读指定recoder的命令
                    + recoderIndex;

            String hexData = SendAPDU(cmd + "00");
            // 去掉左4位和右4位
            hexData = hexData.substring(4, hexData.length() - 4);
            hexData = hexData.toUpperCase();
            tlv.append(hexData);
        }
        return tlv.toString();
    }

    /** 用户输入银行卡密码
     */
    @Override
    public JSONObject GetUserPin(String PAN, String Money, int type)
            throws Exception {
        // The PIN prompt blocks because no listener is passed. On return, "state" is 1006 when no
        // event came back, 1007 when the first eight bytes are all zero, and 9000 with "data"
        // otherwise.
        JSONObject jsonData = new JSONObject();
        PinInputEvent event = inputPwd(PAN, Money, null, type);
        if (event == null) {
            LogUtil.e("DeviceControllerImp", "密码输入撤销");
            jsonData = jsonData.put("state", "1006");
        } else {
            String PWD = Dump.getHexDump(event.getEncrypPin())
                    + Dump.getHexDump(event.getKsn());
            // Concatenates the encrypted PIN dump and the KSN dump, removes the spaces the dump
            // inserts, and keeps the first 16 hex digits, i.e. the first eight bytes.
            PWD = PWD.replaceAll(" ", "").substring(0, 16);

            if ("0000000000000000".equals(PWD)) {
                LogUtil.e("DeviceControllerImp", "密码输入为空或超时");
                jsonData = jsonData.put("state", "1007");
            } else {
                jsonData.put("state", "9000");
                jsonData.put("data", PWD);
            }
        }
        return jsonData;
    }

    @Override
    public String GetUserPin(String PAN, String Money) throws Exception {
        // Always returns null; the three-argument overload does the actual PIN entry.
        return null;
    }

    private String decipherPIN(String PinCipherText, String PINKey, String PAN) {
        LogUtil.e("PinCipherText:", PinCipherText);
        LogUtil.e("PAN:", PAN);
        String MainKey = "11111111111111111111111111111111";
        String WorkKey = SecurityUtil.desecb(MainKey, PINKey, 1);
        String PinBlock = SecurityUtil.desecb(WorkKey, PinCipherText, 1);
        String oldPin = SecurityUtil.doXOR(PinBlock, "0000"
                + PAN.substring(PAN.length() - 1 - 12, PAN.length() - 1))
                .substring(2, 8);
        return oldPin;
    }

    private PinInputEvent inputPwd(String acctHash, String Money,
            DeviceEventListener<PinInputEvent> listener, int type)
            throws Exception {
        // 填写提示语
        String msg;
        // A Money of exactly "0" shows only the PIN request; any other value, including an empty
        // string, shows the amount line first.
        if ("0".equals(Money)) {
            msg = "请输入交易密码:";
        } else {
            msg = "消费金额为:" + Money + "\n请输入交易密码:";
        }
        PinInputEvent event;
        // With no listener the sync overload runs and its event is returned. With a listener the
        // async overload is used, type is ignored, and null is returned immediately.
        if (listener == null) {
            LogUtil.e("11111", "44444:");
            event = startPininput(acctHash, 6, msg, type);
        } else {
            startPininput(acctHash, 6, msg, listener, type);
            event = null;
        }
        return event;
    }

    /** 生成结账时间
     */
    @Override
    public String getSubmitTime() {
        // Builds yyyyMMddHHmmss in the GMT+8 zone whatever the device's own zone is. The month is
        // zero-based in Calendar and so is incremented.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));

        // yyyyMMddHHmmss
        StringBuffer b = new StringBuffer();
        b.append(c.get(Calendar.YEAR));
        int t = c.get(Calendar.MONTH) + 1;
        // Each field below 10 gets a leading zero so the string is always 14 characters; a month
        // of 3 becomes "03" and a minute of 5 becomes "05".
        if (t < 10) {
            b.append('0');
        }
        b.append(t);
        t = c.get(Calendar.DATE);
        if (t < 10) {
            b.append('0');
        }
        b.append(t);

        t = c.get(Calendar.HOUR_OF_DAY);
        if (t < 10) {
            b.append('0');
        }
        b.append(t);
        t = c.get(Calendar.MINUTE);
        if (t < 10) {
            b.append('0');
        }
        b.append(t);
        t = c.get(Calendar.SECOND);
        if (t < 10) {
            b.append('0');
        }
        b.append(t);
        String traceTime = b.toString();
        return traceTime;
    }

    /**
     * Shared buffer written by the keyboard listener in getDataFromKeyboard; it belongs to the
     * instance, not to one call.
     */
    private String result = "";

    @Override
    public SwipResult swipCard(String msg, long timeout, TimeUnit timeUnit) {
        // Calls the LCD directly, so this path needs a device that has an LCD module.
        getLCD().clearScreen();
        CardReader cardReader = (CardReader) deviceManager.getDevice()
                .getStandardModule(
                        ModuleType.COMMON_CARDREADER);
        if (cardReader == null) {
            throw new DeviceRTException(1003, "not support read card!");
        }
        SwipResult retrur_swipRslt = null;
        try {
            // Opens only the swiper with a fixed 30-second wait; the timeout and timeUnit
            // arguments are not passed on.
            ModuleType[] openedModuleTypes = cardReader.openCardReader(msg,
                    new ModuleType[] { ModuleType.COMMON_SWIPER }, 30,
                    TimeUnit.SECONDS);
            // A null or empty result is treated as a user cancel and gives null, while more than
            // one opened module is an error with code 1003.
            if (openedModuleTypes == null || openedModuleTypes.length <= 0) {
                logger
                        .info("start cardreader,but return is none!may user canceled?");
                return null;
            }
            if (openedModuleTypes.length > 1) {
                logger
                        .warn("should return only one type of cardread action!but is "
                                + openedModuleTypes.length);
                throw new DeviceRTException(1003,
                        "should return only one type of cardread action!but is "
                                + openedModuleTypes.length);
            }
            switch (openedModuleTypes[0]) {
            case COMMON_SWIPER:
                Swiper swiper = (Swiper) deviceManager.getDevice()
                        .getStandardModule(ModuleType.COMMON_SWIPER);
                SwipResult swipRslt = getSwipResult(swiper, 4, "BY_PRIVADOR_MODEL");
                if (swipRslt.getRsltType() != SwipResultType.SUCCESS) {
                    throw new DeviceRTException(1003, "swip failed:"
                            + swipRslt.getRsltType());
                }
                retrur_swipRslt = swipRslt;
                break;
            default:
                throw new DeviceRTException(1003,
                        "not support cardreader module:" + openedModuleTypes[0]);
            }
        } finally {
            // Always closes the reader, whether the swipe succeeded, was cancelled or threw.
            cardReader.closeCardReader();
        }
        return retrur_swipRslt;
    }

    private SwipResult getSwipResult(Swiper swiper, int workingKey,
            String iexpress) {
        // Reads tracks 2 and 3 encrypted under working key slot 4, passing null for both trailing
        // arguments.
        SwipResult swipRslt = swiper.readEncryptResult(new SwiperReadModel[] {
                SwiperReadModel.READ_SECOND_TRACK,
                SwiperReadModel.READ_THIRD_TRACK }, new WorkingKey(workingKey),
                iexpress, null, null);
        return swipRslt;
    }

    @Override
    public String getCardNo(String msg, String Money, byte[] random,
            ModuleType[] moduleType, long timeout, TimeUnit timeUnit) {
        // Always returns null.
        return null;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceManager.getDevice().getDeviceInfo();
    }

    @Override
    public void reset() {
        deviceManager.getDevice().reset();
    }

    @Override
    public void destroy() {
        deviceManager.destroy();
    }

    @Override
    public DeviceManager.DeviceConnState getDeviceConnState() {
        return deviceManager.getDeviceConnState();
    }

    @Override
    public void setParam(int tag, byte[] value) {
        // Wraps the single tag and value in a new TLV package because the device only accepts a
        // package.
        TLVPackage tlvpackage = ISOUtils.newTlvPackage();
        tlvpackage.append(tag, value);
        deviceManager.getDevice().setDeviceParams(tlvpackage);
    }

    @Override
    public byte[] getParam(int tag) {
        TLVPackage pack = deviceManager.getDevice().getDeviceParams(tag);
        // The device is queried with the full tag, but the value is looked up under the tag
        // reduced by getOrginTag.
        return pack.getValue(getOrginTag(tag));
    }

    private int getOrginTag(int tag) {
        // If bits 16–23 are all ones, only the low 16 bits are kept; otherwise, if bits 8–15 are
        // all ones, only the low 8 bits are kept. For example 0x00FF1234 gives 0x1234, 0x0000FF12
        // gives 0x12, and 0x9F26 is unchanged.
        if ((tag & 0x00FF0000) == 0x00FF0000) {
            return tag & 0x0000ffff;
        } else if ((tag & 0x0000FF00) == 0x0000FF00) {
            return tag & 0x000000ff;
        }
        return tag;
    }

    @Override
    public void printBitMap(int position, Bitmap bitmap) {
        Printer printer = (Printer) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_PRINTER);
        // The printer is initialised before every job, and each job waits at most 30 seconds.
        printer.init();
        printer.print(position, bitmap, 30, TimeUnit.SECONDS);
    }

    @Override
    public void printString(String data) {
        Printer printer = (Printer) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_PRINTER);
        printer.init();
        printer.print(data, 30, TimeUnit.SECONDS);

    }

    @Override
    public byte[] encrypt(WorkingKey workingKey, byte[] content) {
        PinInput PININPUT = (PinInput) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PININPUT);
        // ECB mode, with an eight-byte zero array passed as the vector argument.
        return PININPUT.encrypt(workingKey, EncryptType.ECB, content,
                new byte[8]);
    }

    @Override
    public byte[] caculateMac(byte[] input) {
        PinInput PININPUT = (PinInput) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PININPUT);
        // Uses working key slot 3, the slot updateWorkingKey fills for the MAC key type.
        return PININPUT.calcMac(MacAlgorithm.MAC_ECB, new WorkingKey(3), input);
    }

    @Override
    public String inputPlainPwd(String title, String msg, int minLength,
            int maxLength, long timeOut) throws InterruptedException {
        KeyBoard keyboard = (KeyBoard) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_KEYBOARD);
        EventHolder<KeyBoardReadingEvent<String>> listener = new EventHolder<KeyBoardReadingEvent<String>>();
        // The timeout is cast to int and always read as seconds. The EventHolder receives the
        // keyboard result, which the wait below picks up.
        keyboard.readPwd(DispType.NORMAL, title, msg, minLength, maxLength,
                (int) timeOut, TimeUnit.SECONDS, listener);
        try {
            listener.startWait();
        } catch (InterruptedException e) {
            // An interrupt cancels the pending keyboard read and is rethrown. The finally block
            // clears the screen on every path.
            keyboard.cancelLastReading();
            throw e;
        } finally {
            clearScreen();
        }
        KeyBoardReadingEvent<String> event = listener.event;
        // Returns null when no event was stored.
        return event == null ? null : event.getRslt();
    }

    @Override
    public String getDataFromKeyboard(String inStr, int min, int max,
            int timeOut) {
        KeyBoard KEYBOARD = (KeyBoard) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_KEYBOARD);
        // The latch lets this thread block until the keyboard listener has run once.
        final CountDownLatch cdl = new CountDownLatch(1);
        DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener = new DeviceEventListener<KeyBoardReadingEvent<BigDecimal>>() {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            public void onEvent(KeyBoardReadingEvent evt, Handler handler) {
                // toPlainString avoids exponent notation, so a value of 1E+3 comes back as "1000".
                // A null result leaves result unchanged.
                BigDecimal str = (BigDecimal)evt.getRslt();
                if (str != null) {
                    result = str.toPlainString();
                }
                cdl.countDown();
            }

            @Override
            public Handler getUIHandler() {
                return null;
            }
        };
        // Reset before the read starts, so a cancelled or empty entry returns "" and not the
        // previous call's number.
        result = "";
        /* 启动数字键盘 */
        KEYBOARD.readNumber(DispType.NORMAL, "", inStr, min, max, timeOut,
                TimeUnit.SECONDS, listener);
        try {
            // An interrupt is printed and swallowed, and whatever result holds at that point is
            // returned.
            cdl.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void showMessageWithinTime(String msg, int showtime) {
        LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_LCD);
        if (lcd != null) {
            // Does nothing when the device has no LCD module.
            lcd.drawWithinTime(msg, showtime);
        }
    }

    @Override
    public String getCardInfo(String msg, String Money, byte[] random,
            long timeout, TimeUnit timeUnit) {
        CardReader cardReader = (CardReader) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_CARDREADER);
        // Result codes: 9005 no reader, 1003 cancelled or no event, 1004 nothing opened, 1005 more
        // than one opened, 9006 no card data, 9007 failed swipe, and the PIN state on a PIN
        // failure. Success is "00" or "01" plus card data, PIN and 9000. An empty string remains
        // if the IC module is missing.
        String CardResult = "";
        if (cardReader == null) {
            CardResult = "9005";
        } else {
            try {
                EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
                cardReader.openCardReader(msg, new ModuleType[] { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD }, timeout,
                                timeUnit, listener);
                try {
                    listener.startWait();
                } catch (InterruptedException e) {
                    cardReader.cancelCardRead();
                    // Restores the interrupt flag after cancelling. The event is then usually
                    // still null and the call ends with code 1003.
                    Thread.currentThread().interrupt();
                }
                OpenCardReaderEvent event = listener.event;
                // Guards against a null event because preEvent dereferences it. Failures other
                // than a user cancel make preEvent throw out of this method.
                OpenCardReaderEvent event1 = event == null ? null : preEvent(event, 1003);
                if (event1 == null) {
                    CardResult = "1003";
                } else {
                    ModuleType[] openedModuleTypes = event1.getOpenedCardReaders();
                    if (openedModuleTypes == null || openedModuleTypes.length <= 0) {
                        CardResult = "1004";
                        logger.info("start cardreader,but return is none!may user canceled?");
                    } else {
                        if (openedModuleTypes.length > 1) {
                            logger.warn("should return only one type of cardread action!but is " + openedModuleTypes.length);
                            CardResult = "1005";
                        } else {
                            switch (openedModuleTypes[0]) {
                            case COMMON_SWIPER:
                                Swiper swiper = (Swiper) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_SWIPER);
                                // The random bytes are passed through to the swiper's encryption,
                                // and slot 4 is the track-data key slot loaded by
                                // updateWorkingKey.
                                SwipResult swipRslt = swiper.readEncryptResult(new SwiperReadModel[] {
                                        SwiperReadModel.READ_SECOND_TRACK,
                                        SwiperReadModel.READ_THIRD_TRACK }, 
                                        new WorkingKey(4),
                                        "BY_PRIVADOR_MODEL",
                                        random, null);
                                if (swipRslt.getRsltType() == SwipResultType.SUCCESS) {
                                    byte[] secondTrack = swipRslt.getSecondTrackData();
                                    if (secondTrack == null) {
                                        CardResult = "9006";
                                    } else {
                                        
                                        byte[] thirdTrack = swipRslt.getThirdTrackData();
                                        String Track2 = secondTrack == null ? "" : Dump.getHexDump(secondTrack).replaceAll(" ", "");
                                        String accHash = swipRslt.getAccount().getAcctHashId();
                                        // Each track becomes a TLV block: 02 or 03, one length
                                        // byte, then the track hex. For example a 19-byte track 2
                                        // gives "0213" followed by 38 digits. Track 3 is added
                                        // only when it has data.
                                        Track2 = "02" + SecurityUtil.Int2HexStr((Track2.length() / 2), 2) + Track2;
                                        String Track3 = thirdTrack == null ? "" : Dump.getHexDump(thirdTrack).replaceAll(" ", "");
                                        if(!TextUtils.isEmpty(Track3)){
                                        	Track3 = "03" + SecurityUtil.Int2HexStr((Track3.length() / 2),2) + Track3;
                                        }
                                        CardResult = Track2 + Track3;
                                        // Pads with 80 until the hex length is a multiple of 16
                                        // digits, i.e. whole 8-byte blocks. For example 42 digits
                                        // grow to 48.
                                        while (CardResult.length() % 16 != 0) {
                                            CardResult = CardResult + "80";
                                        }
                                        // 密码部分
                                        JSONObject pinJson;
                                        String pinState;
                                        try {
                                            // Type 0 means the swiper's account hash is used for
                                            // the PIN block.
                                            pinJson = this.GetUserPin(accHash, Money, 0);
                                            pinState = pinJson.optString("state");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // Returning here still runs the finally block, so the
                                            // reader is closed. A PIN state other than 9000, such
                                            // as 1006 or 1007, is returned on its own without card
                                            // data.
                                            return "1006";
                                        }
                                        if(!pinState.equals("9000")){
                                            return pinState;
                                        }
                                        String PIN = pinJson.optString("data");
                                        CardResult = "00" + CardResult + PIN + pinState;
                                        LogUtil.d("newland", "mainAcctNo: "+ swipRslt.getAccount().getAcctNo());
                                        // Records the account number of the swiped card for the
                                        // rest of the payment code.
                                        PayCommonInfo.setMainAccount(swipRslt.getAccount().getAcctNo());
                                        this.clearScreen();
                                        this.showMessage("交易结束");
                                    }
                                } else {
                                    LogUtil.e("call result", "刷卡撤销");
                                    CardResult = "9007";
                                }
                                break;
                            case COMMON_ICCARD:
                                ICCardModule icCardModule = (ICCardModule) deviceManager.getDevice()
                                        .getStandardModule(ModuleType.COMMON_ICCARD);
                                if (icCardModule != null) {
                                    byte[] pow = icCardModule.powerOn(ICCardSlot.IC1, ICCardType.CPUCARD);
                                    // The reset bytes are only logged; the chip flow starts over
                                    // with the APDU selection in get55DataTLV.
                                    String res = ISOUtils.hexString(pow);
                                    LogUtil.e("powerOn result", "result:" + res);
                                    // Sets the transaction type that execGAC sends inside the GAC
                                    // command.
                                    if("0".equals(Money)){
                                        LogUtil.e("get55DataTLV", "查余额");
                                        Tag_9C = "31";
                                    }else{
                                        LogUtil.e("get55DataTLV", "消费");
                                        Tag_9C = "00";
                                    }
        
                                    // Drops the two century digits, leaving the 12 characters
                                    // yyMMddHHmmss that get55DataTLV splits into date and time.
                                    String Time = getSubmitTime().substring(2);
                                    // The BCD-encoded amount becomes Tag_9F02; execGAC counts on
                                    // it being 12 hex digits.
                                    String tempMoney = SecurityUtil.hexEncode(ToolUtils.strToBCD(Money));
                                    CardResult = this.get55DataTLV(Time , tempMoney);
                                    LogUtil.e("IC卡通讯，返回：", CardResult);
                                    if (CardResult == null){
                                        CardResult = "9006";
                                    }else{
                                        while (CardResult.length() % 16 != 0) {
                                            CardResult = CardResult + "80";
                                        }
        
                                        // 密码部分
                                        JSONObject pinJson;
                                        String pinState;
                                        try {
                                            // Type 1 sends Tag_5A as a plain account number
                                            // instead of a hash.
                                            pinJson = this.GetUserPin(Tag_5A, Money, 1);
                                            pinState = pinJson.optString("state");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return "1006";
                                        }
                                        if(!pinState.equals("9000")){
                                            return pinState;
                                        }
                                        String PIN = pinJson.optString("data");
                                        // PIN输入结束

                                        CardResult = "01" + CardResult + PIN + pinState;
                                        LogUtil.d("newland", "mainAcctNo length: "+ Tag_5A.length());
                                        // Tag_5A may end with the F added by getAccountNumber to
                                        // make its length even.
                                        PayCommonInfo.setMainAccount(Tag_5A);
                                        this.clearScreen();
                                        this.showMessage("交易结束");
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
            } finally {
                cardReader.closeCardReader();
            }
        }
        return CardResult;
    }

    @Override
    public void startTransfer(OpenCardType[] openCardTypes, String msg,
            BigDecimal amt, long timeout, TimeUnit timeunit,
            CardRule opencardrule, final TransferListener transferListener)
            throws Exception {
        // Unlike getCardInfo, a missing reader here throws with code 1003 rather than returning a
        // code.
        CardReader cardReader = (CardReader) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_CARDREADER);
        if (cardReader == null) {
            throw new DeviceRTException(1003, "not support read card!");
        }
        EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
        cardReader.openCardReader(openCardTypes, timeout, timeunit, msg,
                opencardrule, listener);
        try {
            // Blocks until the reader reports. An interrupt cancels the read, notifies the
            // listener and is rethrown, and the finally block clears the screen on every path.
            listener.startWait();
        } catch (InterruptedException e) {
            cardReader.cancelCardRead();
            transferListener.onOpenCardreaderCanceled();
            throw e;
        } finally {
            clearScreen();
        }
        OpenCardReaderEvent event = listener.event;
        // 读卡接口事件预处理
        OpenCardReaderEvent event1 = preEvent(event, 1003);
        if (event1 == null) {
            transferListener.onOpenCardreaderCanceled();
        } else {
            ModuleType[] openedModuleTypes = event1.getOpenedCardReaders();
            // An empty result is reported as a cancel and then also thrown as code 1003.
            if (openedModuleTypes == null || openedModuleTypes.length <= 0) {
                transferListener.onOpenCardreaderCanceled();
                throw new DeviceRTException(1003,
                        "start cardreader,but return is none!may user canceled?");
            }
            if (openedModuleTypes.length > 1) {
                logger.warn("should return only one type of cardread action!but is " + openedModuleTypes.length);

                throw new DeviceRTException(1003, "should return only one type of cardread action!but is " + openedModuleTypes.length);
            }
            // 判断交易类型
            switch (openedModuleTypes[0]) {
            case COMMON_SWIPER:
                // Reads tracks 2 and 3 and throws code 1003 on any result other than success, so
                // the check below never sees a failed swipe.
                final SwipResult swipRslt = getTrackText(0);
                if (swipRslt.getRsltType() != SwipResultType.SUCCESS) {
                    throw new DeviceRTException(1003,
                            "swip failed:" + swipRslt.getRsltType());
                }
                transferListener.onSwipMagneticCard(swipRslt, amt);
                break;
            case COMMON_ICCARD:
                EmvModule emv = getEmvModule();
                // Online PIN for the EMV run uses PIN key slot 2, MKSK, a 30-second timeout, at
                // most 6 digits and the Enter key enabled.
                OnlinePinConfig wsnlinepinconfig = new OnlinePinConfig();
                wsnlinepinconfig.setWorkingKey(new WorkingKey(2));
                wsnlinepinconfig.setPinManageType(PinManageType.MKSK);
                wsnlinepinconfig
                        .setPinPadding(new byte[] { (byte) 0x46, (byte) 0x46,
                                (byte) 0x46, (byte) 0x46, (byte) 0x46,
                                (byte) 0x46, (byte) 0x46, (byte) 0x46,
                                (byte) 0x46, (byte) 0x46 });
                wsnlinepinconfig.setDisplayContent(NewlandDeviceManager
                        .getPinInputMsg(amt.toString()));
                wsnlinepinconfig.setTimeout(30);
                wsnlinepinconfig.setInputMaxLen(6);
                wsnlinepinconfig.setEnterEnabled(true);
                emv.setOnlinePinConfig(wsnlinepinconfig);
                EmvTransController controller = emv
                        .getEmvTransController(transferListener);
                // Starts EMV with the amount and a zero second amount. Further progress reaches
                // transferListener through the controller.
                controller.startEmv(amt, new BigDecimal("0"), true);
                break;
            default:
                throw new DeviceRTException(1003,
                        "not support cardreader module:" + openedModuleTypes[0]);
            }
        }
    }

    @Override
    public EmvModule getEmvModule() {
        return (EmvModule) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_EMV);
    }

    @Override
    public SwipResult getTrackText(int isIcCard) throws InterruptedException {
        Swiper swiper = (Swiper) deviceManager.getDevice().getStandardModule(
                ModuleType.COMMON_SWIPER);
        int workingKey = 4;
        // isIcCard 0 reads magnetic tracks 2 and 3; any other value reads the IC second track.
        // Both are encrypted under working key slot 4.
        SwipResult swipRslt = getSwipResult(swiper, workingKey, "BY_PRIVADOR_MODEL", isIcCard);
        if (swipRslt.getRsltType() != SwipResultType.SUCCESS) {
            throw new DeviceRTException(1003, "交易撤销");
        }
        return swipRslt;
    }

    private SwipResult getSwipResult(Swiper swiper, int workingKey,
            String iexpress, int isIcCard) {
        SwipResult swipRslt;
        if (isIcCard == 0) {
            swipRslt = swiper
                    .readEncryptResult(new SwiperReadModel[] {
                            SwiperReadModel.READ_SECOND_TRACK,
                            SwiperReadModel.READ_THIRD_TRACK },
                            new WorkingKey(workingKey), iexpress);
        } else {
            swipRslt = swiper
                    .readEncryptResult(new SwiperReadModel[] { SwiperReadModel.READ_IC_SECOND_TRACK },
                            new WorkingKey(workingKey), iexpress);
        }
        return swipRslt;
    }

    @Override
    public String getCardNo(String msg, long timeout, TimeUnit timeUnit) {	
        CardReader cardReader = (CardReader) deviceManager.getDevice()
                .getStandardModule(
                        ModuleType.COMMON_CARDREADER);
        // Returns the account number followed by 9000 on success. Otherwise it returns 9005, 1003,
        // 1004, 1005 or 9007, or an empty string when the IC module is missing or the module type
        // is not handled.
        String CardResult = "";
        if (cardReader == null) {
            CardResult = "9005";
        }else{
            try {
                EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
                cardReader.openCardReader(msg, new ModuleType[] { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD }, 
                                timeout,timeUnit, listener);
                try {
                    listener.startWait();
                } catch (InterruptedException e) {
                    // An interrupt cancels the read. The event then usually stays null, and the
                    // exception that preEvent raises for it is caught below as 9007.
                    cardReader.cancelCardRead();
                }
                OpenCardReaderEvent event = listener.event;
                OpenCardReaderEvent event1 = preEvent(event, 1003);
                if (event1 == null) {
                    CardResult = "1003";
                } else {
                    ModuleType[] openedModuleTypes = event1.getOpenedCardReaders();
                    if (openedModuleTypes == null || openedModuleTypes.length <= 0) {
                        logger.info("start cardreader,but return is none!may user canceled?");
                        CardResult = "1004";
                    }else{
                        if (openedModuleTypes.length > 1) {
                            logger.warn("should return only one type of cardread action!but is " + openedModuleTypes.length);
                            CardResult = "1005";
                        }else{
                            switch (openedModuleTypes[0]) {
                            case COMMON_SWIPER:                               
                                Swiper swiper = (Swiper) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_SWIPER);
                                SwipResult swipRslt = swiper.readEncryptResult(new SwiperReadModel[] {SwiperReadModel.READ_SECOND_TRACK,
                                SwiperReadModel.READ_THIRD_TRACK }, new WorkingKey(4), "BY_PRIVADOR_MODEL");
                                if (swipRslt.getRsltType() == SwipResultType.SUCCESS) {
                                    String accNo = swipRslt.getAccount().getAcctNo();
                                    CardResult = accNo + "9000";
                                    LogUtil.e("刷卡成功", "卡号长度:" + (accNo == null ? 0 : accNo.length()));
                                    clearScreen();
                                    showMessage("操作结束");
                                }else{
                                    CardResult = "9007";
                                    LogUtil.e("call result", "刷卡撤销");
                                }
                                break;
                            case COMMON_ICCARD:
                                ICCardModule icCardModule = (ICCardModule) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_ICCARD);
                                if (icCardModule != null) {
                                    byte[] pow = icCardModule.powerOn(ICCardSlot.IC1, ICCardType.CPUCARD);
                                    String res = ISOUtils.hexString(pow);
                                    LogUtil.e("powerOn result", "result:" + res);
                                    // Runs the selection, GPO and record reads and then parses tag
                                    // 57 into Tag_5A. Any failure along the way, including a null
                                    // result, is caught below and becomes 9007.
                                    this.getAccountNumber(this.getCardHolderInfo().toUpperCase());
                                    LogUtil.e("IC卡通讯，返回：", "卡号长度: " + Tag_5A.length());
                                    CardResult = Tag_5A + "9000";
                                    this.clearScreen();
                                    this.showMessage("操作结束");
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                CardResult = "9007";
            } finally {
                cardReader.closeCardReader();
            }
        }
        return CardResult;
    }

    private <T extends AbstractProcessDeviceEvent> T preEvent(T event,int defaultExCode) {
        // Returns the event on success and null on a user cancel. Any other failure is thrown: the
        // event's RuntimeException as it is, a checked exception wrapped with code 1003, or code
        // -100 when there is none. defaultExCode only appears in the message.
        if (!event.isSuccess()) {
            if (!event.isUserCanceled()) {
                if (event.getException() == null) {
                    throw new DeviceRTException(-100, "unknown exception!defaultExCode:" + defaultExCode);
                }
                if (event.getException() instanceof RuntimeException) {
                    throw (RuntimeException) event.getException();
                }
                throw new DeviceRTException(1003,
                        "open card reader meet error!", event.getException());
            } else {
                return null;
            }
        }
        return event;
    }

    /**
     * One-shot bridge from the SDK's callback to a blocking caller. The isClosed flag makes
     * startWait return at once if the event arrived before the caller began waiting, so an early
     * notify is not lost.
     */
    private class EventHolder<T extends DeviceEvent> implements
            DeviceEventListener<T> {
        private T event;

        private final Object syncObj = new Object();
        private boolean isClosed = false;

        @Override
        public void onEvent(T event, Handler handler) {
            // The event is stored before the waiting thread is woken, so startWait's caller can
            // read it as soon as startWait returns.
            this.event = event;
            synchronized (syncObj) {
                isClosed = true;
                syncObj.notify();
            }
        }

        @Override
        public Handler getUIHandler() {
            return null;
        }

        void startWait() throws InterruptedException {
            synchronized (syncObj) {
                if (!isClosed) {
                    syncObj.wait();
                }
            }
        }

    }

    @Override
    public void loadMainKey(KekUsingType kekUsingType, int mkIndex,
            byte[] mainKeyCiphertext, byte[] mainkcv, int mkSKIndex) {
        PinInput PININPUT = (PinInput) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PININPUT);
        // Unlike updateMainKey, a mismatch here throws a RuntimeException carrying both check
        // values in hex instead of returning false.
        byte[] rslt = PININPUT.loadMainKey(kekUsingType, mkIndex,
                mainKeyCiphertext, mkSKIndex);
        byte[] kcv = new byte[4];
        // Only the first four bytes of the device reply are compared, so mainkcv must be four
        // bytes long.
        System.arraycopy(rslt, 0, kcv, 0, kcv.length);
        /* 校验主密钥 */
        if (false == Arrays.equals(kcv, mainkcv)) {
            throw new RuntimeException("failed to check kcv!:["
                    + Dump.getHexDump(kcv) + "," + Dump.getHexDump(mainkcv)
                    + "]");
        }
    }

    @Override
    public String getCurrentDriverVersion() {
        // Formatted as "major.minor", or "n/a" when the manager is null.
        return deviceManager != null ? new StringBuilder().append(
                deviceManager.getDriverMajorVersion()).append(".").append(
                deviceManager.getDriverMinorVersion()).toString() : "n/a";
    }

    public static byte[] str2bytes(String src) {
        byte[] byteArrayResult = null;
        // Returns null for null, empty or odd-length input. Each pair of hex digits becomes one
        // byte, so "0A1B" gives {0x0A, 0x1B}. "FF" wraps to -1 through the cast, and non-hex
        // digits throw NumberFormatException.
        if (src == null || src.length() == 0 || src.length()%2 !=0) {
            return null;
        }
        int nSrcLen = src.length();
        byteArrayResult = new byte[nSrcLen / 2];
        StringBuffer strBufTemp = new StringBuffer(src);
        String strTemp;
        for (int i = 0; i < strBufTemp.length() - 1; i += 2) {
            strTemp = src.substring(i, i + 2);
            byteArrayResult[i / 2] = (byte) Integer.parseInt(strTemp, 16);
        }
        return byteArrayResult;
    }

    public static String bytesToHexString(byte[] src) {
        // Returns lower-case hex with every byte zero-padded to two digits, so {0x0A, (byte) 0xFF}
        // gives "0aff". Null gives "".
        if (src == null) {
            return "";
        } else {
            StringBuffer buff = new StringBuffer();
            for (int j = 0, len = src.length; j < len; j++) {
                if ((src[j] & 0xff) < 16) {
                    buff.append('0');
                }
                buff.append(Integer.toHexString(src[j] & 0xff));
            }
            return buff.toString();
        }
    }

	@Override
	public String getCardNo(String msg, ModuleType[] moduleType, long timeout,
			TimeUnit timeUnit) {
		
		// Always returns null.
		return null;
	}


	@Override
	public void startPininput(String acctHash, int inputMaxLen, String msg,
			DeviceEventListener<PinInputEvent> listener) {
		
	}
	@Override
	public PinInputEvent startPininput(String acctNo, int inputMaxLen, String msg) {
		// Blocks until entry ends, using PIN key slot 2, MKSK, hash-account mode and a 30-second
		// timeout; acctNo is passed as an account hash.
		if (acctNo == null) {
			throw new DeviceRTException(1004, "acctHash should not be null!");
		}

		PinInput PININPUT = (PinInput) deviceManager.getDevice()
				.getStandardModule(ModuleType.COMMON_PININPUT);
		PinInputEvent event = PININPUT.startStandardPinInput(new WorkingKey(2),
				PinManageType.MKSK, AccountInputType.USE_ACCT_HASH,
				acctNo, inputMaxLen, new byte[] { (byte) 0x46,
				(byte) 0x46, (byte) 0x46, (byte) 0x46,
				(byte) 0x46, (byte) 0x46, (byte) 0x46,
				(byte) 0x46, (byte) 0x46, (byte) 0x46 }, true,
				msg, 30, TimeUnit.SECONDS);
		return event;
		
	}

    public static String Int2HexStr(int bVal, int iLen) {
        // Returns upper-case hex left-padded with zeros to iLen digits, or cut to its last iLen
        // digits when longer. So (10, 2) gives "0A" and (300, 2) gives "2C". Lengths above 255
        // therefore wrap silently in build and execGPO.
        String szRet = Integer.toHexString(bVal).toUpperCase();
        int iL = szRet.length();
        if (iL > iLen) {
            szRet = szRet.substring(iL - iLen, iL);
        } else if (iL != iLen) {
            StringBuffer szBuf = new StringBuffer(szRet);
            for (int i = 0; i < iLen - iL; i++) {
                szBuf.insert(0, '0');
            }
            szRet = szBuf.toString();
        }
        return szRet;
    }

}
