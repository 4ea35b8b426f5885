/*
 * Lets the user pick a time zone for one device and sends that zone's whole-hour raw UTC offset to
 * the device, either through an MQTT broker (remote mode) or by UDP broadcast on the current Wi-Fi
 * (local mode). onCreate reads the intent extras, loads or creates the device's row in the timeiot
 * table, computes the offset into g_SendMSG, fills the zone spinner, and in remote mode builds the
 * MQTT connection. After the first spinner callback, each selection calls send, which starts
 * MQTTSendSocketTask or LocalModeSendSocketTask; each retries in the background and then parses
 * the reply on the UI thread. On a TIZ acknowledgement the new zone is saved and a STATUS request
 * follows, whose RET reply fills the date and time views. These steps share g_sTimez, g_OldTimez,
 * g_SendMSG, WaitProgDialog and connection.
 */
package com.alvirex.miotstorylink;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvirex.miotstorylink.util.Utils;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class TimeZ extends AppCompatActivity {

    private final String   TAG = "TimeZone";
    private     CoordinatorLayout coordinatorScheduleUI;

    /**
     * g_sTimez is the zone ID currently in effect; g_sSNo is the main_id key used when the
     * accepted zone is written back to timeiot.
     */
    String g_sTimez;
    String g_sno;
    String g_sSNo;

    TextView tzCurrentTime;
    TextView tzCurrentDate;
    TextView deviceName;
    TextView deviceDesc;

    /**
     * Parsed from the "iMe" extra with Integer.valueOf, so a missing or non-numeric extra throws
     * NumberFormatException in onCreate.
     */
    int        g_iMe ;
    Button newTimeset;
    AppCompatSpinner mSpinner;
    ArrayAdapter idAdapter;
    Button LeftButton;

    /**
     * Decimal whole-hour offset of g_sTimez, for example "9" for Asia/Seoul. It is appended to
     * SETTIZ, sent as the tail of every UDP payload, and compared against the local TIZ reply.
     */
    String g_SendMSG;
    TimeZone m_tz;
    DatabaseHelper mdbh;
    AlertDialog WaitProgDialog;
    AlertDialog	dlgOption;
    ConnectTask connecttask;
    String g_device_name, g_device_q, g_device_local, g_device_ssid, sCWiFiSSID;

    /**
     * Zone in effect before the latest spinner change, restored into g_sTimez when the device
     * rejects the new one.
     */
    String g_OldTimez;

    BlockingConnection connection = null;
    MQTT mqtt = null;
    /**
     * Set to 0 by initMQTT; ConnectTask reports a connection error if it is still 0 after its 8 s
     * sleep.
     */
    private Integer g_ConnectCheck;
    /**
     * Stays 0 until the spinner's first selection callback, which comes from the initial setup, so
     * that callback sends nothing.
     */
    int           first_check = 0;
    /**
     * 1 when the device_local extra is anything other than "0"; it routes send and selects the
     * onStop behaviour.
     */
    int           isLocal = 0;
    public String mac;
    /**
     * Static because the static getBroadcastAddress reads the DHCP information through it.
     */
    static WifiManager	         wifi;
    /**
     * Destination UDP port of the local-mode broadcast.
     */
    public static final int SERVERPORT = 7150;
    String sAddress = null;
    String sUserName = null;
    String sPassword = null;
    String sDestination = null;
    String sMessage = null;
    String sPlugVersion = null;
    static Context mContext;
    public static final int REQUEST_CODE = 998;
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.timezone);
        coordinatorScheduleUI =
                (CoordinatorLayout) findViewById(R.id.coordinatorLayoutActivityTimeZone);

        // Animation
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // 수신 메세지
        Intent i = getIntent();

        g_sno = i.getStringExtra("sno");
        g_device_name = i.getStringExtra("device_name");
        g_device_q = i.getStringExtra("device_q");
        g_device_local = i.getStringExtra("device_local");
        g_device_ssid = i.getStringExtra("device_ssid");
        sCWiFiSSID = i.getStringExtra("sCWiFiSSID");

        String sMe = i.getStringExtra("iMe");
        // Integer.valueOf on a null or non-numeric extra throws here, before any view is set up.
        g_iMe = Integer.valueOf(sMe);

        mdbh = new DatabaseHelper(TimeZ.this);
        String query;
        query = "SELECT * FROM timeiot where main_id ='"+g_sno+"'";
        setTitle(g_device_name);
        // One wait dialog is built here and reused by every send task. It is not cancelable, so
        // only a task's onProgressUpdate closes it.
        ScrollView progressDialogSV = (ScrollView) ((LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_progressdialog, null);
        TextView tvProgressMsg = (TextView) progressDialogSV.findViewById(R.id.textViewProgressDialog);
        tvProgressMsg.setText(getString(R.string.dlgSettingSplug));
        AlertDialog.Builder LocalprogDialogBuilder = new AlertDialog.Builder( TimeZ.this, R.style.AppThemeAlertDialog);
        LocalprogDialogBuilder.setTitle(R.string.waitmsg);
        LocalprogDialogBuilder.setIcon(R.drawable.ic_hourglass_empty_gray_24dp);
        LocalprogDialogBuilder.setView(progressDialogSV);
        LocalprogDialogBuilder.setCancelable(false);  // 백버튼으로 팝업창이 닫히지 않도록 한다.
        WaitProgDialog = LocalprogDialogBuilder.create();

        deviceDesc = (TextView)findViewById(R.id.deviceDesc);
        deviceDesc.setText(getString(R.string.TimeZoneDesc));
        tzCurrentTime = (TextView)findViewById(R.id.tzCurrentTime);
        tzCurrentTime.setText("--:--");
        tzCurrentDate = (TextView)findViewById(R.id.tzCurrentDate);
        tzCurrentDate.setText("----/--/--");

        wifi =(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mac = Utils.strMAC;
        Cursor c1;
        c1 = mdbh.selectQuery(query);

        // Default zone, kept when the device has no row yet.
        g_sTimez = "Asia/Seoul";
        // No row for this device: a row with an empty stime is inserted and the default zone stays
        // in effect.
        if((c1 == null) || (c1.getCount() == 0))
        {
            ContentValues values = new ContentValues();
            values.put("main_id", g_sno);
            values.put("stime", "");
            mdbh.insertNewTimeTable(values);
            g_sSNo = g_sno;
        }
        else
        {
            if(c1 != null && c1.moveToFirst())
            {
                g_sSNo = c1.getString(c1.getColumnIndex("main_id"));
                // A null timez column becomes "", which the check below turns back into the
                // default zone.
                g_sTimez  = c1.getString(c1.getColumnIndex("timez"));
                if(g_sTimez == null)
                    g_sTimez = "";
            }
        }
        c1.close();
        g_SendMSG = "";
        if(g_sTimez.isEmpty()) {
            g_sTimez = "Asia/Seoul";
            g_SendMSG = "9";
        }
        m_tz = TimeZone.getTimeZone(g_sTimez);
        int offhour = (int)TimeUnit.HOURS.convert(m_tz.getRawOffset(), TimeUnit.MILLISECONDS);
        g_SendMSG = String.format("%d", offhour);
        wifi =(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo infow = wifi.getConnectionInfo();
        mac = infow.getMacAddress();
        // The client ID and the reply topic use Utils.strMAC, the value mac holds from here on.
        mac = Utils.strMAC;
        first_check = 0;
        // Runs before MQTT setup. The spinner's resulting first callback is absorbed by
        // first_check, so no command is sent on entry.
        populateAndUpdateTimeZone();

        // "0" selects remote mode. equals on a null extra throws NullPointerException.
        if(g_device_local.equals("0"))
        {
            isLocal = 0;
            sAddress = Utils.g_mqttip;
            sUserName = Utils.g_mqttuid;
            sPassword = Utils.g_mqttupw;
            sDestination = g_device_q;
            // Only configures the client; sendTask opens the connection on the first send.
            initMQTT();
        }
        else{
            isLocal = 1;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }
    /**
     * Overridden so the exit animation applies to every path that closes the screen, including the
     * error dialog's button.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }
    @Override
    protected void onStop() {
        // Remote mode closes an open broker connection. Local mode asks Utils to put the phone
        // back on sCWiFiSSID.
        super.onStop();
        if(isLocal == 0)
        {
            if((connection != null) && connection.isConnected()){
                disconnect();
            }
        }
        else
        {
            Utils.uSplugConnectWiFi(mContext,"",sCWiFiSSID,true,1);
        }
    }
    /**
     * Clears mqtt but keeps connection. Any exception from disconnect is only logged.
     */
    private void disconnect() {

        try {
            if (connection.isConnected())
                connection.disconnect();
            mqtt = null;
        } catch (Exception e) {

            Log.e(TAG, "Exception " + e);
        }
    }
    private void initMQTT() {
        g_ConnectCheck = 0;
        mqtt = new MQTT();
        // The client ID is the MAC followed by Utils.getTime().
        mqtt.setClientId(mac + Utils.getTime());

        try {
            // A malformed address raises URISyntaxException, which is logged; setup still
            // continues to blockingConnection.
            mqtt.setHost(sAddress);
            Log.d(TAG, "Address set: " + sAddress);
        } catch (URISyntaxException urise){
            Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + urise);
        }

        // Empty or null credentials are left unset rather than sent as empty strings.
        if(sUserName != null && !sUserName.equals("")) {
            mqtt.setUserName(sUserName);
            Log.d(TAG, "UserName set: [" + sUserName + "]");
        }
        if(sPassword != null && !sPassword.equals("")) {
            mqtt.setPassword(sPassword);
            Log.d(TAG, "Password set");
        }
        // Limits the client to 5 connect attempts before connect throws.
        mqtt.setConnectAttemptsMax(5);
        connection = mqtt.blockingConnection();
    }

    // Shows a connection error once no connection has been made after waiting
    class ConnectTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Loops in 8 s steps until cancelled, posting at most one progress update, and only when
         * g_ConnectCheck is still 0.
         */
        @Override
        protected Integer doInBackground(String... arg0) {
            while(true && (!isCancelled() )) {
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
            AlertDialogError(getString( R.string.ErrorSettingTitle ), getString( R.string.ErrorConnect ),"");
        }
    }
    /**
     * Returns 1 on success or 0 on any exception, so callers test a number instead of catching.
     */
    private int connect(){
        int ret = 0;
        try {
            connection.connect();
            ret = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * sMSG is the command, LMsg the outcome ("OK" or "ERROR"), ErrMSG the text shown on failure,
     * and returnMSG the broker reply payload.
     */
    private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer> {
        private String sMSG;
        private String LMsg,ErrMSG;
        private String returnMSG;
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            WaitProgDialog.dismiss();
            // Only an "OK" outcome parses returnMSG. The RET and TIZ checks are independent, so a
            // payload containing both runs both branches.
            if (LMsg.indexOf("OK") >= 0) {
                if (returnMSG.contains("RET")) {
                    String[] array = returnMSG.split("=");
                    // A RET reply must split on '=' into exactly 4 fields, the last being "date
                    // time". For example, "RET=a=b=D T" gives arrayTime ["D","T"].
                    if (array.length == 4) {
                        String[] arrayTime = array[3].split(" ");
                        tzCurrentDate.setText(arrayTime[0]);
                        tzCurrentTime.setText(arrayTime[1]);
                        showSnackBarMSG( getString( R.string.MsgTimeZonesUpdateOk ) );
                    } else
                        showSnackBarMSG( getString( R.string.MsgTimeZonesUpdateFail ) );
                }
                if (returnMSG.contains("TIZ")) {
                    String[] array = returnMSG.split("=");
                    // A TIZ reply must have exactly two '='-separated fields. Only a value of "OK"
                    // stores the zone; any other value restores g_OldTimez.
                    if (array.length == 2) {
                        if (array[1].trim().equals("OK")) {
                            // 변경된 timezone 저장
                            ContentValues Dvalues = new ContentValues();
                            Dvalues.put("timez", g_sTimez);
                            String query = "main_id = '" + g_sSNo + "'";
                            mdbh.db.update("timeiot", Dvalues, query, null);
                            // 단말기와 동기화를 위해서 상태를 강제로 업데이트
                            MQTTsend("STATUS" + mac);
                        } else {
                            g_sTimez = g_OldTimez;
                            showSnackBarMSG( getString( R.string.MsgTimeZonesUpdateFail ) );
                        }
                    }
                }
            }
            // On failure, ErrMSG holds either the generic send error or the internet-check text
            // set in doInBackground.
            if (LMsg.indexOf("ERROR") >= 0) {
                AlertDialogError(getString(R.string.ErrorSettingTitle), ErrMSG, "");
            }
        }
        /**
         * Returns -1 when the lazy connect fails, 1 after a full publish-and-reply round trip, and
         * 0 on any exception, including a missing reply.
         */
        private int sendTask(String msg) {
            int ret = 0;
            if (!connection.isConnected())
            {
                if(connect() == 0)
                {
                    return -1;
                }
            }
            sDestination = sDestination.trim();
            // SETTIZ gets the hour offset appended, for example "SETTIZ" + mac + "9". Either
            // STATUS form gets the current time in g_sTimez formatted as yyyy-MM-dd HH:mm:ss. Any
            // other command is sent trimmed.
            if (msg.contains("SETTIZ")) {
                sMessage = msg.trim() + g_SendMSG.trim();
            } else if (msg.contains("STATUS")) {
                long now = System.currentTimeMillis();
                java.util.Date date = new java.util.Date(now);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone tz = TimeZone.getTimeZone(g_sTimez);
                sdfNow.setTimeZone(tz);
                String strNow = sdfNow.format(date);
                sMessage = msg.trim() + strNow;
            }else if (msg.contains("STATU0")) {
                long now = System.currentTimeMillis();
                java.util.Date date = new java.util.Date(now);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone tz = TimeZone.getTimeZone(g_sTimez);
                sdfNow.setTimeZone(tz);
                String strNow = sdfNow.format(date);
                sMessage = msg.trim() + strNow;
            }else {
                sMessage = msg.trim();
            }
            // Replies arrive on a topic named by the MAC, so the subscription must exist before
            // the publish.
            Topic[] ClientTopics = {new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE)};
            try {
                connection.subscribe(ClientTopics);
                // A receive of up to 1 s whose result is discarded runs before publishing.
                connection.receive(1000, TimeUnit.MILLISECONDS);
                connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);
                // Waits up to 5 s for the reply. If none arrives, message1 is null, getPayload
                // throws, and the catch returns 0 so the caller retries.
                Message message1 = connection.receive(5000, TimeUnit.MILLISECONDS);
                byte[] payload = message1.getPayload();
                String messagePayLoad = new String(payload);
                message1.ack();
                connection.unsubscribe(new String[]{sDestination});
                returnMSG = messagePayLoad;
                ret = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
        @Override
        protected Integer doInBackground(String... msg) {
            sMSG = msg[0];
            int j = 0;
            LMsg = "ERROR";
            ErrMSG = getString( R.string.ErrorSend );
            int ret = 0;
            while (true) {
                ret = sendTask(sMSG);
                if (ret == -1)
                {
                    LMsg = "ERROR";
                    ErrMSG = getString(R.string.Check_Internet);
                    break;
                }
                if (ret == 1) {
                    LMsg = "OK";
                    break;
                }
                if (j > 2)
                    break;
                j++;
            }
            publishProgress(99);
            return ret;
        }
    }
    private void MQTTsend(String msg)
    {
        // The dialog is shown on the UI thread before the task starts, and the task's
        // onProgressUpdate dismisses it.
        WaitProgDialog.show();
        MQTTSendSocketTask tt = new MQTTSendSocketTask();
        // From Honeycomb on, tasks run on the thread pool, so a send is not queued behind another
        // running AsyncTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        else
            tt.execute(msg);
    }
    /**
     * Local mode always passes iType 0, so the wait dialog is shown for both transports.
     */
    private void send(String msg)
    {
        if(isLocal == 1)
            Localsend(msg, 0);
        else
            MQTTsend(msg);
    }
    void showRetMSG(String s)
    {
        Utils.uShowRetMSG( mContext, s );
    }
    void showSnackBarMSG(String s) {
        // Shows the message for 3000 ms on the activity's coordinator layout.
        Utils.uShowSnackBarMSG(coordinatorScheduleUI, s , 3000, true);

    }
    /**
     * Lists every zone ID Java knows and preselects the stored zone. If the stored ID is absent,
     * the spinner stays on its first entry.
     */
    private void populateAndUpdateTimeZone() {
        mSpinner  = (AppCompatSpinner)findViewById(R.id.mytimezonespinner);

        String[] idArray = TimeZone.getAvailableIDs();
        idAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, idArray);
        idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(idAdapter);
        mSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Saved before g_sTimez changes, so a rejected update can restore it.
                    g_OldTimez = g_sTimez;
                    g_sTimez = mSpinner.getSelectedItem().toString();
                    m_tz = TimeZone.getTimeZone(g_sTimez);
                    // The offset is recomputed on every selection, including the initial one.
                    // Choosing Europe/London, for example, sets g_SendMSG to "0".
                    int offhour = (int)TimeUnit.HOURS.convert(m_tz.getRawOffset(), TimeUnit.MILLISECONDS);
                    g_SendMSG = String.format("%d", offhour);
                    // the first selection comes from the initial setup, not from the user
                    if( first_check == 1 ) {
                        send("SETTIZ" + mac);
                    }
                    first_check = 1;
                }
                public void onNothingSelected(AdapterView<?> adapterView) {
                    return;
                }
            });
        // Scans for an exact ID match, and the last match wins.
        for (int iIndex = 0; iIndex < idAdapter.getCount(); iIndex++) {
            if (idAdapter.getItem(iIndex).equals(g_sTimez))
                mSpinner.setSelection(iIndex);

        }
    }
    // Local Mode Timezone /////
    private void LocalAPConnect(){
    }
    /**
     * iType 0 shows the wait dialog; any other value sends without it.
     */
    private void Localsend(String msg, int iType)
    {
        LocalModeSendSocketTask tt = new LocalModeSendSocketTask();
        if(iType == 0)
            WaitProgDialog.show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        else
            tt.execute(msg);
    }
    /**
     * sMSG starts as the command and is replaced by the received reply text, so onProgressUpdate
     * parses the reply unless every attempt failed.
     */
    private class LocalModeSendSocketTask extends AsyncTask<String, Integer, Integer> {
        private String sMSG;
        private String LMsg;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Sleeps 300 ms on the UI thread before closing the dialog.
            SystemClock.sleep(300);
            WaitProgDialog.dismiss();    // 서버접속 이 끝났으므로 기다리세요 창 닫기
            // A Utils Wi-Fi connection call to the device's SSID must return 1 before the reply is
            // interpreted; any other result shows SocketError3_2.
            if(Utils.uSplugConnectWiFi(mContext,"L",g_device_ssid,false,1) != 1)
            {
                AlertDialogError(getString( R.string.ErrorSettingTitle ), getString( R.string.SocketError3_2 ),"");
            }
            else {
                if (LMsg.indexOf("ERROR") >= 0) {
                    AlertDialogError(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3), "");
                } else if (LMsg.indexOf("OK") >= 0) {
                    if (sMSG.contains("RET")) {
                        String[] array = sMSG.split("=");
                        if (array.length == 4) {
                            String[] arrayTime = array[3].split(" ");
                            tzCurrentTime.setText(arrayTime[1]);
                            tzCurrentDate.setText(arrayTime[0]);
                            showSnackBarMSG(getString( R.string.MsgTimeZonesUpdateOk));
                        } else
                            showSnackBarMSG(getString( R.string.MsgTimeZonesUpdateFail));
                    }
                    // The reply is built from the whole 1024-byte buffer, but trim() removes the
                    // trailing NUL bytes, so a reply ending "=9" matches g_SendMSG "9" and the
                    // zone is saved. Any other value restores g_OldTimez.
                    if (sMSG.contains("TIZ")) {
                        String[] array = sMSG.split("=");
                        String S1;
                        String S2;
                        if (array.length == 2) {
                            // 디바이스가 돌려준 값과 비교
                            S1 = array[1].trim();
                            S2 = g_SendMSG.trim();
                            if (S1.equals(S2)) {
                                // 설정값을 저장
                                ContentValues Dvalues = new ContentValues();
                                Dvalues.put("timez", g_sTimez);
                                String query = "main_id = '" + g_sSNo + "'";
                                mdbh.db.update("timeiot", Dvalues, query, null);
                                // 상태를 강제로 업데이트
                                Localsend("STATUS" + mac, 0);
                            } else {
                                showSnackBarMSG(getString( R.string.MsgTimeZonesUpdateFail));
                                g_sTimez = g_OldTimez;

                            }
                        }
                    }
                }
            }

        }
        /**
         * Returns 1 after one send and one reply, or 0 on any exception, including the 10 s
         * receive timeout.
         */
        protected Integer SendSocket(String pMSG){
            int ret;
            try {
                InetAddress serverAddr = getBroadcastAddress();
                DatagramSocket socket = new DatagramSocket();
                byte[] tempArr = new byte[1024];
                int i = 0;
                ret = 1;
                long now = System.currentTimeMillis();
                java.util.Date date = new java.util.Date(now);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone tz = TimeZone.getTimeZone(g_sTimez);
                sdfNow.setTimeZone(tz);
                String strNow = sdfNow.format(date);

                // The buffer is zeroed so bytes after the payload are 0.
                for (i = 0; i < 1024; i++)
                    tempArr[i] = 0x00;
                byte[] buf = tempArr;
                // packet header
                buf[0] = 0x1b;
                buf[1] = (byte) 0xf2;
                buf[2] = 0x00;
                buf[3] = 0x00;
                buf[4] = 0x54;
                buf[5] = 0x49;
                buf[6] = 0x4d;
                buf[7] = 0x45;
                String strCMSG = pMSG.trim();
                String strPW = g_device_q.trim();
                // Payload is the 19-character timestamp, the command padded to 32 characters, the
                // device_q value padded to 63, then the offset. With "9" that is 19+32+63+1 = 115
                // characters, and the packet length is 123 with the 8-byte header. Fields longer
                // than their width are not cut.
                String strSendData = strNow + Pad(strCMSG,32 - strCMSG.length()) +
                        Pad(strPW,63 - strPW.length()) + g_SendMSG.trim();

                System.arraycopy(strSendData.getBytes(), 0, buf, 8, strSendData.length());


                DatagramPacket packet = new DatagramPacket(buf, strSendData.length() + 8, serverAddr, SERVERPORT);
                socket.setSoTimeout(10000);
                socket.send(packet);
                for (i = 0; i < 1024; i++)
                    tempArr[i] = 0x00;
                // The same packet object receives the reply, so its data lands in buf and is
                // limited to the length last set on the packet.
                socket.receive(packet);
                tempArr = packet.getData();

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
            // Makes up to three SendSocket attempts, stopping at the first success, then always
            // posts one progress update.
            sMSG = msg[0];
            int j = 0;
            LMsg = "ERROR";
            int ret = 0;
            while (j < 3) {
                ret = SendSocket(sMSG);
                if (ret == 1) {
                    break;
                }
                j++;
            }
            publishProgress(99);
            return ret;
        }
    }

    private static InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = wifi.getDhcpInfo();

        if (dhcp == null) return null;
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        byte[] quads = new byte[4];
        // Writes the lowest byte to the first octet, matching the byte order in which DhcpInfo
        // packs addresses.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
    /**
     * Appends length spaces. Pad("ab", 3) gives "ab   ", and a length of zero or less returns str
     * unchanged.
     */
    public static String Pad(String str, Integer length) {
        for (int i = 0; i < length; i++) {
            str += " ";
        }
        return str;
    }
    /**
     * Every error shown through here ends the screen, because the confirm button dismisses the
     * dialog and then calls finish. comment2 fills a second text line.
     */
    private void AlertDialogError(String title, String comment, String comment2){

        ScrollView DialogSV = (ScrollView) ((LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_error, null);
        TextView CommentMsg = (TextView) DialogSV.findViewById(R.id.textViewErrorMsg);
        CommentMsg.setText(comment);
        TextView CommentMsg2 = (TextView) DialogSV.findViewById(R.id.textViewErrorMsg2);
        CommentMsg2.setText(comment2);
        AlertDialog.Builder dg = new AlertDialog.Builder(TimeZ.this, R.style.AppThemeAlertDialog);
        dg.setTitle(title);
        dg.setIcon(R.drawable.ic_error_outline_red_24dp);
        dg.setView(DialogSV);
        dg.setNegativeButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        finish();
                    }
                });
        dg.show();
    }

    /**
     * Only the default handling runs; REQUEST_CODE is not checked here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
