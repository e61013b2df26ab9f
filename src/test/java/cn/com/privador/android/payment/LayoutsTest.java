package cn.com.privador.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * Every layout the code inflates holds the views the code looks up, of the classes it casts them to. A layout
 * whose classes all load is inflated with the real LayoutInflater; one that names a view class not yet built
 * is checked in its packaged XML (ids and tag names) and listed on the output.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private static final String P = "cn.com.privador.android.payment.";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /** layout: id:Class ... ("." stands for the root view; short names are android.widget/view/webkit classes). */
    private static final String[] SPEC = {
        "account_changepassword: old_psw:EditText new_psw:EditText new_pswt:EditText submit_btn:Button pswlevel_zero_layout:View pswlevel_small_layout:View pswlevel_middle_layout:View pswlevel_high_layout:View",
        "account_findpassword: phonenumber:EditText new_psw:EditText new_pswt:EditText phonenumber_tip:TextView pswlevel_zero_layout:View pswlevel_small_layout:View pswlevel_middle_layout:View pswlevel_high_layout:View checkcode_et:EditText checkcode_btn:Button submit_btn:Button note:TextView",
        "account_login: phonenumber:EditText password:EditText arrow_pull_image:ImageView submit_btn:Button rember_pass_checkbox:CheckBox auto_login_checkbox:CheckBox checkcode_layout:" + P + "common.view.CheckCodeLinearLayout usertype_layout:View usertype:TextView phonenum_layout:View",
        "account_login_rview: findpsw:Button",
        "activity_appintro: version_name:TextView number_text:TextView protocol_text:TextView http_text:TextView guide_layout:" + P + "activity.view.GuideScrollLayout close_button1:View",
        "activity_bankcardlist: probe_layout:View devbackground_view:View dev_image:ImageView listView:ListView",
        "activity_lifeservice_app: gridview:GridView",
        "activity_loading: note_text:TextView",
        "activity_nfc: moneyLay:LinearLayout money_text:TextView",
        "activity_pay_fail: result:TextView result_detail:TextView submit_button:Button",
        "activity_pay_success: terminal_no:TextView order_no:TextView merchant_code:TextView merchant_name:TextView operate_name:TextView card_no:TextView certify_no:TextView date:TextView time:TextView amount:TextView pay_result:TextView print_button:Button sign_button:Button submit_button:Button print_sign_layout:View",
        "activity_personalinfo_dev_item: title:TextView sn:TextView action:Button",
        "activity_personalinfo_dev_none:",
        "activity_querybalance_success: balance:TextView submit_button:Button",
        "activity_setting: changeloginpass_layout:View changedevpass_layout:View changemobile_layout:View changedevice_and_line_layout:View changedevice_layout:View personal_layout:View about_layout:View autologin_checkbox:" + P + "activity.view.OnOffButton voice_prompt_checkbox:" + P + "activity.view.OnOffButton update_layout:View clear_device_layout:View newversion_image:ImageView wifi_printer_checkbox:" + P + "activity.view.OnOffButton wifi_printer_ip_layout:View ip:EditText port:EditText wifi_layout:View autodetect_checkbox_layout:View autodetect_checkbox_diviler:View",
        "activity_webhost: webView:WebView failed_view:LinearLayout reload_text:TextView",
        "amount_keyboard: amount:TextView cash_btn:Button swipeCard_btn:Button input_one_layout:LinearLayout input_two_layout:LinearLayout input_three_layout:LinearLayout input_four_layout:LinearLayout input_five_layout:LinearLayout input_six_layout:LinearLayout input_seven_layout:LinearLayout input_eight_layout:LinearLayout input_nine_layout:LinearLayout input_zero_layout:LinearLayout input_back_layout:LinearLayout input_clear_layout:LinearLayout",
        "amount_keyboard_new: amount:TextView button_zero:Button button_one:Button button_two:Button input_one_layout:LinearLayout input_two_layout:LinearLayout input_three_layout:LinearLayout input_four_layout:LinearLayout input_five_layout:LinearLayout input_six_layout:LinearLayout input_seven_layout:LinearLayout input_eight_layout:LinearLayout input_nine_layout:LinearLayout input_zero_layout:LinearLayout input_back_layout:LinearLayout input_clear_layout:LinearLayout",
        "app_protocoldialog_layout: alert_text:TextView read_text:TextView",
        "app_userprotocol_layout: webview:WebView",
        "bankcard_gallery: left_layout:View right_layout:View index_text:TextView gallery:" + P + "activity.view.BankcardStepGallery",
        "bankcard_gallery_item: .:View gallery_bankname:TextView gallery_banknum:TextView bankstatus_text:TextView",
        "bankcard_list_add: .:View",
        "bankcard_list_item: card_background:LinearLayout bankname_text:TextView bankno_text:TextView bankstatus_text:TextView",
        "bankcard_select_layout: bankcard_gallery:" + P + "activity.view.BankCardGallery bankpass_layout:View bankpass_edit:EditText new_bankcard_read_button:Button",
        "bankcard_update: bankcard_gallery:" + P + "activity.view.BankCardGallery operatelist_layout:View query_layout:View delete_layout:View input_layout:View bankpass_layout:View delnote_layout:View bankpass_edit:EditText submit_button:Button",
        "bills:",
        "com_basedialog_layout: content_layout:ViewGroup dialog_button_confirm:Button dialog_button_cancel:Button",
        "com_textdialog_layout: title_text:TextView message:TextView dialog_button_confirm:Button dialog_button_cancel:Button",
        "title_bar_layout: app_left_view:View app_title_text:TextView app_right_view:ViewGroup",
        "com_dialog_progress: dialog_message:TextView pct_message:TextView progressBar1:ProgressBar",
        "com_index_indicator_item: indicator_text:TextView bottom_line:View right_line:View",
        "com_spinner_dialog: listView:ListView",
        "com_spinner_dialog_item: .:TextView",
        "connblue_item: itemLayout:RelativeLayout connblue_img:ImageView connblue_name:TextView",
        "connectionbluetooth: blue_loding:TextView blue_refresh:" + P + "activity.view.RefreshImageView blue_list:ListView",
        "debitorcreditcard_select_layout: debit_card_btn:Button credit_card_btn:Button",
        "device_item: equi_item_layout:LinearLayout equi_img:ImageView equi_name:TextView",
        "device_select: equipment_grid:GridView",
        "dialog_upload_pic: take_photo_layout:View local_album_layout:View",
        "home_life_service_item: text:TextView icon:" + P + "common.view.WebImageView",
        "login_spinner_layout: .:LinearLayout",
        "payment_result: respcode:TextView certify_text:TextView orderno_text:TextView record_discard_orderno_text:TextView amount_text:TextView balance_text:TextView print_button:Button sign_button:Button submit_button:Button pay_detail_layout:View query_balance_detail_layout:View record_discard_layout:View certify_layout:View fail_layout:View",
        "phone_number_item: .:View phone_num_text:TextView delete_image:ImageView",
        "qdpayment_activity:",
        "qpboc_card:",
        "read_card: iamge_card:ImageView swiping_card_layout:View attaching_card_layout:View",
        "secretinput: text_safety:LinearLayout safety_seconds:TextView inputkeys:GridView inputtext:TextView showpsw:CheckBox",
        "secretinput_item: .:View key_lab:TextView num_delete_btn:ImageView",
        "sign_activity: clear_sign_btn:Button submit_button:Button sign_area:RelativeLayout sign_tip_text:TextView amount:TextView sign_mobile_edit:EditText",
        "trade_detail_layout: change:TextView total_amount:TextView",
        "transfer_pay_result: order_id:TextView receive_bankcard_no:TextView pay_bankcard_no:TextView money:TextView success_tips:TextView imageView:ImageView description:TextView submit_btn:Button",
        "transferinfo_confirm_activity: receive_bankcard_no:TextView receive_name:TextView pay_bankcard_no:TextView certify_type:TextView certify_no:TextView transfer_amount:TextView pay_fee:TextView bank_password:TextView change_btn:Button submit_btn:Button",
        "upop_bankcardlist_activity: listview:ListView",
        "upop_bankcardlist_item: bankcard_no:TextView phone_number:TextView",
        "upop_send_validcode_activity: bankcard_no:TextView phone_number:TextView checkcode_et:EditText checkcode_btn:Button submit_btn:Button",
    };

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() throws Exception {
        List<String> notInflated = new ArrayList<String>();
        for (String line : SPEC) {
            String layout = line.substring(0, line.indexOf(':'));
            int layoutId = id(layout, "layout");
            // Packaged XML: view id -> tag, and whether every tag names a class that loads.
            Map<Integer, String> tags = new HashMap<Integer, String>();
            String rootTag = null;
            boolean loads = true;
            XmlResourceParser parser = res.getLayout(layoutId);
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                if (rootTag == null) rootTag = parser.getName();
                tags.put(parser.getAttributeResourceValue(ANDROID_NS, "id", 0), parser.getName());
                loads &= "merge".equals(parser.getName()) || viewClass(parser.getName()) != null;
            }
            View root = null;
            if (loads) {
                root = "merge".equals(rootTag)
                        ? LayoutInflater.from(context).inflate(layoutId, new RelativeLayout(context), true)
                        : LayoutInflater.from(context).inflate(layoutId, null);
            } else {
                notInflated.add(layout);
            }
            for (String view : line.substring(line.indexOf(':') + 1).trim().split("\\s+")) {
                if (view.isEmpty()) continue;
                String name = view.substring(0, view.indexOf(':'));
                String cast = view.substring(view.indexOf(':') + 1);
                String where = layout + "/" + name;
                if (root != null) {
                    View v = ".".equals(name) ? root : root.findViewById(id(name, "id"));
                    assertNotNull(where, v);
                    assertTrue(where + " is " + v.getClass().getName(), viewClass(cast).isInstance(v));
                } else {
                    String tag = ".".equals(name) ? rootTag : tags.get(id(name, "id"));
                    assertNotNull(where, tag);
                    Class<?> tagClass = viewClass(tag), castClass = viewClass(cast);
                    if (tagClass != null && castClass != null) {
                        assertTrue(where + " is " + tag, castClass.isAssignableFrom(tagClass));
                    } else {
                        assertEquals(where, cast, tag);
                    }
                }
            }
        }
        System.out.println("Layouts checked in XML only (view classes not built yet): " + notInflated);
    }

    private int id(String name, String type) {
        int id = res.getIdentifier(name, type, context.getPackageName());
        assertNotEquals(type + " " + name, 0, id);
        return id;
    }

    private static Class<?> viewClass(String name) {
        String[] candidates = name.contains(".") ? new String[] {name}
                : new String[] {"android.widget." + name, "android.view." + name, "android.webkit." + name};
        for (String c : candidates) {
            try {
                return Class.forName(c);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        return null;
    }
}
