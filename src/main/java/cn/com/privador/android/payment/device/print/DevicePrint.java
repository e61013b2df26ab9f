/*
 * Turns one PrintInfo transaction record into receipt text and sends it to the printer the caller
 * picks. The targets are raw lines over a BlueToothService, a tagged string array for the Elvotro
 * controller, per-line Printer calls on a Newland reader, or an MPosPrintLine list for a Landi
 * reader. Most public print methods first rewrite merchantCode and merchantName on the shared
 * PrintInfo, then lay out lines through common helpers. characterModify right-aligns ids in a
 * 20-byte GBK field, getTransStr and isTransCancel pick the sale or void wording, and a
 * per-printer amount helper pads the amount line by its length. The Newland and Landi paths open
 * their Bluetooth link inside the call, while the two BlueToothService paths only write to the
 * service they are given.
 */
package cn.com.privador.android.payment.device.print;

import android.content.Context;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.bluetooth.BluetoothUtils;
import cn.com.privador.android.payment.device.elvotro.ElvotroControllerImpl;
import cn.com.privador.android.payment.device.landi.impl.LandiMPOSBlockImpl;
import cn.com.privador.android.payment.device.newland.NewlandControllerImpl;
import cn.com.privador.android.payment.device.newland.controller.NewlandController;
import cn.com.privador.android.payment.device.print.domain.PrintInfo;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.example.bluedemo.BlueToothService;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosPrintTextLine;
import com.newland.me.ConnUtils;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Builds and sends payment slips for a Bluetooth text printer (thermal or stylus) and for Elvotro,
 * Newland and Landi readers. Columns are aligned with literal spaces, so each padded literal is
 * tuned to that printer's line width. Changing a label means recounting its padding.
 */
public class DevicePrint {
    
    /**
     * Writes the cardholder copy, a dashed rule and the merchant copy in one pass, both from the
     * same fields; only the merchant copy ends with a signature label. It returns nothing and
     * checks no result from the service. printInfo is mutated, so a caller that reuses it
     * afterwards sees the rewritten merchant code and name.
     */
    public static void printThremal(BlueToothService mBTService, String transType,
            PrintInfo printInfo) {

        LogUtil.d("print", "-- 热敏打印 --");
        
        // merchantCode is rebuilt from merchantId on each call, so repeated prints do not stack
        // prefixes. An id under 20 chars gets nine leading spaces; a 15-char id becomes 24 chars,
        // which later sends it to the single-space label branch.
        if (printInfo.isMerId) {
            if (printInfo.getMerchantId().length() < 20) {
                printInfo.setMerchantCode("         " + printInfo.getMerchantId());
            } else {
                printInfo.setMerchantCode(printInfo.getMerchantId());
            }
        }

        // A non-empty short name replaces the full merchant name here and for any later use of
        // this printInfo.
        if (!TextUtils.isEmpty(printInfo.getMerchantShortName())) {
            printInfo.setMerchantName(printInfo.getMerchantShortName());
        }

        // This three-byte sequence is sent before any text; the stylus layout sends the same
        // sequence with a different last byte.
        byte[] bt = { 0x1b, 0x38, 0x02 };
        mBTService.write(bt);

        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("客户联\n");
        mBTService.PrintCharacters("CARDHOLDER COPY\n");
        mBTService.PrintCharacters("        \n");
        // characterModify left-pads values shorter than 20 GBK bytes, so terminal ids of different
        // lengths end at the same column.
        mBTService.PrintCharacters("终端编号： " + characterModify(printInfo.getTerminalId()) + "\n");
        if (!TextUtils.isEmpty(printInfo.getOrderId())) {
            mBTService.PrintCharacters("订单编号： " + characterModify(printInfo.getOrderId()) + "\n");
        }
        // Codes under 20 chars get five extra spaces after the label. With isMerId the code
        // already carries nine leading spaces, so a merchantId reaches this branch only when it is
        // under 11 chars.
        if (printInfo.getMerchantCode().length() < 20) {
            mBTService.PrintCharacters("商户编号：      " + printInfo.getMerchantCode() + "\n");
        } else {
            mBTService.PrintCharacters("商户编号： " + printInfo.getMerchantCode() + "\n");
        }
        if (!TextUtils.isEmpty(printInfo.getMerchantName())) {
            mBTService.PrintCharacters("商户名称： " + characterModify(printInfo.getMerchantName()) + "\n");
        }
        if (!TextUtils.isEmpty(printInfo.getNetId())) {
            // Only net ids of exactly 6, 11 or 20 chars are printed, and any other length prints
            // no net line. Counting ideographs as 2 columns, each branch ends at column 31. For
            // example, 4×2 + 1 colon + 16 spaces + 6 = 31, and 8 + 1 + 11 + 11 = 31. The
            // full-width colon adds 2, so 8 + 2 + 1 + 20 = 31.
            if (printInfo.getNetId().length() == 6) {
                mBTService.PrintCharacters("网点编号:                " + printInfo.getNetId() + "\n");
            } else if (printInfo.getNetId().length() == 11) {
                mBTService.PrintCharacters("网点编号:           " + printInfo.getNetId() + "\n");
            } else if (printInfo.getNetId().length() == 20) {
                mBTService.PrintCharacters("网点编号： " + printInfo.getNetId() + "\n");
            }
        }
        if (!TextUtils.isEmpty(printInfo.getNetName())) {
            mBTService.PrintCharacters("网点名称： " + characterModify(printInfo.getNetName()) + "\n");
        }
        if (!TextUtils.isEmpty(printInfo.getOperaterName())) {
            mBTService.PrintCharacters("操作员：   " + characterModify(printInfo.getOperaterName()) + "\n");
        }
        // The mobile, card, transaction, voucher, date and time lines are printed with no
        // emptiness check, unlike the optional fields above.
        mBTService.PrintCharacters("手机号:             " + printInfo.getMobile() + "\n");
        mBTService.PrintCharacters("卡 号：     " + ToolUtils.getBankNoWithStar(printInfo.getMainCardAcount()) + "\n");
        mBTService.PrintCharacters("交 易：                    " + getTransStr(transType) + "\n");
        mBTService.PrintCharacters("凭证号：                 " + printInfo.getRecordId() + "\n");
        mBTService.PrintCharacters("日期：               " + printInfo.getTransDate() + "\n");
        mBTService.PrintCharacters("时间：                 " + printInfo.getTransTime() + "\n");
        mBTService.PrintCharacters("        \n");
        // The amount line comes from its own helper because its padding depends on the amount's
        // length.
        mBTService.PrintCharacters(getThremalAmount(printInfo.getAmount(), transType) + "\n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        // This 32-dash rule separates the cardholder copy from the merchant copy.
        mBTService.PrintCharacters("--------------------------------\n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        // The merchant copy repeats the cardholder field lines, so a layout change has to be made
        // in both blocks.
        mBTService.PrintCharacters("商户联\n");
        mBTService.PrintCharacters("MERCHANTS COPY\n");
        mBTService.PrintCharacters("\n");
        mBTService.PrintCharacters("终端编号： " + characterModify(printInfo.getTerminalId()) + "\n");
        if (!TextUtils.isEmpty(printInfo.getOrderId())) {
            mBTService.PrintCharacters("订单编号： " + characterModify(printInfo.getOrderId()) + "\n");
        }
        if (printInfo.getMerchantCode().length() < 20) {
            mBTService.PrintCharacters("商户编号：      " + printInfo.getMerchantCode() + "\n");
        } else {
            mBTService.PrintCharacters("商户编号： " + printInfo.getMerchantCode() + "\n");
        }
        if (!TextUtils.isEmpty(printInfo.getMerchantName())) {
            mBTService.PrintCharacters("商户名称： " + characterModify(printInfo.getMerchantName()) + "\n");
        }
        if (!TextUtils.isEmpty(printInfo.getNetId())) {
            if (printInfo.getNetId().length() == 6) {
                mBTService.PrintCharacters("网点编号:                " + printInfo.getNetId() + "\n");
            } else if (printInfo.getNetId().length() == 11) {
                mBTService.PrintCharacters("网点编号:           " + printInfo.getNetId() + "\n");
            } else if (printInfo.getNetId().length() == 20) {
                // Unlike the same case on the cardholder copy, no space follows the colon here.
                mBTService.PrintCharacters("网点编号：" + printInfo.getNetId() + "\n");
            }
        }
        if (!TextUtils.isEmpty(printInfo.getNetName())) {
            mBTService.PrintCharacters("网点名称： " + characterModify(printInfo.getNetName()) + "\n");
        }
        if (!TextUtils.isEmpty(printInfo.getOperaterName())) {
            mBTService.PrintCharacters("操作员：   " + characterModify(printInfo.getOperaterName()) + "\n");
        }
        mBTService.PrintCharacters("手机号:             " + printInfo.getMobile() + "\n");
        mBTService.PrintCharacters("卡 号：     " + ToolUtils.getBankNoWithStar(printInfo.getMainCardAcount()) + "\n");
        mBTService.PrintCharacters("交 易：                    " + getTransStr(transType) + "\n");
        mBTService.PrintCharacters("凭证号：                 " + printInfo.getRecordId() + "\n");
        mBTService.PrintCharacters("日期：               " + printInfo.getTransDate() + "\n");
        mBTService.PrintCharacters("时间：                 " + printInfo.getTransTime() + "\n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters(getThremalAmount(printInfo.getAmount(), transType) + "\n");
        mBTService.PrintCharacters("        \n");
        // Only the merchant copy carries the signature label, followed by five blank lines.
        mBTService.PrintCharacters("持卡人签名： \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
    }

    /**
     * Pads the amount so it ends at a fixed column: the space count drops by one per extra char,
     * from 12 at length 4 to 6 at length 10. Example: a sale of "12.50" (5 chars) gives "消费金额：" +
     * 11 spaces + "RMB  12.50". Lengths outside 4 to 10 return an empty string, so that line
     * prints blank.
     */
    private static String getThremalAmount(String amount, String transType) {
        String header = "消费金额";
        String printContent = "";
        // The length is taken before the sign is added. The sign or space added below is always
        // one char, so sale and void lines keep the same width.
        int amountLen = amount.length();

        String amountText;
        // A void prints a minus sign where a sale prints a space.
        if (isTransCancel(transType)) {
            header = "撤销金额";
            amountText = "-" + amount;
        } else {
            amountText = " " + amount;
        }

        if (amountLen == 4) {
            printContent = header + "：            " + "RMB " + amountText;
        } else if (amountLen == 5) {
            printContent = header + "：           " + "RMB " + amountText;
        } else if (amountLen == 6) {
            printContent = header + "：          " + "RMB " + amountText;
        } else if (amountLen == 7) {
            printContent = header + "：         " + "RMB " + amountText;
        } else if (amountLen == 8) {
            printContent = header + "：        " + "RMB " + amountText;
        } else if (amountLen == 9) {
            printContent = header + "：       " + "RMB " + amountText;
        } else if (amountLen == 10) {
            printContent = header + "：      " + "RMB " + amountText;
        }
        return printContent;
    }

    /**
     * Prints a single copy that ends with a signature label. It uses the same merchant rewrite as
     * printThremal. The order, merchant, net and operator lines keep the thermal padding, while
     * the card-through-time lines get nine more spaces and the amount line ten more.
     */
    public static void printPaperStylus(BlueToothService mBTService, String transType,
            PrintInfo printInfo) {

        if (printInfo.isMerId) {
            if (printInfo.getMerchantId().length() < 20) {
                // This is the same rewrite as in printThremal, so both Bluetooth layouts see the
                // same merchant-code widths.
                printInfo.setMerchantCode("         " + printInfo.getMerchantId());
            } else {
                printInfo.setMerchantCode(printInfo.getMerchantId());
            }
        }

        if (!TextUtils.isEmpty(printInfo.getMerchantShortName())) {
            printInfo.setMerchantName(printInfo.getMerchantShortName());
        }

        // Same leading sequence as the thermal path except for its last byte.
        byte[] bt = { 0x1b, 0x38, 0 };
        mBTService.write(bt);
        mBTService.PrintCharacters("\n");

        mBTService.PrintCharacters("终端编号： " + characterModify(printInfo.getTerminalId()) + "\n");
        if (!TextUtils.isEmpty(printInfo.getOrderId())) {
            mBTService.PrintCharacters("订单编号： " + characterModify(printInfo.getOrderId()) + "\n");
        }
        if (printInfo.getMerchantCode().length() < 20) {
            mBTService.PrintCharacters("商户编号：      " + printInfo.getMerchantCode() + "\n");
        } else {
            mBTService.PrintCharacters("商户编号： " + printInfo.getMerchantCode() + "\n");
        }
        if (!TextUtils.isEmpty(printInfo.getMerchantName())) {
            mBTService.PrintCharacters("商户名称： " + characterModify(printInfo.getMerchantName()) + "\n");
        }
        if (!TextUtils.isEmpty(printInfo.getNetId())) {
            if (printInfo.getNetId().length() == 6) {
                mBTService.PrintCharacters("网点编号:                " + printInfo.getNetId() + "\n");
            } else if (printInfo.getNetId().length() == 11) {
                mBTService.PrintCharacters("网点编号:           " + printInfo.getNetId() + "\n");
            } else if (printInfo.getNetId().length() == 20) {
                mBTService.PrintCharacters("网点编号： " + printInfo.getNetId() + "\n");
            }
        }
        if (!TextUtils.isEmpty(printInfo.getNetName())) {
            mBTService.PrintCharacters("网点名称： " + characterModify(printInfo.getNetName()) + "\n");
        }
        if (!TextUtils.isEmpty(printInfo.getOperaterName())) {
            mBTService.PrintCharacters("操作员：   " + characterModify(printInfo.getOperaterName()) + "\n");
        }
        mBTService.PrintCharacters("手机号:             " + printInfo.getMobile() + "\n");
        mBTService.PrintCharacters("卡 号：              " + ToolUtils.getBankNoWithStar(printInfo.getMainCardAcount()) + "\n");
        mBTService.PrintCharacters("交 易：                             " + getTransStr(transType) + "\n");
        mBTService.PrintCharacters("凭证号：                          " + printInfo.getRecordId() + "\n");
        mBTService.PrintCharacters("日期：                        " + printInfo.getTransDate() + "\n");
        mBTService.PrintCharacters("时间：                          " + printInfo.getTransTime() + "\n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters(getStylusAmount(printInfo.getAmount(), transType) + "\n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("持卡人签名： \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
        mBTService.PrintCharacters("        \n");
    }

    /**
     * Follows the same rule as getThremalAmount with ten more spaces: 22 at length 4 down to 16 at
     * length 10, and empty for other lengths.
     */
    private static String getStylusAmount(String amount, String transType) {
        String header = "消费金额";
        String printContent = "";
        int amountLen = amount.length();

        String amountText;
        if (isTransCancel(transType)) {
            header = "撤销金额";
            amountText = "-" + amount;
        } else {
            amountText = " " + amount;
        }

        if (amountLen == 4) {
            printContent = header + "：                      " + "RMB " + amountText;
        } else if (amountLen == 5) {
            printContent = header + "：                     " + "RMB " + amountText;
        } else if (amountLen == 6) {
            printContent = header + "：                    " + "RMB " + amountText;
        } else if (amountLen == 7) {
            printContent = header + "：                   " + "RMB " + amountText;
        } else if (amountLen == 8) {
            printContent = header + "：                  " + "RMB " + amountText;
        } else if (amountLen == 9) {
            printContent = header + "：                 " + "RMB " + amountText;
        } else if (amountLen == 10) {
            printContent = header + "：                " + "RMB " + amountText;
        }
        return printContent;
    }

    /**
     * Returns true only when the Elvotro controller reports success; any exception is printed and
     * turned into false.
     */
    public static boolean printYiTiJi(Context mContext, PrintInfo printInfo, String transType) {

        boolean isSuccess = false;
        try {
            // Both copies go out in one setPrint call. The array is built inside the try, so an
            // exception while building it, such as from a null merchant code, also gives false.
            if ((ElvotroControllerImpl.getInstance(mContext)
                    .setPrint(2, getYiTiJiPrintData(printInfo, transType)))) {
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Each entry starts with a two-character tag read by the Elvotro controller, and body lines use
     * "00". Here the raw merchantId is used, without the nine-space prefix of the Bluetooth
     * layouts.
     */
    private static String[] getYiTiJiPrintData(PrintInfo printInfo, String transType) {

        LogUtil.d("12345", printInfo.toString());
        // Unlike the Bluetooth layouts, the id is copied without padding, so the length checks
        // below see its real length.
        if (printInfo.isMerId) {
            printInfo.setMerchantCode(printInfo.getMerchantId());
        }

        if (!TextUtils.isEmpty(printInfo.getMerchantShortName())) {
            printInfo.setMerchantName(printInfo.getMerchantShortName());
        }

        // The default keeps one space after the label. 15- and 6-char codes get wider padding so
        // that they, like a 20-char code, end 21 chars after the label (15 + 6, 6 + 15). Any other
        // length keeps the default.
        String merchantCodeLine = "00商户编号： " + printInfo.getMerchantCode();

        if (printInfo.getMerchantCode().length() == 20) {
            merchantCodeLine = "00商户编号： " + printInfo.getMerchantCode();
        } else if (printInfo.getMerchantCode().length() == 15) {
            merchantCodeLine = "00商户编号：      " + printInfo.getMerchantCode();
        } else if (printInfo.getMerchantCode().length() == 6) {
            merchantCodeLine = "00商户编号：               " + printInfo.getMerchantCode();
        }

        // Entry order is print order: both copy headers first, then the body lines, then the
        // closing rule and signature entries. The order-id and operator entries are present even
        // when those fields are empty, unlike in the Bluetooth layouts.
        String[] data = {
                "11" + "客户联          " + "CARDHOLDER COPY" + "\n",
                "12" + "商户联           " + "MERCHANTS COPY" + "\n",
                "00"
                        + "终端编号： " + characterModify(printInfo.getTerminalId()),
                "00" + "订单编号：     " + printInfo.getOrderId(),
                merchantCodeLine,
                getMerchantName(printInfo.getMerchantName()),
                getOperaterName(printInfo.getOperaterName()),
                "00"
                        + "卡 号：     " + ToolUtils.getBankNoWithStar(printInfo.getMainCardAcount()),
                "00" + "交 易：                    " + getTransStr(transType),
                "00" + "凭证号：                 " + printInfo.getRecordId(),
                "00" + "日期：               " + printInfo.getTransDate(),
                "00" + "时间：                 " + printInfo.getTransTime() + "\n",
                getYitijiAmount(printInfo.getAmount(), transType) + "\n",
                "21" + "\n\n" + "--------------------------------", "22" + "持卡人签名 : \n\n\n" };

        return data;
    }

    /**
     * Always returns a tagged entry, so the array keeps a fixed shape. An empty name gives the
     * bare label with an ASCII colon.
     */
    private static String getMerchantName(String merchantName) {

        String name;

        if (!TextUtils.isEmpty(merchantName)) {
            name = "00商户名称： " + characterModify(merchantName);
        } else {
            name = "00商户名称:";
        }

        return name;
    }

    /**
     * There is no emptiness check here: for an empty or null name, characterModify returns an
     * empty string and only the label remains.
     */
    private static String getOperaterName(String operaterName) {

        return "00操作员：   " + characterModify(operaterName);
    }

    /**
     * Uses the same padding as getThremalAmount with the "00" tag in front. For lengths outside 4
     * to 10 the result is empty, so the array entry built from it is just a newline with no tag.
     */
    private static String getYitijiAmount(String amount, String transType) {
        String header = "消费金额";
        String printContent = "";
        String flag = "00";
        int amountLen = amount.length();

        String amountText;
        if (isTransCancel(transType)) {
            header = "撤销金额";
            amountText = "-" + amount;
        } else {
            amountText = " " + amount;
        }

        if (amountLen == 4) {
            printContent = flag + header + "：            " + "RMB " + amountText;
        } else if (amountLen == 5) {
            printContent = flag + header + "：           " + "RMB " + amountText;
        } else if (amountLen == 6) {
            printContent = flag + header + "：          " + "RMB " + amountText;
        } else if (amountLen == 7) {
            printContent = flag + header + "：         " + "RMB " + amountText;
        } else if (amountLen == 8) {
            printContent = flag + header + "：        " + "RMB " + amountText;
        } else if (amountLen == 9) {
            printContent = flag + header + "：       " + "RMB " + amountText;
        } else if (amountLen == 10) {
            printContent = flag + header + "：      " + "RMB " + amountText;
        }
        return printContent;
    }

    /**
     * Returns true only when both copies print without an exception and the printer status
     * afterwards equals NORMAL. The merchant code is copied unpadded, as in the Elvotro path, and
     * each call opens the connection again through printNewlandInit.
     */
    public static boolean printNewland(Context mContext, PrintInfo printInfo, String transType,
            String bluetoothMac) {
        
        if (printInfo.isMerId) {
            printInfo.setMerchantCode(printInfo.getMerchantId());
        }
        
        if (!TextUtils.isEmpty(printInfo.getMerchantShortName())) {
            printInfo.setMerchantName(printInfo.getMerchantShortName());
        }

        // A null printer means an empty MAC, no device after connect, or an exception during
        // setup; nothing is printed then.
        Printer printer = printNewlandInit(mContext, bluetoothMac);
        boolean isSuccess = false;

        if (printer == null) {
            isSuccess = false;
        } else {
            try {
                // count 0 prints the cardholder copy and count 1 the merchant copy with its
                // signature block; the 10 is each print call's timeout in seconds.
                newlandContent(mContext, printInfo, printer, transType, 10, 0);
                printer.paperThrow(ThrowType.BY_LINE, 1);
                printer.print("------------------------", 10, TimeUnit.SECONDS);
                printer.paperThrow(ThrowType.BY_LINE, 1);
                newlandContent(mContext, printInfo, printer, transType, 10, 1);

            } catch (Exception e) {
                e.printStackTrace();
                // Returning here skips the status check, so a slip that stopped part-way reports
                // false.
                return false;
            }

            // These log lines only record how the current status compares with each constant; they
            // do not affect the result.
            LogUtil.e("print", "OUTOF_PAPER: " + printer.getStatus().compareTo(PrinterStatus.OUTOF_PAPER));
            LogUtil.e("print", "BUSY: " + printer.getStatus().compareTo(PrinterStatus.BUSY));
            LogUtil.e("print", "FLASH_READWRITE_ERROR: " + printer.getStatus().compareTo(PrinterStatus.FLASH_READWRITE_ERROR));
            LogUtil.e("print", "NORMAL: " + printer.getStatus().compareTo(PrinterStatus.NORMAL));
            LogUtil.e("print", "HEAT_LIMITED: " + printer.getStatus().compareTo(PrinterStatus.HEAT_LIMITED));

            // Enum compareTo is zero only for the same constant, so this is an equality test on
            // the status.
            if (printer.getStatus().compareTo(PrinterStatus.NORMAL) == 0) {
                
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * The steps must run in this order: open the adapter, bind the controller singleton to the
     * MAC, connect, and only then look up the device. An empty MAC skips all of it and returns
     * null. If any step throws, the partly set up printer is discarded and null is returned.
     */
    private static Printer printNewlandInit(Context mContext, String bluetoothMac) {

        Printer printer = null;

        if (!TextUtils.isEmpty(bluetoothMac)) {
            try {
                BluetoothUtils.openBluetoothAdapter();

                BluetoothUtils.initNewlandBuletooth(mContext,
                        NewlandControllerImpl.getInstance(), bluetoothMac, null);

                NewlandController controller = NewlandControllerImpl.getInstance();
                controller.connect();

                // If connect did not yield a device, printer stays null and the caller prints
                // nothing.
                if (ConnUtils.getDeviceManager().getDevice() != null) {
                    printer = (Printer) ConnUtils.getDeviceManager().getDevice()
                            .getStandardModule(ModuleType.COMMON_PRINTER);

                    // Setup before the first line: init, line spacing 1, double-height Chinese
                    // text, then one line feed.
                    printer.init();
                    printer.setLineSpace(1);
                    printer.setFontType(LiteralType.CHINESE, FontSettingScope.HEIGHT, FontType.DOUBLE);
                    printer.paperThrow(ThrowType.BY_LINE, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                printer = null;
            }
        }

        return printer;
    }

    /**
     * Prints one copy line by line, and each print call waits up to `time` seconds. Exceptions
     * propagate to printNewland, which stops the whole slip.
     */
    private static void newlandContent(Context mContext, PrintInfo mPrintInfo, Printer printer,
            String transType, long time, int count) throws Exception {

        printer.print(ResourceUtil.getStringById(mContext, "R.string.print_title"), time,
                TimeUnit.SECONDS);
        printer.paperThrow(ThrowType.BY_LINE, 1);
        if (count == 0) {
            printer.print("客户联           " + "CARDHOLDER COPY", time, TimeUnit.SECONDS);
        } else {
            printer.print("商户联            " + "MERCHANTS COPY", time, TimeUnit.SECONDS);
        }
        printer.paperThrow(ThrowType.BY_LINE, 1);

        // The order-id line goes either before or after the terminal line, depending on
        // AppConfig.IS_PRINT_UMS_TITLE, with three or five spaces after the label. The two checks
        // are complementary, so one order line is printed.
        if (!(AppConfig.IS_PRINT_UMS_TITLE)) {
            printer.print(
                    ResourceUtil.getStringById(mContext, "R.string.order_id") + "   "
                            + mPrintInfo.getOrderId(),
                    time, TimeUnit.SECONDS);
        }

        printer.print("终端编号：  " + characterModify(mPrintInfo.getTerminalId()), time, TimeUnit.SECONDS);

        if (AppConfig.IS_PRINT_UMS_TITLE) {
            printer.print(
                    ResourceUtil.getStringById(mContext, "R.string.order_id") + "     "
                            + mPrintInfo.getOrderId(),
                    time, TimeUnit.SECONDS);
        }

        // The merchant code does not go through characterModify here, so its alignment rests on
        // the fixed padding alone.
        printer.print("商户编号：       " + mPrintInfo.getMerchantCode(), time, TimeUnit.SECONDS);
        printer.print("商户名称：  " + characterModify(mPrintInfo.getMerchantName()), time, TimeUnit.SECONDS);
        if (!TextUtils.isEmpty(mPrintInfo.getOperaterName())) {
            printer.print("操作员：    " + characterModify(mPrintInfo.getOperaterName()), time, TimeUnit.SECONDS);
        }
        printer.print(
                "卡 号：      " + ToolUtils.getBankNoWithStar(mPrintInfo.getMainCardAcount()), time,
                TimeUnit.SECONDS);
        printer.print("交 易：                     " + getTransStr(transType), time,
                TimeUnit.SECONDS);
        printer.print("凭证号：                  " + mPrintInfo.getRecordId(), time,
                TimeUnit.SECONDS);
        printer.print("日期：                " + mPrintInfo.getTransDate(), time, TimeUnit.SECONDS);
        printer.print("时间：                  " + mPrintInfo.getTransTime(), time, TimeUnit.SECONDS);
        printer.paperThrow(ThrowType.BY_LINE, 1);
        // Uses the Newland amount padding, which is one space wider than the thermal one at every
        // length.
        printer.print(getNewlandAmountStr(mPrintInfo.getAmount(), transType), time, TimeUnit.SECONDS);

        // Only the merchant copy gets the signature label and three more feed lines.
        if (count == 1) {
            printer.paperThrow(ThrowType.BY_LINE, 1);
            printer.print("持卡人签名 ：", time, TimeUnit.SECONDS);
            printer.paperThrow(ThrowType.BY_LINE, 3);
        }
    }

    /**
     * Returns whatever string printSlip gives when the Landi Bluetooth init succeeds, otherwise an
     * empty string. Unlike the other paths, it does not rewrite merchantCode or merchantName, so
     * it prints whatever printInfo holds at call time.
     */
    public static String printLandi(Context mContext, PrintInfo printInfo, String transType,
        String bluetoothMac) {
        
        // Nothing is built or sent when the Landi Bluetooth init returns false.
        if (BluetoothUtils.initLandiBuletooth(mContext, bluetoothMac)) {

            ArrayList<MPosPrintLine> printDatasList0 = getLandiContent(mContext, transType,
                    printInfo, 0);
            ArrayList<MPosPrintLine> printDatasList1 = getLandiContent(mContext, transType,
                    printInfo, 1);
            // The merchant copy is appended after the cardholder copy, so both copies go to
            // printSlip in a single list.
            printDatasList0.addAll(printDatasList1);

            if (printDatasList0 != null && printDatasList0.size() > 0) {

                return (LandiMPOSBlockImpl.getInstance(mContext).printSlip(2, printDatasList0,
                        10 * 1000));
            }
        }

        return "";
    }

    /**
     * Builds one copy as MPosPrintLine entries, all left-aligned in normal font with the same byte
     * argument. The single endl object is added at every blank line. Kind 0 ends with two blank
     * lines, the dashed rule and two more blank lines. Kind 1 ends with a blank line, the
     * signature label and three blank lines. Any other kind gives an empty copy label and no
     * footer.
     */
    private static ArrayList<MPosPrintLine> getLandiContent(Context mContext, String transType,
            PrintInfo mPrintInfo, int kind) {

        ArrayList<MPosPrintLine> printDatasList = new ArrayList<MPosPrintLine>();
        MPosPrintLine endl, dashline, orderID, terminalId, printStyl, operater, merchantName, merchantCode, cardNUm, transCode, proofCodei, timei, datei;

        endl = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, "\n");
        dashline = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, "--------------------------------");

        // Each copy opens with the title string from resources, then a blank line.
        printStyl = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, ResourceUtil.getStringById(mContext, "R.string.print_title"));
        printDatasList.add(printStyl);
        printDatasList.add(endl);

        String lines = "";

        if (kind == 0) {
            lines = "客户联           " + "CARDHOLDER COPY";

        } else if (kind == 1) {
            lines = "商户联            " + "MERCHANTS COPY";
        }

        MPosPrintLine merchantLine = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, lines);
        printDatasList.add(merchantLine);
        printDatasList.add(endl);

        if (!(AppConfig.IS_PRINT_UMS_TITLE)) {
            String orderIDLine = ResourceUtil.getStringById(mContext, "R.string.order_id") + "  "
                    + characterModify(mPrintInfo.getOrderId());

            orderID = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, orderIDLine);
            printDatasList.add(orderID);
        }
        
        String terminalIdLine = "终端编号：  " + characterModify(mPrintInfo.getTerminalId());
        terminalId = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, terminalIdLine);
        printDatasList.add(terminalId);

        if (AppConfig.IS_PRINT_UMS_TITLE) {
            String orderIDLine = ResourceUtil.getStringById(mContext, "R.string.order_id") + "    "
                    + characterModify(mPrintInfo.getOrderId());

            orderID = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, orderIDLine);
            printDatasList.add(orderID);
        }
        
        String merchantCodeLine = "商户编号：  " + characterModify(mPrintInfo.getMerchantCode());
        merchantCode = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, merchantCodeLine);
        printDatasList.add(merchantCode);

        String merchantNameLine;
        // The name is wrapped before padding, so characterModify measures the GBK bytes including
        // any inserted newline. Example: a 25-char ASCII name gets a newline at index 11 and
        // becomes 26 single-byte chars. It is then cut to 20: 11 chars, the newline, then 8 more.
        if (!TextUtils.isEmpty(mPrintInfo.getMerchantName())) {
            merchantNameLine = "商户名称：  "
                    + characterModify(printDataFormatForM36(mPrintInfo.getMerchantName()));
        } else {
            merchantNameLine = "商户名称:  ";
        }
        merchantName = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, merchantNameLine);
        printDatasList.add(merchantName);

        if (!TextUtils.isEmpty(mPrintInfo.getOperaterName())) {
            String operaterLine = "操作员：    " + characterModify(mPrintInfo.getOperaterName());
            operater = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, operaterLine);
            printDatasList.add(operater);
        }
        
        // Here the masked card number also goes through characterModify, so it is right-aligned in
        // the 20-byte field.
        String cardLine = "卡 号：     "
                + characterModify(ToolUtils.getBankNoWithStar(mPrintInfo.getMainCardAcount()));
        cardNUm = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, cardLine);
        printDatasList.add(cardNUm);

        String tradStr = "交 易：                     " + getTransStr(transType);
        transCode = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, tradStr);
        printDatasList.add(transCode);

        String certi = "凭证号：                  " + mPrintInfo.getRecordId();
        proofCodei = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, certi);
        printDatasList.add(proofCodei);

        String dateStr = "日期：                " + mPrintInfo.getTransDate();
        datei = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, dateStr);
        printDatasList.add(datei);

        String timeStr = "时间：                  " + mPrintInfo.getTransTime();
        timei = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, timeStr);
        printDatasList.add(timei);

        printDatasList.add(endl);

        // Reuses the Newland amount padding for this layout.
        String getNewlandAmountStr = getNewlandAmountStr(mPrintInfo.getAmount(), transType);
        printStyl = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, getNewlandAmountStr);
        printDatasList.add(printStyl);

        if (kind == 0) {
            // Each of the four passes adds a blank line, and only the second pass adds the dash
            // after it, giving endl, endl, dash, endl, endl.
            for (int i = 0; i < 4; i++) {
                printDatasList.add(endl);
                if (i == 1) {
                    printDatasList.add(dashline);
                }
            }
        }

        if (kind == 1) {
            printDatasList.add(endl);
            String sign = "持卡人签名：";
            printStyl = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, sign);
            printDatasList.add(printStyl);
            
            for (int i = 0; i < 3; i++) {
                printDatasList.add(endl);
            }
        }

        return printDatasList;
    }

    /**
     * Counts display width, with ideographs in U+4E00 to U+9FA5 as 2 and every other char as 1.
     * The first time the running width passes 20, a newline is inserted and the scan stops, so at
     * most one break is added. A width over 20 needs at least 11 chars, so index 11 always lies
     * within the buffer. Example: 12 ideographs reach 22 on the 11th, and the newline goes after
     * it. value must not be null, since the StringBuffer constructor reads its length.
     */
    public static String printDataFormatForM36(String value) {
        StringBuffer sb = new StringBuffer(value);
        int valueLength = 0;
        String chinese = "[\u4e00-\u9fa5]";
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            if (temp.matches(chinese)) {
                // 中文字符长度为2
                valueLength += 2;
            } else {
                // 其他字符长度为1
                valueLength += 1;
            }

            if (valueLength > 20) {
                // Nothing has been inserted yet at this point, so index 11 counts chars of the
                // original value.
                sb.insert(11, "\n");

                // 长度为奇数且当前为中文字符时在开头补空格
                if (valueLength % 2 != 0 && temp.matches(chinese)) {
                    // The space goes in after the newline, shifting it to index 12. Example: "A"
                    // plus 10 ideographs reaches 21 on the last one and becomes a space, the 11
                    // chars, then the newline.
                    sb.insert(0, " ");
                }

                break;
            }
        }
        return sb.toString();
    }

    // "1" 表示撤销
    private static boolean isTransCancel(String transType) {

        // Calling equals on the literal makes a null transType a sale rather than an exception;
        // any code other than "1" is also a sale.
        return "1".equals(transType);
    }

    /**
     * One space wider than getThremalAmount at every length: 13 spaces at length 4 down to 7 at
     * length 10, and empty otherwise. The Newland and Landi layouts both use it.
     */
    private static String getNewlandAmountStr(String amount, String transType) {
        String header = "消费金额";
        String printContent = "";
        int amountLen = amount.length();

        String amountText;
        if (isTransCancel(transType)) {
            header = "撤销金额";
            amountText = "-" + amount;
        } else {
            amountText = " " + amount;
        }

        if (amountLen == 4) {
            printContent = header + "：             " + "RMB " + amountText;
        } else if (amountLen == 5) {
            printContent = header + "：            " + "RMB " + amountText;
        } else if (amountLen == 6) {
            printContent = header + "：           " + "RMB " + amountText;
        } else if (amountLen == 7) {
            printContent = header + "：          " + "RMB " + amountText;
        } else if (amountLen == 8) {
            printContent = header + "：         " + "RMB " + amountText;
        } else if (amountLen == 9) {
            printContent = header + "：        " + "RMB " + amountText;
        } else if (amountLen == 10) {
            printContent = header + "：       " + "RMB " + amountText;
        }
        return printContent;
    }
    
    /**
     * Every layout labels the transaction through here, so the wording always agrees with the
     * amount helpers, which share isTransCancel.
     */
    private static String getTransStr(String transType) {

        return isTransCancel(transType) ? "撤销" : "消费";
    }
    
    /**
     * Fits a value into a 20-byte column measured in GBK, where ideographs take 2 bytes. Under 20
     * bytes it is left-padded: "12345678" gets 12 spaces. At 20 bytes or more, a value containing
     * any multi-byte char is returned whole, while a single-byte value is cut to its first 20
     * chars; a 24-digit id keeps digits 1 to 20. Empty or null input, or a missing GBK charset,
     * gives an empty string.
     */
    private static String characterModify(String id) {
        StringBuffer sb = new StringBuffer("");
        
        if (!TextUtils.isEmpty(id)) {
            try {
                int len = id.getBytes("GBK").length;
                if (len < 20) {
                    for (int i = 0; i < (20 - len); i++) {
                        sb.append(" ");
                    }
                    sb.append(id);
                } else {
                    int lenStr = id.length();
                    if (len > lenStr) {
                        sb.append(id);
                    } else {
                        sb.append(id.substring(0, 20));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        return sb.toString();
    }
}
