/*
 * Settings screen where the user toggles auto login, voice prompts and a Wi-Fi printer, opens the
 * password, device, account and about screens, clears device authorization and checks for app
 * updates. Toggle states are stored through AccountUtil and reloaded in onResume, and each
 * OnOffButton listener writes its change back at once. One RequestListener serves both the silent
 * update check started from initView and the manual check from the update row, and tells them
 * apart by action id. When AppConfig.IS_EHUO2 is set, both the title-bar back button and the
 * hardware back key go through ipDialogShow, which validates and saves the printer IP and port
 * before finishing.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.privador.android.payment.activity.view.OnOffButton;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.dialog.TextDialog;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.update.SoftwareUtils;
import cn.com.privador.android.payment.common.util.AccountUtil;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import com.android.http.RequestManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 用户设置
 *
 */
public class UserSettingActivity extends BaseActivity {

    /**
     * 初始化
     */
    private static final int ACTIONID_CHECKUPDATE_INIT=0;

    /**
     * 检测最新版本
     */
    private static final int ACTIONID_CHECKUPDATE=1;
    /**修改登录密码*/
    private View changeloginpassView = null;
    /**修改设备密码*/
    private View changedevpassView = null;
    /**更改手机号*/
    private View changemobileView = null;
    /**更改设备和线路地址*/
    private View changeDeviceAndLineView = null;
    /**更改设备*/
    private View changeDeviceView = null;
    /**个人信息*/
    private View personalView = null;
    /**关于*/
    private View aboutView = null;

    /**
     * Row that wipes the stored device authorization through DeviceUtils.
     */
    private View clearDevice = null;

    private OnOffButton autologinCheckBox = null;

    private OnOffButton voicePrompt = null;

    private View updateView = null;

    private ImageView newversionImage = null;

    /**
     * Persists the auto login switch under AUTO_LOGIN. Turning it on also stores REMEMBER_PASSWORD
     * as true and saves the current PayCommonInfo.userPsd under PASSWORD. Turning it off only
     * clears AUTO_LOGIN and leaves any saved password in place.
     */
    private OnOffButton.OnOffChangeListener onOffChangeListener = new OnOffButton.OnOffChangeListener() {
        @Override
        public void onOnOffChange(View view,boolean flag) {
            boolean ret = autologinCheckBox.isChecked();

            autologinCheckBox.setChecked(ret);

            AccountUtil.getInstance().rememberInfo(
                    UserSettingActivity.this, "AUTO_LOGIN",ret);

            if(ret){
                AccountUtil.getInstance().rememberInfo(
                        UserSettingActivity.this, "REMEMBER_PASSWORD",ret);
                AccountUtil.getInstance().rememberInfo(
                        UserSettingActivity.this, "PASSWORD",PayCommonInfo.userPsd);
            }
        }
    };

    /**
     * Persists the voice prompt switch under VOICE_PROMPT as soon as it changes; onResume reads it
     * back through getVoicePrompt rather than getInfoBoolean.
     */
    private OnOffButton.OnOffChangeListener voicePromptChangeListener = new OnOffButton.OnOffChangeListener() {
        @Override
        public void onOnOffChange(View view,boolean flag) {
            boolean ret = voicePrompt.isChecked();

            voicePrompt.setChecked(ret);

            AccountUtil.getInstance().rememberInfo(
                    UserSettingActivity.this, "VOICE_PROMPT",ret);
        }
    };

    /**
     * Preference key shared by the Wi-Fi printer switch, onResume and ipDialogShow; the IP and
     * port checks on exit only run while this flag is stored as true.
     */
    private static String WIFI_PRINTER = "wifiPrinter";

    private OnOffButton wifiCheckBox;
    /**
     * Saves the Wi-Fi printer flag and shows or hides the IP and port fields to match, so the
     * fields are visible exactly while the switch is on.
     */
    private OnOffButton.OnOffChangeListener wifiChangeListener = new OnOffButton.OnOffChangeListener() {
        @Override
        public void onOnOffChange(View view,boolean flag) {
            boolean b = wifiCheckBox.isChecked();
            AccountUtil.getInstance().rememberInfo(UserSettingActivity.this, WIFI_PRINTER,b);
            if(b)
                wifiPrinterIpLayout.setVisibility(View.VISIBLE);
            else
                wifiPrinterIpLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Container for the IP and port fields; onResume and wifiChangeListener keep its visibility in
     * step with the stored flag.
     */
    private View wifiPrinterIpLayout;

    private EditText ipEditText;
    private EditText portEditText;

    /**
     * Whole Wi-Fi printer section, shown only when AppConfig.IS_EHUO2 is set.
     */
    private View wifiLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(ResourceUtil.getLayoutId("R.layout.activity_setting"));

        // The left title-bar button behaves like the hardware back key in onKeyDown, so IS_EHUO2
        // builds validate the printer settings before leaving.
        TitleBarManager.create(this).setLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppConfig.IS_EHUO2){
                    ipDialogShow();
                }else {
                    finish();
                }
            }
        }).setTitle(ResourceUtil.getStringById(this, "R.string.user_setting")).show();

        initView();
    }

    /**
     * Binds every view by resource name through ResourceUtil. The new-version badge starts hidden
     * until an update check reports a newer version. The last step starts the silent update check.
     */
    private void initView() {
        changeloginpassView = findViewById(ResourceUtil.getId("R.id.changeloginpass_layout"));
        changedevpassView = findViewById(ResourceUtil.getId("R.id.changedevpass_layout"));
        changemobileView = findViewById(ResourceUtil.getId("R.id.changemobile_layout"));
        changeDeviceAndLineView = findViewById(ResourceUtil.getId("R.id.changedevice_and_line_layout"));
        changeDeviceView = findViewById(ResourceUtil.getId("R.id.changedevice_layout"));
        personalView = findViewById(ResourceUtil.getId("R.id.personal_layout"));
        aboutView = findViewById(ResourceUtil.getId("R.id.about_layout"));
        autologinCheckBox = (OnOffButton)findViewById(ResourceUtil.getId("R.id.autologin_checkbox"));
        voicePrompt = (OnOffButton)findViewById(ResourceUtil.getId("R.id.voice_prompt_checkbox"));

        updateView = findViewById(ResourceUtil.getId("R.id.update_layout"));

        clearDevice = findViewById(ResourceUtil.getId("R.id.clear_device_layout"));

        newversionImage = (ImageView)findViewById(ResourceUtil.getId("R.id.newversion_image"));

        wifiCheckBox = (OnOffButton)findViewById(ResourceUtil.getId("R.id.wifi_printer_checkbox"));

        wifiPrinterIpLayout = findViewById(ResourceUtil.getId("R.id.wifi_printer_ip_layout"));

        ipEditText = (EditText)findViewById(ResourceUtil.getId("R.id.ip"));

        portEditText = (EditText)findViewById(ResourceUtil.getId("R.id.port"));

        wifiLayout = findViewById(ResourceUtil.getId("R.id.wifi_layout"));
        //默认先不显示
        newversionImage.setVisibility(View.GONE);
        //更改设备和线路地址
        changeDeviceAndLineView.setVisibility(View.GONE);
        //个人信息
        personalView.setVisibility(View.GONE);

        // The Wi-Fi printer section is tied to the same flag that routes back navigation through
        // ipDialogShow.
        if (AppConfig.IS_EHUO2) {
            wifiLayout.setVisibility(View.VISIBLE);
        } else {
            wifiLayout.setVisibility(View.GONE);
        }

        // Clears the userSetting flag before the click listeners and the update check are set up.
        showUserGuide();

        setClickListener();

        checkUpdate();
    }

    /**
     * Shows or hides the device-password row, the auto-detect row and its divider together; status
     * is a View visibility constant such as View.GONE.
     */
    private void setViewStatus(int status){
        changedevpassView.setVisibility(status);
        findViewById(ResourceUtil.getId("R.id.autodetect_checkbox_layout")).setVisibility(status);
        findViewById(ResourceUtil.getId("R.id.autodetect_checkbox_diviler")).setVisibility(status);
    }

    /**
     * Sets userSetting to false in the default shared preferences; commit writes synchronously on
     * the calling thread.
     */
    private void showUserGuide() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        preferences.getBoolean("userSetting",true);
        preferences.edit().putBoolean("userSetting",false).commit();
    }

    private void setClickListener() {

        changeloginpassView.setOnClickListener(new SuperOnClickListener(this,""){
            @Override
            public void onClick(View v) {
                super.onClick(v);
                startActivity(new Intent(UserSettingActivity.this, ChangePasswordActivity.class));
            }
        });

        // Opens device selection with the UserSetting extra set to true.
        changeDeviceView.setOnClickListener(new SuperOnClickListener(this,"切换使用设备") {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                Intent intent = new Intent(UserSettingActivity.this, DeviceSelectActivity.class);
                intent.putExtra("UserSetting",true);
                startActivity(intent);
            }
        });

        // Asks for confirmation before switching accounts. The negative button gets no listener,
        // and setCancelable(false) prevents closing the dialog any other way.
        changemobileView.setOnClickListener(new SuperOnClickListener(this,"切换登录账户"){
            @Override
            public void onClick(View v) {
                super.onClick(v);
                TextDialog.createDialog(UserSettingActivity.this).setMessage("确定切换登录账户？").setCancelable(false)
                        .setPositiveButton(new BaseDialog.ButtonClickListener(){
                            @Override
                            public void onButtonClick(int button, View v) {
                                LogUtil.d("确定切换登录账户");
                                SystemUtil.startLoginActivity(mInstance,true,false);
                            }
                        }).setNegativeButton(null).show();
            }
        });
        personalView.setOnClickListener(new SuperOnClickListener(this,""){
            @Override
            public void onClick(View v) {
                super.onClick(v);
            }
        });

        // Manual check: it uses ACTIONID_CHECKUPDATE, so onSuccess shows toasts and an update
        // dialog instead of only the badge. The returned handle replaces the one stored by
        // checkUpdate.
        updateView.setOnClickListener(new SuperOnClickListener(this,"") {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                mLoadControler = SystemUtil.checkAppupdate(listener,ACTIONID_CHECKUPDATE);
            }
        });

        aboutView.setOnClickListener(new SuperOnClickListener(this,"") {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                startActivity(new Intent(UserSettingActivity.this,AppIntroActivity.class));
            }
        });

        // DeviceUtils.clearDeviceInfo reports success as a boolean, and that result picks the
        // toast text.
        clearDevice.setOnClickListener(new SuperOnClickListener(this,"") {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                //清除设备授权信息
                if(DeviceUtils.clearDeviceInfo(mContext)){
                    showToast("清除完毕");
                }else{
                    showToast("清除失败");
                }
            }
        });

    }

    /**
     * Silent check run once from initView; because of ACTIONID_CHECKUPDATE_INIT, the result only
     * reveals the badge and shows no toast or dialog.
     */
    private void checkUpdate(){
        mLoadControler = SystemUtil.checkAppupdate(listener,ACTIONID_CHECKUPDATE_INIT);
    }

    /**
     * Values are re-read on every resume so changes made on other screens appear here. Each switch
     * gets its stored state before its listener is attached.
     */
    @Override
    protected void onResume() {
        super.onResume();

        autologinCheckBox.setChecked(AccountUtil.getInstance().getInfoBoolean(UserSettingActivity.this, "AUTO_LOGIN"));
        autologinCheckBox.setOnOffChangeListener(onOffChangeListener);

        voicePrompt.setChecked(AccountUtil.getInstance().getVoicePrompt(UserSettingActivity.this, "VOICE_PROMPT"));
        voicePrompt.setOnOffChangeListener(voicePromptChangeListener);

        boolean isWifiPrinter = AccountUtil.getInstance().getInfoBoolean(UserSettingActivity.this, WIFI_PRINTER);

        wifiCheckBox.setChecked(isWifiPrinter);
        wifiCheckBox.setOnOffChangeListener(wifiChangeListener);

        if(isWifiPrinter)
            wifiPrinterIpLayout.setVisibility(View.VISIBLE);
        else
            wifiPrinterIpLayout.setVisibility(View.GONE);

        // The port is an int in storage and is turned back into text for the field.
        String ip = AccountUtil.getInstance().getWifiPrinterIp(this);
        int port = AccountUtil.getInstance().getWifiPrinterPort(this);
        ipEditText.setText(ip);
        portEditText.setText(String.valueOf(port));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shared callback for both update requests. onRequest shows the base activity's dialog, and
     * onError and onSuccess both dismiss it. Errors give the same network-error toast whatever the
     * action id.
     */
    private RequestManager.RequestListener listener = new RequestManager.RequestListener() {
        @Override
        public void onError(String errorMsg,String data,int actionid) {
            dismissDialog();
            showToast(ResourceUtil.getAppStringById(mInstance, "R.string.network_error"));
        }

        @Override
        public void onRequest() {
            showDialog(true);
        }

        // Reads the version fields from the JSON response. optInt and optString fall back to 0 and
        // an empty string when a key is missing, so a response without verCode is compared as
        // version 0.
        @Override
        public void onSuccess(String response,String url,int actionid) {
            dismissDialog();
            JSONObject json = StringUtils.stringToJSONObject(response);
            int version = json.optInt("verCode");
            String verName = json.optString("verName");
            String size = json.optString("size");
            String data = json.optString("date");
            final String updateUrl = json.optString("updateUrl");

            // On the silent check only the badge changes; having no update is silent.
            if(actionid == ACTIONID_CHECKUPDATE_INIT){
                if(SoftwareUtils.hasNewVersion(UserSettingActivity.this ,  version)){
                    newversionImage.setVisibility(View.VISIBLE);
                }
            }else {
                // The manual check reports "no update" with a toast. Otherwise it shows the badge
                // and, if SoftwareUtils.hasSDCard passes, offers the download.
                if(!SoftwareUtils.hasNewVersion(UserSettingActivity.this ,  version)){
                    showToast("未发现更新版本");
                }else {
                    newversionImage.setVisibility(View.VISIBLE);
                    if(!SoftwareUtils.hasSDCard(UserSettingActivity.this)){
                        showToast("没有SD卡");
                    }else{
                        // Only BUTTON_CONFIRM starts the download, which saves as update.apk from
                        // the updateUrl in the response.
                        BaseDialog.ButtonClickListener buttonlistener = new BaseDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int button, View v) {
                                if(button == BaseDialog.BUTTON_CONFIRM){
                                    SoftwareUtils.downloadApk(UserSettingActivity.this, updateUrl,
                                            "update.apk");
                                }
                            }
                        };
                        // Builds the prompt text from the response's verName, size and date
                        // fields.
                        DialogUtils.showTextDialog(UserSettingActivity.this
                                , "发现新版本，是否立即更新？\n版本："+verName+"\n大小："+size+"\n发布日期:"+data
                                , 3
                                , buttonlistener);
                    }

                }
            }

        }

    };

    /**
     * Exit path for IS_EHUO2 builds. With the Wi-Fi printer off it finishes at once. Otherwise it
     * checks the IP first and then the port, saving each one as it passes and stopping at the
     * first failure with a prompt. A valid IP is therefore already saved even when the port then
     * fails.
     */
    private void ipDialogShow(){
        if(AccountUtil.getInstance().getInfoBoolean(mInstance, WIFI_PRINTER)){

            String ipAddress = ipEditText.getText().toString();
            if(!isIpRight(ipAddress)){
                String message = "ip地址不合法，是否留在本页面重新设置";
                showTipsDialog(message,0);
                return;
            }else{
                AccountUtil.getInstance().setWifiPrinterIp(this,ipAddress);
            }

            // An empty port field is rejected before parsing. Non-numeric text such as abc makes
            // Integer.valueOf throw NumberFormatException and leads to the same prompt.
            String port = portEditText.getText().toString();
            if(TextUtils.isEmpty(port)){
                String message = "端口号不能为空，是否留在本页面重新设置";
                showTipsDialog(message,1);
                return;
            }else{
                try {
                    AccountUtil.getInstance().setWifiPrinterPort(this, Integer.valueOf(port));
                } catch (NumberFormatException e) {
                    showTipsDialog("端口号不合法，是否留在本页面重新设置",1);
                    return;
                }
            }
        }
        // Reached when the printer is off or when both values have been saved.
        finish();
    }

    /**
     * Prompt shown after a failed IP or port check, with 是 and 否 as button texts; its button
     * listener calls finish().
     */
    private void showTipsDialog(String message,int type){
      DialogUtils.showTextDialog(this, message, null, new BaseDialog.ButtonClickListener() {
            @Override
            public void onButtonClick(int button, View v) {
                finish();
            }
        }, "是", "否");
    }

    /**
     * 判断用户是否输入了正确的ip地址
     */
    public boolean isIpRight(String ipAddress) {
        String ip = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])" + "(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pattern = Pattern.compile(ip);
        Matcher matcher = pattern.matcher(ipAddress);
        return matcher.matches();
    }

    /**
     * Consumes the back key. IS_EHUO2 builds go through ipDialogShow, and all others finish
     * directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(AppConfig.IS_EHUO2){
                ipDialogShow();
            }else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
