package cn.com.privador.android.payment.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogUtilsTest {

    @Test
    public void eachButtonReachesTheListenerAndClosesTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceUtil.init(activity);
        final List<Integer> clicks = new ArrayList<Integer>();
        BaseDialog.ButtonClickListener listener = new BaseDialog.ButtonClickListener() {
            @Override
            public void onButtonClick(int which, View v) {
                clicks.add(which);
            }
        };

        DialogUtils.showTextDialog(activity, "删除银行卡?", listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_button_cancel).performClick();
        assertFalse(dialog.isShowing());

        DialogUtils.showTextSingleDialog(activity, "网络错误", listener);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_button_cancel).getVisibility());
        dialog.findViewById(R.id.dialog_button_confirm).performClick();

        assertEquals(2, clicks.size());
        assertEquals(BaseDialog.BUTTON_CANCEL, (int) clicks.get(0));
        assertEquals(BaseDialog.BUTTON_CONFIRM, (int) clicks.get(1));
    }
}
