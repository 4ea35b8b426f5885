/*
 * Stand-in for an SW3 Bluetooth LE wall switch (1, 2 or 3 gangs), in place of the real switch that
 * SAP_SW3/SW3ScanActivity registers and SAP_SW3/SW3MainActivity controls through
 * BluetoothLeService. It is the S3 stand-in (advertising, GATT link, 2AAA notifications) with the
 * switch's own name, gangs and codes. Requests are read as the screens write them (code char, hash
 * key, length char, payload); replies are code, payload length, payload:
 *   'K' with key "00000000" (the only frame that key is good for): its own 8-character hash key;
 *   'S' with its key: the state, one char per gang, '1' on, '0' off;
 *   'O' with its key and payload "<gang><0|1>": switches that gang (1..gangs) and answers the
 *       state as 'S' does; a gang it does not have changes nothing.
 * Other codes with its key are answered as the S3 stand-in answers them: 'P', '_' and 'Q' (the
 * firmware screen, dfu/SW3DfuActivity) from its own firmware version and upgrade state; the time
 * settings it keeps per gang, the gang being the payload's first digit ('A'/'a', 'B'/'b', 'C'/'c'
 * "<gang>[text]"), except the time zone ('Z'/'z'), which is the switch's own. All gangs start off.
 */
package com.alvirex.miotstorylink.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SW3SwitchDevice extends S3PlugDevice {
    private static final byte[] NO_KEY = "00000000".getBytes(StandardCharsets.US_ASCII);

    private final byte[] key;
    private final boolean[] on;

    public SW3SwitchDevice(String mac, String name, String hashKey, int gangs) {
        this(mac, name, hashKey, gangs, "");
    }

    public SW3SwitchDevice(String mac, String name, String hashKey, int gangs, String version) {
        super(mac, name, hashKey, version);
        this.key = hashKey.getBytes(StandardCharsets.US_ASCII);
        this.on = new boolean[gangs];
    }

    public synchronized boolean isOn(int gang) {
        return on[gang - 1];
    }

    @Override
    protected synchronized byte[] answer(byte[] frame) {
        int at = 1 + key.length;
        if (frame.length < at + 1) {
            return null;
        }
        byte[] sentKey = Arrays.copyOfRange(frame, 1, at);
        char code = (char) frame[0];
        if (code == 'K') {
            return Arrays.equals(sentKey, NO_KEY) ? reply(code, key) : null;
        }
        if (!Arrays.equals(sentKey, key)) {
            return null;
        }
        int length = frame[at];
        String payload = new String(frame, at + 1, Math.min(length, frame.length - at - 1), StandardCharsets.US_ASCII);
        switch (code) {
            case 'O':
                if (payload.length() == 2) {
                    int gang = payload.charAt(0) - '0';
                    if (gang >= 1 && gang <= on.length) {
                        on[gang - 1] = payload.charAt(1) == '1';
                    }
                }
                return reply('S', state());
            case 'S':
                return reply('S', state());
            default:
                return super.answer(frame);
        }
    }

    @Override
    protected String slot(char code, String payload) {
        return code == 'Z' || payload.isEmpty() ? "" : payload.substring(0, 1);
    }

    private byte[] state() {
        byte[] s = new byte[on.length];
        for (int i = 0; i < on.length; i++) {
            s[i] = (byte) (on[i] ? '1' : '0');
        }
        return s;
    }
}
