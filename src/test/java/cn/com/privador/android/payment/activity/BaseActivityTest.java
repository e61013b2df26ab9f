package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.android.http.LoadControler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseActivityTest {
    private int cancelled;

    @Test
    public void showsAndDismissesItsDialogAndCancelsThePendingRequestWhenDestroyed() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();

        activity.showDialog("正在支付，请稍候...");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(activity.isDialogShowing());
        activity.dismissDialog();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isDialogShowing());

        activity.mLoadControler = new LoadControler() {
            @Override
            public void cancel() {
                cancelled++;
            }
        };
        controller.pause().stop().destroy();
        assertEquals(1, cancelled);
        assertNull(activity.mLoadControler);
    }
}
