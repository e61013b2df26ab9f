package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cn.com.privador.android.payment.common.util.SystemUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ReaderCard;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AudioReaderJobsTest {

    @Before
    public void start() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        run(200);
    }

    @After
    public void stop() {
        ReaderCard.clear();
        StubServer.stop();
    }

    @Test
    public void dovilaPay() throws Exception {
        ReaderCard.set("6222021234567890123", "2512", null, "123456");
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        SystemUtil.payByOrderId(host, order("0001", "2500"), false);
        Activity end = follow(host, "123456");
        System.out.println("END " + end.getClass().getSimpleName() + " " + end.getIntent().getExtras());
    }

    /** Follows the screens the app starts, typing the PIN on the keypad, until none starts another. */
    static Activity follow(Activity first, String pin) throws Exception {
        java.util.ArrayDeque<Activity> stack = new java.util.ArrayDeque<>();
        Activity a = first;
        for (int i = 0; i < 40; i++) {
            run(500);
            if (a instanceof SecretInputActivity) {
                type(a, pin);
                run(100);
            }
            Intent next = shadowOf(a).getNextStartedActivity();
            System.out.println("STEP " + i + " " + a.getClass().getSimpleName() + " finishing=" + a.isFinishing() + " next=" + next);
            if (next != null) {
                stack.push(a);
                a = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } else if (a.isFinishing() && !stack.isEmpty()) {
                Activity parent = stack.pop();
                shadowOf(parent).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                a = parent;
            } else if (i > 10) {
                return a;
            }
        }
        return a;
    }

    static void type(Activity keypad, String digits) {
        android.widget.GridView grid = keypad.findViewById(cn.com.privador.android.payment.common.util.ResourceUtil.getId("R.id.inputkeys"));
        for (char c : (digits + "#").toCharArray()) {
            for (int p = 0; p < grid.getAdapter().getCount(); p++) {
                if (c == '#' ? p == 11 : String.valueOf(c).equals(grid.getAdapter().getItem(p))) {
                    grid.performItemClick(grid.getChildAt(p), p, 0);
                    break;
                }
            }
        }
    }

    static String order(String device, String amount) {
        return "{channelType:'0001',transMoney:'" + amount + "',merchantId:'898000000000001',thirdOrderNo:'T" + System.nanoTime()
                + "',mallId:'0001',appCode:'01',payType:'0',voucherType:'0',printType:'0',SERVICE_ID:'01',SERVICE_NAME:'goods',"
                + "merchantName:'Stand-in Merchant',userRealName:'Stand-in User',userId:'10001',userPhone:'13800000001',"
                + "IS_USER_PAY_FEE:'0',DEBIT_OR_CREDIT_CARD:'0',mainAccount:'',deviceTypeList:[{deviceType:'" + device + "'}]}";
    }

    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
