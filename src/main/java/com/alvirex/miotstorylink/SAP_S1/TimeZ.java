/*
 * Lets the user choose a time zone for one device, saves the choice in the local timeiot table,
 * and sends it to the device in one of two ways: through an MQTT broker when the device_local
 * extra is "0", or by UDP broadcast on the local Wi‑Fi otherwise. onCreate loads the stored zone
 * and builds the spinner. A user selection sends "SETTIZ"+mac together with the zone's whole-hour
 * offset. An accepted reply stores the zone and triggers a "STATUS" request, and the device's
 * "RET" reply fills the date and time views. The UI thread and the background tasks share the
 * fields gDevice_TimeZone, g_OldTimez, g_SendMSG and isUserSelect.
 */
package com.alvirex.miotstorylink.SAP_S1;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.util.Tools;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class TimeZ extends AppCompatActivity {

    public static final int REQUEST_CODE  = 998;

    /**
     * Java time zone ID of the current choice. Background tasks read it when they format the
     * device-local timestamp, and the TIZ reply handlers revert it from g_OldTimez when the device
     * rejects a change.
     */
    String gDevice_TimeZone;

    private CoordinatorLayout coordinatorUI;
    private TextView progressDot_comment;
    private Dialog progressDot;
    private View bottom_sheet;
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBtSheetFloatFail = null;
    private BottomSheetDialog mBtSheetFloatDelete = null;

    String g_device_name,g_device_q,g_device_ssid,g_device_local,g_sSNo,g_sno,sCWiFiSSID;

    TextView deviceName,deviceDesc,tzCurrentTime,tzCurrentDate;
    private AppCompatSpinner mSpinner;

    /**
     * UDP destination port for broadcasts in local mode.
     */
    public static final int SERVERPORT = 7150;

    private final String TAG = "TimeZone";
    BlockingConnection connection = null;
    MQTT mqtt = null;
    int g_iMe;
    /**
     * Read only by populateAndUpdateTimeZone2, where it makes the spinner's first selection
     * callback set fields without sending anything.
     */
    int first_check =0;


    /**
     * 0 selects the MQTT path and disconnects the broker in onStop; 1 selects the UDP broadcast
     * path and calls the Wi‑Fi helper in onStop.
     */
    int isLocal=0;
    /**
     * Static because getBroadcastAddress is static and reads DHCP information through it.
     */
    static WifiManager wifi;
    /**
     * Set to 0 by initMQTT. ConnectTask polls it and reports a connection error while it is still
     * 0.
     */
    private Integer g_ConnectCheck;

    static Context mContext;

    /**
     * Zone that was selected before the latest spinner change. It is restored when the device
     * answers a TIZ request with anything other than acceptance.
     */
    String g_OldTimez;
    /**
     * Whole-hour raw offset as a decimal string. It is appended to the SETTIZ message over MQTT
     * and placed at the end of the UDP packet in local mode.
     */
    String g_SendMSG;
    TimeZone m_tz;

    String sAddress=null;
    String sUserName=null;
    String sPassword=null;
    String sDestination=null;
    String sMessage=null;
    public String mac;

    String sPlugVersion = null;



    DatabaseHelper mdbh;
    /**
     * Gate for the spinner listener. While it is false, selections only update gDevice_TimeZone
     * and are not sent to the device.
     */
    private boolean isUserSelect = false;

    private ArrayAdapter idAdapter;
    /**
     * Sorted entries of the form "sign hh:mm:index:ID:display name:". Position i matches position
     * i of idAdapter, and the listener and UpdateTimeZoneID depend on that.
     */
    private ArrayList<String> TzLink;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.timezone);
        coordinatorUI = findViewById(R.id.coordinatorLayoutActivityTimeZone);
        // Device parameters passed by the caller
        Intent intent = getIntent();
        g_sno = intent.getStringExtra("sno");
        g_device_name = intent.getStringExtra("device_name");
        g_device_q = intent.getStringExtra("device_q");
        g_device_local = intent.getStringExtra("device_local");
        g_device_ssid = intent.getStringExtra("device_ssid");
        sCWiFiSSID = intent.getStringExtra("sCWiFiSSID");

        String iMe = intent.getStringExtra("iMe");
        // The iMe extra must be present and must be a decimal integer, otherwise Integer.valueOf
        // throws and the activity fails to start.
        g_iMe = Integer.valueOf(iMe);

        mdbh = new DatabaseHelper(mContext);
        // sqlEscapeString quotes the serial, so main_id is compared against a string literal.
        String sSQL = "SELECT * FROM timeiot where main_id ="+DatabaseUtils.sqlEscapeString(String.valueOf(g_sno));

        initToolbar();

        progressDot = new Dialog(this);
        progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDot.setContentView(R.layout.dlg_progress_dot);
        progressDot.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(progressDot.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDot.getWindow().setAttributes(lp);
        progressDot_comment = progressDot.findViewById(R.id.dot_progress_text);

        bottom_sheet = findViewById(R.id.bottom_sheet);
        mBehavior = BottomSheetBehavior.from(bottom_sheet);

        deviceDesc = findViewById(R.id.deviceDesc);
        deviceDesc.setText(getString(R.string.TimeZoneDesc));
        tzCurrentTime = findViewById(R.id.tzCurrentTime);
        tzCurrentTime.setText("--:--");
        tzCurrentDate = findViewById(R.id.tzCurrentDate);
        tzCurrentDate.setText("----/--/--");
        connectionState = findViewById(R.id.connectionState);
        connectionState.setVisibility(View.GONE);
        // 단말정보
        wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mac = Utils.strMAC;


        // Reads the saved row for this serial. When there is no row, a new one with an empty stime
        // is inserted and the default zone below is kept.
        Cursor c = mdbh.selectQuery(sSQL);
        gDevice_TimeZone= "Asia/Seoul";
        if(c == null || c.getCount() ==0){
            ContentValues contentValues = new ContentValues();
            contentValues.put("main_id", g_sno);
            contentValues.put("stime","");
            mdbh.insertNewTimeTable(contentValues);
            g_sSNo = g_sno;
        }else {
            if (c.moveToFirst()) {
                g_sSNo = c.getString(c.getColumnIndex("main_id"));
                gDevice_TimeZone = c.getString(c.getColumnIndex("timez"));
                // A NULL timez column becomes "", so the empty check below also covers it.
                if(gDevice_TimeZone == null) gDevice_TimeZone = "";
            }
        }
        c.close();
        g_SendMSG = "";
        // An empty stored zone falls back to Asia/Seoul.
        if(gDevice_TimeZone.isEmpty()){
            gDevice_TimeZone= "Asia/Seoul";
            g_SendMSG = "9";
        }
        // getRawOffset leaves out daylight saving. Asia/Seoul gives 32,400,000 ms, which converts
        // to 9 hours and becomes "9". The conversion truncates, so 19,800,000 ms (5.5 h) becomes
        // "5".
        m_tz = TimeZone.getTimeZone(gDevice_TimeZone);
        long millis = m_tz.getRawOffset();

        int hours = (int) TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
        g_SendMSG = String.format("%d", hours);

        wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mac = wifi.getConnectionInfo().getMacAddress();
        mac = Utils.strMAC;
        first_check = 0;

        // Builds the spinner list. It also calls UpdateTimeZoneID, so the stored zone gets
        // selected twice, both times with sending suppressed.
        populateAndUpdateTimeZone();
        UpdateTimeZoneID(gDevice_TimeZone);

        // equals is called on the extra directly, so device_local must be present. "0" means
        // remote mode: broker settings come from Utils and the device's topic comes from device_q.
        // The connection is created here but is only opened on the first send.
        if (g_device_local.equals("0")) {
            isLocal = 0;
            sAddress = Utils.g_mqttip;
            sUserName = Utils.g_mqttuid;
            sPassword = Utils.g_mqttupw;
            sDestination = g_device_q;
            initMQTT();
        }else{
            isLocal = 1;
        }

    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);//toolbar title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }
    /**
     * Every exit returns the device name and serial. Back and Home report RESULT_OK with
     * "Canceled", and the error sheet reports RESULT_CANCELED with "Error".
     */
    private void ReturnToMain(int result_code, String result_mesg ){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", result_mesg);
        resultIntent.putExtra("device_name",g_device_name);
        resultIntent.putExtra("serial",g_sno);
        setResult(result_code, resultIntent);
        finish();
    }
    @Override
    public void onBackPressed() {
        ReturnToMain(RESULT_OK, "Canceled");
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ReturnToMain(RESULT_OK, "Canceled");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overridden so that every way of finishing plays the exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * In MQTT mode, an open broker connection is closed when the screen stops. In local mode, the
     * Utils Wi‑Fi helper is called with the SSID that was passed in as sCWiFiSSID.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(isLocal==0) {
            if (connection != null && connection.isConnected()) {
                disconnect();
            }
        }else{
            Utils.uSplugConnectWiFi(mContext,"", sCWiFiSSID, true, 1);
        }
    }
    /**
     * Only mqtt is cleared. The connection field is kept, and disconnect failures are just logged.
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


    /**
     * Configures the client without connecting. The client ID is mac plus Utils.getTime(). A bad
     * host is only logged and the connection object is still created. Empty credentials are
     * skipped.
     */
    private void initMQTT() {
        g_ConnectCheck = 0;
        mqtt = new MQTT();
        mqtt.setClientId(mac + Utils.getTime());
        try {
            mqtt.setHost(sAddress);
            Log.d(TAG, "Address set: " + sAddress);
        } catch (URISyntaxException e) {
            Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + e);
        }

        if (sUserName != null && !sUserName.equals("")) {
            mqtt.setUserName(sUserName);
            Log.d(TAG, "UserName set: [" + sUserName + "]");
        }
        if (sPassword != null && !sPassword.equals("")) {
            mqtt.setPassword(sPassword);
            Log.d(TAG, "Password set");
        }

        // Allows the library up to 5 attempts when connect is called.
        mqtt.setConnectAttemptsMax(5);
        // The blocking connection runs on the calling thread. It is only used from
        // MQTTSendSocketTask.doInBackground, never from the UI thread.
        connection = mqtt.blockingConnection();
    }
    /**
     * Returns 1 when the connection opens and 0 on any exception. sendTask maps the 0 to -1.
     */
    private int connect() {
        int ret = 0;
        try
        {
            connection.connect();
            ret =1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Sends one command to the device topic, waits for the reply on the topic named after mac, and
     * handles that reply on the UI thread.
     */
    private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer> {
        private String sMSG;
        private String LMsg;
        private String returnMSG;
        private String ErrMSG;


        @Override
        protected Integer doInBackground(String... Msg) {
            int send_ret;

            sMSG = Msg[0];
            LMsg = "ERROR";
            ErrMSG=getString(R.string.ErrorSend);

            int cnt=0;
            do {
                send_ret  = sendTask(sMSG);
                if(send_ret==-1) {
                    ErrMSG=getString(R.string.Check_Internet);
                    break;
                }
                if(send_ret==1) {
                    LMsg = "OK";
                    break;
                }
                if(cnt++ > 2) {
                    break;
                }
            }while (true);

            // The result goes through publishProgress, so onProgressUpdate is the only UI-thread
            // handler for it.
            publishProgress(99);
            return send_ret;
        }

        /**
         * Returns -1 if the connection cannot be opened, 1 once a reply has been read, and 0 on
         * any exception during the exchange, including when no reply arrives in time.
         */
        private int sendTask(String msg)  {

            if(!connection.isConnected())
            {
                if(connect() == 0) return -1;
            }
            int res=0;
            sDestination = sDestination.trim();
            // SETTIZ gets the hour offset appended, for example "SETTIZ"+mac+"9". "STATUS" is
            // checked before "STATU0", and both get the current time appended as yyyy-MM-dd
            // HH:mm:ss in the device's zone.
            if (msg.contains("SETTIZ")) {
                sMessage = msg.trim() + g_SendMSG.trim();
            } else if (msg.contains("STATUS")) {
                long milliSeconds = System.currentTimeMillis();
                java.sql.Date date = new java.sql.Date(milliSeconds);
                SimpleDateFormat sdf_set = null;
                sdf_set = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf_set.setTimeZone(TimeZone.getTimeZone(gDevice_TimeZone));
                String stringDateFormat = sdf_set.format(date);
                sMessage = msg.trim() + stringDateFormat;
            } else if (msg.contains("STATU0")) {
                long milliSeconds = System.currentTimeMillis();
                java.sql.Date date = new java.sql.Date(milliSeconds);
                SimpleDateFormat sdf_set = null;
                sdf_set = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf_set.setTimeZone(TimeZone.getTimeZone(gDevice_TimeZone));
                String stringDateFormat = sdf_set.format(date);
                sMessage = msg.trim() + stringDateFormat;

            }else{
                sMessage = msg.trim();
            }

            // The reply topic is the phone's mac, so replies are expected on a topic private to
            // this client.
            Topic[] topics = {new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE)};

            String Msg="ERROR";
            byte[] payload;
            try {
                connection.subscribe(topics);
                // No receive runs before the publish: in this client a receive that timed out stays
                // queued and takes the next message, which would be the answer to this publish.

                connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);
                // Waits up to 5 s for the reply. A missing reply ends in the catch block, so the
                // caller retries.
                Message message = connection.receive(5000, TimeUnit.MILLISECONDS);
                payload = message.getPayload();
                Msg = new String(payload);
                message.ack();
                connection.unsubscribe(new String[]{sDestination});
                returnMSG = Msg;
                res=1;

            }catch(Exception e){
                res=0;
                e.printStackTrace();
            }
            return res;
        }

        /**
         * Runs on the UI thread after the send loop finishes.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDot.hide();

            if(LMsg.indexOf("OK")>=0){

                // A RET reply split on '=' must give exactly 4 parts. The fourth part, split on a
                // space, gives the date and then the time.
                if(returnMSG.contains("RET")){
                    String[] arrayone = returnMSG.split("=");
                    if (arrayone.length==4){
                        String[] datetime =  arrayone[3].split(" ");
                        tzCurrentDate.setText(datetime[0]);
                        tzCurrentTime.setText(datetime[1]);
                        showSnackBarMSG(getString(R.string.MsgTimeZonesUpdateOk));
                    }else{
                        showSnackBarMSG(getString(R.string.MsgTimeZonesUpdateFail));
                    }
                }

                // A TIZ reply must be "TIZ=OK" to count as accepted. Acceptance saves the zone and
                // asks for STATUS to refresh the clock; anything else restores the previous zone.
                if(returnMSG.contains("TIZ")){
                    String[] arrayone = returnMSG.split("=");
                    if (arrayone.length==2){
                        if(arrayone[1].trim().equals("OK")){
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("timez", gDevice_TimeZone);
                            String updateQuery ="main_id = ?";
                            mdbh.db.update("timeiot", contentValues, updateQuery, new String[]{String.valueOf(g_sSNo)});
                            MQTTsend("STATUS" + mac);
                        }else{
                            gDevice_TimeZone = g_OldTimez;
                            showSnackBarMSG(getString(R.string.MsgTimeZonesUpdateFail));
                        }
                    }
                }

            }

            // Any failure opens the error sheet. Both of its buttons close this activity.
            if(LMsg.indexOf("ERROR")>=0){
                showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), ErrMSG,"");
            }

        }
    }


    /**
     * Shows the progress dialog, which onProgressUpdate hides. THREAD_POOL_EXECUTOR keeps the task
     * from queueing behind other AsyncTasks, which run serially from Honeycomb on.
     */
    private void MQTTsend(String msg) {

        progressDot_comment.setText(getString(R.string.devicesettting));
        progressDot.show();


        MQTTSendSocketTask sendTask = new MQTTSendSocketTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        } else {
            sendTask.execute(msg);
        }
    }
    /**
     * Sends through UDP broadcast in local mode and through MQTT otherwise.
     */
    private void send(String msg){
        if(isLocal==1) {
             Localsend(msg, 0);
        }
        else{
            MQTTsend(msg);
        }
    }

    void showRetMSG(String str) {
        Utils.uShowRetMSG(mContext,str);
    }

    void showSnackBarMSG(String str) {
        Utils.uShowSnackBarMSG(coordinatorUI,str, 3000,true);
    }
    /**
     * Collapses the persistent sheet before showing a floating one. Both buttons dismiss the
     * dialog and finish with RESULT_CANCELED, and the dismiss listener clears mBtSheetFloatFail.
     */
    private void showBottomSheetErrorMsg(String sTitle, String sMsg, String sMsg2) {
        if (mBehavior.getState()== BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View sheetView = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);
        ((TextView) sheetView.findViewById(R.id.sheetTitle)).setText(sTitle);
        ((TextView) sheetView.findViewById(R.id.currentDevice)).setVisibility(View.GONE);
        if(sMsg != "") ((TextView) sheetView.findViewById(R.id.description)).setText(sMsg);
        if(sMsg2 == ""){
            ((TextView) sheetView.findViewById(R.id.description2)).setVisibility(View.GONE);
        }else{
            ((TextView) sheetView.findViewById(R.id.description2)).setText(sMsg2);
        }
        sheetView.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
                ReturnToMain(RESULT_CANCELED, "Error");
            }
        });
        sheetView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
                ReturnToMain(RESULT_CANCELED, "Error");
            }
        });
        mBtSheetFloatFail = new BottomSheetDialog(this);
        mBtSheetFloatFail.setContentView(sheetView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        View parent = (View) sheetView.getParent();
        parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatFail.show();
        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetFloatFail = null;

            }
        });

    }

    ConnectTask connecttask;

    private LinearLayout connectionState;


    /**
     * Alternative spinner that lists every ID from TimeZone.getAvailableIDs(). The first selection
     * callback only sets fields because of first_check; later callbacks send SETTIZ with the
     * signed hour offset.
     */
    private void populateAndUpdateTimeZone2() {
        mSpinner = (AppCompatSpinner) findViewById(R.id.mytimezonespinner);


        String[] allIdentifiers = TimeZone.getAvailableIDs();
        // Create an ArrayAdapter using the string array and a default spinner layout

        idAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                allIdentifiers);

        idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(idAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
                g_OldTimez = gDevice_TimeZone;
                gDevice_TimeZone = mSpinner.getSelectedItem().toString();
                m_tz = TimeZone.getTimeZone(gDevice_TimeZone);
                long millis = m_tz.getRawOffset();

                int hours = (int) TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
                g_SendMSG = String.format("%d", hours);

                if(first_check == 1)  send( "SETTIZ"+mac);
                first_check =1;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterview) {
            }

        });

        for (int i = 0; i < idAdapter.getCount(); i++){
            if(idAdapter.getItem(i).equals(gDevice_TimeZone)) mSpinner.setSelection(i);
        }
    }

    /**
     * Builds the spinner from Utils.stringTimeZone. A zone is skipped when its display name
     * already appears inside an earlier entry, so zones that share a display name show up once.
     */
    private void populateAndUpdateTimeZone() {
        mSpinner = (AppCompatSpinner) findViewById(R.id.mytimezonespinner);

        // Create an ArrayAdapter using a default spinner layout
        idAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item );

        idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        TzLink = new ArrayList<String>();


        for(int i=0;i<Utils.stringTimeZone.length;i++){
            if(!containsSubString(TzLink,TimeZone.getTimeZone(Utils.stringTimeZone[i]).getDisplayName())) {
                // Offset text example: 19,800,000 ms gives 330 minutes, 330 % 60 = 30, and 5
                // hours, so the entry starts "+05:30:". The three-digit index keeps otherwise
                // equal entries distinct.
                int a = TimeZone.getTimeZone(Utils.stringTimeZone[i]).getRawOffset();
                String sTime = String.format("%s%02d:%02d:%03d:",
                        a >= 0 ? "+" : "-", //부호
                        Math.abs(a / 3600000), //시간
                        Math.abs((a / 60000) % 60), i);
                sTime += Utils.stringTimeZone[i] + ":";
                sTime += TimeZone.getTimeZone(Utils.stringTimeZone[i]).getDisplayName() + ":";
                TzLink.add(sTime);
            }
        }

        // Entries start with the UTC offset, so this orders them by offset
        Collections.sort(TzLink, cmpAsc);
        // Splitting on ':' gives [sign+hh, mm, index, ID, name...], so index 3 is always the zone
        // ID. The visible label is "+hh:mm | display name".
        for(int i=0;i<TzLink.size();i++){
            String[] arrayone = TzLink.get(i).split(":");
            String nowTime = String.format("%s:%s | ",arrayone[0],arrayone[1]);
            idAdapter.add(nowTime + TimeZone.getTimeZone(arrayone[3]).getDisplayName());
        }


        mSpinner.setAdapter(idAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
                // gDevice_TimeZone is updated on every callback, even programmatic ones. The
                // isUserSelect check only decides whether anything is sent.
                g_OldTimez = gDevice_TimeZone;
                int pos = mSpinner.getSelectedItemPosition();
                String TzID = TzLink.get(pos);
                String[] arrayone = TzID.split(":");
                gDevice_TimeZone  = arrayone[3];
                Log.e(TAG,"**** populateAndUpdateTimeZone >>:" +gDevice_TimeZone+"["+arrayone[2]+"], isUserSelect:"+String.format("%s",isUserSelect?"true":"false"));
                if(!isUserSelect) return;
                // The offset is divided to whole hours with its sign, so Asia/Seoul (32,400,000 ms)
                // sends "9" and America/New_York sends "-5".
                int hours = TimeZone.getTimeZone(gDevice_TimeZone).getRawOffset() / 3600000;
                g_SendMSG = String.format("%d", hours);

                send( "SETTIZ"+mac);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterview) {
            }

        });

        UpdateTimeZoneID(gDevice_TimeZone);
    }
    /**
     * Natural String order. sort uses it to order TzLink entries by their offset prefix.
     */
    Comparator<String> cmpAsc = new Comparator<String>() {
        @Override
        public int compare(String left, String right) {
            return left.compareTo(right);
        }
    };

    /**
     * Linear scan that returns true if any element contains the text. An empty list returns false.
     */
    public static boolean containsSubString(ArrayList<String> strings, String substring) {
        for(String string : strings) {
            if(string.contains(substring)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects every entry whose ID contains sID as a substring and writes that ID to the timeiot
     * row. isUserSelect starts true and stays true if nothing matches.
     */
    private void UpdateTimeZoneID(String sID){
        Log.e(TAG,"**** UpdateTimeZone() >>:" +sID+":");
        isUserSelect = true;
        for (int i = 0; i < idAdapter.getCount(); i++){
            String TzID = TzLink.get(i);
            String[] arrayone = TzID.split(":");
            Log.e("", "\""+idAdapter.getItem(i).toString()+"\", //"+String.format("T:%03d:",i) + ", ID=" +arrayone[3]);
            if(arrayone[3].contains(sID))
            {
                gDevice_TimeZone = arrayone[3];
                ContentValues contentValues = new ContentValues();
                contentValues.put("timez", gDevice_TimeZone);
                String updateQuery ="main_id = ?";
                mdbh.db.update("timeiot", contentValues, updateQuery, new String[]{String.valueOf(g_sSNo)});

                // The spinner reports setSelection through its listener later on the main thread.
                // Sending stays suppressed for 500 ms so that this programmatic selection does not
                // send SETTIZ back to the device.
                isUserSelect = false;
                Log.e(TAG,"**** UpdateTimeZone() >> isUserSelect = false");
                mSpinner.setSelection(i);

                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        isUserSelect = true;
                        Log.e(TAG,"**** UpdateTimeZone() >> isUserSelect = true");
                    }
                };
                handler.postDelayed(runnable, 500); // 0.5초 후에 실행

            }
        }
    }

    /**
     * Local-mode sender: up to 3 UDP broadcast attempts, stopping at the first reply.
     */
    private class LocalModeSendSocketTask extends AsyncTask<String, Integer, Integer> {
        private String sMSG;
        private String LMsg;

        @Override
        protected Integer doInBackground(String... Msg) {
            sMSG = Msg[0];
            LMsg = "ERROR";

            int ret=0;
            for(int i=0;i<3;i++)
            {
                ret = SendSocket (sMSG);
                if(ret==1){
                    break;
                }
            }
            publishProgress(99);
            return ret;
        }


        /**
         * Returns 1 once a reply datagram is received and 0 on any exception, including the 10 s
         * receive timeout.
         */
        @SuppressLint("SimpleDateFormat")
        protected Integer SendSocket(String msg) {
            int ret = 0;
            try {
                InetAddress host = getBroadcastAddress();
                DatagramSocket socket = new DatagramSocket();
                byte[] sendData = new byte[0x400];

                //Create a packet
                long milliSeconds = System.currentTimeMillis();
                java.sql.Date date = new java.sql.Date(milliSeconds);
                SimpleDateFormat sdf_set = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf_set.setTimeZone(TimeZone.getTimeZone(gDevice_TimeZone));
                String stringDateFormat = sdf_set.format(date);
                // Packet layout: an 8-byte header ending in ASCII "TIME", then the device-zone
                // time (19 chars), the command padded to 32 chars, device_q padded to 63 chars,
                // and finally g_SendMSG.
                for(int i=0;i<sendData.length;i++) sendData[i]=0;
                sendData[0] = (byte)0x1B;
                sendData[1] = (byte)0xF2;
                sendData[2] = (byte)0x00;
                sendData[3] = (byte)0x00;
                sendData[4] = (byte)'T';
                sendData[5] = (byte)'I';
                sendData[6] = (byte)'M';
                sendData[7] = (byte)'E';

                String sMessage = msg.trim();
                sMessage = Pad(sMessage,32-sMessage.length());
                String sDest = g_device_q.trim();
                sDest = Pad(sDest,63-sDest.length());
                String buffer = stringDateFormat+sMessage+sDest+g_SendMSG.trim();
                System.arraycopy(buffer.getBytes(), 0, sendData, 8, buffer.length());
                // The length works out to 8 + buffer.length(). Example: a 23-char command, padded
                // to 32, with "9" gives 19+32+63+1 = 115, so 123 bytes are sent.
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length-(0x400-(8+buffer.length())), host, SERVERPORT);

                socket.setSoTimeout(10000);
                socket.send(sendPacket);
                for(int i=0;i<sendData.length;i++) sendData[i]=0;

                // The reply is received into the same packet, so at most its current length is
                // kept. The string is built from the whole 1024-byte array, including trailing
                // zeros, which were cleared before receiving.
                socket.receive(sendPacket);
                byte[] data = sendPacket.getData();
                sMSG= new String(data , 0, data.length );
                LMsg="OK";
                socket.close();
                ret=1;
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }


        /**
         * Sleeps 300 ms on the UI thread, then calls the Wi‑Fi helper with the device SSID. A
         * helper result other than 1 shows a socket error before the reply is even looked at.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            SystemClock.sleep(300);
            progressDot.hide();
            int ret = Utils.uSplugConnectWiFi(mContext,"L", g_device_ssid,false, 1);
            if(ret!=1) {
                showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle),
                        getString(R.string.SocketError3_2),"");
                return;
            }
            if(LMsg.indexOf("ERROR")>=0){
                showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle),
                        getString(R.string.SocketError3),"");
                return;
            }
            if(LMsg.indexOf("OK")>=0) {
                if(sMSG.contains("RET")){
                    String[] arrayone = sMSG.split("=");
                    if (arrayone.length==4){
                        String[] datetime =  arrayone[3].split(" ");
                        tzCurrentTime.setText(datetime[1]);
                        tzCurrentDate.setText(datetime[0]);
                        showSnackBarMSG(getString(R.string.MsgTimeZonesUpdateOk));
                    }else{
                        showSnackBarMSG(getString(R.string.MsgTimeZonesUpdateFail));
                    }

                }
                // In local mode a TIZ reply counts as accepted when its value equals the offset
                // that was sent, not "OK". Acceptance saves the zone and sends STATUS through the
                // same UDP path.
                if(sMSG.contains("TIZ"))

                {
                    String[] arrayone = sMSG.split("=");
                    if (arrayone.length==2){
                        if(arrayone[1].trim().equals(g_SendMSG.trim())) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("timez", gDevice_TimeZone);
                            String updateQuery ="main_id = ?";
                            mdbh.db.update("timeiot", contentValues, updateQuery, new String[]{String.valueOf(g_sSNo)});
                            Localsend("STATUS" + mac, 0);
                        }else{
                            showSnackBarMSG(getString(R.string.MsgTimeZonesUpdateFail));
                            gDevice_TimeZone = g_OldTimez;
                        }
                    }
                }

            }
        }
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
    private void LocalAPConnect() {
    }
    /**
     * OnlySend 0 shows the progress dialog, and onProgressUpdate later hides it. Any other value
     * sends without showing it.
     */
    private void Localsend(String msg, int OnlySend) {
        LocalModeSendSocketTask sendTask = new LocalModeSendSocketTask();
        if(OnlySend ==0) {
            progressDot_comment.setText(getString(R.string.devicesettting));
            progressDot.show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        } else {
            sendTask.execute(msg);
        }
    }
    /**
     * Appends size spaces, so a size of zero or less returns str unchanged. Pad("ab", 3) returns
     * "ab   ".
     */
    public static String Pad(String str, Integer size) {
        for (int i = 0; i < size; i++) {
            str += " ";
        }
        return str;
    }
    /**
     * Checks every 8 s. The first time g_ConnectCheck is still 0, it shows the connection error
     * once and stops. An interrupted sleep just starts the wait again.
     */
    class ConnectTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... message) {

            while (!isCancelled()) {
                try {
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                if (g_ConnectCheck == 0) {
                    publishProgress(1);
                    break;
                }
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDot.hide();
            showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle),
                    getString(R.string.ErrorConnect),"");
        }

    }

    /**
     * Only delegates to the base class. No request code is handled here.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
