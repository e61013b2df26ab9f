package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import cn.com.privador.android.payment.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginActivityTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void aWrongPasswordClearsItAndAsksForTheCheckCode() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = (EditText) activity.findViewById(R.id.password);
        ((EditText) activity.findViewById(R.id.phonenumber)).setText("13800000001");
        password.setText("wrongpass1");
        activity.findViewById(R.id.submit_btn).performClick();

        View checkCode = activity.findViewById(R.id.checkcode_layout);
        for (int i = 0; i < 200 && checkCode.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, checkCode.getVisibility());
        assertEquals("", password.getText().toString());
    }
}
