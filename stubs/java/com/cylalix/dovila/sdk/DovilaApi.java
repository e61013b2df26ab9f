package com.cylalix.dovila.sdk;

import standin.CardCrypto;
import standin.ReaderCard;

/**
 * Stand-in for the Dovila audio-jack reader SDK (device 0001) and the reader behind it. transCommand passes an
 * APDU to the reader and copies its reply (data and status word) into the buffer, returning the reply's length,
 * or -1 before initSDK. The reader answers its ATR (F0C2), hardware info (F0C1: tag 30 hardware version, tag 31
 * firmware version), the selection of its payment applet, its serial number (8050000108), its battery level
 * (F0A0), and a swipe (F0D00001 10 + 8-byte random): it waits for the card that {@link ReaderCard} holds and
 * replies tag C0 serial number, C1 track 2 enciphered by {@link CardCrypto}, C2 the random, C3 the read type
 * (00, swipe), then 9000; 6401 when no card comes.
 */
public class DovilaApi {

    public static final String SERIAL = "4456150000000001";
    private static final String ATR = "3B6E000080318066B1A30401110B83009000";
    private static final String APPLET = "00A404000C73656375726974792D706179";

    private static boolean sdk;
    private static boolean audio;
    private static int baudrate;
    private static int timeOut = 3000;
    private static boolean cmdPrefix;
    private static int sampleRate;
    private static int maxAmplitude;
    private static int minAvailableAmplitude;
    private static int initBufferArgs;
    private static int initTrackBufferArgs;
    private static int playDelay;

    public static void initSDK(int rate) {
        baudrate = rate;
        sdk = true;
    }

    public static void initAudio() {
        audio = true;
    }

    public static void uninitAudio() {
        audio = false;
    }

    public static String getSdkVersion() {
        return "DovilaSDK 1.0 (stand-in)";
    }

    public static int transCommand(byte[] cmd, int cmdLen, byte[] resp) {
        return transCommand(cmd, cmdLen, resp, timeOut);
    }

    public static int transCommand(byte[] cmd, int cmdLen, byte[] resp, int timeout) {
        if (!sdk) {
            return -1;
        }
        byte[] apdu = new byte[cmdLen];
        System.arraycopy(cmd, 0, apdu, 0, cmdLen);
        byte[] answer = CardCrypto.hex(answer(CardCrypto.hex(apdu)));
        int n = Math.min(answer.length, resp.length);
        System.arraycopy(answer, 0, resp, 0, n);
        return n;
    }

    private static String answer(String c) {
        if (c.startsWith("F0C2")) {
            return ATR;
        }
        if (c.startsWith("F0C1")) {
            String hw = CardCrypto.hex("HW1.2".getBytes());
            String bin = CardCrypto.hex("V2.0.0900".getBytes());
            return "30" + len(hw) + hw + "31" + len(bin) + bin + "9000";
        }
        if (c.equals(APPLET)) {
            return "9000";
        }
        if (c.startsWith("80500001")) {
            return SERIAL + "9000";
        }
        if (c.startsWith("F0A0")) {
            return "0050" + "9000";
        }
        if (c.startsWith("F0D0000110") && c.length() == 26) {
            if (!ReaderCard.waitForCard()) {
                return "6401";
            }
            String t2 = CardCrypto.hex(CardCrypto.encTrack2());
            String rnd = c.substring(10);
            return "C0" + len(SERIAL) + SERIAL + "C1" + len(t2) + t2 + "C2" + len(rnd) + rnd + "C301" + "00" + "9000";
        }
        return "6D00";
    }

    private static String len(String hex) {
        return String.format("%02X", hex.length() / 2);
    }

    public static void setTimeOut(int ms) {
        timeOut = ms;
    }

    public static void setCmdPrefix(boolean prefix) {
        cmdPrefix = prefix;
    }

    public static void changeBaudrate(int rate) {
        baudrate = rate;
    }

    public static void changeSampleRate(int rate) {
        sampleRate = rate;
    }

    public static void setMaxAmplitude(int v) {
        maxAmplitude = v;
    }

    public static void setMinAvailableAmplitude(int v) {
        minAvailableAmplitude = v;
    }

    public static void setInitBufferArgs(int v) {
        initBufferArgs = v;
    }

    public static void setInitTrackBufferArgs(int v) {
        initTrackBufferArgs = v;
    }

    public static void setPlayDelay(int v) {
        playDelay = v;
    }
}
