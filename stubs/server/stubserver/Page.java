package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in servers: the business platform's page (VISITOR_URL, posted with userId, sp and ver),
 * in its plainest working form: links that call each QDPayWebBase bridge function with the JSON the app
 * reads, and the callbacks the app calls back, which show what they receive.
 */
final class Page {

    /** The callbacks and the bridge calls; also in the bundle as js/qdpay.js. */
    static final String SCRIPT = ""
            + "function show(t){var d=document.getElementById('result');if(d){d.innerHTML+=t+'<br>';}}\n"
            + "function call(f,a){try{var b=window.QDPayWebBase;var r=a===undefined?b[f]():b[f](a);show(f+' called'+(r!==undefined?': '+r:''));}"
            + "catch(e){show(f+' failed: '+e);}return false;}\n"
            + "function j(o){return JSON.stringify(o);}\n"
            + "var lastOrder='';\n"
            + "function order(){var m=M;lastOrder='T'+new Date().getTime();return {channelType:m.channelType,"
            + "transMoney:document.getElementById('amount').value,merchantId:m.merchantId,thirdOrderNo:lastOrder,mallId:m.mallId,"
            + "appCode:'01',transCode:'',areaCode:'',transTime:'',payType:'0',voucherType:'0',printType:'0',SERVICE_ID:'01',"
            + "SERVICE_NAME:'goods',merchantName:m.merchantName,userRealName:m.userRealName,userId:m.userId,userPhone:m.userPhone,"
            + "IS_USER_PAY_FEE:'0',DEBIT_OR_CREDIT_CARD:'0',certType:'',certNo:'',whiteList:'',"
            + "mainAccount:document.getElementById('account').value,payAccount:document.getElementById('account').value,"
            + "track2:'',adminAccount:'',deviceTypeList:m.deviceTypeList};}\n"
            + "function third(){var t=document.getElementById('third').value;return t||lastOrder;}\n"
            + "function onPayResult(r){show('onPayResult: '+r);}\n"
            + "function onAmountResult(p){show('onAmountResult: '+j(p));}\n"
            + "function swipeBankcardNoCS(s){show('swipeBankcardNoCS: '+s);}\n"
            + "function getDataFromKeyboard(s){show('getDataFromKeyboard: '+s);}\n"
            + "function codeScannerCS(s){show('codeScannerCS: '+s);}\n"
            + "function backResult(c){show('backResult: '+c);}\n"
            + "function getVersionCodeHC(v){show('getVersionCodeHC: '+v);}\n"
            + "function getLocHC(l){show('getLocHC: '+l);}\n"
            + "function performBack(){show('performBack');call('nativeBack');}\n";

    private Page() {
    }

    static String render(Store s, Map<String, String> form) {
        Store.User user = null;
        synchronized (s) {
            for (Store.User u : s.users.values()) {
                if (u.userId.equals(form.get("userId"))) {
                    user = u;
                }
            }
        }
        if (user == null) {
            return "<html><head><meta charset=\"utf-8\"><script>" + SCRIPT + "</script></head><body><p>会话已失效</p>"
                    + "<a href=\"#\" onclick=\"return call('reLogin')\">reLogin</a><div id=\"result\"></div></body></html>";
        }
        Store.Merchant m = s.merchants.get(user.merchantId);
        List<Object> devices = new ArrayList<>();
        for (String t : m.deviceTypes) {
            devices.add(Json.obj("deviceType", t));
        }
        Map<String, Object> info = Json.obj("channelType", m.channelType, "merchantId", m.merchantId, "subMerchantId", m.subMerchantId,
                "SP", m.sp, "mallId", "0001", "merchantName", m.name, "userId", user.userId, "userPhone", user.phone,
                "userRealName", user.nickname, "deviceTypeList", devices);
        StringBuilder b = new StringBuilder();
        b.append("<html><head><meta charset=\"utf-8\"><title>").append(m.name).append("</title><script>var M=")
                .append(Json.write(info)).append(";\n").append(SCRIPT).append("</script></head><body>\n")
                .append("<h3>").append(m.name).append("</h3><p>").append(user.nickname).append(" (").append(user.phone)
                .append(")</p>\n<p>Amount (fen) <input id=\"amount\" value=\"100\"> Account <input id=\"account\"> ")
                .append("Third order no <input id=\"third\"> Order no <input id=\"order\"></p>\n<ul>\n");
        String dev = "deviceTypeList:M.deviceTypeList";
        String merchant = "{channelType:M.channelType,merchantId:M.merchantId,subMerchantId:M.subMerchantId,SP:M.SP," + dev;
        link(b, "payByOrderId", "j(order())");
        link(b, "noOrderIdPay", "j(order())");
        link(b, "uploadTransaction", "j(order())");
        link(b, "queryBalance", "j({channelType:M.channelType,merchantId:M.merchantId," + dev + "})");
        link(b, "recordDiscard", "j({thirdOrderNo:third(),mallId:M.mallId,userRealName:M.userRealName,userPhone:M.userPhone})");
        link(b, "openSign", "j({AMOUNT:document.getElementById('amount').value,PAY_ORDER_ID:document.getElementById('order').value,"
                + "PAY_OR_DISCARD:'0'})");
        link(b, "openPrint", "j({PAY_ORDER_ID:document.getElementById('order').value,PAY_OR_DISCARD:'0'," + dev + "})");
        link(b, "changeMerchant", "j(" + merchant + ",innerUrl:'home.action'})");
        link(b, "changeMer", "j(" + merchant + "})");
        link(b, "eLogisticsGetPayInfo", "j({USER_ID:M.userId,PHONE:M.userPhone,channelType:M.channelType,merchantId:M.merchantId,"
                + "subMerchantId:M.subMerchantId,SP:M.SP})");
        link(b, "swipeBankcardNoSC", "j({" + dev + ",inStr:'',min:6,max:6,timeOut:60})");
        link(b, "getDataFromKeyboard", "j({" + dev + ",inStr:'请输入',min:4,max:12,timeOut:60})");
        link(b, "getNFCCardNo", "j({amount:document.getElementById('amount').value})");
        link(b, "openAmountKeyboard", "j({PAY_TYPE:'0'})");
        link(b, "moneyKeyboard", "j([{NAME:'消费',KEY:'0'},{NAME:'余额',KEY:'1'}])");
        link(b, "wifiPrint", "j({printData:M.merchantName+' '+document.getElementById('amount').value+'\\r\\n'})");
        link(b, "makeCall", "M.userPhone");
        link(b, "showToast", "'" + m.name + "'");
        link(b, "openUrl", "location.href");
        link(b, "nativeNewActivity", "'home.action'");
        for (String f : new String[] {"getVersion", "getVersionCode", "getLoc", "checkUpdate", "codeScannerSC", "openBankcardPage",
                "openSettingPage", "openAppPage", "clearDeviceConnect", "reLogin", "showExitDialog", "nativeBack", "exitMain", "testAPI"}) {
            link(b, f, null);
        }
        b.append("</ul>\n<table><tr><th>Order no</th><th>Third order no</th><th>Amount</th><th>State</th><th></th></tr>\n");
        synchronized (s) {
            for (Store.Order o : s.orders.values()) {
                if (m.merchantId.equals(o.merchantId)) {
                    String state = o.voided ? "1" : "0";
                    b.append("<tr><td>").append(o.orderNo).append("</td><td>").append(o.thirdOrderNo).append("</td><td>")
                            .append(o.amount).append("</td><td>").append(o.voided ? "voided" : "paid").append("</td><td>");
                    link(b, "recordDiscard", "j({thirdOrderNo:'" + o.thirdOrderNo + "',mallId:'" + o.mallId
                            + "',userRealName:M.userRealName,userPhone:M.userPhone})");
                    link(b, "openSign", "j({AMOUNT:'" + o.amount + "',PAY_ORDER_ID:'" + o.orderNo + "',PAY_OR_DISCARD:'" + state + "'})");
                    link(b, "openPrint", "j({PAY_ORDER_ID:'" + o.orderNo + "',PAY_OR_DISCARD:'" + state + "'," + dev + "})");
                    b.append("</td></tr>\n");
                }
            }
        }
        return b.append("</table>\n<div id=\"result\"></div>\n</body></html>\n").toString();
    }

    private static void link(StringBuilder b, String f, String arg) {
        b.append("<li><a href=\"#\" onclick=\"return call('").append(f).append('\'')
                .append(arg == null ? "" : "," + arg).append(")\">").append(f).append("</a></li>\n");
    }
}
