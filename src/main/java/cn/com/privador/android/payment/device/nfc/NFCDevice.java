/*
 * Wraps an Android IsoDep handle taken from an NFC Tag so that APDUs can be exchanged as hex
 * strings. open connects, sendApdu hex-decodes the command, transceives it and hex-encodes the
 * reply, and close ends the link. I/O failures are printed and swallowed, and a failed exchange
 * also sets the shared AppConfig flag NFC_COMMUCATE_EXCEPTION.
 */
package cn.com.privador.android.payment.device.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SecurityUtil;

import java.io.IOException;

public class NFCDevice implements Device {

    IsoDep isodep = null;

    public NFCDevice(Tag currentTag) {
        // IsoDep.get returns null for a tag without IsoDep support; open, close and sendApdu check
        // for that and then do nothing.
        isodep = IsoDep.get(currentTag);
    }

    @Override
    public void close() {
        if (isodep != null) {
            try {
                isodep.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void open() {
        if (isodep != null) {
            try {
                isodep.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String sendApdu(String apud) {
        byte hexAPDU[] = null;
        byte hexRSP[] = null;
        String strRSP = null;
        Log.i("nfc send>>", apud + "");

        if (null == isodep) {
            Log.i("nfc rsp<<", "null");
        } else {
            try {
                hexAPDU = SecurityUtil.hexDecode(apud);
                hexRSP = isodep.transceive(hexAPDU);
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing in this class resets the flag, so it stays true after any failed
                // exchange.
                AppConfig.NFC_COMMUCATE_EXCEPTION = true;
            }

            if (null == hexRSP) {
                Log.i("nfc rsp<<", "null");
            } else {
                strRSP = SecurityUtil.hexEncode(hexRSP);
                Log.i("nfc rsp<<", strRSP + "");
            }
        }

        return strRSP;
    }

    @Override
    public String getSN() {
        // getSN and getPN always return null here.
        return null;
    }

    @Override
    public String getPN() {
        return null;
    }
}
