/*
 * Runs the shared BluetoothJobs payment tests with one reader's settings: device code 1008, its
 * Bluetooth name, its IC card data and the toast expected when no card arrives. printed joins the
 * static ReaderStandIn.PRINTED list and then empties it, so each call returns only the lines
 * printed since the previous call.
 */
package cn.com.privador.android.payment.activity;

import com.landicorp.robert.comm.api.ReaderStandIn;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The payment jobs on the Landi Bluetooth reader with a printer (1008), an IC card. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandiJobsTest extends BluetoothJobs {

    String device() {
        return "1008";
    }

    String bluetoothName() {
        return "M36-0001";
    }

    String icData() {
        return "9F2608A1B2C3D4E5F6071882027C009F360200155F340101";
    }

    /** The link's timeout (3) comes back as state 0003, which the read screen shows as an unpaired reader. */
    String noCardToast() {
        return "蓝牙设备未配对，请先配对设备";
    }

    String printed() {
        String s = String.join("\n", ReaderStandIn.PRINTED);
        ReaderStandIn.PRINTED.clear();
        return s;
    }
}
