/*
 * Drives the web host under Robolectric with a paused main looper. Each test logs in through
 * LoginActivity against StubServer, builds the host from the Intent the login starts, and takes
 * the bridge the host registered under QDPayWebBase. Tests then call bridge methods, WebViewClient
 * or WebChromeClient callbacks or key events directly. They read the outcome from the WebView's
 * last loaded URL, the next started activity, the latest toast or the latest dialog. Screens
 * started for a result are built from the captured Intent, and their result is fed back with
 * receiveResult so the host's result handling runs. Static app state such as PayCommonInfo fields,
 * DeviceUtils.hasDevice and AppConstants.PAY_TYPE carries from one test to the next in the same
 * JVM.
 */
package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.privador.android.payment.PaymentInitManager;
import cn.com.privador.android.payment.PaymentManager;
import cn.com.privador.android.payment.PaymentWebViewInterface;
import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppConstants;
import cn.com.privador.android.payment.common.dialog.TextDialog;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.WebResourceUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The web host, reached by logging in against the server stand-in, and its bridge QDPayWebBase called as the
 * page calls it; each answer is read from what the WebView was asked to load.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WebViewHostActivityTest {
    /**
     * Built from the Intent the login starts, so it carries whatever extras the login put there;
     * tests read its webView and entryUrl fields directly.
     */
    private WebViewHostActivity host;
    /**
     * Calling this object's methods directly takes the place of the page calling them from
     * JavaScript; replies come back as javascript: URLs loaded into the WebView.
     */
    private PaymentWebViewInterface bridge;

    @Before
    public void logIn() throws Exception {
        // The server must be up before the login screen is built and clicked, because the login
        // request goes to it.
        StubServer.start(StubServer.DEFAULT_PORT);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phonenumber)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        // The login reply arrives on a background thread and is posted to the paused main looper,
        // so nothing happens until the loop below advances it.
        login.findViewById(R.id.submit_btn).performClick();
        Intent next = null;
        // At most 100 rounds of run(100): about 10 s of looper time and at least 2 s of real
        // sleep, stopping as soon as the login has started its next screen.
        for (int i = 0; i < 100 && next == null; i++) {
            run(100);
            next = shadowOf(login).getNextStartedActivity();
        }
        assertNotNull("login opens the host", next);
        // setup() runs create, start and resume, so the WebView exists and has its first load
        // queued before the bridge is fetched.
        host = Robolectric.buildActivity(WebViewHostActivity.class, next).setup().get();
        // The shadow returns the interface registered under that name, or null if the host
        // registered none.
        bridge = (PaymentWebViewInterface) shadowOf(host.webView).getJavascriptInterface("QDPayWebBase");
    }

    @After
    public void stop() {
        TextDialog.dismiss(); // the app's one open text dialog is static: closed here, not by the next test
        StubServer.stop();
    }

    /**
     * Advances the paused main looper in 50 ms steps and sleeps 10 ms of real time between steps
     * so background threads can post their replies. For example, run(100) makes two steps (t = 0,
     * 50) for 100 ms of looper time, while run(120) makes three steps (t = 0, 50, 100).
     */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Lets pending posts run for 100 ms, then returns the last URL the WebView was asked to load.
     * The value stays from earlier loads, so an unchanged result means nothing new was loaded.
     */
    private String loaded() throws InterruptedException {
        run(100);
        return shadowOf(host.webView).getLastLoadedUrl();
    }

    private Intent started(Class<?> screen) {
        // getNextStartedActivity removes the Intent it returns, so a second call sees the
        // following start. If nothing was started, the null Intent makes the next line throw and
        // the test fail.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the screen the host started for a result, clicking the views given, and hands its result back. */
    private String answer(Class<? extends Activity> screen, int... clicks) throws InterruptedException {
        // Peeking leaves the request in place for started() below to consume. It also keeps the
        // exact Intent that receiveResult must match, so this has to come before started().
        Intent request = shadowOf(host).peekNextStartedActivityForResult().intent;
        // Building the screen from the host's own Intent gives it the extras the host passed, such
        // as the pay type.
        Activity activity = Robolectric.buildActivity(screen, started(screen)).setup().get();
        for (int id : clicks) {
            activity.findViewById(id).performClick();
        }
        // Feeds back whatever code and data the screen set, as if it had finished, so the host's
        // result handler runs and loads its answer.
        shadowOf(host).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return loaded();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException here.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String message() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        // Returns an empty string when the latest dialog has no message view, so polling callers
        // can keep comparing without a null check.
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void postsTheSessionToTheVisitorUrlAndServesTheDownloadedBundleLocally() throws Exception {
        assertEquals("http://127.0.0.1:18080/business/home.action", host.entryUrl);
        // postData is private, so it is read by reflection; its ver value is the base address of
        // the local bundle server.
        String post = (String) field(host, "postData");
        assertEquals("userId=10001&sp=5&ver=http://localhost:15625/qdpay_base/", post);
        // Skips the 5 characters of "&ver=" to take the local server base and appends index.html
        // to it, fetching over real HTTP.
        InputStream in = new URL(post.substring(post.indexOf("&ver=") + 5) + "index.html").openStream();
        // The \A delimiter makes Scanner return the whole stream as one token.
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("qdpay_base bundle"));
    }

    @Test
    public void theLocalServerKeepsTheAppsOtherDataToItself() throws Exception {
        WebResourceUtil.startHttpServer(host); // as the start does, for this test's data folder
        // Creates an empty file under the app's data folder, then asks the local server for the
        // same relative path. The 404 shows that the server does not map that folder.
        File prefs = new File(host.getApplicationInfo().dataDir, "shared_prefs/session.xml");
        prefs.getParentFile().mkdirs();
        new FileOutputStream(prefs).close();
        URL url = new URL("http://localhost:15625/shared_prefs/session.xml");
        assertEquals(404, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }

    @Test
    public void aLinkToAnotherHostOpensInTheBrowserAwayFromTheBridge() throws Exception {
        WebViewClient client = shadowOf(host.webView).getWebViewClient();
        // Baseline URL, so the next check can show the override loaded nothing in the WebView.
        String before = loaded();
        // Returning true tells the WebView not to load the URL itself; the host hands it to an
        // ACTION_VIEW Intent instead.
        assertTrue(client.shouldOverrideUrlLoading(host.webView, "http://example.com/page"));
        assertEquals(before, loaded());
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/page", browser.getDataString());

        // A link on the business host is not overridden, so it ends up loaded in the WebView.
        client.shouldOverrideUrlLoading(host.webView, "http://127.0.0.1:18080/business/bill.action");
        assertEquals("http://127.0.0.1:18080/business/bill.action", loaded());
    }

    /** How many times the bundle's download dialog came up in this test. */
    private static int downloads() {
        int n = 0;
        // getShownDialogs lists every dialog shown in this test; only dialogs containing a
        // pct_message view are counted as downloads.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            n += dialog.findViewById(R.id.pct_message) != null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aSecondLoginReusesTheDownloadedBundle() throws Exception {
        // The login in setup downloaded the bundle once.
        assertEquals(1, downloads());
        // Logging in again replaces host and bridge; the count staying at 1 shows the second login
        // showed no further download dialog.
        logIn();
        assertEquals(1, downloads());
        assertEquals("http://127.0.0.1:18080/business/home.action", host.entryUrl);
    }

    @Test
    public void openAmountKeyboardAnswersTheTypedAmountAndPayType() throws Exception {
        bridge.openAmountKeyboard("{\"PAY_TYPE\":\"0\"}");
        // The four digit keys 1, 2, 3, 4 come back as 12.34, so typed digits count as cents: 1234
        // cents gives 12.34. The pay type passed in is echoed back.
        assertEquals("javascript:onAmountResult({\"AMOUNT\":\"12.34\",\"PAY_TYPE\":\"0\"})",
                answer(AmountKeyboardActivity.class, R.id.input_one_layout, R.id.input_two_layout,
                        R.id.input_three_layout, R.id.input_four_layout, R.id.swipeCard_btn));
    }

    @Test
    public void aCancelledKeypadAnswersNothing() throws Exception {
        // Baseline to compare against once the cancelled keypad's result has been delivered.
        String before = loaded();
        bridge.openAmountKeyboard("{\"PAY_TYPE\":\"1\"}");
        Intent request = shadowOf(host).peekNextStartedActivityForResult().intent;
        Activity keypad = Robolectric.buildActivity(AmountKeyboardActivity.class, started(AmountKeyboardActivity.class)).setup().get();
        // Back press finishes the keypad with whatever result code it leaves. The unchanged URL
        // afterwards shows the host sent the page no callback.
        keypad.onBackPressed();
        shadowOf(host).receiveResult(request, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        assertEquals(before, loaded());
    }

    @Test
    public void aKeypadWithoutPayTypeClosesAtOnce() {
        // With no PAY_TYPE, the keypad finishes during its own setup and shows a toast, so no
        // result is delivered.
        bridge.openAmountKeyboard("{}");
        Activity keypad = Robolectric.buildActivity(AmountKeyboardActivity.class, started(AmountKeyboardActivity.class)).setup().get();
        assertTrue(keypad.isFinishing());
        assertEquals("金额参数错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyAmountIsAnsweredAsZero() throws Exception {
        bridge.openAmountKeyboard("{\"PAY_TYPE\":\"1\"}");
        // Pressing cash with no digits typed still answers, with the amount formatted as 0.00.
        assertEquals("javascript:onAmountResult({\"AMOUNT\":\"0.00\",\"PAY_TYPE\":\"1\"})",
                answer(AmountKeyboardActivity.class, R.id.cash_btn));
    }

    @Test
    public void moneyKeyboardAnswersTheAmountWithTheChosenButtonsKey() throws Exception {
        bridge.moneyKeyboard("[{\"KEY\":\"0\",\"NAME\":\"刷卡\"},{\"KEY\":\"2\",\"NAME\":\"充值\"}]");
        // Digits 5 then 0 make 50 cents, which comes back as 0.50. PAY_TYPE is the KEY of the
        // clicked button's entry.
        assertEquals("javascript:onAmountResult({\"AMOUNT\":\"0.50\",\"PAY_TYPE\":\"2\"})",
                answer(AmountKeyboardActivity_new.class, R.id.input_five_layout, R.id.input_zero_layout, R.id.button_one));
        // AppConstants.PAY_TYPE is static, so this value stays for later tests in the JVM.
        assertEquals("2", AppConstants.PAY_TYPE);
    }

    @Test
    public void getVersionAndGetVersionCode() throws Exception {
        // getVersion returns its text directly, while getVersionCode answers only by loading a
        // javascript: URL.
        assertTrue(bridge.getVersion(), bridge.getVersion().startsWith(host.getString(R.string.app_name) + "V1.0.0\n"));
        bridge.getVersionCode();
        assertEquals("javascript:getVersionCodeHC('V1.0.0')", loaded());
    }

    @Test
    public void showToastShowsTheTextOrSaysItWasEmpty() {
        bridge.showToast("已收款");
        assertEquals("已收款", ShadowToast.getTextOfLatestToast());
        // An empty string is reported as if the page had passed null.
        bridge.showToast("");
        assertEquals("业务平台传给底座的值为: null", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openUrlLoadsTheUrl() throws Exception {
        bridge.openUrl("http://127.0.0.1:18080/business/home.action?tab=2");
        assertEquals("http://127.0.0.1:18080/business/home.action?tab=2", loaded());
    }

    @Test
    public void nativeBackGoesBackOnlyWhenThereIsHistory() {
        // With no history this call does nothing. After setCanGoBack(true), one further call makes
        // exactly one goBack.
        bridge.nativeBack();
        shadowOf(host.webView).setCanGoBack(true);
        bridge.nativeBack();
        assertEquals(1, shadowOf(host.webView).getGoBackInvocations());
    }

    @Test
    public void theBackKeyAsksThePageToGoBack() throws Exception {
        // The back key does not navigate the WebView itself; it asks the page to handle back
        // through performBack.
        host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:performBack()", loaded());
    }

    @Test
    public void aFailedLoadOffersReloadAndTheBackKeyThenAsksToExit() throws Exception {
        String url = "http://127.0.0.1:18080/business/home.action?tab=3";
        // onPageStarted comes first so the host records the URL that the reload view loads again
        // after the error.
        shadowOf(host.webView).getWebViewClient().onPageStarted(host.webView, url, null);
        shadowOf(host.webView).getWebViewClient().onReceivedError(host.webView, -2, "net::ERR", url);
        assertEquals(View.VISIBLE, host.findViewById(R.id.failed_view).getVisibility());
        host.findViewById(R.id.reload_text).performClick();
        assertEquals(url, loaded());
        // After a failed load, the back key no longer asks the page; it shows the exit dialog.
        host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("确定退出应用？", message());
    }

    @Test
    public void nativeNewActivityOpensASecondHostOnTheBusinessUrl() {
        // The relative path is appended to the business base, which gives the second host's
        // entryUrl.
        bridge.nativeNewActivity("home.action?page=2");
        // The result is assigned to WebViewHostActivity, so WebViewHostActivity2 is a subclass and
        // registers the same bridge name.
        WebViewHostActivity second = Robolectric.buildActivity(WebViewHostActivity2.class, started(WebViewHostActivity2.class)).setup().get();
        assertEquals("http://127.0.0.1:18080/business/home.action?page=2", second.entryUrl);
        assertNotNull(shadowOf(second.webView).getJavascriptInterface("QDPayWebBase"));
    }

    @Test
    public void openSettingPageOpensTheSettings() {
        bridge.openSettingPage();
        // There is no assertion beyond started(): the test passes if the settings screen was
        // started and sets up without throwing.
        Robolectric.buildActivity(UserSettingActivity.class, started(UserSettingActivity.class)).setup();
    }

    @Test
    public void openBankcardPageNeedsAReaderAndThenAsksWhichOne() {
        // hasDevice is a static flag; the test restores it to false at the end.
        DeviceUtils.hasDevice = false;
        bridge.openBankcardPage();
        assertEquals("请插入设备！", ShadowToast.getTextOfLatestToast());
        DeviceUtils.hasDevice = true;
        // Clearing the saved reader makes the host open DeviceSelectActivity with the
        // bankcardManager flag.
        DeviceUtils.clearDeviceInfo(host);
        bridge.openBankcardPage();
        assertTrue(started(DeviceSelectActivity.class).getBooleanExtra("bankcardManager", false));
        DeviceUtils.hasDevice = false;
    }

    @Test
    public void reLoginOpensLoginWithoutAutoLoginAndClosesTheHost() {
        bridge.reLogin();
        // STOP_FLAG set to true opens the login without logging in automatically.
        assertTrue(started(LoginActivity.class).getBooleanExtra("STOP_FLAG", false));
        assertTrue(host.isFinishing());
    }

    @Test
    public void exitMainEndsTheApp() {
        bridge.exitMain();
        // ShadowProcess records killProcess instead of ending the JVM, so wasKilled can be
        // checked.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void showExitDialogEndsTheAppOnConfirm() {
        bridge.showExitDialog();
        assertEquals("确定退出应用？", message());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Showing the dialog alone must not end the process; only the confirm button does.
        assertTrue(!ShadowProcess.wasKilled(Process.myPid()));
        dialog.findViewById(R.id.dialog_button_confirm).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void changeMerchantSwitchesTheSessionAndTheEntryPage() {
        bridge.changeMerchant("{\"channelType\":\"0006\",\"merchantId\":\"898000000000002\",\"subMerchantId\":\"0002\","
                + "\"SP\":\"5\",\"deviceTypeList\":[{\"deviceType\":\"1007\"}],\"innerUrl\":\"home.action?m=2\"}");
        assertEquals("898000000000002", PayCommonInfo.merchantId);
        assertEquals("0006", PayCommonInfo.channelType);
        assertEquals(Collections.singletonList("1007"), PayCommonInfo.deviceTypeList);
        // innerUrl is appended to the business base to give the new entry page.
        assertEquals("http://127.0.0.1:18080/business/home.action?m=2", host.entryUrl);
    }

    @Test
    public void eLogisticsGetPayInfoSetsTheSession() {
        bridge.eLogisticsGetPayInfo("{\"USER_ID\":\"20002\",\"PHONE\":\"13800000009\",\"channelType\":\"0000\","
                + "\"merchantId\":\"898000000000003\",\"subMerchantId\":\"0003\",\"SP\":\"5\"}");
        assertEquals("20002", PayCommonInfo.userId);
        assertEquals("13800000009", PayCommonInfo.userPhone);
        assertEquals("898000000000003", PayCommonInfo.merchantId);
        // Input that is not JSON is answered with a toast, and the session fields set above are
        // left as asserted.
        bridge.eLogisticsGetPayInfo("not json");
        assertEquals("服务器参数有误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearDeviceConnectForgetsTheReader() {
        // Stores a reader first so that clearing has something to remove; afterwards DEVICE_ID
        // reads back empty.
        DeviceUtils.saveDeviceInfo(host, "1007", "Landi", "1", "00:11:22:33:44:55", "M35", false);
        bridge.clearDeviceConnect();
        assertEquals("清除完毕", ShadowToast.getTextOfLatestToast());
        assertEquals("", DeviceUtils.getDeviceInfo(host).optString("DEVICE_ID"));
    }

    @Test
    public void makeCallOpensTheDialer() {
        bridge.makeCall("95588");
        Intent intent = shadowOf(host).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:95588", intent.getDataString());
    }

    @Test
    public void getLocAnswersTheLatestFix() throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(40);
        // The app's one PaymentManager (a process-wide singleton) started the location client on the first app
        // of this JVM: the fix comes in through that context's location service.
        Object init = field(PaymentManager.getInstance(host), "applicationListener");
        // field() looks up the name on the location client's own runtime class to reach its
        // context.
        Context context = (Context) field(((PaymentInitManager) init).mLocationClient, "context");
        // The fix goes to that context's LocationManager, and run(100) lets the client receive it
        // before getLoc is called.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        run(100);
        bridge.getLoc();
        String url = loaded();
        assertTrue(url, url.startsWith("javascript:getLocHC(") && url.endsWith(")"));
        // The prefix javascript:getLocHC( is 20 characters. The argument between it and the final
        // bracket is a quoted JSON string: wrapping it in [ ] lets JSONArray unquote it, and the
        // string is then parsed as an object.
        JSONObject loc = new JSONObject(new JSONArray("[" + url.substring(20, url.length() - 1) + "]").getString(0));
        assertEquals("31.2304", loc.getString("Latitude"));
        assertEquals("121.4737", loc.getString("Longitude"));
        // setAccuracy takes a float, so 40 becomes "40.0" in the answer.
        assertEquals("40.0", loc.getString("Radius"));
    }

    @Test
    public void codeScannerScAnswersTheScannedText() throws Exception {
        bridge.codeScannerSC();
        Intent request = shadowOf(host).peekNextStartedActivityForResult().intent;
        started(CaptureActivity.class);
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result", "6901234567892"));
        // The scanned text is passed to the page as a quoted string literal.
        assertEquals("javascript:codeScannerCS(\"6901234567892\")", loaded());
    }

    @Test
    public void checkUpdateSaysWhenThereIsNoNewerVersion() throws Exception {
        bridge.checkUpdate();
        // Polls for up to 50 rounds, about 5 s of looper time, until any toast appears from the
        // server's update reply.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            run(100);
        }
        assertEquals("未发现更新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkUpdateOffersANewerVersion() throws Exception {
        // Setting the installed versionCode to -1 makes the version the server reports count as
        // newer.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).versionCode = -1;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bridge.checkUpdate();
        // message() returns an empty string while no update dialog is up, so the loop keeps
        // polling until the offer appears.
        for (int i = 0; i < 50 && !message().startsWith("发现新版本"); i++) {
            run(100);
        }
        assertTrue(message(), message().contains("版本：1.0\n"));
    }

    @Test
    public void testApiFillsATestOrderAndAsksForAReader() {
        // Fills a fixed test order: channel 0000, amount 1 and an 8-digit third-party order
        // number. It then asks which reader to use.
        bridge.testAPI();
        started(DeviceSelectActivity.class);
        assertEquals("0000", PayCommonInfo.channelType);
        assertEquals("1", PayCommonInfo.transMoney);
        assertTrue(PayCommonInfo.thirdOrderNo.matches("\\d{8}"));
    }

    /** The page's file input: the chooser dialog, then the picked picture handed back to the page. */
    private Uri[] upload(int choice, int requestCode, int resultCode, Intent data) throws Exception {
        // Starts as {Uri.EMPTY} instead of null, so a null the callback delivers on cancel can be
        // told apart from no callback at all.
        final Uri[][] picked = {{Uri.EMPTY}};
        shadowOf(host.webView).getWebChromeClient().onShowFileChooser(host.webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, null);
        // Clicking a choice in the host's chooser dialog starts an ACTION_CHOOSER, with request
        // code 21 for the camera and 20 for the album.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // For the camera, the host reads the picture from AppConfig.photographPath, so a JPEG is
        // written there before the result is handed back.
        if (requestCode == 21) {
            picture(new File(AppConfig.photographPath));
        }
        shadowOf(host).receiveResult(request.intent, resultCode, data);
        return picked[0];
    }

    private static File picture(File file) throws Exception {
        // Writes a 64 by 48 JPEG at quality 90 and returns the file so callers can chain getPath.
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    @Test
    public void aPhotoTakenForThePageIsHandedToIt() throws Exception {
        Uri[] picked = upload(R.id.take_photo_layout, 21, Activity.RESULT_OK, null);
        assertEquals(AppConfig.photographPath, picked[0].getPath());
        assertTrue(new File(AppConfig.photographPath).length() > 0);
        // A cancelled camera result delivers null to the page's callback.
        assertNull(upload(R.id.take_photo_layout, 21, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void aGalleryPictureIsHandedToThePage() throws Exception {
        // The path must be set before the query runs, because Gallery.query answers with this
        // static value.
        Gallery.path = picture(new File(host.getCacheDir(), "gallery.jpg")).getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        Uri image = Uri.parse("content://media/external/images/media/7");
        assertEquals(image, upload(R.id.local_album_layout, 20, Activity.RESULT_OK, new Intent().setData(image))[0]);
    }

    /** The gallery's media store: each image row points at one file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it without holding the provider instance Robolectric creates.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query returns one row with only the DATA column, whatever URI, projection or
            // selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
