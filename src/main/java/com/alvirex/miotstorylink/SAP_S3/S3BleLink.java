/*
 * The Bluetooth LE link of an S3 screen, run as S3PlugFWUpdate runs its own: it binds
 * BluetoothLeService, connects to the MAC, enables notifications on the 2AAA characteristic once
 * the services are discovered, writes request frames (code char, hash key, length char, payload)
 * and hands each notified reply (code, length byte, payload) to the screen. It works on the main
 * thread, driven by the service's broadcasts. A link that is not up, or a request that has no
 * reply, after REPLY_TIMEOUT counts as failed, and so does a dropped link.
 */
package com.alvirex.miotstorylink.SAP_S3;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.alvirex.miotstorylink.BluetoothLeService;

import java.nio.charset.Charset;
import java.util.List;

public class S3BleLink {

    public interface Listener {
        /** Notifications are on: requests may go out. */
        void onLinkReady();
        void onReply(char code, String payload);
        /** The link did not come up, a request had no reply in time, or the link dropped. */
        void onLinkFailed();
    }

    private final String TAG = "S3BleLink";
    private static final long REPLY_TIMEOUT = 5000;

    private final Context mContext;
    private final String mDeviceAddress;
    private final Listener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeService mBluetoothLeService;
    private boolean mOpen = false;

    private final Runnable mNoReply = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "no reply from " + mDeviceAddress);
            mListener.onLinkFailed();
        }
    };

    public S3BleLink(Context context, String address, Listener listener) {
        mContext = context;
        mDeviceAddress = address;
        mListener = listener;
    }

    /** The receiver is registered before the service is bound, so no event of the link is missed. */
    public void open() {
        mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mOpen = true;
        mHandler.postDelayed(mNoReply, REPLY_TIMEOUT);
    }

    public void close() {
        mHandler.removeCallbacks(mNoReply);
        if (!mOpen) return;
        mOpen = false;
        mContext.unregisterReceiver(mGattUpdateReceiver);
        if (mBluetoothLeService != null) mBluetoothLeService.disconnect();
        mContext.unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    /**
     * Writes one frame as S3PlugFWUpdate.SendLEData builds it: an empty payload goes as a zero
     * length char and three spaces. The length char goes as one byte (ISO-8859-1), also for a
     * payload of 128 to 255 chars. Returns false when the frame could not be written.
     */
    public boolean send(char code, String hashKey, String payload) {
        BluetoothGattCharacteristic data = dataCharacteristic();
        if (data == null) return false;
        String szTemp;
        if (payload.isEmpty()) {
            szTemp = String.format("%c%s%c   ", code, hashKey, (char) 0x0);
        } else {
            szTemp = String.format("%c%s%c%s", code, hashKey, (char) payload.length(), payload);
        }
        data.setValue(szTemp.getBytes(Charset.forName("ISO-8859-1")));
        if (!mBluetoothLeService.writeCharacteristic(data)) return false;
        mHandler.removeCallbacks(mNoReply);
        mHandler.postDelayed(mNoReply, REPLY_TIMEOUT);
        return true;
    }

    // The first characteristic whose 16-bit UUID is 2AAA, or null before discovery.
    private BluetoothGattCharacteristic dataCharacteristic() {
        if (mBluetoothLeService == null) return null;
        List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
        if (gattServices == null) return null;
        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (gattCharacteristic.getUuid().toString().substring(4,8).equalsIgnoreCase("2AAA")) {
                    return gattCharacteristic;
                }
            }
        }
        return null;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                return;
            }
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DESCRIPTOR_WRITE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "onReceive: action=" + action);

            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mHandler.removeCallbacks(mNoReply);
                mListener.onLinkFailed();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Notifications must be enabled both locally and through the descriptor write.
                BluetoothGattCharacteristic data = dataCharacteristic();
                if (data == null) return;
                final BluetoothGattDescriptor descriptor = data.getDescriptors().get(0);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothLeService.setCharacteristicNotification(data, true);
                mBluetoothLeService.writeDescriptor(descriptor);
            } else if (BluetoothLeService.ACTION_GATT_DESCRIPTOR_WRITE.equals(action)) {
                mHandler.removeCallbacks(mNoReply);
                mListener.onLinkReady();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] dt = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                // A one-byte notification is a bare acknowledgement, as S3PlugFWUpdate reads it.
                if (dt.length > 1) {
                    mHandler.removeCallbacks(mNoReply);
                    int len = Math.min(dt[1] & 0xff, dt.length - 2);
                    mListener.onReply((char) dt[0], new String(dt, 2, len, Charset.forName("UTF-8")));
                }
            }
        }
    };
}
