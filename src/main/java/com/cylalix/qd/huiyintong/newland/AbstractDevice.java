package com.cylalix.qd.huiyintong.newland;

/**
 * Subclasses create, connect and release one DeviceController each.
 */
public abstract class AbstractDevice {

    public abstract DeviceController getController();
    public abstract boolean isControllerAlive();
    public abstract void initController();
       
    public abstract void connectDevice();
    public abstract void disconnect();
}
