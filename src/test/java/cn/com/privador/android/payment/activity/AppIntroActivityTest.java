/*
 * Exercises the about screen and the user guide with start, click and text from LoginActivityTest:
 * the version label, the dial and web intents the links fire, the URL the protocol page loads, and
 * the guide's delayed close under paused looper mode.
 */
package cn.com.privador.android.payment.activity;

import static cn.com.privador.android.payment.activity.LoginActivityTest.click;
import static cn.com.privador.android.payment.activity.LoginActivityTest.start;
import static cn.com.privador.android.payment.activity.LoginActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.util.ResourceUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** About (from settings), the user protocol it links to, and the user guide. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppIntroActivityTest {

    @Test
    public void aboutShowsTheVersionDialsOpensTheSiteAndTheProtocol() {
        AppIntroActivity about = start(AppIntroActivity.class, new Intent());
        // The label is the app name with V1.0.0 appended directly, with no space.
        assertEquals(ResourceUtil.getStringById(about, "R.string.app_name") + "V1.0.0", text(about, "R.id.version_name"));

        click(about, "R.id.number_text");
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number is the shown number with its dashes removed, after a tel: prefix.
        assertEquals("tel:" + text(about, "R.id.number_text").replace("-", ""), dial.getDataString());

        click(about, "R.id.http_text");
        assertEquals("http://" + text(about, "R.id.http_text"), shadowOf(about).getNextStartedActivity().getDataString());

        click(about, "R.id.protocol_text");
        // The protocol intent is built into a real AppUserProtocolActivity so the URL its WebView
        // loaded can be checked.
        AppUserProtocolActivity protocol = start(AppUserProtocolActivity.class, shadowOf(about).getNextStartedActivity());
        WebView page = (WebView) protocol.findViewById(ResourceUtil.getId("R.id.webview"));
        // The shadow records the last URL passed to the WebView; nothing is fetched.
        assertEquals(RequestUrls.APP_INTRO, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void userGuideClosesHalfASecondAfterTheTap() {
        UserGuideActivity guide = start(UserGuideActivity.class, new Intent());
        click(guide, "R.id.close_button1");
        // The close counts only once the looper has run 500 ms past the tap, so the looper is
        // advanced that far before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(guide.isFinishing());
    }
}
