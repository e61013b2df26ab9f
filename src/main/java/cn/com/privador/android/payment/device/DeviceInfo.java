/*
 * Holds the reader picked from the list, so that DeviceUtils.getEuipmentInfo can fill it from its
 * device table and callers can read back which reader to drive and how to reach it. Every field
 * starts as null or false and is set one at a time through its setter.
 */
package cn.com.privador.android.payment.device;

/**
 * The card reader chosen in the device list: its code, name, connection mode ("0" audio or none, "1"
 * Bluetooth), Bluetooth address and name, and whether the PIN is typed on the phone.
 */
public class DeviceInfo {

    private String deviceId;
    private String deviceName;
    /**
     * Copied from the device table unless the caller passes its own mode. The table only holds "0"
     * or "1", but a caller-given value is kept as it is.
     */
    private String connectionMode;
    private String deviceBluetoothMac;
    private String deviceBluetoothName;
    private boolean softKeyboard;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(String connectionMode) {
        this.connectionMode = connectionMode;
    }

    public String getDeviceBluetoothMac() {
        return deviceBluetoothMac;
    }

    public void setDeviceBluetoothMac(String deviceBluetoothMac) {
        this.deviceBluetoothMac = deviceBluetoothMac;
    }

    public String getDeviceBluetoothName() {
        return deviceBluetoothName;
    }

    public void setDeviceBluetoothName(String deviceBluetoothName) {
        this.deviceBluetoothName = deviceBluetoothName;
    }

    public boolean isSoftKeyboard() {
        return softKeyboard;
    }

    /**
     * Takes a boxed Boolean so the value cast from DeviceUtils' Object table can be passed
     * straight in; null is stored as false instead of failing on unboxing.
     */
    public void setSoftKeyboard(Boolean softKeyboard) {
        this.softKeyboard = softKeyboard != null && softKeyboard;
    }

    @Override
    public String toString() {
        return "DeviceInfo [deviceId=" + deviceId + ", deviceName=" + deviceName + ", connectionMode="
                + connectionMode + ", deviceBluetoothMac=" + deviceBluetoothMac + ", deviceBluetoothName="
                + deviceBluetoothName + ", softKeyboard=" + softKeyboard + "]";
    }
}
