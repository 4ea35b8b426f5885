/*
 * Lets the user view, add, edit and delete a device's timer entries, which are kept as one
 * comma-separated string in the stime column of the timeiot row keyed by the device number; each
 * entry reads mode/weekBits/0:HH:MM/0:HH:MM. onResume loads that string, inserting an empty row if
 * none exists, picks MQTT or local UDP broadcast from the device_local extra, and showList parses
 * the string into timesList for the ListView. Add, modify and delete rebuild g_sTimes and call
 * send with SETTIS plus mac. The worker task's reply is handled on the UI thread in
 * onProgressUpdate, which either writes g_sTimes to the database and makes it the new
 * g_sBackupTimes or copies the backup back. AlertDialogError's confirm button finishes the
 * activity.
 */
package com.alvirex.miotstorylink;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alvirex.miotstorylink.SAP_S1.TimeListItem;
import com.alvirex.miotstorylink.util.Utils;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;

public class TimeS extends AppCompatActivity {
    public final static int REQUEST_CODE = 998;

    private final String TAG = "TimeS";
    /**
     * Local transport. It broadcasts the command as one UDP datagram on the Wi-Fi subnet and tries
     * up to three times in doInBackground. It then hands the outcome to onProgressUpdate on the UI
     * thread, where the schedule is committed or rolled back.
     */
    private class LocalModeSendSocketTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Outcome flag. doInBackground presets it to ERROR, and SendSocket changes it to OK only
         * after a reply has been received.
         */
        private String LMsg;
        /**
         * Holds the outgoing command until a reply arrives; SendSocket then overwrites it with the
         * reply text, which onProgressUpdate parses.
         */
        private String sMSG;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Waits 300 ms on the UI thread before closing the wait dialog; the progress value
            // passed in is never read.
            SystemClock.sleep(300);
            WaitProgDialog.dismiss();
            // The reply is processed only when Utils.uSplugConnectWiFi returns 1 for the device
            // SSID. Any other result shows an error dialog, whose confirm button ends the
            // activity.
            if (Utils.uSplugConnectWiFi(mContext,"L",g_device_ssid,false,1) !=1)
                AlertDialogError(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3_2), "");
            else {
                // No reply after every attempt: the last confirmed schedule is put back and
                // redrawn. The failure snackbar appears only for sends made with iBack 0, and the
                // flag is cleared either way.
                if (LMsg.indexOf("ERROR")>=0) {
                    g_sTimes = g_sBackupTimes;
                    showList();
                    if (g_status_sent == 0) showSnackBarMSG(getString(R.string.MsgTimesUpdateFail));
                    g_status_sent = 0;
                } else if (LMsg.indexOf("OK")>=0) {
                    g_status_sent = 0;
                    if (sMSG.contains("RET")) {
                        String[] array = sMSG.split("=");
                    } else if (sMSG.contains("TIS")) {
                        String[] array = sMSG.split("=");
                        if (array.length == 2) {
                            String S1 = array[1].trim();
                            String S2 = g_sTimes.trim();
                            if (S1.equals(S2)) {
                                g_sBackupTimes = g_sTimes;
                                final ContentValues Dvalues = new ContentValues();
                                Dvalues.put("stime", g_sTimes);
                                showSnackBarMSG(getString(R.string.MsgTimesUpdateOk));
                                String query = "main_id = ?";
                                mdbh.db.update("timeiot", Dvalues, query, new String[]{g_sSNo});
                                showList();
                            } else {
                                showSnackBarMSG(getString(R.string.MsgTimesUpdateFail));
                                g_sTimes = g_sBackupTimes;
                                showList();
                            }
                        }
                    } else {
                        g_sTimes = g_sBackupTimes; /////////알람 설정값 그대로
                        if (sMSG.contains("FAILPW"))
                            AlertDialogError(getString(R.string.ErrorSettingTitle), getString(R.string.deviceOther), "");
                        else
                            AlertDialogError(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3), "");
                    }
                }
            }
        }

        /**
         * One attempt: returns 1 once a reply is received and 0 on any exception, including the
         * receive timeout. The datagram is an 8-byte fixed header followed by the payload. The
         * payload holds the current time in the device zone (19 chars), the trimmed command padded
         * with spaces to 32 chars, the trimmed device_q value padded to 63 chars, and then
         * g_sTimes.
         */
        protected Integer SendSocket(String pMSG) {
            int ret;
            DatagramSocket socket;
            try {
                InetAddress serverAddr = getBroadcastAddress();
                socket = new DatagramSocket();
                int intSize = 1024;
                byte[] tempArr = new byte[intSize];

                ret = 1;
                // The timestamp is formatted in g_sTimez, the zone read from the database or its
                // Asia/Seoul default, not in the phone's own zone.
                long now=System.currentTimeMillis();
                java.sql.Date date = new java.sql.Date(now);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone tz = TimeZone.getTimeZone(g_sTimez);
                sdfNow.setTimeZone(tz);
                String strNow = sdfNow.format(date);
                for (int i = 0; i < intSize; i++)
                    tempArr[i] = 0;
                byte buf[] = tempArr;
                buf[0] = 0x1B;
                buf[1] = (byte)0xF2;
                buf[2] =0x00;
                buf[3] = 0x00;
                buf[4] = 0x54;
                buf[5] = 0x49;
                buf[6] = 0x4D;
                buf[7] = 0x45;

                String strCMSG = pMSG.trim();
                String strPW = g_device_q.trim();
                // Pad adds 32 minus the length in spaces. An 18-char command gets 14 spaces, so
                // the password field starts at payload offset 19 + 32 = 51 and the times at 51 +
                // 63 = 114, which is buffer byte 122. A command of 32 chars or more gets no
                // padding and shifts every later field.
                String strSendData = strNow +Pad(strCMSG,32 -strCMSG.length())+Pad(strPW,63 -strPW.length())+ g_sTimes;
                // Copies the payload in after the 8-byte header. The count is the string's char
                // length, which matches its byte length only for single-byte characters. A payload
                // over 1016 bytes makes arraycopy throw, and the catch counts that as a failed
                // attempt.
                System.arraycopy(strSendData.getBytes(), 0, buf, 8, strSendData.length());
                // The packet length is the header plus payload.
                DatagramPacket packet = new DatagramPacket(buf, strSendData.length()+8, serverAddr, SERVERPORT);
                socket.setSoTimeout(10000); // 10000ms 기다림..
                socket.send(packet);
                // tempArr and buf are the same array. Zeroing it here leaves every byte after the
                // reply at 0 when the reply is decoded.
                for (int i = 0; i < intSize; i++)
                    tempArr[i] = 0;

                socket.receive(packet); // 소켓에서 데이터를 받아온다.
                tempArr = packet.getData();

                // Decodes all 1024 bytes, not just the received length. The trailing zero bytes
                // become NUL characters, which the later trim calls remove.
                sMSG = new String(tempArr, 0, tempArr.length);
                LMsg = "OK";
                socket.close();
            } catch (SocketException e) {
                ret = 0;
                e.printStackTrace();
            } catch (Exception e) {
                ret = 0;
                e.printStackTrace();
            }
            return ret;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected Integer doInBackground(String... msg) {
            // Makes up to three SendSocket attempts and stops at the first that returns 1.
            // publishProgress then runs the result handling on the UI thread; the value 99 is
            // ignored.
            sMSG = msg[0];
            int ret = 0;
            LMsg = "ERROR";
            for(int i = 0;i<3;i++) {
                ret = SendSocket(sMSG);
                if (ret == 1) break;
            }
            publishProgress(99);
            return (ret);
        }
    }

    /**
     * MQTT transport. It publishes the command to sDestination, waits for an answer on the topic
     * named by mac, and lets onProgressUpdate commit or restore the schedule.
     */
    private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer> {
        private String sMSG;
        private String LMsg;
        /**
         * Text for the error dialog: ErrorSend by default, or Check_Internet when the broker
         * connection cannot be made.
         */
        private String ErrMSG;
        /**
         * Reply payload set by sendTask; it is read only when LMsg is OK.
         */
        private String returnMSG;
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            WaitProgDialog.dismiss();
            // Here the part after TIS= is a status rather than an echo. If it contains OK,
            // g_sTimes goes to the database and becomes the backup; anything else restores the
            // backup. The list is redrawn after every OK outcome.
            if (LMsg.indexOf("OK")>=0) {
                g_status_sent = 0;
                if (returnMSG.contains("RET")) {
                    String[] array = returnMSG.split("=");
                } else if (returnMSG.contains("TIS")) {
                    String[] array = returnMSG.split("=");
                    if (array.length == 2) {
                        String S1 = array[1].trim();
                        String S2 = g_sTimes.trim();
                        if (S1.contains("OK")) {
                            showSnackBarMSG(getString(R.string.MsgTimesUpdateOk));
                            final ContentValues Dvalues = new ContentValues();
                            Dvalues.put("stime", g_sTimes);
                            String query = "main_id = ?";
                            mdbh.db.update("timeiot", Dvalues, query, new String[]{g_sSNo});
                            g_sBackupTimes = g_sTimes;

                        } else {
                            g_sTimes = g_sBackupTimes;
                        }
                    }
                }
                showList();
            }
            // After a failed send the dialog shows ErrMSG. On the -1 path doInBackground has
            // already restored g_sTimes. After four failures that return 0, g_sTimes keeps the
            // edit, and the dialog's confirm button ends the activity.
            if (LMsg.indexOf("ERROR")>=0) {
                if (g_status_sent == 0) {
                }
                AlertDialogError(getString(R.string.ErrorSettingTitle), ErrMSG, "");
                g_status_sent = 0;
            }
        }
        /**
         * Returns -1 when the connection is down and connect fails, 1 once a reply payload has
         * been read, and 0 when any step throws. The message is the trimmed command plus the
         * current schedule for SETTIS, the command plus a timestamp in g_sTimez for STATUS, or the
         * command alone.
         */
        private int sendTask(String msg) {
            int ret=0;
            if(!connection.isConnected()) {
                if(connect()==0) {
                    return -1;
                }
            }
            sDestination = sDestination.trim();
            if (msg.contains("SETTIS")) {
                sMessage =msg.trim()+ g_sTimes.trim();
            } else if (msg.contains("STATUS")) {
                long now=System.currentTimeMillis();
                java.sql.Date date = new java.sql.Date(now);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone tz = TimeZone.getTimeZone(g_sTimez);
                sdfNow.setTimeZone(tz);
                String strNow = sdfNow.format(date);
                sMessage =msg.trim() + strNow;
            } else {
                sMessage = msg.trim();
            }
            // Subscribes to the topic named by mac. The first receive discards at most one message
            // arriving within 1 s, so it is not taken for the reply that is read after the
            // publish.
            org.fusesource.mqtt.client.Topic[] ClientTopics = {
                    new org.fusesource.mqtt.client.Topic(Buffer.utf8(mac), org.fusesource.mqtt.client.QoS.AT_MOST_ONCE)
            };
            try {
                connection.subscribe(ClientTopics);
                connection.receive(1000, TimeUnit.MILLISECONDS);

                connection.publish(sDestination, sMessage.getBytes(), org.fusesource.mqtt.client.QoS.AT_MOST_ONCE, false);
                org.fusesource.mqtt.client.Message message1 = connection.receive(5000, TimeUnit.MILLISECONDS);
                // If no message arrived within 5 s, message1 is null and this line throws, so the
                // catch makes the attempt return 0.
                byte[] payload = message1.getPayload();
                String messagePayLoad = new String(payload);
                message1.ack();
                connection.unsubscribe(new String[]{sDestination});
                returnMSG = messagePayLoad;
                ret = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return(ret);
        }

        @Override
        protected Integer doInBackground(String... msg) {
            // The do-while with i <= 3 allows up to four attempts (i = 0, 1, 2, 3). A -1 from
            // sendTask stops the loop at once and restores the backup schedule here, on the worker
            // thread; a 1 marks success.
            sMSG = msg[0];
            int i = 0;
            int ret;
            LMsg = "ERROR";
            ErrMSG = getString(R.string.ErrorSend);
            do {
                ret = sendTask(sMSG);
                if(ret==-1) {
                    LMsg = "ERROR";
                    ErrMSG = getString(R.string.Check_Internet);
                    g_sTimes = g_sBackupTimes;
                    break;
                }
                if(ret==1) {
                    LMsg = "OK";
                    break;
                }
                i++;
            } while (i <= 3);
            publishProgress(99);
            return (ret);
        }
    }

    /**
     * Watchdog that wakes every 8 s. When it reads g_ConnectCheck as 0 it stops and shows a
     * connection error on the UI thread. initMQTT sets that value to 0, and an interrupt during
     * the sleep only logs and keeps looping.
     */
    class ConnectTask extends AsyncTask<String,Integer, Integer> {
        @Override
        protected Integer doInBackground(String... arg0) {
            while(!isCancelled()) {
                try {
                    Thread.sleep(8000);
                    if(g_ConnectCheck == 0) {
                        publishProgress(1);
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            WaitProgDialog.dismiss();
            AlertDialogError(getString(R.string.ErrorSettingTitle), getString(R.string.ErrorConnect), "");
        }
    }

    private CoordinatorLayout coordinatorScheduleUI;
    /**
     * Non-cancelable wait dialog built once in onCreate. Each send shows it and each task's
     * onProgressUpdate dismisses it.
     */
    AlertDialog WaitProgDialog;
    TextView tvProgressMsg;
    ConnectTask connecttask;
    private ProgressDialog progressDialog = null;

    /**
     * Static so that the static getBroadcastAddress can reach wifi; every new instance reassigns
     * both.
     */
    static Context mContext;
    static WifiManager wifi;
    int g_iMe;
    private Integer g_ConnectCheck;
    BlockingConnection connection = null;
    MQTT mqtt = null;
    /**
     * Set to 1 while a send started with iBack 1 is pending, 0 otherwise. In local mode the
     * failure snackbar appears only when it is 0, and both tasks reset it after handling a reply.
     */
    int g_status_sent = 0;
    String sAddress = null;
    String sUserName = null;
    String sPassword = null;
    /**
     * MQTT topic the commands are published to, copied from device_q.
     */
    String sDestination = null;
    String sMessage = null;
    String sPlugVersion = null;
    int isLocal = 0;    // 서버 전송모드  0: MQTT ,  1: Local
    /**
     * Set from Utils.strMAC in MQTT mode. It names the reply topic, prefixes the client id and is
     * appended to each SETTIS command.
     */
    public String mac;

    String g_sno;
    /**
     * main_id of the timeiot row that every database update targets.
     */
    String g_sSNo;
    /**
     * Working schedule string in the entry format above. It may hold an edit that the device has
     * not confirmed yet.
     */
    String g_sTimes;
    /**
     * Last schedule loaded from or confirmed to the database; failed sends copy it back into
     * g_sTimes.
     */
    String g_sBackupTimes;
    String g_sTimez;
    String g_device_name;
    /**
     * Used as the password field in local packets and as the MQTT topic.
     */
    String g_device_q;
    String g_device_local;
    String g_device_ssid;
    String sCWiFiSSID;
    DatabaseHelper mdbh;

    Button device_back;
    Button newTimeset;
    TextView TextViewTime;
    TextView textViewTI;
    TextView TextViewStart;
    TextView TextViewClose;
    TextView TextViewCloseTime;
    TextView TextViewCloseTimeUse;
    TextView TextViewStartTime;
    TextView TextViewStartTimeUse;
    TextView TextViewTimesOperation;
    TextView TextViewTimesBackground_comment;
    TextView TextViewWeek;
    LinearLayout LYTime;
    LinearLayout LYClose;
    LinearLayout LYStart;

    public static final int SERVERPORT = 7150;

    /**
     * Day bits from Sunday (W0) to Saturday (W6), tied to the checkboxes in showTimeConfigDLG;
     * UseStart and UseClose share the same week integer. For example, Monday and Wednesday with
     * both times enabled gives 0x02 + 0x08 + 0x80 + 0x100 = 394.
     */
    public static final int W0 = 0x01;
    public static final int W1 = 0x02;
    public static final int W2 = 0x04;
    public static final int W3 = 0x08;
    public static final int W4 = 0x10;
    public static final int W5 = 0x20;
    public static final int W6 = 0x40;
    public static final int UseStart = 0x80;
    public static final int UseClose = 0x100;

    int setHours;
    int setMinute;
    ListView list;
    ArrayList<TimeListItem> timesList;
    String[] arraySTime;

    AppCompatRadioButton RadioBRelay;
    AppCompatRadioButton RadioBMood;
    AppCompatCheckBox btnSun;
    AppCompatCheckBox btnMon;
    AppCompatCheckBox btnTue;
    AppCompatCheckBox btnWed;
    AppCompatCheckBox btnThu;
    AppCompatCheckBox btnFri;
    AppCompatCheckBox btnSat;
    SwitchCompat toggleStart;
    SwitchCompat toggleClose;
    /**
     * 0 when the start-time picker is opened and 1 for the close time; it selects the picker
     * dialog's title and icon.
     */
    int iStartClose = 0;
    /**
     * 0 means Relay and 1 means Mood in the dialog. The stored mode is inverted, so Relay is
     * written as 1 and Mood as 0.
     */
    int iSwitchMood = 0;
    /**
     * 1 enables the start or close time; Check_Toggle copies these values into the switches.
     */
    int iStartToggle = 1;
    int iCloseToggle = 1;
    /**
     * Each holds its day bit or 0; adding them to the toggle bits gives the stored week value.
     */
    int  iw0, iw1 ,iw2 ,iw3 ,iw4 ,iw5 ,iw6;

    /**
     * Entry count computed by showList; the add button refuses to add at 10 or more.
     */
    int g_ListCount;
    AlertDialog dlgTimeConfig;
    AlertDialog dlgOption;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is this activity; the dialogs and Utils calls use it.
        mContext = this;
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_times);
        coordinatorScheduleUI = (CoordinatorLayout) findViewById (R.id.coordinatorLayoutActivityTimes);
        Intent i = getIntent();
        g_sno = i.getStringExtra("sno");
        g_device_name = i.getStringExtra("device_name");
        g_device_q = i.getStringExtra("device_q");
        g_device_local = i.getStringExtra("device_local");
        g_device_ssid = i.getStringExtra("device_ssid");
        sCWiFiSSID =  i.getStringExtra("sCWiFiSSID");
        String sMe = i.getStringExtra("iMe");
        // The iMe extra must be a numeric string; Integer.valueOf throws otherwise.
        g_iMe = Integer.valueOf(sMe);

        TextViewTimesBackground_comment = (TextView) findViewById(R.id.timesBackground_comment);
        setTitle(g_device_name);
        LayoutInflater mProgressinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView progressDialogSV = (ScrollView)mProgressinflater.inflate(R.layout.dlg_progressdialog, null);
        tvProgressMsg = (TextView)progressDialogSV.findViewById(R.id.textViewProgressDialog);
        tvProgressMsg.setText(getString(R.string.dlgSettingSplug));
        AlertDialog.Builder LocalprogDialogBuilder = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog);
        LocalprogDialogBuilder.setTitle(R.string.waitmsg);
        LocalprogDialogBuilder.setIcon(R.drawable.ic_hourglass_empty_gray_24dp);
        LocalprogDialogBuilder.setView(progressDialogSV);
        LocalprogDialogBuilder.setCancelable(false);
        // Built once and reused. MQTTsend and Localsend change its message TextView before each
        // show.
        WaitProgDialog = LocalprogDialogBuilder.create();

        list = (ListView)findViewById(R.id.times_list);
        FloatingActionButton fab_time = (FloatingActionButton) findViewById(R.id.fab_time);
        fab_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New entries are capped at 10; a pos of -1 marks the dialog as adding a new
                // entry.
                if(g_ListCount >= 10 ) {
                    Utils.uShowSnackBarMSG(view, getString(R.string.CannotAddTime), 3000, true);
                } else {
                    showTimeConfigDLG(g_device_name, 1, -1);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onResume()	{
        super.onResume();
        // A new DatabaseHelper is created on every resume, so the list is reloaded from the stored
        // row each time the screen returns.
        mdbh = new DatabaseHelper(mContext);
        // sqlEscapeString quotes the device number as an SQL string literal.
        String query = "SELECT * FROM timeiot where main_id =" + DatabaseUtils.sqlEscapeString(g_sno);
        g_sTimez = "";
        Cursor c1 = mdbh.selectQuery(query);
        if(c1!=null && c1.getCount() != 0) {
            if (c1.moveToFirst()) {
                g_sSNo = c1.getString(c1.getColumnIndex("main_id"));
                g_sTimes = c1.getString(c1.getColumnIndex("stime"));
                g_sTimez = c1.getString(c1.getColumnIndex("timez"));
                if(g_sTimes==null) g_sTimes = "";
                if(g_sTimez==null) g_sTimez = "";
            }
        } else {
            // No row exists for this device, so one is inserted with an empty schedule; timez
            // stays empty and takes the default below.
            final ContentValues values = new ContentValues();
            values.put("main_id", g_sno);
            values.put("stime", "");
            mdbh.insertNewTimeTable(values);
            g_sSNo = g_sno;
            g_sTimes = "";
        }
        c1.close();
        // An empty zone name falls back to Asia/Seoul before any send uses it.
        if(g_sTimez.isEmpty()) g_sTimez = "Asia/Seoul";
        // The loaded value is the baseline that failed sends roll back to.
        g_sBackupTimes = g_sTimes;

        wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // A device_local of "0" selects MQTT with broker settings from Utils; any other value
        // selects local UDP mode.
        if(g_device_local.equals("0")) {
            isLocal = 0;
            mac = Utils.strMAC;
            sAddress = Utils.g_mqttip;
            sUserName = Utils.g_mqttuid;
            sPassword = Utils.g_mqttupw;
            sDestination = g_device_q;
            // initMQTT only prepares the connection; sendTask connects on first use.
            initMQTT();
        } else {
            isLocal = 1;
            LocalAPConnect();
        }
        showList();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // In MQTT mode this disconnects if connected. In local mode it calls
        // Utils.uSplugConnectWiFi with the saved sCWiFiSSID.
        if(isLocal == 0) {
            if ((connection != null) && (connection.isConnected()))
                disconnect();
        } else {
            Utils.uSplugConnectWiFi(mContext,"",sCWiFiSSID,true,1);
        }
    }

    /**
     * Drops the MQTT client; the next onResume builds a new client and connection in initMQTT.
     */
    private void disconnect() {
        try {
            if (connection.isConnected()) connection.disconnect();
            mqtt = null;
        } catch(Exception e) {
            Log.e(TAG,"Exception " +e);
        }
    }

    /**
     * Builds the client with mac plus Utils.getTime() as its id, sets the broker host, and sets
     * credentials only when they are non-empty. A bad host URI is logged and the connection is
     * still created. Connect attempts are capped at 5.
     */
    private void initMQTT() {
        g_ConnectCheck = 0;
        mqtt = new MQTT();
        mqtt.setClientId(mac+Utils.getTime());
        try{
            mqtt.setHost(sAddress);
            Log.d(TAG,"Address set: " +sAddress);
        }catch(URISyntaxException urise){
            Log.e(TAG,"URISyntaxException connecting to " +sAddress +" - " +urise);
        }

        if ((sUserName != null) && !sUserName.equals("")){
            mqtt.setUserName(sUserName);
            Log.d(TAG,"UserName set: [" +sUserName +"]");
        }
        if ((sPassword != null) && !sPassword.equals("")){
            mqtt.setPassword(sPassword);
            Log.d(TAG,"Password set");
        }
        mqtt.setConnectAttemptsMax(5l);
        connection =mqtt.blockingConnection();
    }

    /**
     * Blocking connect run on the task's worker thread; returns 1 on success and 0 on any
     * exception.
     */
    private int connect() {
        int ret = 0;
        try {
            connection.connect();
            ret = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(ret);
    }
    /**
     * With iBack 1 the send shows the dlgFindSplug text and sets g_status_sent to 1; otherwise it
     * is a settings send. The wait dialog is shown before the task starts, and onProgressUpdate
     * closes it.
     */
    private void MQTTsend(String msg,int iBack) {
        if(iBack ==1) {
            g_status_sent = 1;
            tvProgressMsg.setText(getString(R.string.dlgFindSplug));
        } else {
            g_status_sent = 0;
            tvProgressMsg.setText(getString(R.string.dlgSettingSplug));
        }
        WaitProgDialog.show();
        MQTTSendSocketTask tt = new MQTTSendSocketTask();
        // From API 11, executeOnExecutor runs the task on the thread pool instead of the serial
        // default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        else
            tt.execute(msg);
    }
    /**
     * Routes by isLocal, which onResume fixes.
     */
    private void send(String msg,int iBack) {
        if(isLocal == 1) {
            Localsend(msg,iBack);
        } else {
            MQTTsend(msg,iBack);
        }
    }
    void showRetMSG(String s) {
        Utils.uShowRetMSG(mContext,s);
    }
    void showSnackBarMSG(String s) {
        Utils.uShowSnackBarMSG(coordinatorScheduleUI, s, 3000,true);
    }

    /**
     * Confirmation dialog. OK deletes entry pos and redraws at once, so the list shows the pending
     * schedule until the reply commits or restores it.
     */
    private void AlertDialogDelete2(String title, String comment, String comment2, final int pos) {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView DialogSV = (ScrollView)mInflater.inflate(R.layout.dlg_delete, null);
        TextView CommentMsg = (TextView)DialogSV.findViewById(R.id.textViewDeleteMsg);
        CommentMsg.setText(comment);
        TextView CommentMsg2 = (TextView)DialogSV.findViewById(R.id.textViewDeleteMsg2);
        CommentMsg2.setText(comment2);
        AlertDialog.Builder dg = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog);
        dg.setTitle(title);
        dg.setIcon(R.drawable.ic_error_outline_red_24dp);
        dg.setView(DialogSV);
        dg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        dg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                DeleteTimeS(pos);
                showList();
            }
        });
        dg.show();
    }

    /**
     * Saves the current string as the backup, then rebuilds g_sTimes from timesList without entry
     * pos. j counts the entries already written, so the first kept entry gets no leading comma
     * even when pos is 0: entries A, B, C with pos 0 yield B,C. Deleting the only entry leaves an
     * empty string.
     */
    void DeleteTimeS(int pos) {
        TimeListItem timesListItem = new TimeListItem();
        g_sBackupTimes = g_sTimes;
        g_sTimes = "";
        for(int i=0,j=0;i<timesList.size();i++) {
            if(i!=pos) {
                String newStr;
                timesListItem = timesList.get(i);
                if(j==0)
                    newStr = String.format("%d/%d/0:%s/0:%s", timesListItem.getSM(),timesListItem.getWeek(), timesListItem.getsSart_time(),timesListItem.getsClose_time());
                else
                    newStr = String.format(",%d/%d/0:%s/0:%s", timesListItem.getSM(),timesListItem.getWeek(), timesListItem.getsSart_time(),timesListItem.getsClose_time());
                g_sTimes = g_sTimes.trim()+newStr;
                j++;
            }
        }
        send("SETTIS"+mac,0);
    }
    /**
     * Writes g_sTimes to the stime column without sending anything to the device.
     */
    private void Update_StartTime() {
        final ContentValues values = new ContentValues();
        values.put("stime", g_sTimes);
        String query = "main_id = ?";
        mdbh.db.update("timeiot", values, query, new String[]{g_sSNo});
    }

    /**
     * Mirrors the iw fields onto the checkboxes. The listeners are already attached, so any change
     * this causes writes the same iw value back.
     */
    private void Check_WEEK() {
        btnSun.setChecked(iw0 !=0);
        btnMon.setChecked(iw1 !=0);
        btnTue.setChecked(iw2 !=0);
        btnWed.setChecked(iw3 !=0);
        btnThu.setChecked(iw4 !=0);
        btnFri.setChecked(iw5 !=0);
        btnSat.setChecked(iw6 !=0);
    }
    private void Check_SM() {
        if(iSwitchMood ==0) {
            RadioBRelay.setChecked(true);
            RadioBMood.setChecked(false);
        } else {
            RadioBRelay.setChecked(false);
            RadioBMood.setChecked(true);
        }
    }

    private void Check_Toggle() {
        if(iStartToggle==1) {
            toggleStart.setChecked(true);
            TextViewStartTimeUse.setText(getString(R.string.Use));
            TextViewStartTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
        } else {
            toggleStart.setChecked(false);
            TextViewStartTimeUse.setText(getString(R.string.NotUse));
            TextViewStartTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
        }

        if(iCloseToggle ==1) {
            toggleClose.setChecked(true);
            TextViewCloseTimeUse.setText(getString(R.string.Use));
            TextViewCloseTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
        } else {
            toggleClose.setChecked(false);
            TextViewCloseTimeUse.setText(getString(R.string.NotUse));
            TextViewCloseTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
        }
    }

    /**
     * Defaults for a new entry: all seven days, Relay, and both start and close enabled.
     */
    private void IninData() {
        iw0 = W0;
        iw1 = W1;
        iw2 = W2;
        iw3 = W3;
        iw4 = W4;
        iw5 = W5;
        iw6 = W6;

        iStartClose = 0;
        iSwitchMood = 0;
        iStartToggle = 1;
        iCloseToggle = 1;
    }

    /**
     * 24-hour picker seeded with Hours and Minutes. OK writes the picker's time into Target as
     * HH:MM, and Cancel leaves Target unchanged. setHours and setMinute track the picker, but OK
     * reads the picker directly.
     */
    private void  AlertDialogTimePicker(int isStartClose,int Hours,int Minutes, TextView Target) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ScrollView dialogView = (ScrollView)inflater.inflate(R.layout.dlg_timepickerdialog, null);
        setHours = Hours;
        setMinute = Minutes;
        TimePicker timePickerDlg = (TimePicker)dialogView.findViewById(R.id.timePickerDialog);
        timePickerDlg.setIs24HourView(true);
        timePickerDlg.setCurrentHour(Hours);
        timePickerDlg.setCurrentMinute(Minutes);
        timePickerDlg.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i1) {
                setHours = i;
                setMinute = i1;
            }
        });
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog);
        alertDialogBuilder.setView(dialogView);
        if(isStartClose== 0) {
            alertDialogBuilder.setTitle(getString(R.string.StartTimeConfig));
            alertDialogBuilder.setIcon(R.drawable.ic_alarm_on_black_t30_24dp);
        } else {
            alertDialogBuilder.setTitle(getString(R.string.CloseTimeConfig));
            alertDialogBuilder.setIcon(R.drawable.ic_alarm_off_black_t30_24dp);
        }
        alertDialogBuilder
                .setPositiveButton(R.string.setok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        Target.setText(String.format("%02d:%02d",timePickerDlg.getCurrentHour(),timePickerDlg.getCurrentMinute()));
                    }
                })
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0,int arg1) {
                        arg0.dismiss();
                    }
                });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * newD 1 opens an add dialog; newD 0 loads entry pos from timesList for editing, and T is not
     * read. The inflated views are stored in fields, which Add_NewTimeS and ModifyTimeS read when
     * OK is pressed.
     */
    private void  showTimeConfigDLG(String T, final int newD, final int pos) {
        String sButtonText;
        int curHours;
        int curMinute;

        int timeValue;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView LName = (ScrollView)inflater.inflate(R.layout.dlg_timeconfig, null);
        final TimePicker timePicker = (TimePicker)LName.findViewById(R.id.timePickerConfig);
        timePicker.setIs24HourView(true);
        LYStart = (LinearLayout)LName.findViewById(R.id.LYStart);
        LYStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Parses the HH:MM text back into numbers to seed the picker, so that text must
                // keep this form.
                iStartClose = 0;
                String Strtime = TextViewStartTime.getText().toString();
                String[] array = Strtime.split(":");
                int iH = Integer.parseInt(array[0]);
                int iM = Integer.parseInt(array[1]);
                AlertDialogTimePicker(iStartClose,iH,iM,TextViewStartTime);
            }
        });
        LYClose = (LinearLayout)LName.findViewById(R.id.LYClose);
        LYClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                iStartClose = 1;
                String Strtime = TextViewCloseTime.getText().toString();
                String[] array = Strtime.split(":");
                int iH = Integer.parseInt(array[0]);
                int iM = Integer.parseInt(array[1]);
                AlertDialogTimePicker(iStartClose,iH,iM,TextViewCloseTime);
            }
        });
        LYTime = (LinearLayout)LName.findViewById(R.id.LYTime);
        LYTime.setVisibility(View.GONE);
        RadioBRelay = (AppCompatRadioButton)LName.findViewById(R.id.radioRelay);
        RadioBRelay.setText(getString(R.string.Relay));
        RadioBRelay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                iSwitchMood = 0;
                Check_SM();
            }
        });
        RadioBMood = (AppCompatRadioButton)LName.findViewById(R.id.radioMood);
        RadioBMood.setText(R.string.Mood);
        RadioBMood.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                iSwitchMood = 1;
                Check_SM();
            }
        });
        btnSun = (AppCompatCheckBox)LName.findViewById(R.id.buttonS);

        btnSun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw0 = buttonView.isChecked() ? W0 : 0;
            }
        });

        btnMon = (AppCompatCheckBox)LName.findViewById(R.id.buttonM);
        btnMon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw1 = buttonView.isChecked() ? W1 : 0;
            }
        });

        btnTue = (AppCompatCheckBox)LName.findViewById(R.id.buttonTU);
        btnTue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw2 = buttonView.isChecked() ? W2 : 0;
            }
        });

        btnWed = (AppCompatCheckBox)LName.findViewById(R.id.buttonW);
        btnWed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw3 = buttonView.isChecked() ? W3 : 0;
            }
        });

        btnThu = (AppCompatCheckBox)LName.findViewById(R.id.buttonTH);
        btnThu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw4 = buttonView.isChecked() ? W4 : 0;
            }
        });

        btnFri = (AppCompatCheckBox)LName.findViewById(R.id.buttonF);
        btnFri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw5 = buttonView.isChecked() ? W5 : 0;
            }
        });

        btnSat = (AppCompatCheckBox)LName.findViewById(R.id.buttonSA);
        btnSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw6 = buttonView.isChecked() ? W6 : 0;
            }
        });

        TextViewStart = (TextView)LName.findViewById(R.id.TextViewStart);
        TextViewStart.setText(getString(R.string.StartTimeConfig));
        TextViewStartTime = (TextView)LName.findViewById(R.id.textViewStartTime);
        TextViewClose = (TextView)LName.findViewById(R.id.TextViewClose);
        TextViewClose.setText(getString(R.string.CloseTimeConfig));
        TextViewCloseTime = (TextView)LName.findViewById(R.id.TextViewCloseTime);
        TextViewWeek = (TextView)LName.findViewById(R.id.textViewWeek);
        TextViewWeek.setText(getString(R.string.WeekConfig));
        TextViewCloseTimeUse = (TextView)LName.findViewById(R.id.textViewCloseTimeUse);
        TextViewStartTimeUse  = (TextView)LName.findViewById(R.id.textViewStartTimeUse);
        toggleStart = (SwitchCompat)LName.findViewById(R.id.toggleStart);
        toggleStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    TextViewStartTimeUse.setText(getString(R.string.Use));
                    TextViewStartTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
                }else{
                    TextViewStartTimeUse.setText(getString(R.string.NotUse));
                    TextViewStartTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                }
            }
        });

        toggleClose = (SwitchCompat)LName.findViewById(R.id.toggleClose);
        toggleClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    TextViewCloseTimeUse.setText(getString(R.string.Use));
                    TextViewCloseTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
                }else{
                    TextViewCloseTimeUse.setText(getString(R.string.NotUse));
                    TextViewCloseTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                }
            }
        });

        TimeListItem timesListItem = new TimeListItem();
        if(newD==1) {
            // IninData resets the shared fields, which an earlier dialog may have changed.
            IninData();
            sButtonText = getString(R.string.Add);
            Calendar now = Calendar.getInstance();

            long t = now.getTimeInMillis();
            Date afterAddingTenMins=new Date(t + (10 * 60000));
            long afterTime = afterAddingTenMins.getTime();

            // A newly inflated TimePicker starts at the current time, so the start defaults to
            // now.
            curHours = timePicker.getCurrentHour();
            curMinute = timePicker.getCurrentMinute();
            // Example: 23:55 is 1435 minutes; adding 10 gives 1445, and modulo 1440 gives 5, so
            // the close time shows 00:05.
            timeValue = curHours * 60 + curMinute;
            TextViewStartTime.setText(String.format("%02d:%02d", timeValue / 60, timeValue % 60));
            // end time defaults to ten minutes after the start, wrapping past midnight
            timeValue = (timeValue + 10) % (60 * 24);
            TextViewCloseTime.setText(String.format("%02d:%02d", timeValue / 60, timeValue % 60));
            Check_Toggle();
            Check_SM();
            Check_WEEK();
            // In the add dialog OK calls Add_NewTimeS and redraws before the reply arrives.
            dlgTimeConfig= new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog)
                    .setTitle(getString(R.string.TitleTimesConfig))
                    .setIcon(R.drawable.ic_alarm_gray_24dp)
                    .setView(LName)
                    .setPositiveButton(sButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            if(newD==1)
                            {
                                Add_NewTimeS();
                            } else {
                                ModifyTimeS(pos);
                            }
                            arg0.dismiss();
                            showList();
                        }
                    })
                    .setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    })
                    .show();
        } else {
            // Decodes the stored week into the per-day fields and the two enable bits. Mode 1 maps
            // back to Relay (0) and any other mode to Mood.
            timesListItem = timesList.get(pos);
            iw0 = timesListItem.getWeek() & W0;
            iw1 = timesListItem.getWeek() & W1;
            iw2 = timesListItem.getWeek() & W2;
            iw3 = timesListItem.getWeek() & W3;
            iw4 = timesListItem.getWeek() & W4;
            iw5 = timesListItem.getWeek() & W5;
            iw6 = timesListItem.getWeek() & W6;
            iStartClose = 0;
            iSwitchMood = 0;
            if(timesListItem.getSM() ==1) {
                iSwitchMood = 0;
            } else {
                iSwitchMood = 1;
            }
            // Example: week 394 has both 0x80 and 0x100 set, so both toggles come out as 1.
            iStartToggle = (timesListItem.getWeek() & UseStart)>0?1:0;
            iCloseToggle = (timesListItem.getWeek() & UseClose)>0?1:0;
            sButtonText = getString(R.string.setok);
            TextViewStartTime.setText(String.format("%s", timesListItem.getsSart_time()));
            TextViewCloseTime.setText(String.format("%s", timesListItem.getsClose_time()));
            Check_Toggle();
            Check_SM();
            Check_WEEK();
            dlgTimeConfig= new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog)
                    .setTitle(getString(R.string.TitleTimesConfig))
                    .setIcon(R.drawable.ic_alarm_gray_24dp)
                    .setView(LName)
                    .setPositiveButton(sButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            if(newD==1)
                            {
                                Add_NewTimeS();
                                Update_StartTime();
                            } else {
                                ModifyTimeS(pos);
                            }
                            arg0.dismiss();
                            showList();
                        }
                    })
                    .setNeutralButton(R.string.setDelete, new DialogInterface.OnClickListener() {
                        // Deleting goes through a confirmation dialog labelled with the 1-based
                        // position and the mode name.
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            AlertDialogDelete2(getString(R.string.deleteDeviceTitle),String.valueOf(pos+1)+". "+((iSwitchMood ==0)?getString(R.string.Relay):getString(R.string.Mood)),getString(R.string.deleteTimerMsg),pos);
                        }
                    })
                    .setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    })
                    .create();
            // The neutral button exists only once the dialog is shown, so its color is set in the
            // show listener.
            dlgTimeConfig.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = dlgTimeConfig.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setTextColor(getResources().getColor(R.color.colorAccent));
                }
            });
            dlgTimeConfig.show();
        }
    }

    /**
     * Saves the backup, encodes the dialog state as one entry, and rebuilds g_sTimes with that
     * entry in place of pos. Example: Relay, start enabled, close disabled, Monday only, 07:30 to
     * 08:00 gives 1/130/0:07:30/0:08:00, since 0x80 + 0x02 = 130.
     */
    private void ModifyTimeS(final int pos) {
        int ism,iclose,start;
        if(iSwitchMood == 0) ism = 1;
        else ism = 0;
        start = 0;
        iclose = 0;
        if(toggleStart.isChecked()) start = UseStart;
        if(toggleClose.isChecked()) iclose = UseClose;

        String strS = TextViewStartTime.getText().toString().trim();
        String strC = TextViewCloseTime.getText().toString().trim();
        int iweek = start +iclose+ iw0+ iw1+ iw2+ iw3+ iw4+ iw5+ iw6;
        String newStr = String.format("%d/%d/0:%s/0:%s", ism,iweek,strS,strC);
        TimeListItem timesListItem = new TimeListItem();
        g_sBackupTimes = g_sTimes;
        g_sTimes = "";
        // The loop index serves as the comma test because no index is skipped; only index 0 gets
        // no comma.
        for(int i=0;i<timesList.size();i++) {
            if(i!=pos) {
                String tmpStr;
                timesListItem = timesList.get(i);
                if(i==0)
                    tmpStr = String.format("%d/%d/0:%s/0:%s", timesListItem.getSM(),timesListItem.getWeek(), timesListItem.getsSart_time(),timesListItem.getsClose_time());
                else
                    tmpStr = String.format(",%d/%d/0:%s/0:%s", timesListItem.getSM(),timesListItem.getWeek(), timesListItem.getsSart_time(),timesListItem.getsClose_time());
                g_sTimes = g_sTimes.trim()+tmpStr;
            } else {
                if(i==0) g_sTimes = g_sTimes.trim()+newStr;
                else g_sTimes = g_sTimes.trim()+","+newStr;
            }
        }
        send("SETTIS"+mac,0);
    }

    private void LocalAPConnect() {
    }
    /**
     * Same wait-dialog and g_status_sent handling as MQTTsend, but it runs the UDP task.
     */
    private void Localsend(String msg,int iback) {
        LocalModeSendSocketTask tt = new LocalModeSendSocketTask();
        if(iback ==1) {
            g_status_sent = 1;
            tvProgressMsg.setText(getString(R.string.dlgFindSplug));
        } else {
            g_status_sent = 0;
            tvProgressMsg.setText(getString(R.string.dlgSettingSplug));
        }
        WaitProgDialog.show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        else
            tt.execute(msg);
    }


    private static InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            return null;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Appends length spaces, so callers pass the missing width; a zero or negative length returns
     * str unchanged.
     */
    public static String Pad(String str,Integer length) {
        for (int i=0;i<length;i++) {
            str = str + " ";
        }
        return str;
    }
    /**
     * The only button dismisses the dialog and finishes the activity, so every error shown here
     * ends the screen; comment2 fills the second text line.
     */
    private void AlertDialogError(String title, String comment, String comment2) {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView DialogSV = (ScrollView)mInflater.inflate(R.layout.dlg_error, null);
        TextView CommentMsg = (TextView)DialogSV.findViewById(R.id.textViewErrorMsg);
        CommentMsg.setText(comment);
        TextView CommentMsg2 = (TextView)DialogSV.findViewById(R.id.textViewErrorMsg2);
        CommentMsg2.setText(comment2);
        AlertDialog.Builder dg = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog);
        dg.setTitle(title);
        dg.setIcon(R.drawable.ic_error_outline_red_24dp);
        dg.setView(DialogSV);
        dg.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                finish();
            }
        });
        dg.show();
    }

    /**
     * Rebuilds timesList and a new adapter from g_sTimes on each call. String.split drops trailing
     * empty strings, and an empty g_sTimes splits into one empty element, which counts as zero
     * entries.
     */
    private void showList() {
        g_ListCount = 0;
        arraySTime = g_sTimes.split(",");
        if(arraySTime.length==1) {
            if(arraySTime[0].isEmpty()) g_ListCount = 0;
            else g_ListCount = 1;
        } else  g_ListCount = arraySTime.length;

        timesList = new ArrayList<TimeListItem>();
        TimeListItem timesListItem;
        timesList.clear();

        if(g_ListCount == 0) {
            TextViewTimesBackground_comment.setText(getString(R.string.TimerNoList));
        } else {
            TextViewTimesBackground_comment.setText("");
        }
        for(int i=0;i<g_ListCount;i++) {
            timesListItem = new TimeListItem();
            String S1 = arraySTime[i];
            // Empty pieces between commas are skipped and get no list row.
            if(!S1.isEmpty()) {
                // Example: 1/394/0:07:30/0:08:00 splits into 1, 394, 0:07:30 and 0:08:00, and
                // splitting 0:07:30 on ':' gives 0, 07, 30, so the start shows 07:30. An entry
                // with fewer parts or non-numeric fields throws here.
                String[] A1 = S1.split("/");
                timesListItem.setSno(i);
                timesListItem.setSM(Integer.parseInt(A1[0]));
                timesListItem.setWeek(Integer.parseInt(A1[1]));

                String[] A2 = A1[2].split(":");
                String tStr = String.format("%s:%s",A2[1],A2[2]);
                timesListItem.setStart_time(tStr);

                A2 = A1[3].split(":");
                tStr = String.format("%s:%s",A2[1],A2[2]);
                timesListItem.setClose_time(tStr);
                timesList.add(timesListItem);
            }
        }

        TimeListAdapter TListAdapter = new TimeListAdapter(mContext, timesList,0);
        list.setAdapter(TListAdapter);
        // The row position indexes timesList, the same index that ModifyTimeS and DeleteTimeS use.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                TimeListItem item = timesList.get(pos);
                showTimeConfigDLG(g_device_name,0,pos);
            }
        });
    }

    /**
     * Redraws from g_sTimes whenever any started activity returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showList();
    }

    /**
     * Appends the dialog state as a new entry, adding a comma only when g_sTimes already has
     * content. Unlike modify and delete it leaves g_sBackupTimes as it was, so that field keeps
     * the last loaded or confirmed schedule.
     */
    private void Add_NewTimeS() {
        int ism,iclose,start;
        if(iSwitchMood == 0) ism = 1;
        else ism = 0;
        start = 0;
        iclose = 0;
        if(toggleStart.isChecked()) start = UseStart;
        if(toggleClose.isChecked()) iclose = UseClose;
        String strS = TextViewStartTime.getText().toString().trim();
        String strC = TextViewCloseTime.getText().toString().trim();
        int iweek = start +iclose+ iw0+ iw1+ iw2+ iw3+ iw4+ iw5+ iw6;
        String newStr;
        if(g_sTimes.isEmpty()) newStr = String.format("%d/%d/0:%s/0:%s", ism,iweek,strS,strC);
        else newStr =  String.format(",%d/%d/0:%s/0:%s", ism,iweek,strS,strC);
        g_sTimes = g_sTimes.trim()+newStr;
        send("SETTIS"+mac,0);
    }

}
