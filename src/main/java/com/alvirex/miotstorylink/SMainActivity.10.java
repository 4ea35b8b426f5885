package com.alvirex.miotstorylink;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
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

/**
 * Holds the shared state read by both inner tasks: the selected SSID and password, the network to
 * join, the cancel flag, and the raw reply strings.
 */
public class SMainActivity extends AppCompatActivity {

    /**
     * Polled by both tasks between steps; once it is false, the running task returns -11 at its
     * next check.
     */
    private boolean g_loagindDialog;

    Context mContext;

    /**
     * Passed as the last argument to Utils.uSplugConnectWiFi to request a connection.
     */
    public static int DO_CONNECT = 1;
    /**
     * Has no initializer, so it starts at 0, as do the two TYPE fields below it.
     */
    public static int DO_DISCONNECT;
    public static int TYPE_MOBILE;
    public static int TYPE_WIFI;
    /**
     * Starts false, so the "##7150" progress messages are published only after something sets it
     * to true.
     */
    public static boolean HJ_DEBUGMSG;

    String g_SelectSSID;
    String g_SelectPW;
    String sFWiFiSSID;

    /**
     * Raw reply to the TIME request, decoded from the whole 150-byte buffer. checkSPlugStatus
     * later matches and stores it.
     */
    String g_strRData;
    /**
     * Comma-separated status string parsed by ImportPWSocketTask, with the status in field 0 and
     * device details in fields 1, 2, 3 and 5.
     */
    String g_retMSG;

    /**
     * Sends the password to a device, retrying on failure, and then registers the device on the UI
     * thread.
     */
    private class ImportPWSocketTask extends AsyncTask<String, Integer, Integer> {

        private String LMsg;

        @Override
        protected Integer doInBackground(String... params) {
            int iretValue = 0;
            // Cleared so that a value left over from an earlier run is not parsed as this run's
            // result.
            g_retMSG = "";
            // Makes at most three attempts. A retry happens only while the result is 0, so any
            // nonzero result, success or otherwise, ends the retries at once.
            iretValue = sendUDPPWDevice();
            if(iretValue == 0) {
                iretValue = sendUDPPWDevice();
                if(iretValue == 0) {
                    iretValue = sendUDPPWDevice();
                }
            }
            // Only a result of exactly 1 counts as OK; 0 and every other value map to FAIL.
            if(iretValue == 1) {
                LMsg = "OK";
            } else {
                LMsg = "FAIL";
            }
            // The value 99 only triggers onProgressUpdate, which does all the UI and database
            // work. The task itself always returns 0.
            publishProgress(99);

            return 0;
        }

        /**
         * AsyncTask runs this on the UI thread, so the dialog, Wi-Fi reconnect and database insert
         * happen there rather than on the worker thread.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Closes the loading message and restores Wi-Fi before the outcome dialog is shown.
            StopLoadingMsg();
            reConnectWiFi();

            // The status is taken from field 0. Fields 1 to 3 and 5 are read only on the OK
            // branch, and field 4 is skipped.
            String[] sArray = g_retMSG.split(",");
            // indexOf is a substring test, so a field 0 such as "xOKx" also takes this branch.
            if(sArray[0].indexOf("OK") >= 0) {
                DatabaseHelper db = new DatabaseHelper(mContext);
                ContentValues values = new ContentValues();
                values.put("device_name", sArray[1]);
                values.put("device_ssid", sArray[2]);
                values.put("device_q", sArray[3]);
                values.put("device_me", 0);
                // Stores only the first character of field 5, trimmed. The same character is
                // parsed as an int for the completion dialog below.
                values.put("device_local", sArray[5].substring(0, 1).trim());

                // Inserts the row before the list is refreshed by showList, so the new device
                // appears in it.
                db.insertNewConnection(values);
                showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle), getString(R.string.dlgAddOKImport) + "\n", getString(R.string.msgRegCompleted), sArray[1], 0, Integer.parseInt(sArray[5].substring(0, 1).trim()));
                showList();
            } else if(sArray[0].indexOf("ERRPW") >= 0) {
                showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getResources().getString(R.string.exportPWERR), "", true);
            } else {
                showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getResources().getString(R.string.RegisterFailImportMsg), "", true);
            }
        }
    }

    /**
     * Two-phase worker. iStep records a numeric step marker, and LMsg, LogMsg, LogMsg2 and OKmsg
     * are filled on the worker thread and passed on through publishProgress.
     */
    private class MQTTBackSocketTask extends AsyncTask<String, Integer, Integer> {
        //변수 정의
        private int iStep;
        private String LMsg;
        private String LogMsg;
        private String OKmsg;
        private String LogMsg2;

        /**
         * The status phase runs only if the configuration phase returned exactly 0. Otherwise the
         * first phase's negative code is the task result.
         */
        @Override
        protected Integer doInBackground(String... params) {
            int iretValue = setSPlugConfiguration();
            if(iretValue == 0) {
                iretValue = checkSPlugStatus();
            }
            return iretValue;
        }

        /**
         * Returns 0 on success, -11 when cancelled, -3 when the Wi-Fi join fails, -8 or -1 when
         * the connection wait times out, -2 when the ping fails, -5 on a SocketException, and -6
         * on another IOException.
         */
        int setSPlugConfiguration() {
            int iretValue = 0;

            try {
                iStep = 12;
                LMsg = "STEP1";
                LogMsg = getString(R.string.connecting) + ": " + sFWiFiSSID;
                publishProgress(1);

                // WiFi 연결처리
                iretValue = Utils.uSplugConnectWiFi(mContext, "", sFWiFiSSID, false, DO_CONNECT);
                // Any negative result from the join call ends this phase with -3 before any
                // waiting or network traffic.
                if (iretValue < 0) {
                    LogMsg2 = "\n" + getString(R.string.SetInfoSPlugWifiFail);
                    publishProgress(1);
                    iretValue = -3;
                    return iretValue;
                }

                if (HJ_DEBUGMSG == true) {
                    LMsg = "##7150 wifi connect pass";
                    publishProgress(99);
                }
                // Gives the join a second to start before the connection state is checked.
                SystemClock.sleep(1000);
                // 연결 대기
                iStep = 17;
                int m = 1;
                String sCSSID = "";
                int nStatus = 0;

                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue;
                }

                LogMsg = getString(R.string.regCheckWifi);
                publishProgress(1);

                // Polls once per second until the current SSID no longer contains "CHECKING" and
                // the connection type equals Utils.TYPE_WIFI.
                while (true) {
                    iStep++;
                    if( g_loagindDialog == false ) {
                        iretValue=-11;
                        return iretValue;
                    } else {
                        publishProgress(1);
                    }
                    sCSSID = Utils.getCSSID(mContext);
                    nStatus = Utils.getConnectivityStatus(mContext);
                    if (sCSSID.indexOf("CHECKING") >= 0 || nStatus != Utils.TYPE_WIFI) {
                        try {
                            Thread.sleep(1000);//1 sec
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // m starts at 1 and is tested after each failed poll's sleep. The 11th
                        // failed poll sees m equal to 11 and gives up, roughly 11 seconds in
                        // total.
                        if(m > 10) {
                            LogMsg = getString(R.string.ConnectingError);
                            // When the device is on mobile data instead, the extra MobileOff3 hint
                            // is added and -8 is returned in place of -1.
                            if(nStatus == Utils.TYPE_MOBILE) {
                                LogMsg2 = "\n" + getString(R.string.MobileOff3);
                                iretValue = -8;
                            } else {
                                iretValue = -1;
                            }
                            return iretValue;
                        }
                        m=m+1;
                    } else {
                        break;
                    }
                }

                iStep = 30;
                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue;
                }

                LogMsg = getString(R.string.SetInfoSPlug);
                LogMsg2 = "";
                publishProgress(1);
                SystemClock.sleep(1000);

                // The address is resolved before the ping and reused as the UDP destination below.
                InetAddress sr = InetAddress.getByName("10.10.10.1");

                // Only a ping result of 0 lets the phase continue; any other value ends it with
                // -2.
                iretValue = Utils.PingCheck("10.10.10.1");
                if (iretValue != 0) {
                    LogMsg = getString(R.string.SetInfoSPlugPingFail);
                    publishProgress(1);
                    iretValue = -2;
                    return iretValue;
                }
                iStep = 35;
                LogMsg = getString(R.string.SetInfoSPlugPingOK);
                publishProgress(1);
                SystemClock.sleep(1000);
                iStep = 40;
                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue;
                }

                LogMsg = getString(R.string.SetInfoSPlug);
                publishProgress(1);

                DatagramSocket sock = new DatagramSocket();

                // The buffer is 150 bytes, but only the first 132 are sent and later reused to
                // receive the reply.
                byte[] buf = new byte[150];
                long systemTime = System.currentTimeMillis();
                String sSSID = g_SelectSSID;
                String sPW   = g_SelectPW;

                Date date = new Date(systemTime);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone time = TimeZone.getTimeZone("Asia/Seoul");
                sdfNow.setTimeZone(time);
                String sysTime = sdfNow.format(date);

                // The request keeps a fixed layout: two header bytes, two length bytes left at
                // zero, a four-character command at offsets 4 to 7, and text from offset 8.
                buf[0] = 0x1B; buf[1] = (byte)0xEE; //Head
                buf[2] = 0x00; buf[3] = 0x00; //Leng
                buf[4] = 'T'; buf[5] = 'I'; buf[6] = 'M'; buf[7] = 'E'; //CMD
                // The count passed to Pad is 32 minus the SSID length, so an 8-character SSID
                // passes 24. The password uses 63 in the same way.
                sysTime = sysTime + SMainActivity.Pad(sSSID, 32 - sSSID.length());
                sysTime = sysTime + SMainActivity.Pad(sPW, 63 - sPW.length());
                // Copies sysTime.length() bytes starting at offset 8, beginning with the
                // 19-character "yyyy-MM-dd HH:mm:ss" timestamp.
                System.arraycopy(sysTime.getBytes(), 0, buf, 8, sysTime.length());
                DatagramPacket pack = new DatagramPacket(buf, 132, sr, 7150 );
                if(HJ_DEBUGMSG == true) {
                    LMsg="##7150 send ??";
                    publishProgress(99);
                }
                sock.send(pack);
                if(HJ_DEBUGMSG == true) {
                    LMsg="##7150 sent packet";
                    publishProgress(99);
                }
                // If no reply arrives within 7 seconds, receive throws SocketTimeoutException.
                // That is caught as an IOException, so the phase returns -6.
                sock.setSoTimeout(7 * 1000);
                // Clears the bytes that were just sent so they cannot show through after a shorter
                // reply.
                for(int i=0; i<132; i++){
                    buf[i] = 0;
                }
                sock.receive(pack);
                if(HJ_DEBUGMSG == true) {
                    LMsg="##7150 recive packet";
                    publishProgress(99);
                }
                // getData returns the whole backing array, so the decoded string always has 150
                // characters, with zero characters after the reply.
                byte []bData = pack.getData();
                g_strRData = new String(bData, 0, bData.length);
                sock.close();

                iStep = 47;
                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue;
                }

                LogMsg = getString(R.string.SetInfoSPlug)+getString(R.string.regCompleted);
                publishProgress(1);

            } catch (SocketException e) {// 접속 에러가 발생하면
                // The code 1 is only an internal marker; the mapping after the try turns it into
                // -5. IOException likewise maps 2 to -6.
                iretValue = 1;
                LogMsg = getString(R.string.SetInfoSPlug)+getString(R.string.regError);
                publishProgress(1);
                e.printStackTrace();
            } catch (IOException e) {
                iretValue = 2;
                LogMsg = getString(R.string.SetInfoSPlug)+getString(R.string.regIOError);
                publishProgress(1);
                e.printStackTrace();
            }

            // Turns the internal codes into the task's negative results. A cancel is checked
            // first, so it overrides even a successful run.
            if( g_loagindDialog == false ) {
                iretValue=-11;
                return iretValue;
            } else if(iretValue == 0) {
                return iretValue;
            } else if( iretValue == 1 ) {
                iretValue = -5;
                return iretValue;
            } else if( iretValue == 2 ) {
                iretValue = -6;
                return iretValue;
            } else {
                iretValue = -9;
                return iretValue;
            }
        }


        /**
         * Reconnects with the "M" mode argument, waits for Wi-Fi and pings as in the first phase,
         * then sends "RETV" and reads its status reply. It relies on g_strRData from the first
         * phase when the status is OK.
         */
        int checkSPlugStatus() {
            int iretValue = 0;
            String g_rData = null;

            try {
                // WiFi 연결 처리

                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }

                iStep = 65;
                LogMsg = getString(R.string.SetInfoSPlugWifiConnect)+getString(R.string.GetInfoSPlug);
                publishProgress(1);
                LMsg = "STEP2";

                // Returns -3 if joining fails. The returns before the disconnect call below skip
                // that call.
                iretValue = Utils.uSplugConnectWiFi(mContext, "M", sFWiFiSSID, false, DO_CONNECT);
                if(iretValue < 0) {
                    LogMsg2 = "\n" + getString(R.string.SetInfoSPlugWifiFail);
                    publishProgress(1);
                    iretValue = -3;
                    return iretValue;
                }

                // 연결 대기
                iStep = 70;

                int m = 1;
                String sCSSID = "";
                int nStatus = 0;

                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }

                LogMsg = getString(R.string.SetInfoSPlugWifiStatus)+" "+getString(R.string.GetInfoSPlug);
                publishProgress(1);

                while (true) {
                    iStep++;
                    if( g_loagindDialog == false ) {
                        iretValue=-11;
                        return iretValue; // 종료
                    } else {
                        publishProgress(1);
                    }

                    sCSSID = Utils.getCSSID(mContext);
                    nStatus = Utils.getConnectivityStatus(mContext);
                    if (sCSSID.indexOf("CHECKING") >= 0 || nStatus != Utils.TYPE_WIFI) {
                        try {
                            Thread.sleep(1000);//1sec
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // This wait allows 21 failed polls, and it reports mobile data as -18
                        // instead of -8.
                        if(m > 20) {
                            LogMsg = getString(R.string.ConnectingError);
                            if(nStatus == Utils.TYPE_MOBILE) {
                                LogMsg2 = "\n" + getString(R.string.MobileOff3);
                                iretValue = -18;
                            } else {
                                iretValue = -1;
                            }
                            return iretValue;
                        }
                        m=m+1;
                    } else {
                        break;
                    }
                }
                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }

                iStep = 76;
                LogMsg = getString(R.string.SetInfoSPlugWifiStatus)+getString(R.string.GetInfoSPlug);
                publishProgress(1);

                SystemClock.sleep(1000);

                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }
                iStep = 82;
                LogMsg = getString(R.string.SetInfoSPlugWifiStatus)+getString(R.string.GetInfoSPlug);
                publishProgress(1);

                InetAddress sr = InetAddress.getByName("10.10.10.1");

                // Unlike the first phase, a failed ping sets no message before returning -2.
                iretValue = Utils.PingCheck("10.10.10.1");
                if (iretValue != 0) {
                    iretValue = -2;
                    return iretValue;
                }

                SystemClock.sleep(1000);
                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }
                iStep = 88;
                LogMsg = getString(R.string.SetInfoSPlugPingOK)+getString(R.string.GetInfoSPlug);
                publishProgress(1);

                DatagramSocket sock = new DatagramSocket();
                byte[] buf = new byte[150];
                long systemTime = System.currentTimeMillis();

                String sSSID = g_SelectSSID;
                String sPW = g_SelectPW;

                Date date = new Date(systemTime);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone time = TimeZone.getTimeZone("Asia/Seoul");
                sdfNow.setTimeZone(time);
                String sysTime = sdfNow.format(date);

                // Same layout, address and port as the TIME request, but with a different second
                // header byte and the command "RETV".
                buf[0] = 0x1B; buf[1] = (byte)0xEF; //Head
                buf[2] = 0x00; buf[3] = 0x00; //Leng
                buf[4] = 'R'; buf[5] = 'E'; buf[6] = 'T'; buf[7] = 'V'; //CMD
                sysTime = sysTime + SMainActivity.Pad(sSSID, 32 - sSSID.length());
                sysTime = sysTime + SMainActivity.Pad(sPW,  63 - sPW.length());

                System.arraycopy(sysTime.getBytes(), 0, buf, 8, sysTime.length());
                DatagramPacket pack = new DatagramPacket(buf, 132, sr, 7150 );

                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }
                LogMsg = getString(R.string.GetInfoPassword);
                publishProgress(1);
                sock.send(pack);
                // Allows 10 seconds for the status reply, compared with 7 in the first phase.
                sock.setSoTimeout(10 * 1000);
                for(int i=0; i<132; i++){
                    buf[i] = 0;
                }
                sock.receive(pack);
                // As before, all 150 bytes are decoded, so g_rData carries trailing zero
                // characters.
                byte []bData = pack.getData();
                g_rData = new String(bData, 0, bData.length);
                sock.close();

                if( g_loagindDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }

                iStep = 94;
                LogMsg = "SSID "+getString(R.string.GetInfoSPlug);
                publishProgress(1);
            } catch (SocketException e) {// 접속 에러가 발생하면
                iretValue = 1;
                e.printStackTrace();
            } catch (IOException e) {
                iretValue = 2;
                e.printStackTrace();
            }

            // Runs after the try completes or an exception is caught, whatever the result. The
            // early returns above do not reach it.
            Utils.uSplugConnectWiFi(mContext, "M", sFWiFiSSID, false, DO_DISCONNECT);

            if( g_loagindDialog == false ) {
                iretValue=-11;
                return iretValue; // 종료
            } else if(iretValue == 0) {
                LMsg = g_rData;
                // A reply containing "OK" counts as success. The row is keyed on the TIME reply in
                // g_strRData, not on this reply.
                if(LMsg.indexOf("OK") >= 0) {
                    LMsg="PASS";

                    DatabaseHelper db = new DatabaseHelper(mContext);
                    // Matches device_q rows that contain the first 10 characters of the first
                    // reply, with single quotes doubled for the SQL literal.
                    String query = "SELECT * FROM iot where device_q like '%"+g_strRData.substring(0, 10).replace("'", "''")+"%'";

                    Cursor cursor = db.selectQuery(query);

                    // With no match, the device is inserted and OKmsg stays empty. With a match,
                    // the first matching row is deleted by id, a new row is inserted, and OKmsg
                    // reports the replacement.
                    if(cursor == null || cursor.getCount() == 0) {
                        InsertMQTTPlugDevice(g_strRData);

                        OKmsg = "";
                    } else {
                        if (cursor.moveToFirst()) {
                            String uniqueId = cursor.getString(cursor.getColumnIndex("id"));
                            cursor.getString(cursor.getColumnIndex("device_name"));
                            String SQL;
                            SQL = "DELETE FROM iot WHERE id = " + uniqueId +" ;";
                            db.executeQuery(SQL);

                            InsertMQTTPlugDevice(g_strRData);

                            OKmsg = getString(R.string.DeleteOldDevice);
                        }
                    }
                } else {
                    // FAIL01 and FAIL03 both give -8 and FAIL02 gives -7. Any other non-OK reply
                    // gives -9.
                    if(LMsg.indexOf("FAIL01") >= 0) {
                        iretValue = -8;
                    } else if(LMsg.indexOf("FAIL02") >= 0) {
                        iretValue = -7;
                    } else if(LMsg.indexOf("FAIL03") >= 0) {
                        iretValue = -8;
                    } else {
                        iretValue = -9;
                    }
                }
            } else if( iretValue == 1 ) {
                // Exception markers map to -5 and -6 as in the first phase. Any other nonzero code
                // becomes -10 here, not -9.
                iretValue = -5;
            } else if( iretValue == 2 ) {
                iretValue = -6;
            } else {
                iretValue = -10;
            }
            return iretValue;// OK
        }
    }

}
