/*
 * Holds one registered device's values as plain fields, each with a getter and setter that store
 * or return the value with no checks. The list adapters read the type, name, local flag, DeviceME
 * value, switch count and BLE MAC to fill rows, and they pass the whole object to the activity
 * when the row is tapped. Unset String fields read as null and unset ints as 0.
 */
package com.alvirex.miotstorylink;

public class deviceListItem {
    String DeviceName;
    String Sno;
    String DeviceQ;
    /**
     * The adapters give 0, 1 and 2 their own icons and labels; other values get no branch of their
     * own there.
     */
    int    DeviceType;
    int    DeviceLocal; //0 : internet, 1 : local
    String DeviceSSID;
    /**
     * Starts at 0, which makes deviceListAdapter show the linked icon until this is set to 1.
     */
    int Device_Me = 0;
    String bridge_hashkey;
    String bridge_mac;
    String bridge_name;
    String ble_mac;
    String ble_hashkey;
    String sVersion;

    /**
     * These are read and written through setDeviceName1 to setDeviceName3 and their getters, whose
     * names differ from the field names.
     */
    String SwitchName1;
    String SwitchName2;
    String SwitchName3;

    int bridge_s3_sno;
    /**
     * deviceListAdapter shows one or two switches for those values and three for any other value,
     * including the default 0.
     */
    int sw_count;
    int sw1_use;
    int sw2_use;
    int sw3_use;
    int disp_order;

    public void setbridge_s3_sno(int iData){
        bridge_s3_sno = iData;
    }
    public int getbridge_s3_sno() {
        return bridge_s3_sno;
    }
    public void setdisp_order(int iData){
        disp_order = iData;
    }
    public int getdisp_order() {
        return disp_order;
    }
    public void setsw3_use(int iData){
        sw3_use = iData;
    }
    public int getsw3_use() {
        return sw3_use;
    }
    public void setsw2_use(int iData){
        sw2_use = iData;
    }
    public int getsw2_use() {
        return sw2_use;
    }
    public void setsw1_use(int iData){
        sw1_use = iData;
    }
    public int getsw1_use() {
        return sw1_use;
    }

    public void setsw_count(int iData){
        sw_count = iData;
    }
    public int getsw_count() {
        return sw_count;
    }

    public void setbridge_hashkey(String iData){
        bridge_hashkey = iData;
    }
    public String getbridge_hashkey() {
        return bridge_hashkey;
    }
    public void setbridge_mac(String iData){
        bridge_mac = iData;
    }
    public String getbridge_mac() {
        return bridge_mac;
    }
    public void setbridge_name(String iData){
        bridge_name = iData;
    }
    public String getbridge_name() {
        return bridge_name;
    }
    public void setble_mac(String iData){
        ble_mac = iData;
    }
    public String getble_mac() {
        return ble_mac;
    }
    public void setble_hashkey(String iData){
        ble_hashkey = iData;
    }
    public String getble_hashkey() {
        return ble_hashkey;
    }
    public void setsVersion(String iData){
        sVersion = iData;
    }
    public String getsVersion() {
        return sVersion;
    }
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

    public void setDeviceName1(String name) {
        SwitchName1 = name;
    }
    public String getDeviceName1() {
        return SwitchName1;
    }
    public void setDeviceName2(String name) {
        SwitchName2 = name;
    }
    public String getDeviceName2() {
        return SwitchName2;
    }
    public void setDeviceName3(String name) {
        SwitchName3 = name;
    }
    public String getDeviceName3() {
        return SwitchName3;
    }
    public void setDeviceQ(String deviceQ) {
        DeviceQ = deviceQ;
    }
    public String getDeviceQ() {
        return DeviceQ;
    }

    public void setDeviceType(int type) {   DeviceType = type; }
    public int getDeviceType() {   return DeviceType; }
    public void setDeviceLocal(int type) {   DeviceLocal = type; }
    public int getDeviceLocal() {   return DeviceLocal; }
    public void setDeviceSSID(String name) {DeviceSSID = name; }
    public String getDeviceSSID() {  return DeviceSSID; }
    public void setDeviceME(int data) {Device_Me = data; }
    public int getDeviceME() {  return Device_Me; }
}
