package com.elvotro.protol.android;

/** Stand-in for the Elvotro terminal SDK's event listener, implemented by the app. */
public interface CommandStateChangedListener {

    void OnConnectErr();

    void OnDevicePresent();

    void OnDeviceUnPresent();

    void OnDevicePlug();

    void OnDeviceUnPlug();

    void OnPrinting();

    void OnKeyError();

    void OnTimeout();

    void OnCheckCRCErr();

    void OnNoAck();

    void OnWaitingOper();

    void OnWaitingcard();

    void OnWaitingPin();

    void onGetCardNo(String cardNo);

    void onGetKsn(String ksn);
}
