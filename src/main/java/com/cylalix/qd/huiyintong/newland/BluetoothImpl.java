/*
 * Scans for Bluetooth devices, lets the user pick one and builds a Newland controller for it. The
 * constructor registers discoveryReciever, which adds each newly found device to discoveredDevices
 * unless its address is already listed. startDiscovery clears that list, scans for ten seconds on
 * a background thread, and then shows a single-choice dialog on the UI thread. Picking an entry
 * stores its address in deviceToConnect and runs initController on another thread. connectDevice
 * calls controller directly, so initController has to run before it.
 */
package com.cylalix.qd.huiyintong.newland;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.WindowManager;

import cn.com.privador.android.payment.device.newland.NewlandControllerImpl;
import cn.com.privador.android.payment.device.newland.controller.NewlandController;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备实现类
 *
 */
public class BluetoothImpl extends AbstractDevice {

	/**
	 * Class name passed to controller.init in initController as the driver to use.
	 */
	private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";

	/**
	 * Request code sent with the enable-Bluetooth prompt; the activity's result callback receives
	 * the same code.
	 */
	int REQUEST_ENABLE = 0;
	
	private Activity mContext;
	private NewlandController controller = null;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private String TAG = "BluetoothImpl";
	private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
	/**
	 * Set only by the dialog's click handler; initController reads it, so a device must be picked
	 * before the controller is built.
	 */
	private String deviceToConnect;
	
	public BluetoothImpl(Activity context) {
		mContext = context;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The receiver listens only for ACTION_FOUND and is registered from construction onward,
		// so devices reported by any scan are collected while it stays registered.
		mContext.registerReceiver(discoveryReciever, filter);
	}
	
    /**
     * A linear scan over discoveredDevices; the receiver uses it to keep one entry per address. It
     * throws NullPointerException if addr is null.
     */
    public boolean ifAddressExist(String addr){
        for (BluetoothDeviceContext devcie : discoveredDevices) {
            if (addr.equals(devcie.address)) {
                return true;
            }
        }
        return false;
    }
    
    public List<BluetoothDeviceContext> getDiscoveredDevices() {
        return discoveredDevices;
    }
    
	/** 扫描发现设备 */
	public void startDiscovery() {
		if (bluetoothAdapter.isEnabled()) {
			if(discoveredDevices!=null){
				// Clearing first makes the dialog list only devices reported after this call.
				discoveredDevices.clear();
			}
			// Discovery runs asynchronously; results arrive as ACTION_FOUND broadcasts handled by
			// discoveryReciever.
			bluetoothAdapter.startDiscovery();
			Log.v(TAG, "正在搜索...");
			new Thread(new Runnable() {
				public void run() {
				    try {
				        // Gives a fixed ten-second scan window. Discovery is cancelled in finally
				        // even if the sleep is interrupted, and the dialog is shown afterwards
				        // either way.
				        Thread.sleep(10000);
				    } catch (InterruptedException e) {
				        // ignore
				    }finally{
				        Log.v(TAG, "停止搜索...");
				        bluetoothAdapter.cancelDiscovery();
				    }
				    // 选择设备连接
	                selectBtAddrToInit();
				}
			}).start();
		}else {
			Log.v(TAG, "蓝牙未打开");
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// When Bluetooth is off, this call ends without scanning; a scan needs another
			// startDiscovery call once Bluetooth is on.
			mContext.startActivityForResult(enabler, REQUEST_ENABLE);
		}
	}
	
	 /** 广播接受者-接收蓝牙扫描结果 */
    private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (!ifAddressExist(device
                        .getAddress())) {
                    // A device that reports no name is listed under its address string instead.
                    BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
                            device.getName() == null ? device.getAddress()
                                    : device.getName(), device.getAddress());
                    getDiscoveredDevices().add(tempDevice);
                    Log.v("蓝牙", "搜索到新设备 : " + tempDevice.name);
                }
            }
        }
    };

	/** 弹出对话框选取设备 **/
	public void selectBtAddrToInit() {
	    // Names are copied in list order, so the dialog index which maps straight back to
	    // discoveredDevices.get(which).
	    final String[] bluetoothName = new String[discoveredDevices.size()];
	    int i = 0;
	    for (BluetoothDeviceContext device : discoveredDevices) {
	        bluetoothName[i++] = device.name;
        }
	    
	    final AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
	    builder.setTitle("请选取已配对设备连接:");
	    // Entry 0 is pre-checked, but nothing is chosen until the user taps an entry.
	    builder.setSingleChoiceItems(bluetoothName, 
	            0, 
	            new DialogInterface.OnClickListener() { 
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    deviceToConnect=discoveredDevices.get(which).address; 
	                    // initController runs on its own thread rather than the UI thread that
	                    // delivers onClick.
	                    new Thread(new Runnable() {
	                        public void run(){
	                            initController();
	                        }
	                    }).start();
	                } 
	            } 
	        ); 
	    // The dialog is shown through runOnUiThread because this method is reached from the
	    // scanning thread.
	    mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					builder.create().show();
				}catch(WindowManager.BadTokenException e){
					System.out.println(e.getMessage());
				}
			}
		});
	    
	}

	@Override
	public void connectDevice() {
		Log.v(TAG, "设备连接中...");
		try{
			controller.connect();
			Log.v(TAG, "设备连接成功...");
		}catch(Exception e){
			e.printStackTrace();
			Log.v(TAG, "蓝牙链接异常,请检查设备或重新连接...");
		}
	}
	
	@Override
	public void disconnect() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The null check makes repeated calls do nothing after the first. Clearing
					// controller makes isControllerAlive report false, but only if disConnect
					// returns without throwing.
					if (null != controller) {
						controller.disConnect();
						controller = null;
					}
					Log.v(TAG, "控制器断开成功");
				} catch (Exception e) {
					Log.e(TAG, "deleteCSwiper failed!", e);
				}
			}
		}).start();
	}

	@Override
	public NewlandController getController() {
		return controller;
	}
	
	@Override
	public boolean isControllerAlive() {
		// Reports only whether a controller object is held, not whether the device link is up.
		return null != controller;
	}

	@Override
	public void initController() {
		// Takes a new controller on every call and replaces any existing one; it initialises the
		// shared Newland device manager with the address chosen in the dialog.
		controller = NewlandControllerImpl.getInstance();
		controller.init(mContext, ME3X_DRIVER_NAME,
				new BlueToothV100ConnParams(deviceToConnect), null);
		
		Log.v(TAG, "控制器已初始化!");
	}

	/**
	 * Returns the same receiver instance registered in the constructor, which is the one
	 * unregisterReceiver needs.
	 */
	public BroadcastReceiver getDiscoveryReciever() {
		return discoveryReciever;
	}
}
