/*
 * Declares the steps a device backend must supply: give out its controller, report whether one
 * exists, initialise it, connect and disconnect.
 */
package com.cylalix.qd.huiyintong.newland;

import cn.com.privador.android.payment.device.newland.controller.NewlandController;

/**
 * Subclasses create, connect and release one NewlandController each.
 */
public abstract class AbstractDevice {

    public abstract NewlandController getController();
    public abstract boolean isControllerAlive();
    public abstract void initController();
       
    public abstract void connectDevice();
    public abstract void disconnect();
}
