/*
 * Holds a name, an Sno string, a DeviceQ string and an integer type for one entry, with plain
 * getters and setters and no checks; unset strings read as null and the type as 0.
 */
package com.alvirex.miotstorylink;

public class timeSListItem {
    String DeviceName;
    String Sno;
    String DeviceQ;
    int    DeviceType;

    public void setSno(String sno) {
        Sno = sno;
    }
    public String getSno() {
        return Sno;
    }
    public void setDeviceName(String name) {
        DeviceName = name;
    }
    public String getDeviceName() {
        return DeviceName;
    }
    public void setDeviceQ(String deviceQ) {
        DeviceQ = deviceQ;
    }
    public String getDeviceQ() {
        return DeviceQ;
    }

    public void setDeviceType(int type) {   DeviceType = type; }
    public int getDeviceType() {   return DeviceType; }
}
