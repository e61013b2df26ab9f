/*
 * Calls BluetoothDevice, BluetoothAdapter and socket-creation methods by name through reflection
 * rather than direct calls. The pairing helpers setPin, setPasskey, setPairingConfirmation and
 * setRemoteOutOfBandData catch their own failures, log them through BluetoothLog and return true.
 * createBond, the socket factories and the scan-mode helpers let reflection exceptions reach the
 * caller. pairDevice combines setPin and createBond on the default adapter and reports false only
 * when one of those calls throws.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public final class BluetoothReflectUtils {
	private static final String TAG = "ClsUtils";

	/**
	 * 与设备配对
	 */
	public static boolean createBond(Class<? extends BluetoothDevice> btDeviceClass, BluetoothDevice btDevice) throws Exception {
		// getMethod finds public methods including inherited ones, so the runtime subclass of the
		// device works; a missing method throws NoSuchMethodException to the caller, and a null
		// result would fail when unboxed.
		Method createBondMethod = btDeviceClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * 与设备解除配对
	 */
	private static boolean removeBond(Class<?> btDeviceClass, BluetoothDevice btDevice) throws Exception {
		Method removeBondMethod = btDeviceClass.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * 与设备配对
	 */
	public static boolean setPin(Class<? extends BluetoothDevice> btDeviceClass, BluetoothDevice btDevice, String str) throws Exception {
		try {
			// getDeclaredMethod only sees methods declared on exactly this class, not inherited
			// ones. A lookup miss lands in the generic Exception branch and is only logged.
			Method removeBondMethod = btDeviceClass.getDeclaredMethod("setPin", byte[].class);
			Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice, str.getBytes());
			BluetoothLog.error(TAG, "setPin returnValue=" + returnValue);
		} catch (SecurityException e) {
			BluetoothLog.error(TAG, "setPin--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.error(TAG, "setPin--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {
			BluetoothLog.error(TAG, "setPin--Exception");
			e.printStackTrace();
		}
		// The result is true whether or not the reflective call succeeded or what it returned, so
		// callers cannot detect a failed PIN set from this value.
		return true;
	}

	public static boolean setPasskey(Class<? extends BluetoothDevice> btDeviceClass, BluetoothDevice btDevice, String str) throws Exception {
		try {
			Method removeBondMethod = btDeviceClass.getDeclaredMethod("setPasskey", int.class);
			// A non-numeric str throws NumberFormatException, a subclass of
			// IllegalArgumentException, so it is caught and logged by the second branch. For
			// example, "123456" is passed as the int 123456.
			Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice, new Integer(str));
			BluetoothLog.error(TAG, "setPasskey returnValue=" + returnValue);
		} catch (SecurityException e) {
			BluetoothLog.error(TAG, "setPasskey--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.error(TAG, "setPasskey--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {
			BluetoothLog.error(TAG, "setPasskey--Exception");
			e.printStackTrace();
		}
		return true;
	}

	public static boolean setPairingConfirmation(Class<? extends BluetoothDevice> btDeviceClass, BluetoothDevice btDevice) throws Exception {
		try {
			Method removeBondMethod = btDeviceClass.getDeclaredMethod("setPairingConfirmation", boolean.class);
			// Always confirms the pairing by passing true; there is no path here that rejects it.
			Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice, new Boolean(true));
			BluetoothLog.error(TAG, "setPairingConfirmation=" + returnValue);
		} catch (SecurityException e) {
			BluetoothLog.error(TAG, "setPairingConfirmation--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.error(TAG, "setPairingConfirmation--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {
			BluetoothLog.error(TAG, "setPairingConfirmation--Exception");
			e.printStackTrace();
		}
		return true;

	}

	public static boolean setRemoteOutOfBandData(Class<? extends BluetoothDevice> btDeviceClass, BluetoothDevice btDevice) throws Exception {
		try {
			// Looks up a no-argument overload only; any failure is logged and the method still
			// returns true.
			Method removeBondMethod = btDeviceClass.getDeclaredMethod("setRemoteOutOfBandData");
			Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
			BluetoothLog.error(TAG, "setRemoteOutOfBandData+" + returnValue);
		} catch (SecurityException e) {
			BluetoothLog.error(TAG, "setRemoteOutOfBandData--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			BluetoothLog.error(TAG, "setRemoteOutOfBandData--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {
			BluetoothLog.error(TAG, "setRemoteOutOfBandData--Exception");
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 取消用户输入
	 */
	private static boolean cancelPairingUserInput(Class<?> btDeviceClass, BluetoothDevice btDevice) throws Exception {
		// Unlike the setters above, failures here propagate and the Boolean result is returned as
		// is.
		Method createBondMethod = btDeviceClass.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * 取消配对
	 */
	private static boolean cancelBondProcess(Class<?> btDeviceClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btDeviceClass.getMethod("cancelBondProcess");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * 打印配对所需要的各种方法和变量
	 */
	private static void printMethodsAndFields(Class<?> btDeviceClass) {
		try {
			// getMethods and getFields list public members only, inherited ones included; each
			// name is logged at error level with its index.
			Method[] methods = btDeviceClass.getMethods();
			for (int i = 0; i < methods.length; i++) {
				BluetoothLog.error(TAG, "method name=" + methods[i].getName() + ";and the i is:" + i);
			}
			Field[] fields = btDeviceClass.getFields();
			for (int i = 0; i < fields.length; i++) {
				BluetoothLog.error(TAG, "Field name=" + fields[i].getName());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean pairDevice(String address, String pin) {
		boolean state = true;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery is cancelled before pairing, and enable() only requests the adapter to turn
		// on; the code does not wait for it to finish before continuing.
		bluetoothAdapter.cancelDiscovery();
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
		// An address that fails the check is only logged; execution still goes on to
		// getRemoteDevice with the same value.
		if (!BluetoothAdapter.checkBluetoothAddress(address)) { // 检查蓝牙地址是否有效
			BluetoothLog.warn(TAG, "devAdd un effient!");
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		// When not yet bonded, the PIN is set both before and after createBond. Since setPin
		// swallows its own errors, state becomes false only if createBond throws.
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				BluetoothLog.error(TAG, "NOT BOND_BONDED");
				BluetoothReflectUtils.setPin(device.getClass(), device, pin); // 手机和蓝牙采集器配对
				BluetoothReflectUtils.createBond(device.getClass(), device);
				BluetoothReflectUtils.setPin(device.getClass(), device, pin);

			} catch (Exception e) {
				// Reached only from createBond here, because the setPin calls in this block never
				// throw.
				state = false;
				// 手机和蓝牙采集器配对失败
				BluetoothLog.warn(TAG, "setPiN failed!");
				e.printStackTrace();
			}

		} else {
			BluetoothLog.error(TAG, "HAS BOND_BONDED");
			try {
				// When already bonded, createBond is called twice around setPin. The result is
				// still reduced to the single success flag.
				BluetoothReflectUtils.createBond(device.getClass(), device);
				BluetoothReflectUtils.setPin(device.getClass(), device, pin); // 手机和蓝牙采集器配对
				BluetoothReflectUtils.createBond(device.getClass(), device);

			} catch (Exception e) {
				state = false;
				// 手机和蓝牙采集器配对失败
				BluetoothLog.warn(TAG, "setPiN failed!");
				e.printStackTrace();
			}
		}
		return state;
	}

	static public BluetoothSocket createInsecureRfcommSocketToServiceRecord(Class<?> class1, BluetoothDevice device, UUID uuid) throws IOException,
			NoSuchMethodException, IllegalArgumentException, InvocationTargetException, IllegalAccessException {
		BluetoothSocket socket = null;
		BluetoothLog.warn(TAG, "ClsUtils--createInsecureRfcommSocketToServiceRecord...");
		// The method is looked up on class1 but invoked on device, so class1 must be the device's
		// class or a supertype of it.
		Method m = class1.getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
		socket = (BluetoothSocket) m.invoke(device, new Object[] { uuid });
		BluetoothLog.warn(TAG, "ClsUtils--createInsecureRfcommSocketToServiceRecord returnValue:" + socket);
		return socket;
	}

	static private BluetoothSocket createRfcommSocketToServiceRecord(Class<?> class1, BluetoothDevice device, UUID uuid) throws IOException,
			NoSuchMethodException, IllegalArgumentException, InvocationTargetException, IllegalAccessException {
		BluetoothSocket socket = null;
		BluetoothLog.warn(TAG, "ClsUtils--createRfcommSocketToServiceRecord...");
		Method m = class1.getMethod("createRfcommSocketToServiceRecord", new Class[] { UUID.class });
		socket = (BluetoothSocket) m.invoke(device, new Object[] { uuid });
		BluetoothLog.warn(TAG, "ClsUtils--createRfcommSocketToServiceRecord returnValue:" + socket);
		return socket;
	}

	public static BluetoothSocket createInsecureRfcommSocket(Class<?> btDeviceClass, BluetoothDevice btDevice) throws IOException,
			NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		BluetoothSocket socket = null;
		BluetoothLog.warn(TAG, "ClsUtils--createInsecureRfcommSocket...");
		Method m = btDeviceClass.getMethod("createInsecureRfcommSocket", int.class);
		// Always uses the fixed int argument 6. Unlike createRfcommSocket, the caller cannot
		// choose it.
		socket = (BluetoothSocket) m.invoke(btDevice, 6);
		BluetoothLog.warn(TAG, "createInsecureRfcommSocket returnValue:" + socket);
		return socket;
	}

	static private BluetoothSocket createRfcommSocket(Class<?> class1, BluetoothDevice device, int port) throws IOException,
			NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		BluetoothSocket socket = null;
		BluetoothLog.warn(TAG, "ClsUtils--createRfcommSocket...");
		Method m = class1.getMethod("createRfcommSocket", new Class[] { int.class });
		// The channel comes from the port argument, so callers pick it, unlike
		// createInsecureRfcommSocket.
		socket = (BluetoothSocket) m.invoke(device, port);
		BluetoothLog.warn(TAG, "createRfcommSocket returnValue:" + socket);
		return socket;

	}

	private static boolean setScanMode(Class<?> btDeviceClass, BluetoothAdapter bluetoothAdapter, int scanMode, int period) throws NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Despite the parameter name, the class given must declare setScanMode(int, int), because
		// the method is invoked on the bluetoothAdapter object. The two ints are passed through
		// unchanged.
		Method createBondMethod = btDeviceClass.getMethod("setScanMode", new Class[] { int.class, int.class });
		Boolean returnValue = (Boolean) createBondMethod.invoke(bluetoothAdapter, scanMode, period);
		BluetoothLog.error(TAG, "setScanModeMethod returnValue=" + returnValue);
		return returnValue;
	}

	private static boolean setScanMode(Class<?> btDeviceClass, BluetoothAdapter bluetoothAdapter, int scanMode) throws NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// This single-argument overload needs setScanMode(int) on the given class. The Boolean
		// result is unboxed on return.
		Method createBondMethod = btDeviceClass.getMethod("setScanMode", new Class[] { int.class });
		Boolean returnValue = (Boolean) createBondMethod.invoke(bluetoothAdapter, scanMode);
		BluetoothLog.error(TAG, "setScanModeMethod returnValue=" + returnValue);
		return returnValue;
	}

	private static int getScanMode(Class<?> btDeviceClass, BluetoothAdapter bluetoothAdapter) throws NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		Method createBondMethod = btDeviceClass.getMethod("getScanMode");
		// The Integer from the reflective call is unboxed on return, so a null result would throw.
		Integer returnValue = (Integer) createBondMethod.invoke(bluetoothAdapter);
		BluetoothLog.error(TAG, "getScanModeMethod returnValue=" + returnValue);
		return returnValue;
	}
}
