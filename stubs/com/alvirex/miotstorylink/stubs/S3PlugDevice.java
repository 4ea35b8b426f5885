/*
 * Stand-in for an S3 Bluetooth LE plug, in place of the real device that SAP_S3/S3PlugFWUpdate
 * talks to through BluetoothLeService. It lives on Robolectric's Bluetooth shadows: it advertises
 * its MAC and a scan record to the platform scanner (which the Nordic compat scanner wraps), and
 * when the phone opens a GATT client to that MAC it plays the remote side of the link: it accepts
 * the connection, offers one service with the 2AAA data characteristic and its client-config
 * descriptor, and gives the phone's callback the events the Bluetooth stack would give (the
 * shadow client only confirms writes and never reports a connection by itself).
 *
 * Each request frame written to 2AAA is read as the screen writes it (code char, hash key, length
 * char, payload); a frame with another hash key gets no answer, except 'K' with the key
 * "00000000" that a phone registering the plug sends before it knows the key. Answers go out as
 * notifications, only after the phone enabled them, framed as code, payload length, payload:
 *   'K' its 8-character hash key,
 *   'U' its queue id, "S3" and its MAC without the colons,
 *   'S' its power state, 1 on or 0 off (it starts off),
 *   'O' its power state after it switched on (payload "1") or off ("0"),
 *   'P' its 5-character firmware version,
 *   '_' 1 when it accepts the upgrade (it is not already upgrading), else 0,
 *   'Q' 1 when an accepted upgrade starts, else 0,
 *   'A' (schedule), 'B' (repeat), 'C' (timer) and 'Z' (time zone): keeps the payload as it came
 *       and answers with it,
 *   'a', 'b', 'c' and 'z': what it keeps for 'A', 'B', 'C' or 'Z' ("" when it was set nothing).
 * What it keeps is one text per code and slot(): the plug has one slot, a switch one per gang.
 * Every callback is delivered on the main looper, as the stack posts them, never inside the call
 * that caused it.
 */
package com.alvirex.miotstorylink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class S3PlugDevice {
    public static final UUID SERVICE_UUID = UUID.fromString("0000aaa0-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_UUID = UUID.fromString("00002aaa-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] NO_KEY = "00000000".getBytes(StandardCharsets.UTF_8);

    private final String mac;
    private final String name;
    private final byte[] hashKey;
    private final String version;
    private final Handler air = new Handler(Looper.getMainLooper());

    // Codes of the frames that carried this device's key, in the order they arrived.
    private final List<Character> received = new ArrayList<>();
    private boolean notifying;
    private boolean upgradeAccepted;
    private boolean upgrading;
    private boolean on;
    // What the time codes set, by code and slot ("A" the plug's schedule).
    private final Map<String, String> held = new HashMap<>();

    public S3PlugDevice(String mac, String name, String hashKey, String version) {
        this.mac = mac;
        this.name = name;
        this.hashKey = hashKey.getBytes(StandardCharsets.UTF_8);
        this.version = version;
    }

    /** Starts advertising: every scan started from now on hears it (the shadow scanner hands it over). */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult heard = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -52,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(heard);
    }

    public synchronized List<Character> received() {
        return new ArrayList<>(received);
    }

    public synchronized boolean isUpgrading() {
        return upgrading;
    }

    public synchronized boolean isOn() {
        return on;
    }

    /** What 'A', 'B', 'C' or 'Z' set in that slot, null when nothing was set. */
    public synchronized String held(char code, String slot) {
        return held.get(code + slot);
    }

    /** The slot a time setting goes to: the plug has one. */
    protected String slot(char code, String payload) {
        return "";
    }

    // Flags (LE general discoverable, no BR/EDR), then the complete local name.
    private byte[] advertisement() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2);
        ad.write(0x01);
        ad.write(0x06);
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
        return ad.toByteArray();
    }

    // A phone opened a GATT client to this MAC: the link comes up a moment later.
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(data);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(data);
        link.setGattCallback(new Remote(link.getGattCallback()));
        air.post(() -> link.notifyConnection(mac));
    }

    /**
     * Sits between the shadow GATT client and the phone's callback: what the client hands over is
     * what reached the device, and each event goes on to the phone later, from the main looper.
     */
    private class Remote extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Remote(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (S3PlugDevice.this) {
                    notifying = false;
                }
            }
            air.post(() -> phone.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            air.post(() -> phone.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            synchronized (S3PlugDevice.this) {
                notifying = on;
            }
            air.post(() -> phone.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            air.post(() -> {
                phone.onCharacteristicWrite(gatt, characteristic, status);
                byte[] answer = answer(frame);
                if (answer != null && notifying()) {
                    characteristic.setValue(answer);
                    phone.onCharacteristicChanged(gatt, characteristic, answer);
                }
            });
        }
    }

    private synchronized boolean notifying() {
        return notifying;
    }

    // One request frame in, the reply frame out (null: no reply).
    protected synchronized byte[] answer(byte[] frame) {
        int at = 1 + hashKey.length;
        if (frame.length < at + 1) {
            return null;
        }
        char code = (char) frame[0];
        byte[] key = Arrays.copyOfRange(frame, 1, at);
        if (!Arrays.equals(key, hashKey) && !(code == 'K' && Arrays.equals(key, NO_KEY))) {
            return null;
        }
        received.add(code);
        String payload = new String(frame, at + 1, Math.min(frame[at] & 0xff, frame.length - at - 1), StandardCharsets.UTF_8);
        switch (code) {
            case 'K':
                return reply(code, hashKey);
            case 'U':
                return reply(code, ("S3" + mac.replace(":", "")).getBytes(StandardCharsets.US_ASCII));
            case 'O':
                on = payload.equals("1") || (on && !payload.equals("0"));
                return reply(code, new byte[] {(byte) (on ? 1 : 0)});
            case 'S':
                return reply(code, new byte[] {(byte) (on ? 1 : 0)});
            case 'P':
                return reply(code, version.getBytes(StandardCharsets.US_ASCII));
            case '_':
                upgradeAccepted = !upgrading;
                return reply(code, new byte[] {(byte) (upgradeAccepted ? 1 : 0)});
            case 'Q':
                upgrading = upgrading || upgradeAccepted;
                return reply(code, new byte[] {(byte) (upgradeAccepted ? 1 : 0)});
            case 'A':
            case 'B':
            case 'C':
            case 'Z':
                held.put(code + slot(code, payload), payload);
                return reply(code, payload.getBytes(StandardCharsets.UTF_8));
            case 'a':
            case 'b':
            case 'c':
            case 'z':
                char set = Character.toUpperCase(code);
                String kept = held.get(set + slot(set, payload));
                return reply(code, (kept == null ? "" : kept).getBytes(StandardCharsets.UTF_8));
            default:
                return null;
        }
    }

    protected static byte[] reply(char code, byte[] payload) {
        byte[] out = new byte[2 + payload.length];
        out[0] = (byte) code;
        out[1] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 2, payload.length);
        return out;
    }
}
