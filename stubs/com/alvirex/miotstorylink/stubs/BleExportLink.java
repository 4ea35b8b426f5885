/*
 * Stand-in for the radio between two phones in one Robolectric run. It replaces the Bluetooth LE air
 * link that Robolectric's Bluetooth shadows leave out: they keep a GATT server (BLEExport's) and a GATT
 * client (BluetoothLeService's) apart, and an advertiser's data never reaches a scanner. Both phones
 * share the run's one BluetoothAdapter, so the link gives them two addresses of their own.
 *  - Advertiser: what the exporting phone advertises (its AdvertiseData, with the adapter's name when
 *    the data asks for it) becomes a scan result from EXPORTER_ADDRESS for every later LE scan.
 *  - Server: a client that connects to EXPORTER_ADDRESS is joined to the open GATT server: it discovers
 *    copies of the server's services; its characteristic and descriptor writes reach the server's
 *    callback as write requests from IMPORTER_ADDRESS; the server's notifications reach the client's
 *    callback once the client has enabled them through the 0x2902 descriptor; a disconnect reaches
 *    the server.
 * Tests install it with @Config(shadows = {BleExportLink.Server.class, BleExportLink.Advertiser.class}).
 */
package com.alvirex.miotstorylink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public final class BleExportLink {
    public static final String EXPORTER_ADDRESS = "5E:0A:00:00:00:01";
    public static final String IMPORTER_ADDRESS = "5E:0B:00:00:00:02";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static Server openServer;
    private static ClientSide link;
    private static int requestId;

    private BleExportLink() {
    }

    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        @Implementation
        @Override
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            record.write(new byte[]{2, 0x01, 0x06}, 0, 3);          // flags: LE general discoverable
            for (ParcelUuid uuid : data.getServiceUuids()) {          // complete 16-bit service UUIDs
                int short16 = (int) (uuid.getUuid().getMostSignificantBits() >>> 32) & 0xFFFF;
                record.write(new byte[]{3, 0x03, (byte) short16, (byte) (short16 >> 8)}, 0, 4);
            }
            if (data.getIncludeDeviceName()) {                        // complete local name
                byte[] name = adapter.getName().getBytes(StandardCharsets.UTF_8);
                record.write(name.length + 1);
                record.write(0x09);
                record.write(name, 0, name.length);
            }
            BluetoothDevice phone = adapter.getRemoteDevice(EXPORTER_ADDRESS);
            shadowOf(phone).setGattConnectionInterceptor(BleExportLink::connect);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(phone,
                    ScanRecord.parseFromBytes(record.toByteArray()), -50, SystemClock.elapsedRealtimeNanos()));
        }
    }

    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        @Override
        public void setGattServerCallback(BluetoothGattServerCallback callback) {
            super.setGattServerCallback(callback);
            openServer = this;
        }

        @Implementation
        @Override
        protected void close() {
            super.close();
            if (openServer == this) openServer = null;
        }

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm, byte[] value) {
            if (device == null || link == null || link.server != this || !link.importer.equals(device))
                return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
            if (link.notifying) {
                BluetoothGattCharacteristic copy = link.gatt.getService(characteristic.getService().getUuid())
                        .getCharacteristic(characteristic.getUuid());
                copy.setValue(value.clone());
                link.app.onCharacteristicChanged(link.gatt, copy, copy.getValue());
            }
            getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
            return BluetoothStatusCodes.SUCCESS;
        }

        BluetoothGattService serverService(UUID uuid) {
            return getService(uuid);
        }

        Iterable<BluetoothGattService> serverServices() {
            return getServices();
        }

        @Resetter
        public static void reset() {
            openServer = null;
            link = null;
            requestId = 0;
        }
    }

    /** A client connects to the exporting phone: joined to its server shortly after, as over the air. */
    private static void connect(BluetoothGatt gatt) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (openServer == null) return;   // nobody serves: the connection never comes up
            ShadowBluetoothGatt client = shadowOf(gatt);
            link = new ClientSide(gatt, client.getGattCallback(), openServer);
            client.setGattCallback(link);
            for (BluetoothGattService service : openServer.serverServices())
                client.addDiscoverableService(copy(service));
            openServer.notifyConnection(link.importer);
            client.notifyConnection(EXPORTER_ADDRESS);
        });
    }

    private static BluetoothGattService copy(BluetoothGattService service) {
        BluetoothGattService copy = new BluetoothGattService(service.getUuid(), service.getType());
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            BluetoothGattCharacteristic cc = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
            for (BluetoothGattDescriptor d : c.getDescriptors())
                cc.addDescriptor(new BluetoothGattDescriptor(d.getUuid(), d.getPermissions()));
            copy.addCharacteristic(cc);
        }
        return copy;
    }

    /** The client's callback as the link sees it: writes go to the server before the client hears back. */
    private static class ClientSide extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Server server;
        final BluetoothDevice importer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(IMPORTER_ADDRESS);
        boolean notifying;

        ClientSide(BluetoothGatt gatt, BluetoothGattCallback app, Server server) {
            this.gatt = gatt;
            this.app = app;
            this.server = server;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && link == this) {
                link = null;
                server.notifyDisconnection(importer);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            BluetoothGattCharacteristic target = server.serverService(c.getService().getUuid()).getCharacteristic(c.getUuid());
            server.notifyOnCharacteristicWriteRequest(importer, ++requestId, target, false,
                    c.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, 0, c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BluetoothGattCharacteristic c = d.getCharacteristic();
            BluetoothGattDescriptor target = server.serverService(c.getService().getUuid())
                    .getCharacteristic(c.getUuid()).getDescriptor(d.getUuid());
            server.getGattServerCallback().onDescriptorWriteRequest(importer, ++requestId, target, false, true, 0,
                    d.getValue().clone());
            if (CLIENT_CONFIG.equals(d.getUuid()))
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }
    }
}
