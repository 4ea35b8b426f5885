/*
 * Checks a smart plug's firmware version and runs its upgrade, either through an MQTT broker when
 * the device_local extra is "0" or by UDP broadcast plus a TCP upload on the local network.
 * onCreate reads the device from the intent and its time zone from the timeiot table, sends a
 * first STATUS query and starts TimeTaskFw, which resends STATUS every 3 s until a version reply
 * or a final error arrives. send routes each command to MQTTsend or Localsend, whose AsyncTasks
 * parse the reply on the UI thread, compare the reported version with the bundled one and show or
 * hide the upgrade button. The flags runCheckThread, g_SendCheck, g_status_sent and
 * g_versionCheckComplete coordinate the polling thread, the send tasks and the dialogs.
 */
package com.alvirex.miotstorylink;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvirex.miotstorylink.util.Utils;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class PlugFWUpdate extends AppCompatActivity implements View.OnClickListener  {
	private final String TAG = "FWUpgrade";
	/**
	 * Bundled firmware version; it is compared with the version the device reports, and in broker
	 * mode it also names the image file sent with UPGRAD.
	 */
	private final String FWVersion =  Utils.SPLUG_VERSION;
	BlockingConnection connection = null;
	MQTT mqtt = null;
	/**
	 * 1 while the command in flight is a STATUS poll; the error branches then show no dialog, so a
	 * failed poll just waits for the next timer tick.
	 */
	int g_status_sent = 0;
	TextView tvProgressMsg, ProgressLoadingProgMsg,ProgressLoadingLogMsg, ProgressLoadingComment,ProgressLoadingFinish;
    TimeTaskFw timetaskFwCheck;
    ProgressBar loadingProgress;
	Button	btnFWUpgrade,device_fwback;
	TextView textfwversion,textfwversion2,textFwInfo2;
	ImageView updateIcon;
	
	DatabaseHelper mdbh;
	String         g_sTimez;

	/**
	 * TimeTaskFw loops while this is 1 and onStop sets it to 0; being static, it is shared by
	 * every instance and so is set back to 1 in onCreate.
	 */
	static int runCheckThread = 1;

	/**
	 * Set to 0 by initMQTT and read by ConnectTask, which shows a connect error if it is still 0
	 * after an 8 s wait.
	 */
	private Integer g_ConnectCheck;
	/**
	 * 0 while a send task is running and 1 otherwise; the poller only sends when it is 1, so two
	 * sends never overlap from the timer.
	 */
	private Integer g_SendCheck = 0;

	/**
	 * Becomes true once a version reply or a final error has been handled, which stops the poller
	 * from sending more STATUS commands.
	 */
	boolean g_versionCheckComplete = false;
	/**
	 * Number of STATUS polls sent by the timer; it is not reset anywhere in this class.
	 */
	int g_TimeTask_cnt = 0;
	String g_sno;
	String g_device_name;
	String g_device_local;
	String g_device_ssid;
	public String mac;
	String sAddress = null;
	String sUserName = null;
	String sPassword = null;
	String sDestination = null;
	String sMessage = null;
	String sPlugVersion = null;
	String g_device_q;
	String sCWiFiSSID;
	private ProgressDialog progressDialog = null;
	ConnectTask connecttask;
	Context mContext;
	/**
	 * 0 for broker mode, 1 for local mode; chosen once in onCreate and read by send, onStop and
	 * the completion dialog.
	 */
	int isLocal = 0;
    AlertDialog WaitProgDialog,loadingDialog2;
    OptionSelectDialog OptionSelectDialog;
    Handler mLoadHandler;
    /**
     * Static so that the static getBroadcastAddress can read DHCP information from it.
     */
    static WifiManager wifi;
    /****************  UDP port number define ******************/
    public static final int FWSERVERPORT  = 7150;
    private ProgressDialog loadingDialog;
    // set when the local firmware upload fails; its progress then ends with an error
    volatile boolean g_uploadFailed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        LayoutInflater inflater = getLayoutInflater();
        // The inflated view is not attached to anything; the window flag set next is what keeps
        // the screen on while this screen is shown.
        inflater.inflate(R.layout.plug_fw, null).setKeepScreenOn(true);
        
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        
        setContentView(R.layout.plug_fw);

		mContext = this;

		Intent i = getIntent();
		g_sno         = i.getStringExtra("sno");
		g_device_name = i.getStringExtra("device_name");
		g_device_q    = i.getStringExtra("device_q");
		g_device_local    = i.getStringExtra("device_local");
		g_device_ssid    = i.getStringExtra("device_ssid");
		sCWiFiSSID    = i.getStringExtra("sCWiFiSSID");

		btnFWUpgrade       = (Button) findViewById(R.id.btnFWUpgrade);

		textFwInfo2      = (TextView) findViewById(R.id.textfwInfo2);
		textFwInfo2.setVisibility(View.GONE);
		btnFWUpgrade.setOnClickListener(this);
		btnFWUpgrade.setText(R.string.dlgeditDeviceFWUp);
		btnFWUpgrade.setVisibility(View.GONE);

		updateIcon         = (ImageView) findViewById(R.id.updateIcon);
		updateIcon.setVisibility(View.GONE);
		textfwversion      = (TextView) findViewById(R.id.textfwversion);
		textfwversion2     = (TextView) findViewById(R.id.textfwversion2);
		textfwversion2.setText("");
		textfwversion.setText(getString(R.string.FWChecking));
		setTitle(g_device_name);
		LayoutInflater LocalprogDialogInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The wait dialog is built once and reused by every send; only tvProgressMsg changes
		// between the "finding" and "setting" messages.
		ScrollView progressDialogSV = (ScrollView) LocalprogDialogInflater.inflate(R.layout.dlg_progressdialog, null);
		tvProgressMsg = (TextView) progressDialogSV.findViewById(R.id.textViewProgressDialog);
		tvProgressMsg.setText(getString(R.string.dlgSettingSplug));
		AlertDialog.Builder LocalprogDialogBuilder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog );
		LocalprogDialogBuilder.setTitle(R.string.waitmsg);
		LocalprogDialogBuilder.setIcon(R.drawable.ic_hourglass_empty_gray_24dp);
		LocalprogDialogBuilder.setView(progressDialogSV);
		LocalprogDialogBuilder.setCancelable(false);
		WaitProgDialog = LocalprogDialogBuilder.create();	

		// These flags are shared with the poller and, for the static one, with earlier instances,
		// so they are reset before any send starts.
		runCheckThread = 1;
		g_SendCheck    = 1;
		g_versionCheckComplete    = false;

		mdbh           = new DatabaseHelper(mContext);
		// The serial is escaped with sqlEscapeString, so quotes inside it stay part of the
		// compared value.
		String query   = "SELECT * FROM timeiot where main_id ="+ DatabaseUtils.sqlEscapeString(String.valueOf(g_sno));
		g_sTimez       = "";
		Cursor c1 = mdbh.selectQuery(query);
			
		// With no row yet, a row with an empty stime is inserted and g_sTimez stays empty, so the
		// default zone below is used.
		if (c1 == null || c1.getCount() ==0) {
			ContentValues values = new ContentValues(); 
			values.put("main_id", g_sno);
			values.put("stime",   "");
			mdbh.insertNewTimeTable(values);
		} else if (c1.moveToFirst())
        {
        	g_sno= c1.getString(c1.getColumnIndex("main_id"));
        	g_sTimez= c1.getString(c1.getColumnIndex("timez"));
        	if (g_sTimez == null) g_sTimez = "";
        }
    	c1.close();
    	
        // An empty or null stored zone falls back to a fixed zone id; this zone formats the
        // timestamps sent with STATUS commands.
        if (g_sTimez.isEmpty()) g_sTimez = "Asia/Seoul";

		wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		
		// The device_local extra must be present; broker settings come from the Utils globals and
		// the destination topic is the device_q extra.
		if (g_device_local.equals("0"))
		{
			isLocal = 0;
			mac = Utils.strMAC;
			sAddress = Utils.g_mqttip;
			sUserName = Utils.g_mqttuid;
			sPassword = Utils.g_mqttupw;
			sDestination = g_device_q;
			initMQTT();
		}
		else
		{
			isLocal = 1;
			LocalAPConnect();
		}

		// Started after the first STATUS, so the timer's first poll comes 3 s later.
		timetaskFwCheck = new TimeTaskFw();
		timetaskFwCheck.start(); // Thread의 run()이 수행
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing both flags ends the poller loop and stops it from sending while the screen is
		// hidden.
		runCheckThread = 0;
		g_SendCheck = 0;
		try {
			if (isLocal == 0)
			{
				if(connection != null && connection.isConnected())
					disconnect();
				
			}
			else
			{
				// In local mode the phone is joined back to the Wi-Fi network passed in as
				// sCWiFiSSID.
				Utils.uSplugConnectWiFi(mContext,"",sCWiFiSSID,true,1);
			}

			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		if (v == btnFWUpgrade) {
			// In broker mode only the UPGRAD command is sent; the upgrade progress starts later,
			// when the reply contains USTART.
			if (g_device_local.equals("0"))
				send("UPGRAD" + mac,0);
			else
			{
                // Local mode starts a timed progress task and, alongside it, the thread that
                // pushes the image; the progress is not tied to bytes sent and only ends early
                // when that thread sets g_uploadFailed.
                g_uploadFailed = false;

                /***** Run AsyncTask *****/
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                {							// API11(HONEYCOMB)이상 버전
                    LocalFWUpgradeTask localFWUpgradeTask = new LocalFWUpgradeTask();
                    localFWUpgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    LocalFWUpgradeTask localFWUpgradeTask = new LocalFWUpgradeTask();
                    localFWUpgradeTask.execute();
                }

                // The image goes over TCP to the setup address held in Utils, on port 8080.
                ClientTxThread mythread = new ClientTxThread(Utils.g_setupip, 8080);
                mythread.start();


			}
		}
	}

	/**
	 * Background poller; the check itself runs on the UI thread, so the flags, counter and dialogs
	 * it uses are only touched there.
	 */
	public class TimeTaskFw extends Thread { // 쓰레드를 이용해 run() 구현
		// runCheckThread 변수가 1이 아니면 while문이 종료
		public void run() {
			while (runCheckThread == 1) {
				try {
					Thread.sleep(3000); // 3초(3000)마다 갱신
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (g_SendCheck == 1 
								&& runCheckThread == 1 
								&& g_versionCheckComplete == false)
							{
								// The counter goes 0, 1, 2, 3 across four polls and becomes 4; on
								// the next idle tick 4 > 3 shows the not-found error and ends the
								// check.
								if (g_TimeTask_cnt > 3)
								{
									AlertDialogError(getString(R.string.ErrorSettingTitle),getString(R.string.dlgeditDeviceNotFound),"");
									g_versionCheckComplete    = true;
								}
								else
								{
									send("STATUS" + mac,1);
									g_TimeTask_cnt++;
								}
							}
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void disconnect() {

		try {
			if (connection.isConnected())
			{
				connection.disconnect();
			}
			// Only the MQTT object is dropped; the connection object stays, and initMQTT builds a
			// new one for a later check.
			mqtt =null;
		} catch (Exception e) {
			Log.e(TAG, "Exception " + e);
		}
	}

	private void initMQTT() {
		g_ConnectCheck = 0;
		mqtt = new MQTT();

		// The client id is the MAC with Utils.getTime() appended.
		mqtt.setClientId(mac + Utils.getTime());

		try {
			// A malformed host is only logged here; the connection is still built from this MQTT
			// object.
			mqtt.setHost(sAddress);
			Log.d(TAG, "Address set: " + sAddress);
		} catch (URISyntaxException urise) {
			Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - "
					+ urise);
		}

		if (sUserName != null && ! sUserName.equals("")) {
			mqtt.setUserName(sUserName);
			Log.d(TAG, "UserName set: [" + sUserName + "]");
		}
		if (sPassword != null && ! sPassword.equals("")) {
			mqtt.setPassword(sPassword);
			Log.d(TAG, "Password set");
		}
		// Lets the MQTT library make up to 5 connect attempts.
		mqtt.setConnectAttemptsMax(5);
		
		// blockingConnection does not connect yet; sendTask connects on first use through
		// connect().
		connection = mqtt.blockingConnection();
		// The first STATUS is sent at once, marked as a poll.
		send("STATUS" + mac, 1);
	}
	/**
	 * Returns 1 when connect succeeds and 0 on any exception, which sendTask turns into -1.
	 */
	private int connect() {
		int ret=0;
		try {
			connection.connect();
			ret = 1;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private void MQTTsend(String msg,int iBack){
		// iBack 1 marks a STATUS poll so that its failure stays silent.
		if (iBack == 1)
		{
			g_status_sent = 1;
			tvProgressMsg.setText(getString(R.string.dlgFindSplug));
		}
		else
		{
			g_status_sent = 0;
			tvProgressMsg.setText(getString(R.string.dlgSettingSplug));
		}
		WaitProgDialog.show();
		MQTTSendSocketTask tt = new MQTTSendSocketTask();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{							// API11(HONEYCOMB)이상 버전
			tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
		}									
		else
		{
			tt.execute(msg);
		}
	}
	private void send(String msg,int iBack) {
		if (isLocal == 1)
        {
            Localsend(msg,iBack);
        }
		else
		{
            MQTTsend(msg,iBack);
        }
	}
	
	/**
	 * Publishes one command and waits for one reply on a background thread; the single progress
	 * update from doInBackground acts as the completion callback on the UI thread.
	 */
	private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer> {
		
		private String sMSG,LMsg,returnMSG,ErrMSG;
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			WaitProgDialog.dismiss();
			
			// LMsg is "OK" only when sendTask returned 1, so returnMSG holds the device reply
			// here.
			if (LMsg.indexOf("OK") >= 0) {
				
				g_status_sent = 0;
				if(returnMSG.contains("RET"))
				{
					// The reply must split on "=" into exactly four parts and the third is the
					// version; for example "A=B=1.0.5=C" yields "1.0.5".
					String[] array = returnMSG.split("=");
					if(array.length ==4)
					{
						g_versionCheckComplete = true;
						sPlugVersion = array[2].trim();
						// A result of 0 is treated as already current; any other result shows the
						// upgrade button and both versions.
						int d = Utils.VserionCheck(sPlugVersion, FWVersion);
						if (d == 0) {
							updateIcon.setVisibility(View.VISIBLE);
							textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNoNeed));
							textfwversion2.setText(getString(R.string.CurrentFW) + ": "
									+ sPlugVersion);;
						} else {
							btnFWUpgrade.setVisibility(View.VISIBLE);
							textFwInfo2.setVisibility(View.VISIBLE);
							textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNeed));
							textfwversion2.setText(getString(R.string.CurrentFW) + ": "
									+ sPlugVersion + "\n" + getString(R.string.NewFW)
									+ ": " + FWVersion);;
						}
					}
				}
				// The RET codes and VER replies lead to no action here; only a USTART reply starts
				// the timed upgrade progress.
				if(returnMSG.contains("RET=00") || returnMSG.contains("RET=01") || 
						returnMSG.contains("RET=10") || returnMSG.contains("RET=11")			) {
					//******* Upgrade complete *******
				}
				else if(returnMSG.contains("VER")) {
					
				}
				else if(returnMSG.contains("USTART")) {
					//******* Upgrade Request *******
					/***** Run AsyncTask *****/
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					{							// API11(HONEYCOMB)이상 버전
						MQTTFWUpgradeTask mQTTFWUpgradeTask = new MQTTFWUpgradeTask();
						mQTTFWUpgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}									
					else
					{
						MQTTFWUpgradeTask mQTTFWUpgradeTask = new MQTTFWUpgradeTask();
						mQTTFWUpgradeTask.execute();
					}

				}
			}
			// Errors on normal commands show a dialog that closes the screen; errors on polls are
			// silent and only clear the poll mark.
			if (LMsg.indexOf("ERROR") >= 0)
			{
				if (g_status_sent == 0){	
					AlertDialogError(getString(R.string.ErrorSettingTitle),ErrMSG,"");
					g_versionCheckComplete    = true;
				}
				g_status_sent = 0;
			}
		}
		/**
		 * Returns -1 when no connection can be made, 1 with returnMSG set when a reply arrives, 2
		 * when no reply comes within 5 s, and 0 on any other exception.
		 */
		private int sendTask(String msg){
			
			int ret=0;
			if (!connection.isConnected())
			{
				if (connect() ==0) {
					 return -1;
				}
			}
			
			sDestination = sDestination.trim();
			
			if (msg.contains("UPGRAD"))
			{
				// For example FWVersion "1.2" turns "UPGRAD" plus the MAC into
				// "UPGRAD<mac>splug_1.2.bin".
				sMessage = msg.trim()+ "splug_"+FWVersion+".bin";
			}
			else if (msg.contains("STATUS"))
			{
				// STATUS gets the current time appended as "yyyy-MM-dd HH:mm:ss" in the device's
				// stored zone.
				long 		   now = System.currentTimeMillis();
				Date 		 date = new Date(now);		
    			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			TimeZone tz = TimeZone.getTimeZone(g_sTimez);
    			sdfNow.setTimeZone(tz);
    			String strNow = sdfNow.format(date);
							
				sMessage = msg.trim()+ strNow;
			}
			else
			{
				sMessage = msg.trim();
			}
			//**** set subscribe *****
			Topic[] ClientTopics={ new Topic (Buffer.utf8(mac),QoS.AT_MOST_ONCE) };
									
			try {
				connection.subscribe(ClientTopics);
				// Whatever arrives in this 1 s wait is replaced by the receive after publishing,
				// so a message already queued is dropped before the command goes out.
				Message message1 = connection.receive(1000,TimeUnit.MILLISECONDS);
				//*********** Send Message **************			
				connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);
				
				message1 = connection.receive(5000,TimeUnit.MILLISECONDS);
				// no reply in 5 s: the send ends, the command is not published again
				if (message1 == null) return 2;
				byte[] payload = message1.getPayload();
				String messagePayLoad = new String(payload);
				// The reply is acknowledged before the text is handed to onProgressUpdate through
				// returnMSG.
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
			
			// LMsg and ErrMSG start as a generic send error and are only changed by the results
			// below.
			sMSG = msg[0];
			Integer result = 0;
			int i = 0;
			LMsg = "ERROR";
			ErrMSG = getString(R.string.ErrorSend);
			// Holds off the poller while this send runs; it is set back to 1 before the completion
			// update.
			g_SendCheck = 0;
			while (true)
			{
				// Result 0 is retried: after four failures i reaches 4 and the loop ends; -1, 1
				// and 2 end it at once.
				result = sendTask(sMSG);
				if (result ==-1)
				{
					LMsg = "ERROR";
					ErrMSG = getString(R.string.Check_Internet);
					break;
				}
				else if (result ==1)
				{
					LMsg = "OK";
					break;
				}
				else if (result ==2)
				{
					break;
				}
				else
				{
					i++;
				}
				if (i > 3) break;
			}
			g_SendCheck = 1;
			publishProgress(99);
			return result;
		}
	}
	/**
	 * Waits in 8 s steps and, if g_ConnectCheck is still 0 after a step, reports a connection
	 * error once and stops.
	 */
	class ConnectTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			while(!isCancelled()) {
				try {
					Thread.sleep(8000);
					if (g_ConnectCheck == 0)
					{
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

			AlertDialogError(getString(R.string.ErrorSettingTitle),getString(R.string.ErrorConnect),"");
		}
	}

    private void showCompleteMSG(String title,String comment,String comment2){
        LayoutInflater CompleteDialogInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView CompleteDialogSV = (ScrollView) CompleteDialogInflater.inflate(R.layout.dlg_complete2, null);
        TextView CompleteComment = (TextView) CompleteDialogSV.findViewById(R.id.textViewCompleteMsg2) ;
        CompleteComment.setText(comment);
        AlertDialog.Builder dg = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog );
        dg.setTitle(title);
        dg.setIcon(R.drawable.ic_check_circle_green_24dp);
        dg.setView(CompleteDialogSV);

        // Confirming clears the shown result and starts a fresh STATUS check, so the version after
        // the upgrade is read again.
        dg.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        g_versionCheckComplete    = false;
                        textFwInfo2.setVisibility(View.GONE);
                        btnFWUpgrade.setVisibility(View.GONE);
                        updateIcon.setVisibility(View.GONE);
                        textfwversion2.setText("");
                        textfwversion.setText(getString(R.string.FWChecking));
                        if (isLocal == 0)
                            initMQTT();
                        else
                            LocalAPConnect();
                    }
                });
        dg.show();
        // A non-null second comment is also shown as a 3000 ms snackbar over the dialog.
        if (comment2 != null)
        {
            Utils.uShowSnackBarMSG(CompleteDialogSV,comment2,3000,true);
        }
    }
	private void AlertDialogError(String title, String comment,String comment2){
		LayoutInflater DialogInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView DialogSV = (ScrollView) DialogInflater.inflate(R.layout.dlg_error, null);
		TextView CommentMsg = (TextView) DialogSV.findViewById(R.id.textViewErrorMsg) ;
		CommentMsg.setText(comment);
		TextView CommentMsg2 = (TextView) DialogSV.findViewById(R.id.textViewErrorMsg2) ;
		CommentMsg2.setText(comment2);
		AlertDialog.Builder dg = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog );
		dg.setTitle(title);
		dg.setIcon(R.drawable.ic_error_outline_red_24dp);
		dg.setView(DialogSV);
		// Confirming any error dialog finishes the activity.
		dg.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		dg.show();

		
	}

	void showRetMSG(String s){
		Utils.uShowRetMSG(mContext, s);
	}

    private void LocalAPConnect(){
    	// Sent as a poll, so a failed first query shows no dialog of its own.
    	Localsend("STATUS",1);
    }
    /**
     * Broadcasts one command over UDP and reads one reply; sMSG starts as the command and is
     * replaced by the reply text when one arrives.
     */
    private class LocalModeSendSocketTask extends AsyncTask<String, Integer, Integer> {
		private String sMSG,LMsg;
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Blocks the UI thread for 300 ms before the wait dialog is closed.
			SystemClock.sleep(300);
			WaitProgDialog.dismiss();
			// The phone is joined back to the device's network through Utils; if that does not
			// return 1, an error is shown and the reply is not handled.
			if (Utils.uSplugConnectWiFi(mContext, "L", g_device_ssid, false, 1) != 1)
			{
				AlertDialogError(getString(R.string.ErrorSettingTitle),getString(R.string.SocketError3_2),"");
			}
			else
			{
				if (LMsg.indexOf("ERROR") >= 0) {
					if (g_status_sent == 0)
					{	
						AlertDialogError(getString(R.string.SocketErrorTitle),getString(R.string.ErrorSend),"");
						g_versionCheckComplete    = true;
					}
					g_status_sent = 0;
				}
				if (LMsg.indexOf("OK") >= 0) {
					
					g_status_sent = 0;
					// The reply is parsed the same way as in the broker task: four "="-separated
					// parts, with the version third.
					if(sMSG.contains("RET"))
					{
						String[] array = sMSG.split("=");
						if(array.length ==4)
						{
							g_versionCheckComplete = true;
							sPlugVersion = array[2].trim();
							int d = Utils.VserionCheck(sPlugVersion, FWVersion);
							if (d == 0) {
								updateIcon.setVisibility(View.VISIBLE);
								textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNoNeed));
								textfwversion2.setText(getString(R.string.CurrentFW) + ": "
										+ sPlugVersion);;
							} else {
								btnFWUpgrade.setVisibility(View.VISIBLE);
								textFwInfo2.setVisibility(View.VISIBLE);
								textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNeed));
								textfwversion2.setText(getString(R.string.CurrentFW) + ": "
										+ sPlugVersion + "\n" + getString(R.string.NewFW)
										+ ": " + FWVersion);;
							}
						}
					}
					else if(sMSG.contains("VER")) {
					}
					else if(sMSG.contains("USTART")) {
					}
					else if(sMSG.contains("FAILPW")) {
						AlertDialogError(getString(R.string.ErrorSettingTitle),getString(R.string.deviceOther),"");
						g_versionCheckComplete = true;
					}
					else
					{	
						AlertDialogError(getString(R.string.ErrorSettingTitle),getString(R.string.SocketError3),"");
						g_versionCheckComplete = true;
					}
				}
			}			
		}
		/**
		 * Returns 1 once a reply is received within the 10 s timeout, and 0 on any exception,
		 * including a timeout.
		 */
		protected Integer SendSocket(String pMSG)
	    {
	      int ret = 0;
	      try{
	         InetAddress serverAddr = getBroadcastAddress();
	         DatagramSocket socket = new DatagramSocket();
	         byte[] tempArr = new byte[1024];
	         
	         ret = 1;
	          
			long 		   now = System.currentTimeMillis();
			Date 		 date = new Date(now);		
			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			TimeZone tz = TimeZone.getTimeZone(g_sTimez);
				sdfNow.setTimeZone(tz);
			String strNow = sdfNow.format(date);
	                
				// The buffer is cleared so that unused bytes after the payload are zero.
				for (int i=0;i<1024;i++){tempArr[i] =0;}
			// packet header
			tempArr[0] = 27;
			tempArr[1] = (byte) 242;
			tempArr[2] = 0x00;
			tempArr[3] = 0x00;
			tempArr[4] = 84;
			tempArr[5] = 73;
			tempArr[6] = 77;
			tempArr[7] = 69;
			String strCMSG = pMSG.trim();
			String strPW = g_device_q.trim();
			// The timestamp is 19 characters, the command is padded to 32 and the device_q value
			// to 63; "STATUS" gets 26 spaces, giving 114 payload bytes and a 122-byte packet.
			String strSendData= strNow + Pad(strCMSG,32-strCMSG.length()) +  Pad(strPW,63-strPW.length()) ;
			System.arraycopy(strSendData.getBytes(), 0, tempArr, 8, strSendData.length());
	                
	               DatagramPacket packet = new DatagramPacket(tempArr, strSendData.length()+8,serverAddr, FWSERVERPORT);

	               socket.setSoTimeout(10000);
	               socket.send(packet);
	                          
	               // Clearing again keeps request bytes out of the reply; the reply can fill no
	               // more than the packet's current length.
	               for (int i=0;i<1024;i++){tempArr[i] =0;}
	               socket.receive(packet);
	               byte[] message = packet.getData();
	               // The string spans the full 1024-byte buffer, so zero characters trail the
	               // reply; the contains checks in onProgressUpdate still match.
	               sMSG = new String(message,0,message.length);
	               LMsg = "OK";
	              
	            
	            socket.close();
	         
	      }catch(SocketException e1)
	      {
	         ret = 0;
	         e1.printStackTrace();
	      }
	      catch(Exception e2)
	      {
	         ret = 0;
	         e2.printStackTrace();
	      }
	      
	      return ret;
	    }

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Integer doInBackground(String... msg) {
			
			sMSG = msg[0];
			int ret = 0;
			LMsg = "ERROR";
			g_SendCheck = 0;
			// Up to three attempts, stopping at the first one that gets a reply.
			for (int i=0; i < 3; i++)
			{
				ret = SendSocket(sMSG);
				if (ret ==1) break;
			}
			publishProgress(99);
			g_SendCheck = 1;
			return ret;
		}
		}

	private void Localsend(String msg,int iback){
		LocalModeSendSocketTask tt = new LocalModeSendSocketTask();
		// Unlike MQTTsend, a non-poll command leaves g_status_sent and the wait message unchanged.
		if (iback == 1) g_status_sent = 1;
		WaitProgDialog.show();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{							// API11(HONEYCOMB)이상 버전
			tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
		}									
		else
		{
			tt.execute(msg);
		}
	}

    private static InetAddress getBroadcastAddress() throws IOException {

        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
        }
        return InetAddress.getByAddress(quads);
    }
    /**
     * Appends num spaces; zero or a negative count returns the string unchanged, so Pad("STATUS",
     * 26) is 32 characters long.
     */
    public static String Pad(String str, Integer num) {
      for (int i = 0; i < num; i++) {
              str += " "; // spaces
      }
      return str;
    }
    /**
     * Sends the firmware image over TCP: first its size as a decimal text line, then the raw
     * bytes.
     */
    private class ClientTxThread extends Thread {

        ClientTxThread(String address, int port) {
            dstAddress = address;
            dstPort = port;

        }

        String dstAddress;
        int dstPort;

        @Override
        public void run() {
            Socket sock = null;
            try {
                sock = new Socket(dstAddress, dstPort);


                // openFd only works for assets stored uncompressed in the package; otherwise the
                // IOException path sets g_uploadFailed.
                AssetFileDescriptor fileDescriptor = mContext.getAssets().openFd( "eCos.bin");
                FileInputStream stream = fileDescriptor.createInputStream();
                Long size = fileDescriptor.getLength();
                String msg = String.valueOf(size);

                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                        sock.getOutputStream())), true);
                // For a 524288-byte image this sends the line "524288" before any image bytes.
                out.println(msg);
                out.flush();

                DataInputStream dis = new DataInputStream(stream);
                DataOutputStream dos = new DataOutputStream(sock.getOutputStream());

                byte[] buf = new byte[1024];
                int n;
                // Bytes go out in chunks of up to 1024, each flushed and followed by a 5 ms pause.
                while ((n = dis.read(buf)) > 0) {
                    dos.write(buf, 0, n);
                    dos.flush();
                    SystemClock.sleep(5);
                }
                dos.flush();
                SystemClock.sleep(50);
                dos.close();
                sock.close();

            } catch (IOException e) {
                e.printStackTrace();
                // LocalFWUpgradeTask checks this flag before each step and ends with an error
                // dialog.
                g_uploadFailed = true;
            }

        }
    }
    /**
     * Time-based progress for the local upload: it publishes 0 to 99 at 1.05 s per step, about 105
     * s in all, and ends false early once the upload has failed.
     */
    public final class LocalFWUpgradeTask extends AsyncTask<Void, String, Boolean> {
        private ProgressDialog mProgressDialog;
        private String mProgressMessage;

        @Override
        protected void onPreExecute() {
            createThreadAndDialog2();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mProgressMessage = values[0];
            // The progress text is parsed back to an int to animate the bar that
            // createThreadAndDialog2 built in onPreExecute.
            setProgressAnimate(loadingProgress,Integer.valueOf(mProgressMessage));
            ProgressLoadingProgMsg.setText(mProgressMessage + "%");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            stopThreadAndDialog2();
            // Success shows the completion dialog, whose confirm button starts a new version
            // check; failure shows an error that closes the screen.
            if (result)
                showCompleteMSG(getString(R.string.fwupCompleteTitle),getString(R.string.msgFwupCompleted), null);
            else
                AlertDialogError(getString(R.string.SocketErrorTitle),getString(R.string.ErrorConnect),"");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b = false;
            int i = 100;
            try {
                while (i > 0)
                {
                    if (g_uploadFailed) return false;
                    String msg = String.format("%d", 100-i);
                    publishProgress(msg);
                    Thread.sleep(1050);

                    i--;
                }
                b = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                b = false;
            }

            return b;
        }
    }
    /**
     * Time-based progress after the broker acknowledges the upgrade: 0 to 99 at 1.5 s per step,
     * about 150 s, with no check on the device.
     */
    public final class MQTTFWUpgradeTask extends AsyncTask<Void, String, Boolean> {
        private ProgressDialog mProgressDialog;
        private String mProgressMessage;

        @Override
        protected void onPreExecute() {
            createThreadAndDialog2();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mProgressMessage = values[0];
            setProgressAnimate(loadingProgress,Integer.valueOf(mProgressMessage));
            ProgressLoadingProgMsg.setText(mProgressMessage + "%");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            stopThreadAndDialog2();
            // The completion dialog is shown whatever the result is.
            showCompleteMSG(getString(R.string.fwupCompleteTitle),getString(R.string.msgFwupCompleted), null);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b = true;

            int i = 100;
            try {
                while (i > 0)
                {
                    String msg = String.format("%d", 100-i);
                    publishProgress(msg);
                    Thread.sleep(1500);

                    i--;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                b = false;

            }

            return b;
        }
    }
    private void setProgressAnimate(ProgressBar pb, int progressTo)
    {
        // Animates the bar from its current value to the target over 500 ms.
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }
    /**
     * Builds and shows a new non-cancelable progress dialog each time and sets the loadingProgress
     * and ProgressLoading fields that the upgrade tasks update, so it must run before their first
     * progress update.
     */
    void createThreadAndDialog2(){
        // *********************** Loading 창 Setup **********************************
        LayoutInflater progDialogInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView progressDialogLoadingSV = (ScrollView) progDialogInflater.inflate(R.layout.dlg_progressdialog2, null);
        loadingProgress = (ProgressBar) progressDialogLoadingSV.findViewById(R.id.progressBar2);
        ProgressLoadingProgMsg   = (TextView) progressDialogLoadingSV.findViewById(R.id.textViewProgressDialog2Pro);
        ProgressLoadingProgMsg.setText("0%");
        ProgressLoadingLogMsg   = (TextView) progressDialogLoadingSV.findViewById(R.id.textViewProgressDialog2Log);
        ProgressLoadingLogMsg.setText("");
        ProgressLoadingComment   = (TextView) progressDialogLoadingSV.findViewById(R.id.textViewProgressDialog2) ;
        ProgressLoadingComment.setText(R.string.FWUpgread);
        ProgressLoadingFinish   = (TextView) progressDialogLoadingSV.findViewById(R.id.textViewProgressDialog2Finish) ;
        ProgressLoadingFinish.setText(R.string.ForceFinish);
        ProgressLoadingFinish.setVisibility(View.GONE);

        AlertDialog.Builder LocalprogDialogBuilder = new AlertDialog.Builder( this , R.style.AppThemeAlertDialog);
        LocalprogDialogBuilder.setTitle(R.string.FWUpdateProc);
        LocalprogDialogBuilder.setView(progressDialogLoadingSV);
        LocalprogDialogBuilder.setIcon(R.drawable.ic_sync_gray_24dp);
        LocalprogDialogBuilder.setCancelable(false);
        loadingDialog2 = LocalprogDialogBuilder.create();
        loadingDialog2.show();

    }
    /**
     * The null check covers the case where no upgrade dialog has been created yet.
     */
    void stopThreadAndDialog2(){
        if (loadingDialog2 != null ) loadingDialog2.dismiss();
    }
    /**
     * Creates an indeterminate, non-cancelable dialog without showing it.
     */
    void createThreadAndDialog(){
        // *********************** Loading 창 Setup **********************************
        loadingDialog = new ProgressDialog(mContext);
        loadingDialog.setMessage("Please wait.");
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(true);

    }
    /**
     * The null check covers the case where createThreadAndDialog has not run.
     */
    void stopThreadAndDialog(){
        if (loadingDialog != null ) loadingDialog.dismiss();
    }
}
