/*
 * Wraps a BLE scan result as a device plus its advertised name and signal strength, and can be
 * passed between components as a Parcelable. Two wrappers are equal when their MAC addresses
 * match, and matches applies the same test to a new ScanResult. This lets a list find a device it
 * already holds and update its name or rssi through the setters.
 */
package com.alvirex.miotstorylink.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ExtendedBluetoothDevice implements Parcelable {
    private final BluetoothDevice device;
    private String name;
    private int rssi;

    public ExtendedBluetoothDevice(final ScanResult scanResult) {
        this.device = scanResult.getDevice();
        this.name = scanResult.getScanRecord().getDeviceName();
        this.rssi = scanResult.getRssi();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(final int rssi) {
        this.rssi = rssi;
    }

    /**
     * Compares by address, so a repeat scan of the same hardware is recognised whichever
     * BluetoothDevice object the result holds.
     */
    public boolean matches(final ScanResult scanResult) {
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof ExtendedBluetoothDevice) {
            final ExtendedBluetoothDevice that = (ExtendedBluetoothDevice) o;
            return this.device.getAddress().equals(that.device.getAddress());
        }
        // Other types fall back to Object identity, which cannot match here.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }

    public static final Parcelable.Creator<ExtendedBluetoothDevice> CREATOR = new Parcelable.Creator<ExtendedBluetoothDevice>() {
        public ExtendedBluetoothDevice createFromParcel(final Parcel in) {
            return new ExtendedBluetoothDevice(in);
        }

        public ExtendedBluetoothDevice[] newArray(final int size) {
            return new ExtendedBluetoothDevice[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them (device, name, rssi);
     * reordering either side corrupts the copy.
     */
    private ExtendedBluetoothDevice(final Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        name = in.readString();
        rssi = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(name);
        dest.writeInt(rssi);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
