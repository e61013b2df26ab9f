package com.elvotro.protol.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import standin.CardCrypto;
import standin.PbocCard;
import standin.ReaderCard;

/**
 * Stand-in for the Elvotro audio terminal (devices 1003/1005: card swipe, IC slot, PIN pad, PSAM and a slip
 * printer) as its SDK drives it. It reads the card and PIN that {@link ReaderCard} holds: a swipe gives track 2,
 * card number and PIN block enciphered by {@link CardCrypto}; the IC slot passes APDUs to {@link PbocCard}; with
 * no card a read times out (Return_Result 2, OnTimeout). The printer keeps the lines it printed
 * ({@link #printed}); its display logs what it shows.
 */
public class CommandController {

    /** The PSAM's number, packed BCD. */
    public static final byte[] PSAM_NO = CardCrypto.hex("3120150000001003");
    /** Every line the terminal's printer printed, in order. */
    public static final List<String> printed = new ArrayList<String>();

    private static final int OK = 0;
    private static final int TIMEOUT = 2;

    private final CommandStateChangedListener listener;
    private PbocCard card;

    public CommandController(Context context, CommandStateChangedListener listener) {
        this.listener = listener;
    }

    public void Init(Object param) {
        listener.OnDevicePresent();
    }

    public void ReleaseDevice() {
        card = null;
    }

    public void comm_reset() {
        card = null;
    }

    public void Get_CommExit() {
        card = null;
    }

    public void Cmd_Display(byte[] msg, int timeout) throws Exception {
        Log.i("ElvotroDisplay", new String(msg, "GB2312"));
    }

    public CommandReturn Get_PsamNo() {
        CommandReturn r = new CommandReturn();
        r.Return_PSAMNo = PSAM_NO.clone();
        return r;
    }

    public CommandReturn Get_CardNo(int timeout) {
        CommandReturn r = new CommandReturn();
        if (!waitCard(r)) {
            return r;
        }
        r.Return_CardNo = encPan();
        listener.onGetCardNo(CardCrypto.maskedPan());
        return r;
    }

    public CommandReturn Get_PIN(int mode, int pinLen, byte[] amount, byte[] random, byte[] extra, int timeout) {
        CommandReturn r = new CommandReturn();
        listener.OnWaitingPin();
        r.Return_PSAMPIN = ReaderCard.present() ? CardCrypto.encPin() : null;
        if (r.Return_PSAMPIN == null) {
            r.Return_Result = TIMEOUT;
            listener.OnTimeout();
        }
        return r;
    }

    /** Swipe, then PIN on the pad: track 2, card number and PIN block come back enciphered. */
    public CommandReturn Get_ExtCtrlConOperator(int swipe, int pin, int display, int confirm, byte pinMax,
            byte[] random, byte[] amount, byte[] extra, int timeout) {
        CommandReturn r = new CommandReturn();
        if (!waitCard(r)) {
            return r;
        }
        r.Return_PSAMNo = PSAM_NO.clone();
        r.Return_PSAMTrack = CardCrypto.encTrack2();
        r.Return_ENCCardNo = encPan();
        listener.OnWaitingPin();
        r.Return_PSAMPIN = CardCrypto.encPin();
        return r;
    }

    /**
     * Passes orders to the IC slot. Each order is a length byte and its bytes; the single order 0x31 powers the
     * card on (waiting for one to be inserted). The reply is a length byte and the card's answer.
     */
    public CommandReturn Get_ThroughOrders(int mode, int index, byte[] orders, int timeout) {
        CommandReturn r = new CommandReturn();
        int n = orders[0] & 0xFF;
        byte[] cmd = new byte[n];
        System.arraycopy(orders, 1, cmd, 0, n);
        String answer;
        if (n == 1 && cmd[0] == 0x31) {
            if (!waitCard(r) || !ReaderCard.isIc()) {
                return r;
            }
            card = new PbocCard();
            answer = "3B6D000080318065B0831100C883009000";
        } else if (card == null) {
            return r;
        } else {
            answer = card.transmit(CardCrypto.hex(cmd));
        }
        byte[] data = CardCrypto.hex(answer);
        r.Return_ThroughDate = new byte[data.length + 1];
        r.Return_ThroughDate[0] = (byte) data.length;
        System.arraycopy(data, 0, r.Return_ThroughDate, 1, data.length);
        r.Return_Order = 1;
        return r;
    }

    /**
     * Prints count copies. Entries start with a two-character tag: "1n" heads copy n, "2n" ends it, "00" is
     * printed in every copy.
     */
    public CommandReturn Set_PtrData(int count, String[] lines, int timeout) {
        listener.OnPrinting();
        for (int copy = 1; copy <= count; copy++) {
            for (String line : lines) {
                if (line.length() < 2) {
                    continue;
                }
                String tag = line.substring(0, 2);
                if ("00".equals(tag) || tag.equals("1" + copy) || tag.equals("2" + copy)) {
                    printed.add(line.substring(2));
                }
            }
        }
        return new CommandReturn();
    }

    private boolean waitCard(CommandReturn r) {
        listener.OnWaitingcard();
        if (ReaderCard.waitForCard()) {
            return true;
        }
        r.Return_Result = TIMEOUT;
        listener.OnTimeout();
        return false;
    }

    private static byte[] encPan() {
        StringBuilder p = new StringBuilder(ReaderCard.pan);
        while (p.length() % 16 != 0) {
            p.append('F');
        }
        return CardCrypto.encrypt(CardCrypto.hex(p.toString()));
    }
}
