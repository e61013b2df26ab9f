/*
 * Shows the available card-reader devices in a grid and records the user's choice. The device list
 * source depends on PayCommonInfo.operaType or the "bankcardManager" extra. Tapping a tile builds
 * deviceInfo; Bluetooth devices first go through ConnectionBluetoothActivity with request code 14,
 * whose name and MAC complete the record. finishSelect saves the choice, then, depending on the
 * launching extras and operaType, either closes with a result or moves on through
 * dealwithLastDevice.
 */
package cn.com.privador.android.payment.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.privador.android.payment.PaymentManager;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.DeviceInfo;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 类名
 * DeviceSelectActivity
 * 
 * 类描述
 * 获取设备列表，并进行选择
 */
public class DeviceSelectActivity extends BaseActivity  {

	private static final String TAG = "EquipmentSelectActivity";
	private TitleBarManager mTitleBarManager;
	private GridView gridView;//小九宫格grid列表view
	private GirdAdapter gridAdapter;
	private List<HashMap<String, Object>> deviceList; //设备列表，每一行设备信息保存在hashmap中
	/**
	 * Set by a tile click and completed in onActivityResult, so it must hold the tapped device
	 * while the Bluetooth screen is open.
	 */
	private DeviceInfo deviceInfo;//选择的设备信息，每次选取列表中一个设备
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(ResourceUtil.getLayoutId("R.layout.device_select"));
		// Stores the "errorDevice" flag globally as well as showing a toast when it is true.
		AppConfig.isGetDeviceSNFailed = getIntent().getBooleanExtra("errorDevice", false);
		if (getIntent().getBooleanExtra("errorDevice", false)) {
			showToast("设备初始化失败，请确认您选择了正确的设备。");
		}
		initView();
		initData();
	}
	
	/**
	 * 功能描述
	 * 初始化显示标题栏 & 设备列表view
	 */
	private void initView() {
		mTitleBarManager = TitleBarManager.create(this);
		mTitleBarManager.setLeftButton();
		mTitleBarManager.setTitle("选择设备");
		gridView = (GridView) findViewById(ResourceUtil.getId("R.id.equipment_grid"));
	}
	
	/**
	 * 功能描述
	 * 获取设备列表
	 */
	private void initData() {
		// operaType 0 and 1 are checked before the "bankcardManager" extra, so that extra only
		// decides the list for other operaType values.
		if(PayCommonInfo.operaType == 0){//查询余额
			deviceList = DeviceUtils.getDeviceList(mContext, PayCommonInfo.deviceTypeList);
		}else if(1 == PayCommonInfo.operaType){//支付
			deviceList = DeviceUtils.getDeviceList(mContext, PayCommonInfo.channelDeviceTypeList);
		}else if(getIntent().getBooleanExtra("bankcardManager", false)) {//从银行卡管理模块过来的
			deviceList = DeviceUtils.getDeviceList(mContext, PayCommonInfo.deviceTypeList);
		}else{
			deviceList = DeviceUtils.getDeviceList(mContext, PayCommonInfo.channelDeviceTypeList);
		}
		
		int len = deviceList.size();
		// With no devices, no adapter is set and the grid stays empty after the toast.
		if (len == 0) {
			showToast("没有可以选用的设备");
		}else{
			gridAdapter = new GirdAdapter(deviceList, this);
			gridView.setAdapter(gridAdapter);
		}
	}

	@Override
	protected void onResume() {
		
		// Clears any earlier vectorType each time the screen returns to the front.
		PayCommonInfo.setVectorType("");//清除用户选择的vectorType 让用户重新选择
		super.onResume();
	}

	/**
	 * 功能描述
	 * 处理从蓝牙连接页面返回的一些状态
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Pairs with ConnectionBluetoothActivity's setResult(3). Any other result for request 14,
		// such as leaving that screen with back, leaves this screen open and unchanged.
		if (requestCode == 14 && resultCode == 3) {
			//点选连接从ConnectionBluetoothActivity页面返回
			// Get the device MAC address
			if (data != null) {
				deviceInfo.setDeviceBluetoothName(data.getStringExtra("BLUETOOTH_NAME"));
				deviceInfo.setDeviceBluetoothMac(data.getStringExtra("BLUETOOTH_MAC"));
				finishSelect(deviceInfo);
			}
		} else if(requestCode == 11){
			// For request code 11 the returned code is passed up and this screen closes.
			setResult(resultCode);
			finish();
		}
	}
	
	/**
	 * 功能描述
	 * 保存所选设备信息，并根据来源结束页面或进入下一步
	 */
	private void finishSelect(DeviceInfo mDeviceInfo) {
		// Saves the fields of deviceInfo, which is the object both callers pass in.
		DeviceUtils.saveDeviceInfo(mContext,deviceInfo.getDeviceId(), deviceInfo.getDeviceName(), deviceInfo.getConnectionMode(), 
				deviceInfo.getDeviceBluetoothMac(), deviceInfo.getDeviceBluetoothName(), deviceInfo.isSoftKeyboard());
		SystemUtil.getDeviceInfo(this);
		LogUtil.d(TAG, deviceInfo.toString());
		// Checked in order: "UserSetting" closes without setting a result, while operaType 2,
		// "getCardNo" and "getDataFromKeyboard" each close with result 1. Only when none match
		// does the flow continue to the next step.
		if (getIntent().getBooleanExtra("UserSetting", false)) {
			finish();
		} else if(2 == PayCommonInfo.operaType){
			setResult(1);
			finish();
		}else if(getIntent().getBooleanExtra("getCardNo", false)){// 从 获取卡号界面过来的
			LogUtil.e("从获取卡号过来");
			setResult(1);
			finish();
		}else if(getIntent().getBooleanExtra("getDataFromKeyboard", false)){// 从 手动输入数据界面过来的
			LogUtil.e("从取键盘输入数据过来");
			setResult(1);
			finish();
		}else{
			dealwithLastDevice();
		}
	}

	/**
	 * 功能描述
	 * 根据来源进入后续页面
	 */
	private void dealwithLastDevice(){
		LogUtil.e("上一次使用设备的设备型号", "deviceType: " + PayCommonInfo.deviceType);
		// "bankcardManager" wins over operaType. operaType 0 goes to the balance query and 1 to
		// payment; for any other value nothing starts and this screen stays open.
		if(getIntent().getBooleanExtra("bankcardManager", false)){//银行卡管理模块调过来的Activity
			SystemUtil.startBankCardListActivity(this, true);
		}else if(PayCommonInfo.operaType == 0){//查询余额
			SystemUtil.queryBalance(this, true);
		}else if(1 == PayCommonInfo.operaType){//支付
			// The amount to pay is copied from AppConfig into PayCommonInfo just before the order
			// is started.
			PayCommonInfo.transMoney = AppConfig.mTransMoney;
			SystemUtil.payOrder(mInstance);
		}
	}
	
	@Override
	public PaymentManager getPaymentManager() {
		return super.getPaymentManager();
	}
	
	
	/**
	 * 内置类名
	 * GirdAdapter
	 * 
	 *  内置类描述
	 * 用于gridview显示列表
	 */
	public class GirdAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private List<HashMap<String, Object>> list;
		/**
		 * Each map describes one device under the keys IMG, NAME, NUM, CONNECTION_MODE and
		 * SOFT_KEYBOARD; the click handler reads all five.
		 */
		public GirdAdapter(List<HashMap<String, Object>> list, Context context) {
			this.list = list;
			inflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return list.size();
		}
		public void addItem(HashMap<String, Object> str) {
			list.add(str);
		}
		public Object getItem(int position) {
			return list.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(ResourceUtil.getLayoutId("R.layout.device_item"),null);
				holder.itemLayout = (LinearLayout) convertView.findViewById(ResourceUtil.getId("R.id.equi_item_layout"));
				holder.img = (ImageView) convertView.findViewById(ResourceUtil.getId("R.id.equi_img"));
				holder.name = (TextView) convertView.findViewById(ResourceUtil.getId("R.id.equi_name"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// An exception while binding, such as an IMG value that is not an Integer, is
			// swallowed, and the row is returned with whatever the failed binding left on it.
			try {
				holder.img.setBackgroundResource((Integer) list.get(position).get("IMG"));//图片
				holder.name.setText((list.get(position).get("NAME") + ""));//名称
				holder.itemLayout.setOnClickListener(new View.OnClickListener(){
					//grid列表的某一项被点选
					@Override
					public void onClick(View v) {
						// A fresh DeviceInfo per tap replaces any earlier choice.
						deviceInfo = new DeviceInfo();
						deviceInfo.setDeviceId(list.get(position).get("NUM")+"");
						deviceInfo.setDeviceName(list.get(position).get("NAME")+"");
						deviceInfo.setConnectionMode(list.get(position).get("CONNECTION_MODE")+"");
						deviceInfo.setSoftKeyboard((Boolean) list.get(position).get("SOFT_KEYBOARD"));
						LogUtil.d("select", "deviceId: " + deviceInfo.getDeviceId());
						Intent intent = new Intent();
						// Mode "1" opens the Bluetooth search with request code 14. Mode "0", or
						// device id "0006" with any numeric mode, finishes at once. Any other mode
						// does nothing.
						if (1 == Integer.parseInt(deviceInfo.getConnectionMode())) {
								intent.setClass(mContext, ConnectionBluetoothActivity.class);
								intent.putExtra("DEVICE_ID", deviceInfo.getDeviceId());
								startActivityForResult(intent, 14);
						} else if (Integer.parseInt(deviceInfo.getConnectionMode()) == 0 
								|| "0006".equals(deviceInfo.getDeviceId())) {
							finishSelect(deviceInfo);
						}
					}
				});
			} catch (Exception e) {
			}
			return convertView;
		}
		
	}
	
	/**
	 * 内置类名
	 * ViewHolder
	 * 
	 *  内置类描述
	 * 装入设备相关数据
	 */
	static class ViewHolder {
		/**
		 * Holds the three views of one grid tile so recycled tiles skip findViewById.
		 */
		LinearLayout itemLayout;
		ImageView img;
		TextView name;
	}
}
