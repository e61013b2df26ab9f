package com.elvotro.protol.android;

/** Stand-in for the Elvotro terminal SDK's command result: 0 in Return_Result is success, 10 a cancel. */
public class CommandReturn {

    public int Return_Result;
    public int Return_Order;
    public byte[] Return_CardNo;
    public byte[] Return_ENCCardNo;
    public byte[] Return_PSAMNo;
    public byte[] Return_PSAMPIN;
    public byte[] Return_PSAMTrack;
    public byte[] Return_ThroughDate;

    public CommandReturn() {
    }
}
