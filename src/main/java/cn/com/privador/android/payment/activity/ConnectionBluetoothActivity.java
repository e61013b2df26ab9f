/*
 * Searches for Bluetooth card readers and hands the one the user taps back to the caller.
 * startBluetooth starts the refresh animation and posts two messages to mHandler: 2306 right away
 * and 2454 after 8000 ms. On 2306 a background thread shuts down both reader controllers, waits 5
 * s, clears discoveredDevices and starts discovery. discoveryReciever, registered in onCreate and
 * unregistered in onDestroy, appends matching devices to that shared list. On 2454 discovery is
 * cancelled and the list or a "not found" message is shown, and a row tap returns its name and MAC
 * with result code 3.
 */
package cn.com.privador.android.payment.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.activity.view.RefreshImageView;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import com.cylalix.qd.huiyintong.newland.BluetoothDeviceContext;
import cn.com.privador.android.payment.device.landi.impl.LandiMPOSBlockImpl;
import cn.com.privador.android.payment.device.newland.NewlandControllerImpl;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名
 * ConnectionBluetoothActivity
 * 
 * 类描述
 * 蓝牙连接界面（搜素蓝牙、选择蓝牙）
 */
public class ConnectionBluetoothActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ConnectionBluetoothActivity";
	private TitleBarManager mTitleBarManager;
	private TextView blueMsg;//用于显示"正在搜索蓝牙"的文本框
	private RefreshImageView refresh;//刷新动画
	private ListView blueLV;//蓝牙设备搜索列表ListView
	/**
	 * Wraps the same discoveredDevices list the receiver appends to, so new devices appear once
	 * notifyDataSetChanged is called in the 2454 case.
	 */
	private ListAdapter listAdapter;
	/**
	 * Read from the "DEVICE_ID" extra in initData; isQdEquipment uses it to choose which
	 * two-letter name prefix is accepted.
	 */
	private String deviceId;//设备类型

	/**
	 * 初始化搜索到的蓝牙列表
	 */
	private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();

	/**
	 * 功能描述
	 * 处理开始搜索与停止搜索蓝牙设备的消息
	 */
	protected Handler mHandler = new Handler() {
		// The no-argument Handler is built while the activity is constructed, so messages run on
		// the main thread; any exception is printed rather than thrown.
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					// Start of a search: shows the loading text and hides the list until the 2454
					// message decides what to show.
					case 2306:
						/**
						 * 搜索蓝牙设备
						 */
						blueMsg.setText(getResources().getString(R.string.connblue_loading));
						blueMsg.setVisibility(View.VISIBLE);
						blueLV.setVisibility(View.GONE);
						//开启子线程开始搜索蓝牙设备
						new Thread(new Runnable() {
							@Override
							public void run() {
								//先停止蓝牙连接，销毁读卡器实例
								NewlandControllerImpl.getInstance().destroy();
								// Both reader connections are torn down before discovery, so a
								// reader already connected by another screen is released first.
								LandiMPOSBlockImpl.getInstance(ConnectionBluetoothActivity.this).closeDevice(null);
								try {
									// Discovery starts about 5000 ms after 2306, and 2454 was
									// queued for 8000 ms, so discovery itself runs for roughly
									// 8000 - 5000 = 3000 ms.
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								//清楚之前搜索到的设备信息
								if (discoveredDevices != null) {
									discoveredDevices.clear();
								}
								// Each device found from here on arrives as an ACTION_FOUND
								// broadcast handled by discoveryReciever.
								BluetoothAdapter.getDefaultAdapter().startDiscovery();
							}
						}).start();
						break;
					case 2454://停止搜索蓝牙设备
							BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
							// The only place the list view is told to redraw, so rows appear
							// together at the end of the 8 s window rather than one by one.
							listAdapter.notifyDataSetChanged();
							if (refresh.isStartAnim()) {
								refresh.stopAnim();
							}
							// An empty result shows the "not found" text instead of an empty list.
							if (discoveredDevices.size() == 0) {
								blueMsg.setText(getResources().getString(R.string.connblue_unsearch));
								blueMsg.setVisibility(View.VISIBLE);
								blueLV.setVisibility(View.GONE);
							} else {
								blueMsg.setVisibility(View.GONE);
								blueLV.setVisibility(View.VISIBLE);
							}
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId("R.layout.connectionbluetooth"));
		//注册广播
		registerReceiver(discoveryReciever, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		initView();
		initData();
	}

	/**
	 * 功能描述
	 * 初始化相关view
	 */
	private void initView(){
		mTitleBarManager = TitleBarManager.create(this);
		mTitleBarManager.setLeftButton();
		mTitleBarManager.setTitle("蓝牙连接");
		blueMsg = (TextView) findViewById(ResourceUtil.getId("R.id.blue_loding"));
		refresh = (RefreshImageView) findViewById(ResourceUtil.getId("R.id.blue_refresh"));
		blueLV = (ListView) findViewById(ResourceUtil.getId("R.id.blue_list"));
		refresh.setOnClickListener(this);
}
	
	/**
	 * 功能描述
	 * 初始化数据，开始搜索蓝牙设备
	 */
	private void initData() {
		deviceId = getIntent().getStringExtra("DEVICE_ID");//得到设备类型
		LogUtil.d("connectionBluetooth", "deviceId: " + deviceId);
		//打开蓝牙适配器
		DeviceUtils.openBluetoothAdapter();
		// The adapter keeps a reference to discoveredDevices rather than a copy, so later clear
		// and add calls change what it shows.
		listAdapter = new ListAdapter(discoveredDevices, this);
		blueLV.setAdapter(listAdapter);
		startBluetooth();
	}

	/**
	 * 功能描述
	 * Button点击监听
	 */
	@Override
	public void onClick(View v) {
		// The refresh image restarts the whole search cycle, including the 5 s wait and the 8 s
		// stop timer.
		if (v == refresh) {
			startBluetooth();
		}
	}
	
	/**
	 * 功能描述
	 * 把选择的蓝牙名称和蓝牙地址保存到Intent中
	 */
	private void saveBluetoothInfo(String bluetoothName, String bluetoothMac) {
		//设置回带数据
		Intent intent = getIntent();
		intent.putExtra("BLUETOOTH_NAME", bluetoothName);
		intent.putExtra("BLUETOOTH_MAC", bluetoothMac);
		// Result code 3 is the value DeviceSelectActivity checks for request code 14 before it
		// reads the two extras.
		this.setResult(3, intent);
		this.finish();//结束页面
	}
	
	/**
	 * 功能描述
	 * 开始蓝牙设备搜索，开始刷新动画
	 */
	public void startBluetooth(){
		//开始刷新动画
		refresh.startAnim();
		// A delay of 0 makes sendHandler use sendMessage, so the search begins on the next loop
		// pass.
		sendHandler(mHandler, null, 2306, 0);
		//注：这里用8000ms来停止搜索蓝牙设备
		sendHandler(mHandler, null, 2454, 8000);
	}
	
	/**
	 * 功能描述
	 * 判断蓝牙是否已经添加到列表中
	 * 
	 * @param addr
	 * @return boolean
	 */
	private boolean ifAddressExist(String addr){
		// Devices are considered duplicates by MAC address. A linear scan is done over every
		// listed device for each broadcast.
		boolean isExist = false;
		for (BluetoothDeviceContext devcie : discoveredDevices) {
			if (addr.equals(devcie.address)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	
	/**
	 * 功能描述
	 * 判断设备名称前缀是否与所选设备类型相符  "QD" 或 "M3"
	 * 
	 * @return boolean
	 */
	private boolean isQdEquipment(String deviceName){
		// Names shorter than two characters are rejected before substring can throw. For example,
		// "QD1234" with deviceId "1004" gives "QD" and true, while "M3-01" with "1006" gives
		// false. Any deviceId other than the four listed is always false.
		boolean flag  = false;
		if (deviceName.length() < 2) {
			return flag;
		}
		String name = deviceName.substring(0, 2);
		if("1006".equals(deviceId) || "1004".equals(deviceId)){
			if("QD".equals(name)){
				flag = true;
			}
		}else if(("1007".equals(deviceId)) || ("1008".equals(deviceId))){
			if ("M3".equals(name)) {
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * 功能描述
	 * 发送handler消息
	 * @param handler
	 * @param msgStr 消息的字符串数据
	 * @param flag 定义的消息常量
	 * @param time 延迟时间
	 */
	private void sendHandler(Handler handler, String msgStr, int flag, long time) {
		// A flag of -1 leaves what at its default, an empty msgStr leaves obj unset, and a time of
		// 0 sends immediately instead of delayed.
		Message msg = handler.obtainMessage();
		// 赋予消息定义码
		if(flag != -1) 
			msg.what = flag;
		// 赋予消息要传递的字符串信息
		if (!TextUtils.isEmpty(msgStr))
			msg.obj = msgStr;
		// !0 为延迟time执行
		if (time != 0)
			handler.sendMessageDelayed(msg, time);
		else
			handler.sendMessage(msg);
	}

	/**
	 * The BroadcastReceiver that listens for discovered devices
	 * 每搜索到一个设备，就判断该设备类型并将其加入list以便后续点选连接。见注册discoveryReciever
	 */
	private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				//从Intent中获得已经被搜索的设备对象
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				/**
				 * 拼装新设备，剔除设备名称为空的设备
				 */
				if (!ifAddressExist(device.getAddress()) && !TextUtils.isEmpty(device.getName())) {
					// Reached only for a new address with a non-empty name; only names whose
					// prefix matches the chosen device type are listed.
					if(isQdEquipment(device.getName())){
						BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(device.getName() == null ? device
								.getAddress() : device.getName(), device
								.getAddress());
						// The name was already checked non-empty above, so the name, not the
						// address, is normally the display label.
						LogUtil.d(TAG, "搜索到新设备 : " + tempDevice.name+"|"+tempDevice.address);
						//装入设备列表，准备后续点选连接
						discoveredDevices.add(tempDevice);
					}
				}
			}
		}
	};
	
	/**
	 * 内置类名
	 * ListAdapter
	 * 
	 *  内置类描述
	 * 用于搜索蓝牙显示列表
	 */
	public class ListAdapter extends BaseAdapter {
		/**
		 * Shows the shared device list. Each row click ends the activity through
		 * saveBluetoothInfo.
		 */
		private LayoutInflater inflater = null;
		private List<BluetoothDeviceContext> list;

		public ListAdapter(List<BluetoothDeviceContext> list, Context context) {
			this.list = list;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return list.size();
		}

		public void addItem(BluetoothDeviceContext str) {
			list.add(str);
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse their ViewHolder from the tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.connblue_item, null);
				holder.itemLayout = (RelativeLayout)convertView
						.findViewById(R.id.itemLayout);
				holder.img = (ImageView) convertView
						.findViewById(R.id.connblue_img);
				holder.name = (TextView) convertView
						.findViewById(R.id.connblue_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(list.get(position).name);
			holder.img.setBackgroundResource(R.drawable.bluetooth);
			// The listener is replaced on every bind so a recycled row reports the device at its
			// current position.
			holder.itemLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					saveBluetoothInfo(list.get(position).name, list.get(position).address);
				}
			});
			return convertView;
		}

		class ViewHolder {
			RelativeLayout itemLayout;
			ImageView img;
			TextView name;
		}
	}
	
	/**
	 * 功能描述
	 * 取消蓝牙接收器
	 */
	private void unDiscoveryReceiver(){
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the exception is printed and ignored.
			unregisterReceiver(discoveryReciever);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		unDiscoveryReceiver();
		super.onDestroy();
	}
}
