/*
 * Runs the three background steps of adding a device. CallUITask keeps trying to join the Wi-Fi
 * network named "L" plus g_LSSID and launches g_i for a result once that SSID is current.
 * CallMQTTUITask waits for any network and then starts g_i as a non-local device.
 * LocalModeSocketTask joins sFWiFiSSID, trades one UDP datagram with the device, keeps the reply
 * in g_strRData and saves it as a device row. Each task reports to the UI thread through
 * publishProgress codes, and g_loagindDialog is the shared flag that makes the local task stop
 * with -10 once it is cleared.
 */
package com.alvirex.miotstorylink;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.alvirex.miotstorylink.util.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SMainActivity extends AppCompatActivity{

    /**
     * None of these three is assigned here, so each stays 0; the tasks compare against the Utils
     * constants instead.
     */
    public static int TYPE_NOT_CONNECTED;
    public static int TYPE_WIFI;
    public static int TYPE_MOBILE;

    /**
     * DO_CONNECT is 1 and DO_DISCONNECT defaults to 0; one of them is passed as the last argument
     * of Utils.uSplugConnectWiFi to pick between joining and leaving a network.
     */
    public static int DO_CONNECT = 1;
    public static int DO_DISCONNECT;
    
    /**
     * Set to 1 by CallUITask and CallMQTTUITask as they start.
     */
    int g_check_loop = 0;
    /**
     * Bounds the retry loop in LocalModeSocketTask.doInBackground: the loop breaks once nCount3
     * exceeds 3, so setSPlugLocalConfiguration runs at most four times.
     */
    public static int MAX_CHKSTAT_APPLY2 = 3;
    
    Context mContext;

    String sFWiFiSSID;
    /**
     * Stored as device_name in the row saved after a successful local registration.
     */
    String g_DeviceName;
    private String g_LSSID;

    //Device Q string
    String g_strRData;

    /**
     * Must be true while a local registration runs; every step of LocalModeSocketTask checks it,
     * and once it is false the task ends with -10 and the generic failure text.
     */
    private boolean  g_loagindDialog;
    /**
     * Spinner dialog shown with the connecting text by the first two tasks and hidden on any other
     * progress code.
     */
    private Dialog progressDot;
    private TextView progressDot_comment;

    /**
     * Progress views that only LocalModeSocketTask updates, through progress code 1 and the
     * current iStep percentage.
     */
    private TextView ProgressLoadingLogMsg,ProgressLoadingComment,ProgressLoadingProgMsg;
    private ProgressBar loadingProgress;

    /**
     * Must be prepared before either launching task runs; CallMQTTUITask adds device_local "0" to
     * it.
     */
    private Intent g_i;

    /**
     * Progress codes: 1 hides the spinner and shows the failure sheet with the three strings set
     * in doInBackground, 2 shows the spinner, and any other code (99 on success) just hides it.
     */
    private class CallUITask extends AsyncTask<String, Integer, Integer> {
        private String LogTitle;
        private String LogMsg;
        private String LogMsg2;

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            if (values[0].intValue() == 1) {
                progressDot.hide();
                showBottomFailMSG(LogTitle, LogMsg, LogMsg2, true);


            } else if (values[0].intValue() == 2) {
                progressDot_comment.setText(getString(R.string.deviceconnecting));
                progressDot.show();
            } else {
                progressDot.hide();
            }
        }

        @Override
        protected Integer doInBackground(String... arg0) {


            LogTitle = ""; LogMsg = ""; LogMsg2 = "";

            g_check_loop=1;

            publishProgress(2);

            // i runs from 0 to 5, so there are six attempts, each waiting 300 ms before the
            // connect request and 1 s after it.
            for(int i=0;i<=5;i++) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A positive result still has to be confirmed by the SSID check below, -1 ends the
                // task at once with the not-found message, and any other value just retries.
                int rv = Utils.uSplugConnectWiFi(mContext, "L", g_LSSID, false, DO_CONNECT);
                if (rv > 0) {
                    // The current SSID is compared in double quotes, so for g_LSSID "ABC" it must
                    // equal "\"LABC\"".
                    if (Utils.getCSSID(mContext).equals("\"L" + g_LSSID + "\"")) {

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Request code 999 identifies this launch when the result comes back; code
                        // 99 then hides the spinner.
                        startActivityForResult(g_i, 999);
                        publishProgress(99);
                        return 0;
                    }
                } else if(rv == -1){

                    LogTitle = getString(R.string.dlgeditDeviceNotFoundTitle);
                    LogMsg = getString(R.string.dlgeditDeviceNotFound);
                    LogMsg2 = getString(R.string.RegisterFailMsgWifi);
                    publishProgress(1);
                    return 0;
                }

                publishProgress(2);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Reached only after all six attempts failed to join the network.
            LogTitle = getString(R.string.dlgeditDeviceNotFoundTitle);
            LogMsg = getString(R.string.dlgeditDeviceNotFound);
            LogMsg2 = getString(R.string.dlgeditDeviceNotFound_2);
            publishProgress(1);
            return 0;
        }
    }

    /**
     * Uses the same progress codes as CallUITask: 1 shows the failure sheet, 2 the spinner, and
     * anything else hides it.
     */
    private class CallMQTTUITask extends AsyncTask<String, Integer, Integer> {
        private String LogTitle;
        private String LogMsg;
        private String LogMsg2;

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            if (values[0].intValue() == 1) {
                progressDot.hide();
                showBottomFailMSG(LogTitle, LogMsg, LogMsg2, true);


            } else if (values[0].intValue() == 2) {
                progressDot_comment.setText(getString(R.string.deviceconnecting));
                progressDot.show();
            } else {
                progressDot.hide();
            }
        }

        @Override
        protected Integer doInBackground(String... arg0) {


            LogTitle = ""; LogMsg = ""; LogMsg2 = "";

            // Marks the launched device as not local, the opposite of the "1" that
            // LocalModeSocketTask stores.
            g_i.putExtra("device_local", "0");

            g_check_loop=1;

            publishProgress(2);

            // i starts at 1 and the task fails once a check misses with i above 5, so connectivity
            // is checked six times, about one second apart.
            for(int i=1;;i++) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Any connection type counts here; only the not-connected state keeps the loop
                // waiting.
                if(Utils.getConnectivityStatus(mContext)!= Utils.TYPE_NOT_CONNECTED){
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startActivity(g_i);
                    publishProgress(99);
                    return 0;
                }

                publishProgress(2);

                if(i>5){
                    LogTitle = getString(R.string.SocketErrorTitle);
                    LogMsg = getString(R.string.SocketError3);
                    LogMsg2 = getString(R.string.SocketError3_2);
                    publishProgress(1);
                    return 0;
                }

                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Progress code 1 redraws the loading bar from iStep, LogMsg and LogMsg2; any other code ends
     * the task, succeeding only if LMsg is "LANCONF_OK" and the flag is still set.
     */
    private class LocalModeSocketTask extends AsyncTask<String, Integer, Integer> {

        private String LMsg;
        private String LMsg2;
        private String LogMsg;
        private String LogMsg2;
        /**
         * Percentage shown on the bar: 10 per attempt, 20 to 41 while joining Wi-Fi, 50 to 80
         * during the exchange, then 90 to 100 while finishing.
         */
        private int iStep;

        String tmpString;

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            if(values[0].intValue()==1) {
                int nV = iStep;
                setProgressAnimate(loadingProgress, nV);

                ProgressLoadingProgMsg.setText(String.format("%d%%", nV));
                ProgressLoadingLogMsg.setText(LogMsg);
                ProgressLoadingComment.setText(getString(R.string.addingDevice) + "\n" + LogMsg2);
            } else if ((LMsg.indexOf("LANCONF_OK")>=0) && (g_loagindDialog == true)){

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                StopLoadingMsg();

                DatabaseHelper database  = new DatabaseHelper(mContext); // database handler
                ContentValues values2 = new ContentValues();

                // Reconnects Wi-Fi before the database work.
                reConnectWiFi();

                // The key is the first 10 characters of the device reply; substring throws if the
                // reply is shorter.
                tmpString = g_strRData.substring(0, 10);

                // Single quotes are doubled so the key cannot end the SQL string, and the % on
                // both sides match any device_q that contains the key.
                Cursor res = database.selectQuery("SELECT * FROM iot where device_q like '%" + tmpString.replace("'", "''") +"%'");

                // No earlier row: insert a new one marked local ("1") and show the normal
                // completion message.
                if((res==null) || (res.getCount() == 0)) {

                    values2.put("device_name", g_DeviceName);
                    values2.put("device_q", g_strRData);
                    values2.put("device_ssid", sFWiFiSSID);
                    values2.put("device_local", "1");

                    database.insertNewConnection(values2);

                    showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle), getString(R.string.dlgAddOKDevice), getString(R.string.msgRegCompleted), g_DeviceName, 0, 1);

                } else {
                    // Only the first matching row is deleted by id and replaced, and the message
                    // adds that the old device was removed.
                    if (res.moveToFirst()) {
                        String id = res.getString(res.getColumnIndex("id"));
                        res.getString(res.getColumnIndex("device_name"));

                        database.executeQuery("DELETE FROM iot WHERE id = " + id + " ;");

                        values2.put("device_name", g_DeviceName);
                        values2.put("device_q", g_strRData);
                        values2.put("device_ssid", sFWiFiSSID);
                        values2.put("device_local", "1");
                        database.insertNewConnection(values2);

                        showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle), getString(R.string.dlgAddOKDevice) + "\n"+  getString(R.string.msgRegCompleted), getString(R.string.DeleteOldDevice), g_DeviceName, 0, 1);

                    }
                }

                // Cleared so that the registration counts as finished and no later check sees it
                // as still running.
                g_loagindDialog = false;

                showList(); //전체 디바이스를 보여줌

            } else {
                // Three failure cases: flag set and no second line (the last argument is true),
                // flag set with a second line, or flag cleared, which shows the generic
                // could-not-complete text.
                StopLoadingMsg();
                if(g_loagindDialog && (LMsg2 == "")) {
                    showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),LMsg,"",true);
                } else if(g_loagindDialog){
                    //failure message display
                    showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), LMsg, LMsg2, false);
                } else {
                    showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.SocketError_register_complte2), getString(R.string.RegisterFailMsg2), false);
                }
                g_loagindDialog = false;

            }
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            int nChk = 0;
            int nCount3 = 0;

            LogMsg = "";
            LogMsg2 = "";

            // Each attempt resets the bar to 10% and shows its count, e.g. "(2)" on the second
            // try.
            do {
                nCount3++;
                iStep = 10;
                String sTMP = String.format("%d", nCount3);
                LogMsg = getString(R.string.connecting) + " (" +  sTMP +")";
                publishProgress(1);
                SystemClock.sleep(500);
                nChk = setSPlugLocalConfiguration();

                // 에러 검사

                if ((nChk >= 0) || (MAX_CHKSTAT_APPLY2 < nCount3)) {
                    // Stops on success (nChk 0) or after the fourth attempt, when
                    // MAX_CHKSTAT_APPLY2 (3) is less than nCount3 (4).
                    break;
                }

                if (g_loagindDialog == false) {
                    // Cancelled between attempts: -10 falls to the last else below and gives the
                    // generic failure text.
                    nChk = -10;
                    break;
                }

                SystemClock.sleep(1000);
            } while (true);

            // On success the bar climbs from 90 to 99 over about 5 s, and LMsg "LANCONF_OK" picks
            // the success branch in onProgressUpdate.
            if (nChk >= 0) {

                LMsg = "LANCONF_OK";
                iStep = 90;
                LogMsg = getString(R.string.regCompleting);
                LogMsg2 = "";
                publishProgress(1);
                for (int i = 0; i < 10; i++) {
                    iStep = i + 90;
                    SystemClock.sleep(500);
                    publishProgress(1);
                }


                // If the flag was cleared during those 5 s, LMsg is overwritten, so
                // onProgressUpdate shows a failure even though the device answered.
                if (g_loagindDialog == false) { //disconnect

                    LMsg = getString(R.string.SocketError_register_complte2);
                    LMsg2 = getString(R.string.RegisterFailMsg2);
                } else {
                    iStep = 100;
                    LogMsg = getString(R.string.regCompleted);
                    LogMsg2 = "";
                    publishProgress(1);
                }
            } else if (nChk == -1) {
                LMsg = getString(R.string.SocketError_register_connect2) + "\n" + getString(R.string.SocketError3_2);
                LMsg2 = "";

            } else if (nChk == -2) {
                LMsg = getString(R.string.SocketError_register_connect2) + " " + getString(R.string.SetInfoSPlugPingFail);
                LMsg2 = "";
            } else if (nChk == -3) {
                LMsg = getString(R.string.SocketError_register_connect2) +"\n"+ getString(R.string.SocketError3_2);
                LMsg2 = "";
            } else if (nChk == -5) {
                LMsg = getString(R.string.SocketError_register_commuication2);
                LMsg2 = getString(R.string.RegisterFailMsg2);
            } else if (nChk == -6) {
                LMsg = getString(R.string.SocketError_register_commuication2) + " " + getString(R.string.regIOError);
                LMsg2 = getString(R.string.RegisterFailMsg2);
            } else if (nChk == -8) {
                LMsg = getString(R.string.SocketError_register_connect2) +"\n"+ getString(R.string.MobileOff);
                LMsg2 = "";
            } else {
                LMsg = getString(R.string.SocketError_register_complte2);
                LMsg2 = getString(R.string.RegisterFailMsg2);
            }
            // Any code other than 1 makes onProgressUpdate show the final result.
            publishProgress(99);
            return 0;
        }


        /**
         * Returns 0 on success, -3 if the join request fails, -1 or -8 if Wi-Fi is not ready after
         * 11 checks, -2 if the ping fails, -5 or -6 on socket or I/O errors, and -10 whenever the
         * flag is cleared.
         */
        int setSPlugLocalConfiguration() {
            // socket for UDP (for SPlug Connection)
            DatagramSocket s = null;

            int iRet = 0;

            //패킷
            DatagramPacket Recevie;

            String sApSsid;

            try {

                // Placeholder text, replaced by "OK" only once a reply has been received.
                LMsg = "ERROR";
                iStep = 20;
                if (g_loagindDialog == false) { //disconnect
                    return (-10);
                }
                LogMsg = getString(R.string.connecting) + ": " + sFWiFiSSID;
                publishProgress(1);
                // A negative result from the join request ends this try with -3, and LogMsg2 keeps
                // the Wi-Fi failure line.
                if (Utils.uSplugConnectWiFi(mContext, "", sFWiFiSSID, false, DO_CONNECT) < 0) {
                    LogMsg2 = "\n"+getString(R.string.SetInfoSPlugWifiFail);
                    return (-3);
                }

                SystemClock.sleep(1000);

                iStep = 30;
                if (g_loagindDialog == false) { //disconnect
                    return (-10);
                }
                LogMsg = getString(R.string.regCheckWifi);
                publishProgress(1);
                int nCount = 1;
                // Polls once a second: nCount goes 1 to 11, and a miss at 11 (above 10) fails, so
                // there are 11 checks and iStep rises from 31 to at most 41.
                do {
                    iStep++;
                    if (g_loagindDialog == false) { //disconnect
                        return (-10);
                    }
                    publishProgress(1);

                    sApSsid = Utils.getCSSID(mContext); //Connected Wi-Fi SSID Name.

                    int currentConnection = Utils.getConnectivityStatus(mContext);

                    // Ready only when the SSID no longer contains "CHECKING" and the connection
                    // type is Wi-Fi.
                    if ((sApSsid.indexOf("CHECKING") < 0) && (currentConnection == Utils.TYPE_WIFI)) {
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (nCount > 10) {
                        LogMsg = getString(R.string.ConnectingError);

                        // connected over mobile data: ask to turn it off
                        if(currentConnection == Utils.TYPE_MOBILE){
                            LogMsg2 = "\n"+ getString(R.string.MobileOff3);
                            return -8;
                        }

                        return -1;
                    }
                    nCount++;

                } while (true);


                // iRet is still 0 here, so this block always runs once the polling loop breaks.
                if (iRet == 0) {
                    iStep = 50;
                    if (g_loagindDialog == false) { //disconnect
                        return (-10);
                    }
                    LogMsg = getString(R.string.SetInfoSPlug);
                    LogMsg2 = "";
                    publishProgress(1);

                    SystemClock.sleep(1000);

                    // A literal numeric address is parsed without a name lookup; the same host
                    // must also answer the ping check below.
                    InetAddress serverAddr = InetAddress.getByName("10.10.10.1");

                    // Any non-zero ping result ends this try with -2 before a socket is opened.
                    if (Utils.PingCheck("10.10.10.1") != 0) {
                        LogMsg = getString(R.string.SetInfoSPlugPingFail);
                        publishProgress(1);
                        return (-2);
                    }

                    if (g_loagindDialog == false) { //disconnect
                        return (-10);
                    }
                    iStep = 60;
                    LogMsg = getString(R.string.SetInfoSPlugPingOK);
                    publishProgress(1);
                    SystemClock.sleep(1000);

                    iStep = 70;
                    if (g_loagindDialog == false) { //disconnect
                        return (-10);
                    }
                    LogMsg = getString(R.string.SetInfoSPlug);
                    publishProgress(1);


                    // Builds a 132-byte request: the eight fixed header bytes, then from offset 8
                    // the timestamp and the two padded fields.
                    s = new DatagramSocket();
                    int port1 = 7150;

                    byte[] message = new byte[150];

                    long yourmilliseconds = System.currentTimeMillis();
                    java.util.Date resultdate = new Date(yourmilliseconds);

                    // The timestamp is formatted in a fixed time zone, so it does not depend on
                    // the phone's own zone setting.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

                    //현재시간 (Asia/Seoul 기준)
                    String sResult = sdf.format(resultdate);

                    message[0] = 27;
                    message[1] = (byte) 241;
                    message[2] = 0;
                    message[3] = 0;
                    message[4] = 84;
                    message[5] = 73;
                    message[6] = 77;
                    message[7] = 69;

                    sResult = sResult + Pad("SEMA",28) + Pad("SEMA",59);

                    // The request text must fit in the 142 bytes after the header, or arraycopy
                    // throws.
                    System.arraycopy(sResult.getBytes(), 0, message, 8, sResult.length());

                    DatagramPacket Send = new DatagramPacket(message, 132, serverAddr, port1);

                    //데이터 송신(데이터 입력공간, 입력공간 전체길이, 서버의 IP, 포트번호
                    s.send(Send);

                    //수신대기시간 설정(10초)
                    s.setSoTimeout(10000);

                    // The same buffer is reused for the reply, so its first 132 bytes are cleared
                    // first; bytes 132 to 149 are still zero from allocation.
                    for (int i = 0; i < 132; i++)
                        message[i] = 0;
                    //패킷생성
                    Recevie = new DatagramPacket(message, 132, serverAddr, port1);
                    //데이터 수신(인터넷으로부터 패킷을 받을 때까지 블로킹됨)
                    s.receive(Recevie);

                    // getData returns the whole 150-byte array, not only the received length, so
                    // the string stored in g_strRData also holds the trailing zeros.
                    byte[] tmp3 = Recevie.getData();
                    if (tmp3 != null) {
                        String tmp2 = new String(tmp3, 0, tmp3.length);

                        g_strRData = tmp2;
                    }

                    LMsg = "OK";
                    s.close();
                    iStep = 80;
                    if (g_loagindDialog == false) { //disconnect
                        return (-10);
                    }
                    LogMsg = getString(R.string.SetInfoSPlug) + getString(R.string.regCompleted);

                    publishProgress(1);
                    iRet = 0;
                }
            } catch (SocketException e) {
                // This catch comes before IOException because SocketException is a subclass of it,
                // so socket failures map to -5 and other I/O failures to -6.
                LogMsg = getString(R.string.SetInfoSPlug) + getString(R.string.regError);
                publishProgress(1);

                e.printStackTrace();

                iRet = 1; //error!
            } catch (IOException e) {
                LogMsg = getString(R.string.SetInfoSPlug) + getString(R.string.regIOError);
                publishProgress(1);

                e.printStackTrace();
                iRet = 2; //error
            }

            // The Wi-Fi leave request is made only after the try finishes or throws; the early
            // returns inside it skip this call.
            Utils.uSplugConnectWiFi(mContext, "", sFWiFiSSID, false, DO_DISCONNECT);

            // Cancelling overrides any result, even a reply that has already been received.
            if (g_loagindDialog == false) { //disconnect

                return (-10);
            }
            if (iRet == 0) {
                return (iRet);
            }

            if (iRet == 1) {
                return (-5);
            }

            if (iRet == 2) {
                return (-6);
            }

            return (-9);
        }
    }
}
