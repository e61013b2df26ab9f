/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.Device;
import com.newland.mtype.Module;

/** The reader's EMV kernel. */
public class EmvModule implements Module {

    private final Device device;
    private OnlinePinConfig onlinePinConfig;

    public EmvModule(Device device) {
        this.device = device;
    }

    public void setOnlinePinConfig(OnlinePinConfig onlinePinConfig) {
        this.onlinePinConfig = onlinePinConfig;
    }

    public EmvTransController getEmvTransController(EmvControllerListener listener) {
        return new EmvTransController(device, listener, onlinePinConfig);
    }
}
