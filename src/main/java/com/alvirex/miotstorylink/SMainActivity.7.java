package com.alvirex.miotstorylink;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SMainActivity extends AppCompatActivity {

    Context mContext;

    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBtSheetFloatBridge;
    TextView TextViewS3toggleTitle;
    TextView TextViewS3ListDescription;
    ListView S3list;

    SwitchCompat S3toggleStart;
    AlertDialog dlgBLEBricgeConfig;

    String g_SW1SNO;
    String g_S3SNO;
    String g_S3DeviceQ;
    String g_S3DeviceName;
    String g_exportPW;
    private boolean g_bKeepRunning; //UDP IP송수신 동작 중 여부 설정위한 변수

    deviceListItem g_dListItems;

    private Dialog progressDot;

    private void showBottomBLEBridge(deviceListItem item) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        final View view = getLayoutInflater().inflate(R.layout.sheet_floating_bridge_config, null);

        S3list = view.findViewById(R.id.device_list);

        final TextView textViewS3toggle = (TextView) view.findViewById(R.id.textViewS3toggle);
        textViewS3toggle.setText(getString(R.string.NotUse));
        TextViewS3toggleTitle = view.findViewById(R.id.TextViewS3toggleTitle);
        TextViewS3ListDescription =  view.findViewById(R.id.description2);
        S3toggleStart = view.findViewById(R.id.S3toggleStart);

        S3toggleStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()) {
                    if (g_S3SNO.isEmpty()) {
                        TextViewS3toggleTitle.setText(getString(R.string.DeviceNoBridge));
                        TextViewS3toggleTitle.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                    }
                    else {
                        TextViewS3toggleTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                    textViewS3toggle.setText(getString(R.string.Use));
                    textViewS3toggle.setTextColor(getResources().getColor(R.color.colorControlActivated));
                }
                else {
                    g_S3SNO = "";
                    g_S3DeviceQ = "";
                    TextViewS3toggleTitle.setText(getString(R.string.DeviceNoBridge));
                    TextViewS3toggleTitle.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                    textViewS3toggle.setText(getString(R.string.NotUse));
                    textViewS3toggle.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                }
            }
        });

        ((View) view.findViewById(R.id.bt_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatBridge.dismiss();
            }
        });

        ((View) view.findViewById(R.id.submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (S3toggleStart.isChecked() && g_S3SNO.isEmpty()) {
                    showToastMSG("선택된 장치 없음",0,1);
                }
                else {
                    ContentValues contentValues = new ContentValues();
                    if (S3toggleStart.isChecked()) {
                        contentValues.put("device_local", 0);
                    } else {
                        contentValues.put("device_local", 1);
                    }

                    if (!g_S3SNO.isEmpty()) contentValues.put("bridge_s3_sno",Integer.parseInt(g_S3SNO));
                    contentValues.put("device_q",g_S3DeviceQ);
                    DatabaseHelper dbHelper = new DatabaseHelper(mContext);
                    String whereArgs = "id = " + g_SW1SNO;
                    dbHelper.db.update("iot", contentValues, whereArgs, null);
                    dbHelper.close();
                    mBtSheetFloatBridge.dismiss();
                    showList();
                }
            }
        });

        g_SW1SNO = item.getSno();
        g_S3SNO = Integer.toString(item.getbridge_s3_sno());
        g_S3DeviceQ = item.getDeviceQ();
        GetS3DeviceName();
        if (item.getDeviceLocal() == 0) {
            S3toggleStart.setChecked(true);
            if (g_S3DeviceName.isEmpty()) TextViewS3toggleTitle.setText(getString(R.string.DeviceNoBridge));
            else TextViewS3toggleTitle.setText(g_S3DeviceName);
            TextViewS3toggleTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        else {
            S3toggleStart.setChecked(false);
            TextViewS3toggleTitle.setText(getString(R.string.DeviceNoBridge));
            TextViewS3toggleTitle.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
            g_S3SNO = "";
            g_S3DeviceQ = "";
        }
        GetS3List();

        mBtSheetFloatBridge = new BottomSheetDialog(this);
        mBtSheetFloatBridge.setContentView(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatBridge.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        BottomSheetBehavior.from((View) view.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        mBtSheetFloatBridge.show();
        mBtSheetFloatBridge.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetFloatBridge = null;
            }
        });
    }

    void ShowBLEBridgeConfig(deviceListItem item) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.dlg_s3option, null);

        g_S3DeviceName = "";

        S3list = scrollView.findViewById(R.id.device_list);
        S3toggleStart = scrollView.findViewById(R.id.S3toggleStart);

        // 토글 버튼의 이벤트 리스너 등록
        S3toggleStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!buttonView.isChecked()){
                    // 스위치가 꺼짐
                    S3toggleStart.setText("");
                }
            }
        });

        g_SW1SNO = item.getSno();
        g_S3SNO = Integer.toString(item.getbridge_s3_sno());
        g_S3DeviceQ = item.getDeviceQ();
        GetS3DeviceName();
        S3Check_Toggle(item.getDeviceLocal());
        GetS3List();

        dlgBLEBricgeConfig = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog)
                .setTitle(getString(R.string.BLEGatewayConfig))
                .setIcon(R.drawable.ic_alarm_gray_24dp)
                .setView(scrollView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ContentValues contentValues = new ContentValues();
                        if (S3toggleStart.isChecked()) {
                            contentValues.put("device_local", 0);
                        } else {
                            contentValues.put("device_local", 1);
                        }
                        DatabaseHelper dbHelper = new DatabaseHelper(mContext);

                        if (!g_S3SNO.isEmpty()) contentValues.put("bridge_s3_sno",Integer.parseInt(g_S3SNO));
                        contentValues.put("device_q",g_S3DeviceQ);
                        String whereArgs = "id = " + g_SW1SNO;
                        dbHelper.db.update("iot", contentValues, whereArgs, null);
                        dbHelper.close();
                        dialog.dismiss();
                        showList();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        dlgBLEBricgeConfig.show();
    }


    void DeletePlugDevice(String sno) {
        String query = "DELETE FROM iot WHERE id = " + sno + " ;";
        DatabaseHelper sqliteHelper = new DatabaseHelper(mContext);
        sqliteHelper.executeQuery(query);
    }



    void DeleteS3Device(String sno, deviceListItem item) {
        String deviceQ = item.getDeviceQ();

        ContentValues contentValues = new ContentValues();
        contentValues.put("device_q", "");
        contentValues.put("device_local", 1);

        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
        String whereArgs = "device_q = ?";
        dbHelper.db.update("iot", contentValues, whereArgs, new String[]{deviceQ});

        String query = "DELETE FROM iot WHERE id = " + sno + " ;";
        DatabaseHelper sqliteHelper = new DatabaseHelper(mContext);
        sqliteHelper.executeQuery(query);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 888:
                if (resultCode == Activity.RESULT_OK) {
                    if(data.getStringExtra("result").equals("Completed"))
                    {
                        showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle),getString(R.string.dlgAddOKDevice),getString(R.string.msgRegCompleted),data.getStringExtra("device_name"),2,data.getIntExtra("device_local", 0));
                    }
                    else if(data.getStringExtra("result").equals("Registration Fail Select Wifi"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),getString(R.string.AddingDeviceSelect_deviceName3) + " " + getString(R.string.RegisterFailMsgWifi),getString(R.string.RegisterFailMsg2),false);
                    }
                    else
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),getString(R.string.AddingDeviceSelect_deviceName3) + " " + getString(R.string.comRegisterFail),getString(R.string.RegisterFailMsg2),false);
                    }
                }
                else {
                    if(data.getStringExtra("result").equals("Location permisssion")) {
                        Check_LocationPermissionBLE();
                    }
                    else {
                        showToastMSG(getString(R.string.registrationcancel), 0, 2);
                    }
                }
                break;
            case 890:
                if (resultCode == Activity.RESULT_OK) {
                    if(data.getStringExtra("result").equals("Completed"))
                    {
                        showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle),getString(R.string.dlgAddOKDevice),getString(R.string.msgRegCompleted),data.getStringExtra("device_name"),2,data.getIntExtra("device_local", 0));
                    }
                    else if(data.getStringExtra("result").equals("PasswordError"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail3),"",true);
                    }
                    else if(data.getStringExtra("result").equals("RegCommunicationError"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                    else if(data.getStringExtra("result").equals("DuplicationAddress"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail4),"",true);
                    }
                    else if(data.getStringExtra("result").equals("Insert Fail"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                    else
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                }
                else {
                    if(data.getStringExtra("result").equals("Location permisssion")) {
                        Check_LocationPermissionBLE();
                    }
                    else {
                        showToastMSG(getString(R.string.registrationcancel), 0, 2);
                    }
                }
                break;
            case 884:
                if (resultCode != Activity.RESULT_OK) {
                    if(data.getStringExtra("result").equals("Location permisssion")) {
                        Check_LocationPermissionBLE();
                    }
                    else {
                        showToastMSG(getString(R.string.BLENotSupport), 0, 2);
                    }
                }
                break;
            case 810:
                if (resultCode == Activity.RESULT_OK) {
                    if(data.getStringExtra("result").equals("Completed"))
                    {
                        showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle),getString(R.string.dlgAddOKDevice),getString(R.string.msgRegCompleted),data.getStringExtra("device_name"),1,data.getIntExtra("sw_count", 3));
                    }
                    else if(data.getStringExtra("result").equals("PasswordError"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail3),"",true);
                    }
                    else if(data.getStringExtra("result").equals("RegCommunicationError"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                    else if(data.getStringExtra("result").equals("DuplicationAddress"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail4),"",true);
                    }
                    else if(data.getStringExtra("result").equals("Insert Fail"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                    else
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                }
                else {
                    if(data.getStringExtra("result").equals("Location permisssion")) {
                        Check_LocationPermissionBLE();
                    }
                    else {
                        showToastMSG(getString(R.string.registrationcancel), 0, 2);
                    }
                }
                break;
            case 800:
                if (resultCode == Activity.RESULT_OK) {
                    if(data.getStringExtra("result").equals("Completed"))
                    {
                        showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle),getString(R.string.dlgAddOKDevice),getString(R.string.msgRegCompleted),data.getStringExtra("device_name"),1,data.getIntExtra("sw_count", 3));
                    }
                    else
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail),"",true);
                    }
                }
                else {
                    if(data.getStringExtra("result").equals("Location permisssion")) {
                        Check_LocationPermissionBLE();
                    }
                    else {
                        showToastMSG(getString(R.string.registrationcancel), 0, 2);
                    }
                }
                break;
            default:
                break;
        }
        progressDot.hide();
        showList();
    }


    private class ServerUDPSocketTask extends AsyncTask<String, Integer, Integer> {
        DatagramSocket serverSocket;
        String LMsg;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            showRetMSG(LMsg);
        }

        @Override
        protected Integer doInBackground(String... params) {
            boolean RetData;
            try {
                g_bKeepRunning = true;
                serverSocket = new DatagramSocket(6605, InetAddress.getByName("0.0.0.0"));
                serverSocket.setBroadcast(true);
                byte[] message = new byte[1024];
                serverSocket.setSoTimeout(2000);
                DatagramPacket packet = new DatagramPacket(message, message.length);
                LMsg = "Start";
                while(g_bKeepRunning) {
                    RetData = false;
                    try
                    {
                        serverSocket.receive(packet);
                        RetData = true;
                    }
                    catch (java.net.SocketTimeoutException e)
                    {
                        System.out.println("Timeout reached!!! " + e);
                    }
                    if(isCancelled() ){
                        LMsg = "Stop";
                        break;
                    }

                    if(RetData) {
                        byte[] recBuf = packet.getData();
                        String msg = new String(packet.getData());
                        System.out.println("RECEIVED: " + packet.getLength() + " bytes");
                        InetAddress address = packet.getAddress();
                        int port = packet.getPort();

                        //디바이스명 회신
                        if(recBuf[0] == (byte)(27) && recBuf[1] == (byte)(238) && recBuf[2] == (byte)(0) && recBuf[3] == (byte)(0))  { // 명칭 회신
                            String returnMsg  = g_dListItems.getDeviceName();
                            byte[] sendBuf = returnMsg.getBytes();
                            DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, address, port);
                            serverSocket.send(sendPacket);
                            LMsg = msg;
                        }
                        else if(recBuf[0] == (byte)(27) && recBuf[1] == (byte)(239) && recBuf[2] == (byte)(0) && recBuf[3] == (byte)(0))  { // 비밀번호 비교
                            String PW1,PW2,PW3,PW4,rPW;
                            PW1 = String.valueOf(Character.toChars(recBuf[4]));
                            PW2 = String.valueOf(Character.toChars(recBuf[5]));
                            PW3 = String.valueOf(Character.toChars(recBuf[6]));
                            PW4 = String.valueOf(Character.toChars(recBuf[7]));
                            rPW = PW1.trim() + PW2.trim() + PW3.trim() + PW4.trim();

                            String returnMsg;
                            if(g_exportPW.equals(rPW) ) {
                                returnMsg  = "OK,";
                                returnMsg += g_dListItems.getDeviceName().trim() + "," + g_dListItems.getDeviceSSID().trim()+ "," + g_dListItems.getDeviceQ().trim()+ "," + String.valueOf(g_dListItems.getDeviceType()).trim()+ ","  + String.valueOf(g_dListItems.getDeviceLocal()).trim()  ;
                            }
                            else {
                                returnMsg = "ERRPW,";
                            }
                            byte[] sendBuf = returnMsg.getBytes();
                            DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, address, port);
                            serverSocket.send(sendPacket);
                        }
                        else {
                            int temp1, temp2, temp3, temp4;
                            temp1 = (int)(recBuf[0] & 0x000000ff);
                            temp2 = (int)(recBuf[1] & 0x000000ff);
                            temp3 = (int)(recBuf[2] & 0x000000ff);
                            temp4 = (int)(recBuf[3] & 0x000000ff);
                            LMsg = "FAIL," + String.valueOf(temp1) + "," + String.valueOf(temp2) + String.valueOf(temp3) + ","  + String.valueOf(temp4) ;
                            byte[] sendBuf = LMsg.getBytes();
                            DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, address, port);
                            serverSocket.send(sendPacket);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if(serverSocket != null){
                serverSocket.close();
            }
            return 0;
        }
        public void kill(){
            g_bKeepRunning = false;
            LMsg = "Start Kill";
        }
    }

}
