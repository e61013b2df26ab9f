/*
 * Runs the shared BluetoothJobs payment tests with another reader's settings: device code 1006,
 * its Bluetooth name and null IC data. printed joins the static Printer.PRINTED list and then
 * empties it, so each call sees only the lines printed since the previous call.
 */
package cn.com.privador.android.payment.activity;

import com.newland.mtype.module.common.printer.Printer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The payment jobs on the Newland Bluetooth reader with a printer (1006), a swiped card. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewlandJobsTest extends BluetoothJobs {

    String device() {
        return "1006";
    }

    String bluetoothName() {
        return "QD-ME31";
    }

    String icData() {
        return null;
    }

    String printed() {
        String s = String.join("\n", Printer.PRINTED);
        Printer.PRINTED.clear();
        return s;
    }
}
