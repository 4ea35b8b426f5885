/*
 * Checks a smart plug's firmware version against the version the app carries, and starts an
 * upgrade either through an MQTT broker or over the local Wi-Fi network. The device_local extra
 * picks the mode. With "0", STATUS and UPGRAD commands are published to the device_q topic and
 * replies are awaited on a topic named by the mac. With any other value, requests are broadcast by
 * UDP to port 7150 and the eCos.bin asset is streamed over TCP. A TimeTaskFw thread re-sends
 * STATUS every 3 s until a version reply or an error ends the check; the send tasks, the timer and
 * the reply handlers coordinate through the shared g_ flags. Replies are applied on the UI thread
 * to show the current version or the upgrade button, and the result sheets then either restart the
 * check or close the activity with a result.
 */
package com.alvirex.miotstorylink.SAP_S1;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.OptionSelectDialog;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.util.Tools;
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

public class PlugFWUpdate extends AppCompatActivity implements View.OnClickListener {

	private final String TAG = "FWUpgrade";
	/**
	 * Target firmware version, read once from Utils.SPLUG_VERSION in the constructor; it is
	 * compared with the plug's reported version and named in the UPGRAD payload.
	 */
	private final String FWVersion;

	Context mContext;
	DatabaseHelper mdbh;
	private CoordinatorLayout coordinatorUI;
	Button device_fwback;
	TextView textfwversion, textfwversion2, textFwInfo2;

	BlockingConnection connection = null;
	MQTT mqtt = null;
	public String mac = null;
	ConnectTask connecttask;
	OptionSelectDialog OptionSelectDialog;
	AppCompatButton btnFWUpgrade;
	ImageView updateIcon;
	/**
	 * Static so that the static getBroadcastAddress can read DHCP data; onCreate sets it before
	 * any local send runs.
	 */
	static WifiManager wifi;
	/**
	 * 1 while the pending send is a STATUS poll (option 1). A failed poll then stays silent and is
	 * left to the timer's retries; only a failed send with option 0 shows an error sheet. A
	 * handled reply resets it to 0.
	 */
	int g_status_sent = 0;
	/**
	 * g_SendCheck is 0 while a send task is in flight and 1 otherwise. The timer polls only when
	 * it is 1, so polls never overlap. g_ConnectCheck is read by ConnectTask.
	 */
	private Integer g_ConnectCheck, g_SendCheck = 0;
	/**
	 * True once a version reply was shown or an error sheet ended the check, which stops the
	 * timer's polls; fwCompleteChecking clears it to start a new check.
	 */
	boolean g_versionCheckComplete = false;
	/**
	 * Number of STATUS polls the timer has sent; once it passes 3 the device counts as not found.
	 */
	int g_TimeTask_cnt = 0;
	String sAddress = null;
	String sUserName = null;
	String sPassword = null;
	/**
	 * Topic the MQTT commands are published to, taken from the device_q extra.
	 */
	String sDestination = null;
	String sMessage = null;
	String sCWiFiSSID;
	String sPlugVersion = null;
	private ProgressDialog progressDialog = null;
	/**
	 * UDP port of the plug's local command service; local requests are broadcast to it.
	 */
	public static final int FWSERVERPORT = 7150;
	/**
	 * Static loop flag for TimeTaskFw. onCreate sets it to 1 and onStop sets it to 0, and the
	 * thread then leaves its loop after its current 3 s sleep.
	 */
	static int runCheckThread = 1;
	private Dialog progressDot;
	private TextView progressDot_comment;
	TimeTaskFw timetaskFwCheck;
	// Set when the local firmware upload fails; the upload's progress then ends with an error.
	volatile boolean g_uploadFailed = false;

	AlertDialog loadingDialog2;
	ProgressBar loadingProgress;
	TextView ProgressLoadingProgMsg, ProgressLoadingLogMsg, ProgressLoadingComment, ProgressLoadingFinish;

	Handler mLoadHandler;
	String g_sno, g_sTimez, g_device_name, g_device_q, g_device_local, g_device_ssid;
	private View bottom_sheet;
	private BottomSheetBehavior mBehavior;
	private BottomSheetDialog mBtSheetFloatComplete;
	private BottomSheetDialog mBtSheetFloatFail;

	/**
	 * 0 for MQTT mode and 1 for local mode; onCreate chooses it from device_local, and send,
	 * onStop and fwCompleteChecking read it.
	 */
	int isLocal = 0;

	public PlugFWUpdate() {
		FWVersion = Utils.SPLUG_VERSION;
	}

	/**
	 * Reads the device extras and hides every result view until a reply arrives. It then loads the
	 * plug's time zone from the timeiot table and starts the first STATUS request in the chosen
	 * mode, then the polling timer. Because the timer starts last, its first poll comes about 3 s
	 * after the initial request.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mContext = this;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getLayoutInflater().inflate(R.layout.plug_fw, null).setKeepScreenOn(true);

		coordinatorUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.plug_fw);

		Intent intent = getIntent();
		g_sno = intent.getStringExtra("sno");
		g_device_name = intent.getStringExtra("device_name");
		g_device_q = intent.getStringExtra("device_q");
		g_device_local = intent.getStringExtra("device_local");
		g_device_ssid = intent.getStringExtra("device_ssid");
		sCWiFiSSID = intent.getStringExtra("sCWiFiSSID");

		btnFWUpgrade = (AppCompatButton) findViewById(R.id.acBtnFWUpgrade);
		textFwInfo2 = (TextView) findViewById(R.id.textfwInfo2);
		textFwInfo2.setVisibility(View.GONE);
		btnFWUpgrade.setOnClickListener(this);
		btnFWUpgrade.setText(R.string.dlgeditDeviceFWUp);
		btnFWUpgrade.setVisibility(View.GONE);
		updateIcon = (ImageView) findViewById(R.id.updateIcon);
		updateIcon.setVisibility(View.GONE);
		textfwversion = (TextView) findViewById(R.id.textfwversion);
		textfwversion2 = (TextView) findViewById(R.id.textfwversion2);
		textfwversion2.setText("");
		textfwversion.setText(getString(R.string.FWChecking));
		initToolbar();

		// Shared non-cancelable wait dialog for every send; MQTTsend and Localsend set its text.
		progressDot = new Dialog(this);
		progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDot.setContentView(R.layout.dlg_progress_dot);
		progressDot.setCancelable(false);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(progressDot.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDot.getWindow().setAttributes(params);

		progressDot_comment = (TextView) progressDot.findViewById(R.id.dot_progress_text);

		bottom_sheet = findViewById(R.id.bottom_sheet);
		mBehavior = BottomSheetBehavior.from(bottom_sheet);

		// Reset here because the static flag may still be 0 from an earlier instance's onStop;
		// g_SendCheck at 1 lets the timer poll.
		runCheckThread = 1;
		g_SendCheck = 1;

		g_versionCheckComplete = false;

		mdbh = new DatabaseHelper(mContext);

		// Single quotes in the serial are doubled so it stays inside the SQL string literal; a
		// null serial becomes the text "null".
		String selectQuery = "SELECT * FROM " + "timeiot" + " where " + "main_id" + " ='" + String.valueOf(g_sno).replace("'", "''") + "'";

		g_sTimez = "";
		Cursor cursor = mdbh.selectQuery(selectQuery);
		// An existing row supplies the zone from timez. When no row exists, one is inserted with
		// main_id and an empty stime, and the zone stays empty.
		if (cursor != null && cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				g_sno = cursor.getString(cursor.getColumnIndex("main_id"));
				g_sTimez = cursor.getString(cursor.getColumnIndex("timez"));
				if (g_sTimez == null) {
					g_sTimez = "";
				}
			}
		} else {
			ContentValues val = new ContentValues();
			val.put("main_id", g_sno);
			val.put("stime", "");
			mdbh.insertNewTimeTable(val);
		}
		cursor.close();

		// An empty zone falls back to Asia/Seoul. The zone formats the time stamps in MQTT STATUS
		// messages and in every local packet.
		if (g_sTimez.isEmpty() == true) {
			g_sTimez = "Asia/Seoul";
		}

		wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		// device_local "0" selects MQTT with the broker settings held in Utils, and initMQTT sends
		// the first STATUS itself; any other value selects local mode.
		if (g_device_local.equals("0")) {
			isLocal = 0;
			mac = Utils.strMAC;
			sAddress = Utils.g_mqttip;
			sUserName = Utils.g_mqttuid;
			sPassword = Utils.g_mqttupw;
			sDestination = g_device_q;
			initMQTT();
		} else {
			isLocal = 1;

			LocalAPConnect();

		}

		timetaskFwCheck = new TimeTaskFw();
		timetaskFwCheck.start();

	}

	private void initToolbar() {
		Toolbar toolbar;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(g_device_name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Tools.setSystemBarColor(this);
	}

	/**
	 * Closes the screen with the given result code; the caller receives the result text, device
	 * name and serial as extras.
	 */
	private void ReturnToMain(int sel, String rets) {
		Intent i = new Intent();
		i.putExtra("result", rets);
		i.putExtra("device_name", g_device_name);
		i.putExtra("serial", g_sno);
		setResult(sel, i);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	public void onBackPressed() {
		ReturnToMain(Activity.RESULT_OK, "Canceled");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				ReturnToMain(Activity.RESULT_OK, "Canceled");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops the polling and blocks the timer before leaving the network. In MQTT mode an open
	 * connection is closed; in local mode the SSID received as sCWiFiSSID is passed to
	 * Utils.uSplugConnectWiFi. The 200 ms sleep runs on the UI thread.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		runCheckThread = 0;
		g_SendCheck = 0;
		try {
			if (isLocal == 0) {
				if (connection != null) {
					if (connection.isConnected() == true) {
						disconnect();
					}
				}
			} else {
				Utils.uSplugConnectWiFi(mContext, "", sCWiFiSSID, true, 1);
			}
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {

		// MQTT mode only sends UPGRAD; the progress dialog starts when the plug answers USTART.
		// Local mode starts the time-based progress and the TCP upload together, and the upload
		// reports failure through g_uploadFailed.
		if (v == btnFWUpgrade) {
			if (g_device_local.equals("0")) {
				send("UPGRAD" + mac, 0);
			} else {
				g_uploadFailed = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new LocalFWUpgradeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new LocalFWUpgradeTask().execute();
				}
				new ClientTxThread(Utils.g_setupip, 8080).start();
			}

		}

	}

	/**
	 * Waits in 8 s steps until cancelled. When g_ConnectCheck reads 0 it reports once and shows
	 * the connection error sheet; otherwise it keeps waiting.
	 */
	class ConnectTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... arg0) {

			while (!isCancelled()) {
				try {
					Thread.sleep(8000);
					if (g_ConnectCheck == 0) {
						publishProgress(1);
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			progressDot.hide();
			showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), getString(R.string.ErrorConnect), "");

		}
	}

	/**
	 * Drops the MQTT client but keeps the connection object; any exception is only logged.
	 */
	private void disconnect() {
		try {
			if (connection.isConnected() == true) {
				connection.disconnect();
			}
			mqtt = null;
		} catch (Exception e) {
			Log.e(TAG, "Exception " + e);
		}
	}

	/**
	 * Builds a fresh client and blocking connection without connecting; the first sendTask
	 * connects. The client id is the mac followed by Utils.getTime(). A bad host is only logged,
	 * and null or empty credentials are left unset.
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

		if (sUserName != null) {
			if (sUserName.equals("") == false) {
				mqtt.setUserName(sUserName);
				Log.d(TAG, "UserName set: [" + sUserName + "]");
			}
		}
		if (sPassword != null) {
			if (sPassword.equals("") == false) {
				mqtt.setPassword(sPassword);
				Log.d(TAG, "Password set");
			}
		}

		// Caps the attempts one connect() call makes. When they all fail, connect() returns 0 and
		// the send ends with the internet error.
		mqtt.setConnectAttemptsMax(5);

		connection = mqtt.blockingConnection();

		// Option 1 marks this as a status poll, so a failure shows no sheet and the timer's
		// retries take over.
		send("STATUS" + mac, 1);

		return;

	}

	/**
	 * Connect to the broker
	 */
	private int connect() {
		// Returns 1 when connected and 0 on any exception; sendTask turns 0 into -1.
		int mqttR = 1;

		try {
			connection.connect();
		} catch (Exception e) {
			e.printStackTrace();
			mqttR = 0;
		}
		return mqttR;
	}

	/**
	 * Runs on the UI thread. It records whether this send is a status poll, shows the wait dialog
	 * with matching text, and hands the message to MQTTSendSocketTask on the thread pool.
	 */
	private void MQTTsend(String _send, int _option) {

		if (_option == 1) {
			g_status_sent = 1;
			progressDot_comment.setText(getString(R.string.deviceconnecting));
		} else {
			g_status_sent = 0;
			progressDot_comment.setText(getString(R.string.devicechecking));
		}

		progressDot.show();

		MQTTSendSocketTask sockTask = new MQTTSendSocketTask();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _send);
		} else {
			sockTask.execute(_send);
		}

	}

	/**
	 * Routes a command by mode; in local mode the packet adds the time, the padding and the queue
	 * name.
	 */
	private void send(String _send, int _option) {
		if (isLocal == 1) {
			Localsend(_send, _option);
		} else {
			MQTTsend(_send, _option);
		}
	}

	/**
	 * Publishes one command and waits for the reply in the background, then applies the reply to
	 * the UI in onProgressUpdate. LMsg ends as OK or ERROR, and ErrMSG holds the text shown on
	 * error.
	 */
	private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer> {
		private String sMSG;
		private String LMsg;
		private String ErrMSG;
		private String returnMSG;

		// Background
		@Override
		protected Integer doInBackground(String... SData) {
			int retry;
			int sockReturn = 0;

			sMSG = SData[0];

			LMsg = "ERROR";
			ErrMSG = getString(R.string.ErrorSend);
			// Clearing g_SendCheck keeps the timer from starting another poll while this send
			// runs.
			g_SendCheck = 0;
			// Up to four publish attempts. A return of -1 means the broker could not be reached
			// and stops retrying at once with the internet error; 2 means the device did not
			// answer and stops at once with the send error; 0 retries; 1 succeeds.
			for (retry = 0; retry < 4; retry++) {
				sockReturn = sendTask(sMSG);
				if (sockReturn == -1) {
					LMsg = "ERROR";
					ErrMSG = getString(R.string.Check_Internet);
					break;
				} else if (sockReturn == 1) {
					LMsg = "OK";
					break;
				} else if (sockReturn == 2) {
					break;
				}
			}
			g_SendCheck = 1;
			// The progress value 99 only triggers onProgressUpdate on the UI thread; the value
			// itself is not read.
			publishProgress(99);
			return sockReturn;
		}

		/**
		 * Connects on demand, builds the payload for the command type, subscribes to the reply
		 * topic, publishes and waits for one reply. Returns -1 when connect fails, 2 after 5 s of
		 * silence, 0 on a subscribe or publish exception, and 1 with the reply stored in
		 * returnMSG.
		 */
		private int sendTask(String sMSG) {
			int mqttOK = 1;
			if (connection.isConnected() == false) {
				if (connect() == 0) {
					return -1;
				}
			}
			sDestination = sDestination.trim();
			// UPGRAD<mac> gets the firmware file name appended, so target version V gives
			// UPGRAD<mac>splug_V.bin. STATUS<mac> gets the current time as yyyy-MM-dd HH:mm:ss in
			// the plug's zone. Other commands go out trimmed.
			if (sMSG.contains("UPGRAD") == true) {
				sMessage = sMSG.trim() + "splug_" + FWVersion + ".bin";
			} else if (sMSG.contains("STATUS") == true) {
				long mMillisSeconds = System.currentTimeMillis();
				Date nDate = new Date(mMillisSeconds);
				SimpleDateFormat tFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				tFormat.setTimeZone(TimeZone.getTimeZone(g_sTimez));
				String currentTime = tFormat.format(nDate);
				sMessage = sMSG.trim() + currentTime;
			} else {
				sMessage = sMSG.trim();
			}

			// Subscribes to the topic named by mac before publishing so the device's reply is not
			// missed. No receive runs before the publish: in this client a receive that timed out
			// stays queued and takes the next message, which would be the reply.
			Topic[] topics = { new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE) };
			try {
				connection.subscribe(topics);
			} catch (Exception e) {
				e.printStackTrace();
				mqttOK = 0;
			}
			if (mqttOK == 1) {
				byte[] payload = null;
				try {
					connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);
					// Waits up to 5 s for the reply. A device silent that long ends the send: the
					// command, an upgrade request too, is not published again.
					Message message = connection.receive(5 * 1000, TimeUnit.MILLISECONDS);
					if (message == null) {
						return 2;
					}
					payload = message.getPayload();
					String messageR = new String(payload);
					message.ack();
					connection.unsubscribe(new String[] { sDestination });
					returnMSG = messageR;
				} catch (Exception e) {
					e.printStackTrace();
					mqttOK = 0;
				}
			}
			return mqttOK;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressDot.hide();

			if (LMsg.indexOf("OK") >= 0) {
				g_status_sent = 0;
				// A RET reply that splits on "=" into exactly four parts carries the plug's
				// version in its third part; for example, RET=a=b=c gives b. If Utils.VserionCheck
				// returns 0, the up-to-date view is shown; any other result shows the upgrade
				// button with both versions.
				if (returnMSG.contains("RET") == true) {
					String[] data = returnMSG.split("=");
					if (data.length == 4) {
						g_versionCheckComplete = true;
						sPlugVersion = data[2].trim();
						int versionStatus = Utils.VserionCheck(sPlugVersion, FWVersion);
						if (versionStatus == 0) {
							btnFWUpgrade.setVisibility(View.INVISIBLE);
							textFwInfo2.setVisibility(View.INVISIBLE);
							updateIcon.setVisibility(View.VISIBLE);
							textfwversion.setVisibility(View.VISIBLE);
							textfwversion2.setVisibility(View.VISIBLE);
							textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNoNeed));
							textfwversion2.setText(getString(R.string.CurrentFW) + ": " + sPlugVersion);
						} else {
							btnFWUpgrade.setVisibility(View.VISIBLE);
							textFwInfo2.setVisibility(View.VISIBLE);
							updateIcon.setVisibility(View.GONE);
							textfwversion.setVisibility(View.VISIBLE);
							textfwversion2.setVisibility(View.VISIBLE);
							textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNeed));
							textfwversion2.setText(getString(R.string.CurrentFW) + ": " + sPlugVersion + "\n" + getString(R.string.NewFW) + ": " + FWVersion);
						}
					}
				}
				// Status and version replies end here; a USTART reply starts MQTTFWUpgradeTask.
				if (returnMSG.contains("RET=00") == true || returnMSG.contains("RET=01") == true || returnMSG.contains("RET=10") == true
						|| returnMSG.contains("RET=11") == true) {
					// status reply, nothing more to do
				} else {
					if (returnMSG.contains("VER") == true) {
						// version reply, nothing more to do
					} else if (returnMSG.contains("USTART") == true) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new MQTTFWUpgradeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new MQTTFWUpgradeTask().execute();
						}
					}
				}
			}
			// A failed poll is silent so the timer can retry. A failed command sent with option 0
			// shows the error sheet and marks the check complete, which also stops the polls.
			if (LMsg.indexOf("ERROR") >= 0) {
				if (g_status_sent == 0) {
					showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), ErrMSG, "");
					g_versionCheckComplete = true;
				}
				g_status_sent = 0;
				return;
			}

		}

	}

	/**
	 * Both buttons dismiss the sheet and run fwCompleteChecking, so after an upgrade the version
	 * is read from the plug again.
	 */
	private void showBottomCompleteMSG(String sTitle, String sDes1, String sDes2) {

		if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		View view = getLayoutInflater().inflate(R.layout.sheet_floating_complete_message_simple, null);

		((TextView) view.findViewById(R.id.sheetTitle)).setText(sTitle);
		((TextView) view.findViewById(R.id.description)).setText(sDes1);
		TextView vDes2 = ((TextView) view.findViewById(R.id.description2));
		if (sDes2 == "") {
			vDes2.setVisibility(View.GONE);
		} else {
			vDes2.setText(sDes2);
		}
		view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtSheetFloatComplete.dismiss();
				fwCompleteChecking();
			}
		});

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtSheetFloatComplete.dismiss();
				fwCompleteChecking();
			}
		});

		mBtSheetFloatComplete = new BottomSheetDialog(PlugFWUpdate.this);
		mBtSheetFloatComplete.setContentView(view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBtSheetFloatComplete.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

		mBtSheetFloatComplete.show();
		mBtSheetFloatComplete.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mBtSheetFloatComplete = null;
			}
		});
	}

	/**
	 * Hides every result view and clears g_versionCheckComplete, which lets the timer poll again,
	 * then sends a new STATUS in the current mode.
	 */
	private void fwCompleteChecking() {
		g_versionCheckComplete = false;
		textFwInfo2.setVisibility(View.GONE);
		btnFWUpgrade.setVisibility(View.GONE);
		updateIcon.setVisibility(View.GONE);
		textfwversion.setVisibility(View.GONE);
		textfwversion2.setText("");
		if (isLocal == 0) {
			initMQTT();
		} else {
			LocalAPConnect();
		}

	}

	/**
	 * Every error sheet ends the activity: both buttons return RESULT_CANCELED with the result
	 * "Error". Passing "" as sDes2 hides the second description line.
	 */
	private void showBottomSheetErrorMsg(String sTitle, String sDes1, String sDes2) {

		if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		View view = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);

		((TextView) view.findViewById(R.id.sheetTitle)).setText(sTitle);
		((TextView) view.findViewById(R.id.currentDevice)).setVisibility(View.GONE);
		if (sDes1 != "") {
			((TextView) view.findViewById(R.id.description)).setText(sDes1);
		}
		if (sDes2 == "") {
			((TextView) view.findViewById(R.id.description2)).setVisibility(View.GONE);
		} else {
			((TextView) view.findViewById(R.id.description2)).setText(sDes2);
		}
		view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtSheetFloatFail.dismiss();
				ReturnToMain(Activity.RESULT_CANCELED, "Error");
			}
		});

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtSheetFloatFail.dismiss();
				ReturnToMain(Activity.RESULT_CANCELED, "Error");
			}
		});

		mBtSheetFloatFail = new BottomSheetDialog(PlugFWUpdate.this);
		mBtSheetFloatFail.setContentView(view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

		mBtSheetFloatFail.show();
		mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mBtSheetFloatFail = null;
			}
		});

	}

	void showRetMSG(String _aMSG) {
		Utils.uShowRetMSG(mContext, _aMSG);
	}

	void showSnackBarMSG(String _aMSG) {
		Utils.uShowSnackBarMSG(coordinatorUI, _aMSG, 3000, true);
	}

	/**
	 * Animates the bar from its current value to progressTo over 500 ms, so the once-a-second
	 * steps appear continuous.
	 */
	private void setProgressAnimate(ProgressBar pb, int progressTo) {
		ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
		animation.setDuration(500);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.start();
	}

	/**
	 * Builds and shows the non-cancelable upgrade dialog and stores its progress bar and percent
	 * text, which the upgrade tasks' onProgressUpdate write to. It must run before their first
	 * update, and their onPreExecute ensures this.
	 */
	void createThreadAndDialog2() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView layout = (ScrollView) inflater.inflate(R.layout.dlg_progressdialog2, null);

		// save a reference to the textview for later
		loadingProgress = (ProgressBar) layout.findViewById(R.id.progressBar2);
		ProgressLoadingProgMsg = (TextView) layout.findViewById(R.id.textViewProgressDialog2Pro);
		ProgressLoadingProgMsg.setText("0%");
		ProgressLoadingLogMsg = (TextView) layout.findViewById(R.id.textViewProgressDialog2Log);
		ProgressLoadingLogMsg.setText("");
		ProgressLoadingComment = (TextView) layout.findViewById(R.id.textViewProgressDialog2);
		ProgressLoadingComment.setText(R.string.FWUpgread);

		ProgressLoadingFinish = (TextView) layout.findViewById(R.id.textViewProgressDialog2Finish);
		ProgressLoadingFinish.setText(R.string.ForceFinish);
		ProgressLoadingFinish.setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
		builder.setTitle(R.string.FWUpdateProc);
		builder.setView(layout);
		builder.setIcon(R.drawable.ic_sync_gray_24dp);
		builder.setCancelable(false);
		loadingDialog2 = builder.create();
		loadingDialog2.show();
	}

	void stopThreadAndDialog2() {
		if (loadingDialog2 != null) {
			loadingDialog2.dismiss();
		}

	}

	/**
	 * Prepares an indeterminate ProgressDialog without showing it; stopThreadAndDialog dismisses
	 * it if it exists.
	 */
	void createThreadAndDialog() {
		loadingDialog = new ProgressDialog(mContext);
		loadingDialog.setMessage("Please wait.");
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
	}

	void stopThreadAndDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

	}

	private ProgressDialog loadingDialog;

	/**
	 * Drives the upgrade dialog in local mode while ClientTxThread uploads the file. It ends with
	 * the completion sheet after all its steps, or with the error sheet when the upload reported
	 * failure or the thread was interrupted.
	 */
	public final class LocalFWUpgradeTask extends AsyncTask<Void, String, Boolean> {
		private String mProgressMessage;
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			createThreadAndDialog2();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			mProgressMessage = progress[0];
			setProgressAnimate(loadingProgress, Integer.valueOf(mProgressMessage));
			ProgressLoadingProgMsg.setText(mProgressMessage + "%");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			stopThreadAndDialog2();

			if (result) {
				showBottomCompleteMSG(getString(R.string.fwupCompleteTitle), getString(R.string.msgFwupCompleted), null);
			} else {
				showBottomSheetErrorMsg(getString(R.string.SocketErrorTitle), getString(R.string.ErrorConnect), "");
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// Progress here is time-based, stepping 0 to 99 about once a second, not tied to
				// the transfer; a failed transfer ends it with false.
				for (int x = 100; x > 0; x--) {
					// The loop takes about 105 s in total. The failure flag is checked before
					// every step, so a failed upload ends the dialog within about a second.
					if (g_uploadFailed) {
						return false;
					}
					publishProgress(String.format("%d", 100 - x));
					Thread.sleep(1050);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	}

	/**
	 * Shows time-based progress in MQTT mode after a USTART reply: 100 steps of 1.5 s, about 150 s
	 * in all. It then shows the completion sheet whatever the result.
	 */
	public final class MQTTFWUpgradeTask extends AsyncTask<Void, String, Boolean> {
		private String mProgressMessage;
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			createThreadAndDialog2();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			mProgressMessage = progress[0];
			setProgressAnimate(loadingProgress, Integer.valueOf(mProgressMessage));
			ProgressLoadingProgMsg.setText(mProgressMessage + "%");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			stopThreadAndDialog2();

			showBottomCompleteMSG(getString(R.string.fwupCompleteTitle), getString(R.string.msgFwupCompleted), null);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				for (int x = 100; x > 0; x--) {
					publishProgress(String.format("%d", 100 - x));
					Thread.sleep(1500);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	}

	/**
	 * Local STATUS carries no mac; the packet adds the time and the device_q name instead.
	 */
	private void LocalAPConnect() {
		Localsend("STATUS", 1);
	}

	/**
	 * Shows the wait dialog and runs LocalModeSendSocketTask on the thread pool. Option 1 sets
	 * g_status_sent, while any other option leaves it unchanged.
	 */
	private void Localsend(String _send, int _option) {
		progressDot_comment.setText(getString(R.string.devicechecking));
		progressDot.show();

		LocalModeSendSocketTask sockTask = new LocalModeSendSocketTask();
		if (_option == 1) {
			g_status_sent = 1;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _send);
		} else {
			sockTask.execute(_send);
		}

	}

	/**
	 * Broadcasts one command by UDP, trying up to three times until a reply arrives, then handles
	 * the reply text on the UI thread. sMSG holds the command and is replaced by the reply on
	 * success.
	 */
	private class LocalModeSendSocketTask extends AsyncTask<String, Integer, Integer> {
		private String sMSG;
		private String LMsg;

		// Background
		@Override
		@SuppressLint("SimpleDateFormat")
		protected Integer doInBackground(String... params) {
			int retry;
			int snRxReturn = 0;
			sMSG = params[0];
			LMsg = "ERROR";

			g_SendCheck = 0;

			for (retry = 0; retry < 3; retry++) {
				snRxReturn = SendSocket(sMSG);
				if (snRxReturn == 1) {
					break;
				}

			}
			publishProgress(99);
			g_SendCheck = 1;
			return snRxReturn;
		}

		/**
		 * Builds one request, broadcasts it to FWSERVERPORT and waits up to 10 s for a reply.
		 * Returns 1 with the reply in sMSG and LMsg set to OK; any exception, a timeout included,
		 * returns 0.
		 */
		protected Integer SendSocket(String _sSP) {
			int snRet = 0;
			String msg;

			try {
				InetAddress mInetAddress = getBroadcastAddress();
				DatagramSocket socket = new DatagramSocket();
				byte[] buf = new byte[1024];
				long mMillisSeconds = System.currentTimeMillis();
				Date nDate = new Date(mMillisSeconds);
				String currentTime;
				SimpleDateFormat tFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				tFormat.setTimeZone(TimeZone.getTimeZone(g_sTimez));
				currentTime = tFormat.format(nDate);

				for (int i = 0; i < buf.length; i++) {
					buf[i] = 0;
				}

				// Fixed eight-byte header; the text starts at offset 8.
				buf[0] = (byte) 0x1b;
				buf[1] = (byte) 0xf2;
				buf[2] = 0x00;
				buf[3] = 0x00;
				buf[4] = 0x54; // 'T'
				buf[5] = 0x49; // 'I'
				buf[6] = 0x4d; // 'M'
				buf[7] = 0x45; // 'E'

				_sSP = _sSP.trim();
				String deviceQ = g_device_q.trim();
				// The text is the 19-character time, then the command padded with spaces to 32
				// characters, then device_q padded to 63, for 114 characters in all; STATUS, for
				// example, gets 26 spaces. Longer fields are not cut, because Pad adds nothing for
				// a negative count.
				msg = currentTime + Pad(_sSP, 32 - _sSP.length()) + Pad(deviceQ, 63 - deviceQ.length());

				System.arraycopy(msg.getBytes(), 0, buf, 8, msg.length());
				// The packet length counts only the header and the text, here 8 + 114 = 122 bytes,
				// not the whole 1024-byte buffer.
				DatagramPacket packet = new DatagramPacket(buf, msg.length() + 8, mInetAddress, FWSERVERPORT);
				socket.setSoTimeout(10000);
				socket.send(packet);
				// The buffer is cleared before receiving so request bytes cannot be read as part
				// of the reply, which lands in the same buffer through the same packet.
				for (int i = 0; i < buf.length; i++) {
					buf[i] = 0;
				}
				socket.receive(packet);
				byte[] data = packet.getData();
				// The string covers the whole buffer, so zero bytes after the reply become part of
				// sMSG; the contains() checks still match.
				sMSG = new String(data, 0, data.length);
				LMsg = "OK";

				socket.close();
				snRet = 1;
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return snRet;

		}

		/**
		 * Runs on the UI thread and sleeps 300 ms there first. If Utils.uSplugConnectWiFi returns
		 * anything other than 1, the error sheet is shown before the reply is examined.
		 */
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			int rxReturn;
			SystemClock.sleep(300);
			progressDot.hide();

			rxReturn = Utils.uSplugConnectWiFi(mContext, "L", g_device_ssid, false, 1);
			if (rxReturn != 1) {
				showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3_2), "");
				return;
			}

			// Same rule as in MQTT mode: a failed poll stays silent, and only a failed command
			// with option 0 shows a sheet and completes the check.
			if (LMsg.indexOf("ERROR") >= 0) {
				if (g_status_sent == 0) {
					showBottomSheetErrorMsg(getString(R.string.SocketErrorTitle), getString(R.string.ErrorSend), "");
					g_versionCheckComplete = true;
				}
				g_status_sent = 0;
				return;
			}

			if (LMsg.indexOf("OK") >= 0) {
				String[] data;
				g_status_sent = 0;
				// Replies are matched in the order RET, VER, USTART, FAILPW. A RET reply that does
				// not split into four parts changes nothing, while any unrecognised reply shows an
				// error and ends the polling.
				if (sMSG.contains("RET") == true) {
					data = sMSG.split("=");
					if (data.length == 4) {
						g_versionCheckComplete = true;
						sPlugVersion = data[2].trim();

						int versionStatus = Utils.VserionCheck(sPlugVersion, FWVersion);
						if (versionStatus == 0) {
							btnFWUpgrade.setVisibility(View.INVISIBLE);
							textFwInfo2.setVisibility(View.INVISIBLE);
							updateIcon.setVisibility(View.VISIBLE);
							textfwversion.setVisibility(View.VISIBLE);
							textfwversion2.setVisibility(View.VISIBLE);
							textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNoNeed));
							textfwversion2.setText(getString(R.string.CurrentFW) + ": " + sPlugVersion);
						} else {
							btnFWUpgrade.setVisibility(View.VISIBLE);
							textFwInfo2.setVisibility(View.VISIBLE);
							updateIcon.setVisibility(View.GONE);
							textfwversion.setVisibility(View.VISIBLE);
							textfwversion2.setVisibility(View.VISIBLE);
							textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNeed));
							textfwversion2.setText(getString(R.string.CurrentFW) + ": " + sPlugVersion + "\n" + getString(R.string.NewFW) + ": " + FWVersion);
						}
					}
				} else if (sMSG.contains("VER") == true) {
					// version reply, nothing more to do
				} else if (sMSG.contains("USTART") == true) {

				} else if (sMSG.contains("FAILPW") == true) {
					showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), getString(R.string.deviceOther), "");
					g_versionCheckComplete = true;
				} else {
					showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3), "");
					g_versionCheckComplete = true;
				}
				return;
			}

		}
	}

	/**
	 * Appends n spaces; n of zero or less returns the text unchanged. For example, Pad("STATUS",
	 * 26) gives a 32-character string.
	 */
	public static String Pad(String text, Integer n) {
		for (int i = 0; i < n; ++i) {
			text += " ";
		}
		return text;
	}

	private static InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = wifi.getDhcpInfo();
		if (dhcp == null) {
			return null;
		}

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		// DhcpInfo keeps the first octet in the lowest byte, so bytes are taken from the low end
		// to preserve the octet order.
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		}

		return InetAddress.getByAddress(quads);
	}

	/**
	 * Streams the eCos.bin asset to the given address and port: first its length as a decimal text
	 * line, then the raw bytes. Any IOException sets g_uploadFailed, which ends LocalFWUpgradeTask
	 * with the error sheet.
	 */
	private class ClientTxThread extends Thread {
		String dstAddress;
		int dstPort;

		ClientTxThread(String _addr, int _port) {
			dstAddress = _addr;
			dstPort = _port;
		}

		@Override
		public void run() {
			Socket socket = null;

			long size = 0;
			FileInputStream in = null;

			try {
				socket = new Socket(dstAddress, dstPort);

				AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd("eCos.bin");
				in = assetFileDescriptor.createInputStream();

				size = assetFileDescriptor.getLength();
				final String len = String.valueOf(size);

				PrintWriter pw = new PrintWriter( new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

				// The length goes out as a text line, flushed before the binary data on the same
				// socket stream.
				pw.println( len);
				pw.flush();

				DataInputStream dis = new DataInputStream(in);
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

				byte[] buffer = new byte[1024];
				// Sends the file in blocks of up to 1024 bytes after the length line, each write
				// only the bytes read() returned, so exactly the announced length goes out.
				int read;
				while ((read = dis.read(buffer)) > 0) {
					dos.write(buffer, 0, read);
					dos.flush();
					// A 5 ms pause after each block paces the stream, and a final 50 ms pause
					// comes before the stream and socket are closed.
					SystemClock.sleep(5);
				}

				dos.flush();
				SystemClock.sleep(50);

				dos.close();
				socket.close();

			} catch (IOException e) {
				e.printStackTrace();
				g_uploadFailed = true;
			}
		}
	}

	/**
	 * Sleeps 3 s at a time on its own thread but runs each check and send on the UI thread through
	 * runOnUiThread, where the dialogs and views are owned.
	 */
	public class TimeTaskFw extends Thread {

		@Override
		public void run() {
			while (runCheckThread == 1) {
				try {
					Thread.sleep(3 * 1000);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A poll goes out only when no send is in flight, the activity has not
							// stopped, and no result has ended the check. Polls are sent at counts
							// 0 to 3 after the initial request, and the next qualifying tick shows
							// the not-found error.
							if (g_SendCheck == 1 && runCheckThread == 1 && g_versionCheckComplete == false) {
								// After four unanswered polls an error sheet is shown once: the
								// version check then counts as complete, which ends the polls.
								if (g_TimeTask_cnt > 3) {
									showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), getString(R.string.dlgeditDeviceNotFound), "");
									g_versionCheckComplete = true;
								} else {
									send("STATUS" + mac, 1);
									g_TimeTask_cnt = g_TimeTask_cnt + 1;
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

}
