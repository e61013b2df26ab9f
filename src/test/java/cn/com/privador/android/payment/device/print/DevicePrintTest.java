package cn.com.privador.android.payment.device.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.privador.android.payment.device.print.domain.PrintInfo;

import com.elvotro.protol.android.CommandController;
import com.example.bluedemo.BlueToothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DevicePrintTest {

    private static PrintInfo receipt() {
        PrintInfo info = new PrintInfo();
        info.setTerminalId("12345678");
        info.setOrderId("201512150001");
        info.setMerchantId("898000000000001");
        info.setMerId(true);
        info.setMerchantName("测试商户");
        info.setOperaterName("01");
        info.setMobile("13800000000");
        info.setMainCardAcount("6222021234567890123");
        info.setRecordId("000123");
        info.setTransDate("2015-12-15");
        info.setTransTime("12:00:00");
        info.setAmount("12.34");
        return info;
    }

    private static String spaces(int n) {
        return new String(new char[n]).replace('\0', ' ');
    }

    @Test
    public void thermalSlipReachesTheBluetoothPrinterWithBothCopies() throws Exception {
        BlueToothService printer = new BlueToothService();
        DevicePrint.printThremal(printer, "0", receipt());
        String slip = new String(printer.sent(), "GBK");
        assertTrue(slip.startsWith("\u001b8\u0002"));
        assertTrue(slip.contains("客户联\n") && slip.contains("商户联\n"));
        assertTrue(slip.contains("订单编号：" + spaces(9) + "201512150001\n"));
        assertTrue(slip.contains("商户编号：" + spaces(10) + "898000000000001\n"));
        assertTrue(slip.contains("消费金额：" + spaces(11) + "RMB  12.34\n"));
    }

    @Test
    public void terminalSlipPrintsTwoCopiesOnTheElvotroPrinter() {
        CommandController.printed.clear();
        assertTrue(DevicePrint.printYiTiJi(RuntimeEnvironment.getApplication(), receipt(), "1"));
        assertTrue(CommandController.printed.contains("客户联          CARDHOLDER COPY\n"));
        assertTrue(CommandController.printed.contains("商户联           MERCHANTS COPY\n"));
        assertTrue(CommandController.printed.contains("撤销金额：           RMB -12.34\n"));
        assertEquals(2, java.util.Collections.frequency(CommandController.printed, "订单编号：     201512150001"));
    }
}
