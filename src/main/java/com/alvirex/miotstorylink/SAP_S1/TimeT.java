/*
 * Runs a countdown screen for one plug device: the user picks a duration, a relay-or-mood target
 * and an on/off action, the screen sends a timer string to the device, and it then shows the
 * remaining time against the clock the device reports. onResume loads the saved timer and time
 * zone from the timeiot table. It then talks to the device either over MQTT (when device_local is
 * "0") or by UDP broadcast on the local network, through send, which runs an AsyncTask off the UI
 * thread. The TimeTaskT thread ticks once a second on the UI thread, redrawing through showList
 * and sending a background STATUS poll every sixth tick when no exchange is running. Shared fields
 * carry state between these paths: g_sTimes and its rollback copy g_sBackupTimes, g_cTimes from
 * the last STATUS reply, and the static runCheckThread flag, which onStop clears to stop the ticks
 * and silence UI updates.
 */
package com.alvirex.miotstorylink.SAP_S1;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class TimeT extends AppCompatActivity {
	private final String TAG= TimeT.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance: 1 while the screen is live, 0 after onStop or
	 * onDestroy, which ends the TimeTaskT loop and makes the UI helpers below skip their work.
	 */
	static int runCheckThread = 1;
	public static final int REQUEST_CODE 		= 998;
	/**
	 * UDP port that local-mode commands are broadcast to in SendSocket.
	 */
	public static final int SERVERPORT 			= 7150;
	static 	WifiManager wifi;
	TimeTaskT	timetaskTimer;
	static Context mContext;
	private BottomSheetDialog mBtSheetFloatDelete;
	private BottomSheetDialog mBtSheetFloatFail;
	DatabaseHelper mdbh;
	AppCompatSpinner mSpinner;
	ArrayAdapter idAdapter;
	public String mac;
	BlockingConnection connection = null;
	MQTT mqtt = null;
	private CoordinatorLayout coordinatorUI;

	ImageView	PlugMainBtn;
	ImageView	PlugMainProgBtn;
	AppCompatRadioButton RadioOff, RadioOn, RadioBRelay, RadioBMood;
	Button LeftButton;
	TextView PlugLoading;
	TextView PlugLoading2;
	TextView TextTime;
	TextView PlugVersion;
	TextView deviceName;
	TextView deviceDesc;
	TextView textViewTI;
	ProgressBar controlProgress;
	TextView timerTextViewOperation;
	TextView timerTextViewSpace;
	LinearLayout OperationOptions;
	String[] arraySTime;

	/* TIMER */
	TimeZone m_tz;
	TextView PlugTimer, PlugWifi,PlugTimerH, PlugTimerM;
	Button TimerToLeft, TimerToRight, newTimeset,btnTimerStart;
	AppCompatButton acBtnTimerStart;
	LinearLayout PlugTimerLayout;
	/**
	 * g_sTimes is the timer string "mood/onoff/Y:M:D/00:startMinute:endMinute" built by
	 * Add_NewTimeT (empty when no timer is set); g_sTimez is the time zone id used to format clock
	 * strings.
	 */
	String g_sTimes, g_sTimez, g_OldTimez, g_sno, g_sSNo, g_device_name, g_device_q, g_device_local, g_device_ssid;
	/**
	 * Device clock text from the last STATUS reply; Add_NewTimeT reads a '/'-separated date from
	 * its first ten characters and a ':'-separated time after character 11.
	 */
	String g_cTimes="";
	/**
	 * Last timer string known to be stored; a failed or mismatched SETTMR reply restores g_sTimes
	 * from it.
	 */
	String g_sBackupTimes="";
	/**
	 * 1 while a background (bg=1) send is outstanding, 0 for a foreground one; the local task
	 * shows its error sheet only when this is 0.
	 */
	int g_status_sent=0;
	int setMinute, setHours, g_iMe, first_check=0;
	ArrayList<TimeListItem> timesList;
	/* MQTT */
	String sAddress = null;
	String sUserName = null;
	String sPassword = null;
	String sDestination = null;
	String sMessage = null;
	String sCWiFiSSID;
	String sPlugVersion= null;
	int g_ListCount = 0;
	/**
	 * g_TimerMode is set by showList: 0 idle, 1 counting down, 2 finished. g_TimeTask_cnt counts
	 * ticks between background polls.
	 */
	int g_TimerMode = 0, g_TimeTask_cnt =0;
	int g_action_resp=0, g_blink_time=0;
	/**
	 * g_SecOffset is seconds guessed since the device clock last changed; g_diffComp is the
	 * remaining time seen on the previous showList call, used to detect that change.
	 */
	int g_SecOffset=0;
	long g_diffComp =0;
	int isLocal = 0;
	int iSwitchMood = 0; //0:relayOn, 1:mood on
	int iOnOff = 1; //0:Off, 1:On
	int iStartClose = 0;
	int iStartToggle = 1;
	int iCloseToggle = 1;
	/**
	 * Relay and mood states decoded from the RET digits of a STATUS reply; -1 until the first
	 * reply.
	 */
	int plugStatus = -1, moodStatus = -1;
	/**
	 * Becomes true after the first well-formed STATUS reply; only then are the controls ever
	 * enabled, so Add_NewTimeT can rely on g_cTimes being filled.
	 */
	boolean g_cTimesEnable = false;

	TextView tzCurrentTime, tzCurrentDate;
	Date g_Date;
	private Dialog progressDot;
	private TextView progressDot_comment;
	private BottomSheetBehavior mBehavior;
	private View bottom_sheet;

	/**
	 * Reads the device's identity from the launching Intent, wires the controls, locks them and
	 * starts the one-second tick thread; connection setup waits for onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.time_timer);
		coordinatorUI = findViewById(R.id.coordinatorLayoutActivityTimeTimer);
		Intent intent = getIntent();
		g_sno = intent.getStringExtra("sno");
		g_device_name = intent.getStringExtra("device_name");
		g_device_q = intent.getStringExtra("device_q");
		g_device_local = intent.getStringExtra("device_local");
		g_device_ssid = intent.getStringExtra("device_ssid");
		sCWiFiSSID = intent.getStringExtra("sCWiFiSSID");
		// Integer.valueOf throws if the "iMe" extra is missing or not a number, so callers must
		// always pass it.
		g_iMe = Integer.valueOf(intent.getStringExtra("iMe"));
		initToolbar();

		// Non-cancelable wait dialog with a transparent, wrap-content window; the MQTT task hides
		// it when its exchange ends.
		progressDot = new Dialog(this);
		progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDot.setContentView(R.layout.dlg_progress_dot);
		progressDot.setCancelable(false);
		WindowManager.LayoutParams dplp = new WindowManager.LayoutParams();
		dplp.copyFrom(progressDot.getWindow().getAttributes());
		dplp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dplp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDot.getWindow().setAttributes(dplp);
		progressDot_comment = (TextView) progressDot.findViewById(R.id.dot_progress_text);

		bottom_sheet = findViewById(R.id.bottom_sheet);
		mBehavior = BottomSheetBehavior.from(bottom_sheet);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
		PlugMainBtn= (ImageView) findViewById(R.id.plugCenterBtn);
		PlugMainProgBtn= (ImageView) findViewById(R.id.plugProgressDash);

		timerTextViewSpace= (TextView) findViewById(R.id.timerTextViewSpace);
		timerTextViewSpace.setVisibility(View.GONE);
		timerTextViewOperation= (TextView) findViewById(R.id.timerTextViewOperation);
		OperationOptions = (LinearLayout)findViewById(R.id.timerLayoutRadiobotton);
		PlugTimer = (TextView)findViewById(R.id.PlugTimer);
		PlugTimer.setTypeface(font);
		PlugTimerH = (TextView)findViewById(R.id.PlugTimerH);
		PlugTimerH.setTypeface(font);
		PlugTimerM = (TextView)findViewById(R.id.PlugTimerM);
		PlugTimerM.setTypeface(font);
		PlugTimerLayout = (LinearLayout)findViewById(R.id.PlugTimerLyout);
		// Tapping the time opens a 24-hour picker preset to the shown hours and minutes, which
		// writes the choice back into the two text views.
		PlugTimerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nowH = Integer.parseInt(PlugTimerH.getText().toString());
				int nowM = Integer.parseInt(PlugTimerM.getText().toString());
				AlertDialogTimePicker(nowH,nowM, PlugTimerH, PlugTimerM );
			}
		});

		acBtnTimerStart = (AppCompatButton) findViewById(R.id.acBtnTimerStart);
		acBtnTimerStart.setText(getString(R.string.startMsg));
		// Start/stop button: in mode 1 (running) it clears the timer, in mode 2 (finished) it
		// resets the display to 00:15 and clears, otherwise it builds and sends a new timer.
		acBtnTimerStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlugTimer.setTextColor(getResources().getColor(R.color.grey_60));
				if (g_TimerMode == 1) {
					DeleteTimeS();
					acBtnTimerStart.setText(getString(R.string.startMsg));
				}else if (g_TimerMode == 2) { //완료
					PlugTimerH.setText(String.format("%02d", 0));
					PlugTimerM.setText(String.format("%02d", 15));
					setProgressAnimate(controlProgress, 0);
					DeleteTimeS();
					acBtnTimerStart.setText(getString(R.string.startMsg));
				}else {
					Add_NewTimeT();
					PlugTimerLayout.setEnabled(false);
					acBtnTimerStart.setText(getString(R.string.stoptMsg));
				}
				PlugTimer.setTextColor(getResources().getColor(R.color.grey_60));
			}
		});
		TimerToLeft =  (Button)findViewById(R.id.btnPlugLeft);
		TimerToLeft.setTypeface(font);
		TimerToLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nowH = Integer.parseInt(PlugTimerH.getText().toString());
				int nowM = Integer.parseInt(PlugTimerM.getText().toString());
				int g_now = nowH*60+nowM;
				int g_result;
				// Steps down to the previous multiple of five minutes, never below one: 00:17
				// becomes 00:15, 00:20 becomes 00:15, and anything up to 00:05 becomes 00:01.
				if (g_now <= 5) g_result = 1; else {
					if (g_now % 5 == 0) g_result = g_now-5; else {
						g_result = g_now - (g_now%5);
					}
				}
				PlugTimerH.setText(String.format("%02d", g_result/60));
				PlugTimerM.setText(String.format("%02d", g_result%60));
			}
		});
		TimerToRight =  (Button)findViewById(R.id.btnPlugRight);
		TimerToRight.setTypeface(font);
		TimerToRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nowH = Integer.parseInt(PlugTimerH.getText().toString());
				int nowM = Integer.parseInt(PlugTimerM.getText().toString());
				int g_now = nowH*60+nowM;
				int g_result;
				// Steps up to the next multiple of five minutes and wraps past 24 hours: 00:17
				// becomes 00:20, 23:55 gives 1440, which wraps to 00:00.
				if (g_now % 5 == 0) g_result = g_now+5; else {
					g_result = g_now + (5-(g_now%5));
				}
				if (g_result >= 1440) g_result = g_result - 1440;
				PlugTimerH.setText(String.format("%02d", g_result/60));
				PlugTimerM.setText(String.format("%02d", g_result%60));
			}
		});

		RadioBRelay = (AppCompatRadioButton)findViewById(R.id.radioTimerPower);
		RadioBRelay.setText(getString(R.string.PlugBtnPower));
		RadioBRelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iSwitchMood=0;
				Check_SM();
			}
		});

		RadioBMood = (AppCompatRadioButton)findViewById(R.id.radioTimerMood);
		RadioBMood.setText(R.string.PlugBtnMood);
		RadioBMood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iSwitchMood=1;
				Check_SM();
			}
		});		

		RadioOff = (AppCompatRadioButton)findViewById(R.id.radioTimerOff);
		RadioOff.setText(getString(R.string.PlugSwitchOff));
		RadioOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iOnOff=0;
				Check_Onoff();
			}
		});
		
		RadioOn  = (AppCompatRadioButton)findViewById(R.id.radioTimerOn);
		RadioOn.setText(R.string.PlugSwitchOn);
		RadioOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iOnOff=1;
				Check_Onoff();
			}
		});		
		TextTime = (TextView)findViewById(R.id.TextTime);
		PlugLoading = (TextView)findViewById(R.id.PlugLoading);
		PlugLoading2 = (TextView)findViewById(R.id.PlugLoading2);
		controlProgress = (ProgressBar)findViewById(R.id.plugProgress2);
		controlProgress.setIndeterminate(true);
		// InitData selects relay and Off, and the two Check_ calls push those values into the
		// radio buttons.
		InitData(); 
		Check_SM(); 
		Check_Onoff();

		runCheckThread = 1;
		g_SendCheck = 1;
		first_check=0;
		controlProgress.setIndeterminate(true);

		// Controls stay locked until a STATUS reply sets g_cTimesEnable and the send task enables
		// them.
		disableItems();
		timetaskTimer = new TimeTaskT();
		timetaskTimer.start();
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Setting toolbar as the ActionBar with setSupportActionBar() call
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(g_device_name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Tools.setSystemBarColor(this);
	}

	/**
	 * Hands the caller a result Intent carrying the result text, device name and serial, then
	 * finishes with the exit animation.
	 */
	private void ReturnToMain(int ret, String str1) {
		Intent output = new Intent();
		output.putExtra("result", str1);
		output.putExtra("device_name", g_device_name);
		output.putExtra("serial", g_sno);
		setResult(ret, output);
		finish();
	}

	@Override
	public void onBackPressed() {
		ReturnToMain(RESULT_OK, "Canceled");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:{
				ReturnToMain(RESULT_OK, "Canceled");
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mdbh = new DatabaseHelper(mContext);
		// Loads this device's row from timeiot, doubling single quotes in the serial so it stays
		// inside the SQL string literal.
		String query = "SELECT * FROM timeiot where main_id ='"+String.valueOf(g_sno).replace("'", "''")+"'";
		Cursor cursor = mdbh.selectQuery(query);
		String ttt="";
		g_sTimez="";
		int cols= cursor.getColumnCount();
		for (int cc=0; cc<cols; cc++)
		{
			ttt+=cursor.getColumnName((cols-1))+"\r\n";
		}
		// When no row exists yet, an empty one is inserted so the later update on main_id has a
		// row to change.
		if (cursor != null && cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				g_sSNo = cursor.getString(cursor.getColumnIndex("main_id"));
				g_sTimes = cursor.getString(cursor.getColumnIndex("ttime"));
				if (g_sTimes == null) g_sTimes="";
				g_sTimez = cursor.getString(cursor.getColumnIndex("timez"));
				if (g_sTimez == null) g_sTimez="";
			}
		}else {
			ContentValues values = new ContentValues();
			values.put("main_id", g_sno);
			values.put("ttime", "");
			mdbh.insertNewTimeTable(values);
			g_sSNo = g_sno; g_sTimes = "";
		}
		cursor.close();
		// A row without a stored zone, or a newly inserted one, falls back to "Asia/Seoul".
		if (g_sTimez.isEmpty())  g_sTimez = "Asia/Seoul";
		// The stored timer is the starting rollback point for failed sends.
		g_sBackupTimes = g_sTimes;
		runCheckThread = 1;
		g_SendCheck = 1;
		// The tick thread ends once onStop clears runCheckThread, so a return to the screen starts
		// it again.
		if (!timetaskTimer.isAlive()) {
			timetaskTimer = new TimeTaskT();
			timetaskTimer.start();
		}

		wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mac = Utils.strMAC;
		// device_local "0" selects MQTT with the broker settings from Utils; any other value
		// selects UDP broadcast on the local network.
		if (g_device_local.equals("0")) {
			isLocal=0;
			sAddress = Utils.g_mqttip;
			sUserName = Utils.g_mqttuid;
			sPassword = Utils.g_mqttupw;
			sDestination = g_device_q;
			initMQTT();
		}else {
			isLocal=1;
			LocalAPConnect();
		}

		// Draws the loaded timer at once instead of waiting for the first tick.
		showList();
		controlProgress.setIndeterminate(true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			runCheckThread = 0;
		} catch (Exception e) {}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Stops the tick loop and blocks background polls, then closes the MQTT connection, or
			// in local mode passes the saved SSID in sCWiFiSSID back to Utils.uSplugConnectWiFi.
			runCheckThread=0;
			g_SendCheck = 0;
			Thread.sleep(100);
			if (isLocal == 0) {
				if (connection != null) if (connection.isConnected()) {
					disconnect();
				}
			}else {
				Utils.uSplugConnectWiFi(mContext, "", sCWiFiSSID, true, 1);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void InitData() {
		iSwitchMood=0; iOnOff=0;
	}

	/**
	 * Locks every timer control; enableItems reverses exactly the same set.
	 */
	private void disableItems() {
		OperationOptions.setEnabled(false);
		TimerToLeft.setEnabled(false);
		TimerToRight.setEnabled(false);
		PlugTimerLayout.setEnabled(false);
		acBtnTimerStart.setEnabled(false);
		RadioBRelay.setEnabled(false); RadioBMood.setEnabled(false); RadioOff.setEnabled(false); RadioOn.setEnabled(false);
	}

	private void enableItems() {
		OperationOptions.setEnabled(true);
		TimerToLeft.setEnabled(true);
		TimerToRight.setEnabled(true);
		PlugTimerLayout.setEnabled(true);
		acBtnTimerStart.setEnabled(true);
		RadioBRelay.setEnabled(true); RadioBMood.setEnabled(true); RadioOff.setEnabled(true); RadioOn.setEnabled(true);
	}

	/**
	 * Keeps the two radio pairs exclusive by deriving both checked states from one int each.
	 */
	private void Check_SM(){
		RadioBRelay.setChecked(iSwitchMood==0);
		RadioBMood.setChecked(iSwitchMood==1);
	}

	private void Check_Onoff(){
		RadioOff.setChecked(iOnOff==0);	RadioOn.setChecked(iOnOff==1);
	}

	/**
	 * Both message helpers do nothing once runCheckThread is 0, so replies that arrive after
	 * onStop show nothing.
	 */
	void showRetMSG(String data) {
		if (runCheckThread == 1) Utils.uShowRetMSG(mContext, data);
	}

	/**
	 * Each close path of this sheet, button or submit, ends the screen with RESULT_CANCELED and
	 * "Error".
	 */
	private void showBottomSheetErrorMsg(String title, String msg, String msg2) {
		if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}
		View view = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);
		((TextView) view.findViewById(R.id.sheetTitle)).setText(title);
		((TextView) view.findViewById(R.id.currentDevice)).setVisibility(View.GONE);
		if (msg != "") ((TextView) view.findViewById(R.id.description)).setText(msg);
		if (msg2 == "")((TextView) view.findViewById(R.id.description2)).setVisibility(View.GONE);
		else ((TextView) view.findViewById(R.id.description2)).setText(msg2);

		view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtSheetFloatFail.dismiss();
				ReturnToMain(RESULT_CANCELED, "Error");
			}
		});

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtSheetFloatFail.dismiss();
				ReturnToMain(RESULT_CANCELED, "Error");
			}
		});

		mBtSheetFloatFail = new BottomSheetDialog(this);
		mBtSheetFloatFail.setContentView(view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		// set transparent background
		View parent = (View) view.getParent();
		parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		mBtSheetFloatFail.show();
		mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mBtSheetFloatFail = null;
			}
		});
	}



	void showSnackBarMSG(String msg) {
		if (runCheckThread == 1) Utils.uShowSnackBarMSG(coordinatorUI, msg, 3000, true);
	}

	/* TIMER */
	private void AlertDialogTimePicker(int h, int m, final TextView TargetH, final TextView TargetM){
		// setHours and setMinute track the picker, but the OK button reads the picker directly;
		// the dialog is only shown while the screen is live.
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView tiref = (ScrollView)inflater.inflate(R.layout.dlg_timepickerdialog, null);
		setHours=h; setMinute=m;
		final TimePicker timePickerDlg = (TimePicker)tiref.findViewById(R.id.timePickerDialog);
		timePickerDlg.setIs24HourView(true);
		timePickerDlg.setCurrentHour(h);
		timePickerDlg.setCurrentMinute(m);
		timePickerDlg.setOnTimeChangedListener(new android.widget.TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				setHours=hourOfDay;
				setMinute=minute;
			}
		});

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
		builder.setView(tiref);
		builder.setTitle(getString(R.string.dlgTimerTimePickerTitle));
		builder.setIcon(R.drawable.ic_av_timer_black_24dp);
		builder.setPositiveButton(R.string.setok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TargetH.setText(String.format("%02d",timePickerDlg.getCurrentHour()));
						TargetM.setText(String.format("%02d",timePickerDlg.getCurrentMinute()));
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		if (runCheckThread == 1)alert.show();
	}

	/**
	 * Animates the bar over 500 ms from its current value, so a one-second tick moves it smoothly;
	 * skipped after onStop.
	 */
	private void setProgressAnimate(ProgressBar pb, int progressTo)
	{
		if (runCheckThread == 1){
			ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
			animation.setDuration(500);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.start();
		}
	}

	private void disconnect() {
		try {
			if (connection.isConnected()) {
				connection.disconnect();
			}
			mqtt = null;
		} catch (Exception e) {
			Log.e(TAG, "Exception " + e);
		}
	}

	/**
	 * Builds the MQTT client with a client id of MAC plus time, sets host and any non-empty
	 * credentials, allows five connect attempts, and sends a background STATUS that both tests the
	 * link and fetches the device clock.
	 */
	private void initMQTT() {
        /*
        	create mqtt client and set attributes
        */
		g_ConnectCheck = 0;
		mqtt = new MQTT();
		mqtt.setClientId(mac + Utils.getTime() );
		try {
			mqtt.setHost(sAddress);
			Log.d(TAG, "Address set: " + sAddress);
		} catch (URISyntaxException e) {
			Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + e);
		}
		if (sUserName != null) {
			if (!sUserName.equals("")) {
				mqtt.setUserName(sUserName);
				Log.d(TAG, "UserName set: [" + sUserName + "]");
			}
		}
		if (sPassword != null) {
			if (!sPassword.equals("")) {
				mqtt.setPassword(sPassword);
				Log.d(TAG, "Password set");
			}
		}
		mqtt.setConnectAttemptsMax(5);
		connection = mqtt.blockingConnection();
		send("STATUS"+mac,1);
	}

	/**
	 * Returns 1 when connect succeeds and 0 when it throws, which sendTask turns into -1.
	 */
	private int connect() {
		int connected = 1;
		try {
			connection.connect();
		} catch (Exception e) {
			connected = 0;
			e.printStackTrace();
		}
		return connected;
	}

	/**
	 * Local mode has no session to open, so the first step is a background STATUS request.
	 */
	private void LocalAPConnect()
	{
		Localsend("STATUS", 1);
	}

	/**
	 * bg 0 is a user action: it locks the controls and spins the bar until the reply; bg 1 is a
	 * quiet poll that only marks g_status_sent.
	 */
	private void Localsend(String sendMSG, int bg)
	{
		if (bg == 0) {
			if (runCheckThread == 1){
				disableItems();
				controlProgress.setIndeterminate(true);
			}
			g_status_sent=0;
		}else {
			g_status_sent=1;
		}
		LocalModeSendSocketTask localTask = new LocalModeSendSocketTask();

		// The thread-pool executor lets this send run even while another task is still waiting for
		// its reply.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			localTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sendMSG);
		} else {
			localTask.execute(sendMSG);
		}

	}

	private void MQTTsend(String sendMSG, int bg)
	{

		if (bg == 0) {
			if (runCheckThread == 1){
				disableItems();
				controlProgress.setIndeterminate(true);
			}
			g_status_sent=0;
		}else {
			g_status_sent=1;
		}
		MQTTSendSocketTask MQTTsocketTask = new MQTTSendSocketTask();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			MQTTsocketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sendMSG); //바로 실행해버림
		} else {
			MQTTsocketTask.execute(sendMSG);
		}

	}

	/**
	 * Picks the transport from isLocal, set in onResume.
	 */
	private void send(String sendMSG, int bg){
		if (isLocal==1) Localsend(sendMSG, bg);
		else MQTTsend(sendMSG, bg);
	}

	/**
	 * Sends one command by UDP broadcast and reads the device's single reply; doInBackground
	 * retries, onProgressUpdate decodes the reply on the UI thread.
	 */
	private class LocalModeSendSocketTask extends AsyncTask<String, Integer, Integer> { //<param, update, return>
		private String LMsg;
		private String LogMsg;
		private String sMSG;
		private int ssteps;
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Value 1 would show LogMsg; doInBackground only publishes 99, so replies are handled
			// in the else branch.
			if (progress[0] == 1) showRetMSG(LogMsg);
			else {
				// Sleeps 300 ms on the UI thread before the Wi-Fi call.
				SystemClock.sleep(300);
				if (g_cTimesEnable) {
					if (runCheckThread == 1) {
						enableItems();
						controlProgress.setIndeterminate(false);
					}
				}
				// Anything but 1 from the Wi-Fi helper shows an error sheet and skips decoding the
				// reply.
				int rtn=Utils.uSplugConnectWiFi(mContext, "L", g_device_ssid, false, 1);
				if (rtn != 1) {
					showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3_2), "");
				} else {
					// LMsg stays "ERROR" when all three attempts failed: the timer rolls back, and
					// only a foreground send shows the sheet.
					if (LMsg.indexOf("ERROR") >= 0) {
						g_sTimes = g_sBackupTimes;
						if (g_status_sent==0)showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3), "");
						g_status_sent=0;
					}
					else if (LMsg.indexOf("OK") >= 0) {
						g_status_sent=0;
						if (sMSG.contains("RET")) {
							// The two digits after RET give the relay and mood states, in that
							// order: RET=10 means relay off, mood on.
							if(sMSG.contains("RET=01")) {
								plugStatus=1; moodStatus=0;
							}else if(sMSG.contains("RET=10")) {
								plugStatus=0; moodStatus=1;
							}else if(sMSG.contains("RET=11")) {
								plugStatus=1; moodStatus=1;
							}else if(sMSG.contains("RET=00")) {
								plugStatus=0; moodStatus=0;
							}
							// A full reply has the form RET=digits=version=date time, giving four
							// parts: parts[2] the firmware version and parts[3] the device clock,
							// whose part after the space is shown as the time.
							String[] parts = sMSG.split("=");
							if (parts.length == 4) {
								String[] tempTime = parts[3].split(" ");
								sPlugVersion=parts[2].trim();
								g_cTimes = parts[3];
								g_cTimesEnable = true;
								if (runCheckThread == 1) {
									enableItems();
									controlProgress.setIndeterminate(false);
								}
								if (runCheckThread == 1) {
									if (g_iMe == 1) TextTime.setText(getString(R.string.C_Time) + " " + tempTime[1]);
									else TextTime.setText(getString(R.string.C_PlugTime) + " " + tempTime[1]);
								}
								// Any result other than 0 from Utils.VserionCheck against
								// Utils.TTime_VERSION opens the firmware notice sheet.
								if (Utils.VserionCheck(sPlugVersion, Utils.TTime_VERSION) != 0)
									showBottomSheetErrorMsg(getString(R.string.ErrorControlTitle), getString(R.string.FWUp110),
											getString(R.string.CurrentFW)+": "+ sPlugVersion + "\r\n" + getString(R.string.RequireFW)+": "+ Utils.TTime_VERSION);
							} else {
								showSnackBarMSG(getString(R.string.MsgTimerUpdateFail));
							}
						} else if (sMSG.contains("TMR")) {
							// A timer reply echoes the stored timer after '='; only an exact
							// match, ignoring outer whitespace, is saved to timeiot.
							String[] parts = sMSG.split("=");
							setProgressAnimate(controlProgress, 0);
							if (parts.length == 2) {
								if (parts[1].trim().equals(g_sTimes.trim())) {
									ContentValues values = new ContentValues();
									values.put("ttime", g_sTimes);
									String whereClause = "main_id = ?";
									mdbh.db.update("timeiot", values, whereClause, new String[]{String.valueOf(g_sSNo)});
									// As over MQTT, the saved timer becomes the backup a later
									// failure rolls back to.
									g_sBackupTimes = g_sTimes;
									showSnackBarMSG(getString(R.string.MsgTimerUpdateOk));
									showList();
								}else {
									showSnackBarMSG(getString(R.string.MsgTimerUpdateFail));
									g_sTimes = g_sBackupTimes;
									showList();
								}
							}
						} else {
							// Any other reply rolls back; FAILPW selects the other-device message.
							g_sTimes = g_sBackupTimes;
							if (sMSG.contains("FAILPW")) {
								showBottomSheetErrorMsg(getString(R.string.ErrorControlTitle), getString(R.string.deviceOther), "");
							} else {
								showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3), "");
							}
						}
					}
				}
			}
		}
		/**
		 * Builds the datagram: an 8-byte fixed header, then the device-zone time "yyyy-MM-dd
		 * HH:mm:ss" (19 chars), the command padded to 32, the queue name padded to 63, and the
		 * timer string. Returns 1 only when a reply was received.
		 */
		protected Integer SendSocket(String CMSG) {
			int connected = 0;
			try {
				InetAddress soc_address = getBroadcastAddress();
				DatagramSocket ds = new DatagramSocket();
				byte[] buff = new byte[1024];

				// ssteps records how far the exchange got; on failure doInBackground copies it
				// into LogMsg.
				ssteps=1;
				long unixTime = System.currentTimeMillis();
				Date newDate = new Date(unixTime);
				SimpleDateFormat CURformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				CURformat.setTimeZone(TimeZone.getTimeZone(g_sTimez));
				String currentTimeT = CURformat.format(newDate);

				for (int cc=0; cc<1024; cc++)
				{
					buff[cc] = (byte)(0x00);
				}
				buff[0] = (byte)(0x1B);		buff[1] = (byte)(0xF2); 	buff[2] = (byte)(0x00);		buff[3] = (byte)(0x00);
				buff[4] = (byte)(0x54);		buff[5] = (byte)(0x49); 	buff[6] = (byte)(0x4D);		buff[7] = (byte)(0x45);

				// Pad only adds spaces, so a command longer than 32 characters is kept whole and
				// shifts the later fields.
				CMSG = CMSG.trim();
				CMSG = Pad(CMSG, 32-CMSG.length());

				String queCMDC = g_device_q.trim();
				queCMDC = Pad(queCMDC, 63-queCMDC.length());
				String message = currentTimeT + CMSG + queCMDC + g_sTimes;

				// Copies message.length() bytes, which matches getBytes() only while every
				// character is one byte.
				System.arraycopy(message.getBytes(), 0, buff, 8, message.length());
				ssteps=2;
				DatagramPacket dp = new DatagramPacket(buff, message.length()+8, soc_address, SERVERPORT);
				// receive waits at most 10 seconds, then throws; the catch leaves connected at 0
				// so the caller retries.
				ds.setSoTimeout(10000);
				ds.send(dp);
				ssteps=3;
				for (int i=0; i<1024; i++) buff[i] = 0;
				ssteps=4;
				ds.receive(dp);
				byte[] receivedBytes = dp.getData();
				ssteps=5;
				// The reply text spans the whole 1024-byte buffer, so trailing zero bytes are
				// included; later comparisons trim them away.
				sMSG = new String(receivedBytes, 0, receivedBytes.length);
				LMsg="OK";ds.close(); connected = 1;
			}
			catch (SocketException e) { e.printStackTrace(); }
			catch (Exception e) { e.printStackTrace(); }
			return connected;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Integer doInBackground(String... data) {
			// Up to three attempts, stopping at the first success; g_SendCheck is 0 meanwhile, so
			// the tick thread does not queue more polls.
			sMSG = data[0];
			ssteps=0;
			LMsg="ERROR";
			g_SendCheck = 0;
			int result =0;
			for (int i=0; i<3; i++) {
				result = SendSocket(sMSG);
				if (result == 1) break; else LogMsg = "SendSOcket ret"+ssteps;
			}
			publishProgress(99);
			g_SendCheck = 1;
			return result;
		}

	}

	/**
	 * Sends one command over the shared MQTT connection and waits for the device's reply on the
	 * topic named by the MAC; up to four attempts, with decoding on the UI thread.
	 */
	private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer>{ //<param, update, return>
		private String returnMSG, LMsg, sMSG, ErrMSG;
		// g_status_sent as MQTTsend set it for this task (1 for a background poll); a later send
		// sets it again.
		private int bg = g_status_sent;
		@Override
		protected Integer doInBackground(String... data) {
			sMSG = data[0];
			LMsg="ERROR";
			ErrMSG = getString(R.string.ErrorSend);
			g_SendCheck = 0;
			int result = 0;
			// A result of -1 (no connection) ends the retries at once with the internet message
			// and a rolled-back timer; 0 tries again.
			for (int i=0; i<4; i++) {
				// One exchange at a time on the shared connection, so a user's send and a
				// background poll do not take each other's replies.
				synchronized (TimeT.this) {
					result = sendTask(sMSG);
				}
				if (result == -1) {
					LMsg="ERROR"; ErrMSG = getString(R.string.Check_Internet); g_sTimes = g_sBackupTimes;
					break;
				}
				if (result == 1) {
					LMsg = "OK"; break;
				}
			}
			g_SendCheck = 1;
			publishProgress(99);
			return result;
		}
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Every finished exchange hides the wait dialog and, once a clock has been received,
			// unlocks the controls.
			progressDot.hide();
			if (g_cTimesEnable) {
				if (runCheckThread == 1) {
					enableItems();
					controlProgress.setIndeterminate(false);
				}
			}

			if (LMsg.indexOf("OK") >= 0) {
				g_status_sent=0;
				// Same RET decoding as the local task; unlike it, the clock label is always C_Time
				// and the timer is redrawn right away.
				if (returnMSG.contains("RET")) {
					if(returnMSG.contains("RET=01")) {
						plugStatus=1; moodStatus=0;
					}else if(returnMSG.contains("RET=10")) {
						plugStatus=0; moodStatus=1;
					}else if(returnMSG.contains("RET=11")) {
						plugStatus=1; moodStatus=1;
					}else if(returnMSG.contains("RET=00")) {
						plugStatus=0; moodStatus=0;
					}
					String[] parts = returnMSG.split("=");
					if (parts.length == 4 ) {
						String[] tempTime = parts[3].split(" ");
						g_cTimes = parts[3];
						g_cTimesEnable = true;
						if (runCheckThread == 1) {
							enableItems();
							controlProgress.setIndeterminate(false);
							TextTime.setText(getString(R.string.C_Time)+" "+ tempTime[1]);
						}
						sPlugVersion=parts[2].trim();
						showList();
						if (Utils.VserionCheck(sPlugVersion, Utils.TTime_VERSION) != 0)
							showBottomSheetErrorMsg(getString(R.string.ErrorControlTitle), getString(R.string.FWUp110),
									getString(R.string.CurrentFW)+": "+ sPlugVersion + "\r\n" + getString(R.string.RequireFW)+": "+ Utils.TTime_VERSION);
					}else {
						showSnackBarMSG(getString(R.string.MsgTimerUpdateFail));
					}
				} else if (returnMSG.contains("TMR")) {
					if (runCheckThread == 1) setProgressAnimate(controlProgress, 0);
					String[] parts = returnMSG.split("=");
					if (parts.length == 2) {
						String tempTime = parts[1].trim();
						String tempTime2 = g_sTimes.trim();
						// Over MQTT the device answers "TMR=...OK" rather than echoing the timer,
						// so success is judged by OK alone.
						if (tempTime.contains("OK")) {
							ContentValues values = new ContentValues();
							values.put("ttime", g_sTimes);
							String whereClause = "main_id = ?";
							mdbh.db.update("timeiot", values, whereClause, new String[]{String.valueOf(g_sSNo)});
							g_sBackupTimes = g_sTimes;
							showSnackBarMSG(getString(R.string.MsgTimerUpdateOk));
							showList();
						}else {
							showSnackBarMSG(getString(R.string.MsgTimerUpdateFail));
							g_sTimes = g_sBackupTimes;
							showList();
						}
					}
				}
			}
			// Checked separately from the OK branch, so a single reply never shows both outcomes.
			// The error sheet is shown only for foreground sends; background STATUS polls fail
			// quietly, as in local mode.
			if (LMsg.indexOf("ERROR") >= 0) {
				if (bg==0) showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), ErrMSG, "");
				g_status_sent=0;
			}
		}

		/**
		 * Returns -1 when no connection could be made, 0 when the exchange threw, and 1 with
		 * returnMSG filled on a reply.
		 */
		private int sendTask(String sMSG) {
			int result = 1;
			if (!connection.isConnected()) {
				result = connect();
				if (result == 0) {
					return -1;
				}
			}
			sDestination=sDestination.trim();
			// SETTMR carries the current g_sTimes (empty when clearing) and STATUS carries the
			// phone time in the device zone, so the device learns the clock; other commands go as
			// given.
			if (sMSG.contains("SETTMR")) {
				sMessage = sMSG.trim() + g_sTimes.trim();
			}else if (sMSG.contains("STATUS")) {
				long unixTime = System.currentTimeMillis();
				Date newDate = new Date(unixTime);
				SimpleDateFormat CURformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				CURformat.setTimeZone(TimeZone.getTimeZone(g_sTimez));
				String currentTimeT = CURformat.format(newDate);
				sMessage = sMSG.trim() + currentTimeT;
			}else {
				sMessage = sMSG.trim();
			}

			final Topic[] topics;
			topics = new Topic[]{
					new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE),
			};

			try {
				connection.subscribe(topics);
				// No receive runs before the publish: in this client a receive that timed out stays
				// queued and takes the next message, which would be the answer to this request.

				connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false); // send message

				// Waits up to 5 seconds for a message on the MAC topic; any exception in the
				// exchange makes this attempt return 0.
				Message receivedMessage = connection.receive(5000, TimeUnit.MILLISECONDS);
				byte[] payload = receivedMessage.getPayload();
				String str = new String(payload);
				receivedMessage.ack();
				connection.unsubscribe(new String[]{sDestination});
				returnMSG = str;
			} catch (Exception e) {
				e.printStackTrace();
				result = 0;
			}

			return result;
		}
	}

	/**
	 * Derives the subnet broadcast address from the Wi-Fi DHCP lease; returns null when the lease
	 * info is missing.
	 */
	private static InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = wifi.getDhcpInfo();
		if (dhcp == null) {
			return null;
		}
		// The AND keeps the network bits, and the OR with the inverted mask sets every host bit: a
		// 24-bit mask turns the last octet into 255.
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		// The lease ints are read low byte first, so byte k of the int is octet k of the address.
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	/**
	 * Appends nMode spaces; zero or a negative count leaves the input unchanged. A 10-character
	 * command gets 22 spaces to reach 32.
	 */
	public static String Pad(String vInput, Integer nMode) {
		int cc;
		for (cc=0; cc<nMode; cc++)
		{
			vInput+=" ";
		}
		return vInput;
	}

	/**
	 * Redraws the timer area, mostly once a second from the tick thread. A non-empty g_sTimes is
	 * always handled as a set timer and returns early; only an empty one resets the idle controls.
	 */
	private void showList() {
		int edM=0, edS=0;
		if (runCheckThread == 1) {
			if (!g_sTimes.isEmpty()) {
				if (g_sTimes != null) {
					// The date inside uses ':' and not '/', so a well-formed timer splits into
					// exactly four parts.
					String[] parts = g_sTimes.split("/");
					if (parts.length == 4) {
						int wL = Integer.parseInt(parts[0]);
						String onoffL;
						String str12="";
						if (wL == 1) {
							str12 = getString(R.string.PlugBtnPower);
						} else {
							str12 = getString(R.string.PlugBtnMood);
						}
						wL = Integer.parseInt(parts[1]);
						if (wL == 1) {
							onoffL = getString(R.string.PlugSwitchOn);
						} else {
							onoffL = getString(R.string.PlugSwitchOff);
						}
						String dL = parts[2].replace(":", "-");
						String t[] = parts[3].split(":");
						// Start and end are stored as minutes of day; edM and edS end up holding
						// hours and minutes: 1430 gives 23:50, 10 gives 00:10, and 0 gives 00:00.
						edM = Integer.parseInt(t[1]);
						if (edM == 0) {
							edM = 0;
							edS = 0;
						} else {
							edS = edM % 60;
							edM = edM / 60;
						}
						String startD = String.format("%02d:%02d", edM, edS);
						edM = Integer.parseInt(t[2]);
						if (edM == 0) {
							edM = 0;
							edS = 0;
						} else {
							edS = edM % 60;
							edM = edM / 60;
						}
						String endD = String.format("%02d:%02d", edM, edS);

						String cTimes = dL + " " + startD + ":00";
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							Calendar c0 = Calendar.getInstance();
							Calendar c1 = Calendar.getInstance();
							Calendar c2 = Calendar.getInstance();
							java.util.Date sTime = dateFormat.parse(cTimes);
							c0.setTime(sTime);
							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							String savedDate1 = sdf2.format(sTime);
							cTimes = dL + " " + endD + ":00";
							java.util.Date eTime = dateFormat.parse(cTimes);
							String savedDate2 = sdf2.format(eTime);
							// An end minute below the start means the timer crosses midnight: for
							// 1430 and 10 the end moves a day ahead, so diff is 20 minutes and
							// seconds is 1200.
							if (Integer.parseInt(t[1]) > Integer.parseInt(t[2])) {
								c2.setTime(eTime);
								c2.add(Calendar.HOUR, 24);
								Date nextDay = new Date(c2.getTimeInMillis());
								eTime = nextDay;
								savedDate2 = sdf2.format(eTime);
							}
							long diff = eTime.getTime() - sTime.getTime();
							long seconds = diff / 1000;
							long minutes = diff / (60 * 1000) % 60;
							long hours = diff / (60 * 60 * 1000) % 24;
							long days = diff / (24 * 60 * 60 * 1000);

							long unixTime = System.currentTimeMillis();
							g_Date = new Date(unixTime);
							SimpleDateFormat CURformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							CURformat.setTimeZone(TimeZone.getTimeZone(g_sTimez));
							String currentTimeT = CURformat.format(g_Date);
							// The device clock from the last STATUS reply is preferred; before any
							// reply, phone time in g_sTimez is used.
							if (g_cTimes.isEmpty()) currentTimeT += ":00";
							else currentTimeT = g_cTimes.replace("/", "-").trim() + ":00";
							java.util.Date nowTimez = dateFormat.parse(currentTimeT);
							long diff2 = eTime.getTime() - nowTimez.getTime();
							// g_cTimes has only minute resolution, so diff2 stays fixed for a
							// minute; this counter, capped at 60 and reset when diff2 changes, is
							// subtracted as seconds below so the bar moves between replies.
							if (g_SecOffset < 60) g_SecOffset = g_SecOffset + 1;
							if (g_diffComp != diff2) {
								g_SecOffset = 0;
							}
							g_diffComp = diff2;
							int cp = 0;
							// Percent left: with a 20-minute timer, 10 minutes left and an offset
							// of 30, cp = (600 - 30) * 100 / 1200 = 47.
							if (seconds == 0) cp = 100;
							else cp = (int) (((diff2 / 1000) - g_SecOffset) * 100 / (seconds));
							// Once the device clock reaches the end time, the screen shows the
							// finished state, and the button's next press resets and clears.
							if (diff2 <= 0) {
								g_TimerMode = 2;
								PlugLoading.setText(getString(R.string.MsgTimerSetConmplete));
								PlugTimerH.setText(String.format("%02d", 0));
								PlugTimerM.setText(String.format("%02d", 0));
								setProgressAnimate(controlProgress, 0);
								OperationOptions.setVisibility(View.GONE);
								TimerToLeft.setVisibility(View.GONE);
								TimerToRight.setVisibility(View.GONE);
								timerTextViewOperation.setVisibility(View.GONE);
								timerTextViewSpace.setVisibility(View.VISIBLE);
								PlugTimer.setTextColor(getResources().getColor(R.color.grey_60));
								PlugTimerLayout.setEnabled(false);
								acBtnTimerStart.setText(getString(R.string.cancelMsg));
							} else {
								// The hours wrap at 24, so only hours and minutes are shown; day
								// is computed but not displayed.
								int hour = (int) ((diff2) / (60 * 60 * 1000) % 24);
								int minute = (int) ((diff2) / (60 * 1000) % 60);
								int second = (int) ((diff2) / 1000 % 60);
								int day = (int) ((diff2) / (24 * 3600 * 1000));
								PlugTimerH.setText(String.format("%02d", hour));
								PlugTimerM.setText(String.format("%02d", minute));
								setProgressAnimate(controlProgress, cp);
								g_TimerMode = 1;
								OperationOptions.setVisibility(View.GONE);
								TimerToLeft.setVisibility(View.GONE);
								TimerToRight.setVisibility(View.GONE);
								timerTextViewOperation.setVisibility(View.GONE);
								timerTextViewSpace.setVisibility(View.VISIBLE);
								PlugLoading.setText(endD + getString(R.string.MsgTimerSetStatus1) + " " + str12 + " " + getString(R.string.MsgTimerSetStatus2) + onoffL + " " + getString(R.string.MsgTimerSetStatus3));
								// g_blink_time flips on each tick, so the running time blinks
								// between two colours.
								if (g_blink_time == 1) {
									PlugTimer.setTextColor(getResources().getColor(R.color.grey_60));
								} else {
									PlugTimer.setTextColor(getResources().getColor(R.color.overlay_dark_10));
								}
								PlugTimerLayout.setEnabled(false);
								acBtnTimerStart.setText(getString(R.string.stoptMsg));
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					return;
				}
			}
			// No timer set: show the action choices and step buttons again and unlock the time.
			OperationOptions.setVisibility(View.VISIBLE);
			TimerToLeft.setVisibility(View.VISIBLE);
			TimerToRight.setVisibility(View.VISIBLE);
			timerTextViewOperation.setVisibility(View.VISIBLE);
			timerTextViewSpace.setVisibility(View.GONE);
			PlugLoading.setText(getString(R.string.MsgTimerSetTime));
			PlugTimerLayout.setEnabled(true);
			acBtnTimerStart.setText(getString(R.string.startMsg));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	private void Add_NewTimeT(){
		// The stored mood flag is inverted from the radio index: relay (0) is sent as 1 and mood
		// (1) as 0, matching showList, which reads 1 as power.
		int passMood = iSwitchMood; if (passMood == 0) passMood = 1; else passMood = 0;
		int passOnoff = iOnOff;
		String selectedDate="";

		SimpleDateFormat newFormat = new SimpleDateFormat("yyyy:MM:dd");
		SimpleDateFormat newFormat2 = new SimpleDateFormat("HH:mm");
		TimeZone ny = TimeZone.getTimeZone(g_sTimez);
		newFormat.setTimeZone(ny);
		newFormat2.setTimeZone(ny);

		Calendar c = Calendar.getInstance();
		c.setTimeZone(ny);
		int dY=0; int dM=0; int dD =0; int tH=0; int tM=0;
		String GD;
		// The start of the timer is the device clock, not the phone's; parsing needs g_cTimes from
		// a STATUS reply.
		String sD = g_cTimes.substring(0, 10).trim();
		String[] s_date = sD.split("/");
		dY = Integer.parseInt(s_date[0]);
		dM = Integer.parseInt(s_date[1]);
		dD = Integer.parseInt(s_date[2]);
		GD = String.format("Date %d:%d:%d", dY, dM, dD);
		selectedDate = String.format("%d:%d:%d", dY, dM, dD);

		String sT = g_cTimes.substring(11).trim();
		String[] s_time = sT.split(":");
		tH =  Integer.parseInt(s_time[0]);
		tM = Integer.parseInt(s_time[1]);
		GD = String.format("%d", tH*60+tM);
		c.set(dY,dM-1,dD,tH,tM);

		int setH = Integer.parseInt(PlugTimerH.getText().toString().trim());
		setH = setH *60;
		int setM = Integer.parseInt(PlugTimerM.getText().toString().trim());
		setH = setH + setM;

		// A zero duration sends nothing and only shows a message.
		if (setH < 1) {
			showSnackBarMSG(getString(R.string.MsgTimerNoTime));
		}else {
			// Adds the duration in the device zone and keeps the end as a minute of day: clock
			// 23:50 plus 00:20 gives 00:10, so eT is "10" while sT is "1430".
			c.add(Calendar.MINUTE, setH);
			String tmdY = newFormat2.format(c.getTime());
			String[] s_tt2 = tmdY.split(":"); tH = Integer.parseInt(s_tt2[0]);	tM = Integer.parseInt(s_tt2[1]);
			String eT = String.format("%d", tH * 60 + tM);

			sT = g_cTimes.substring(11).trim();
			String[] s_tt = sT.split(":"); tH = Integer.parseInt(s_tt[0]);	tM = Integer.parseInt(s_tt[1]);
			sT = String.format("%d", tH * 60 + tM);

			// mood/onoff/date/00:start minute of day:end minute of day
			g_sTimes = String.format("%d/%d/%s/00:%s:%s", passMood, passOnoff, selectedDate, sT, eT);
			g_action_resp =1;
			g_SecOffset=0;
			// Foreground send; the reply handlers save g_sTimes or roll it back to g_sBackupTimes.
			send("SETTMR"+mac, 0);
		}
	}

	/**
	 * Clears the timer by sending SETTMR with an empty timer string, keeping the old one as the
	 * rollback value if the device refuses.
	 */
	void DeleteTimeS() {
		g_sBackupTimes = g_sTimes;
		g_sTimes ="";
		g_TimerMode =0;
		g_action_resp = 1;
		g_SecOffset=0;

		send("SETTMR"+mac,0);
	}

	private Integer g_ConnectCheck;
	/**
	 * 1 when no send task is inside doInBackground; the tick thread polls only then.
	 */
	private Integer g_SendCheck = 0;
	/**
	 * Loops while runCheckThread is 1, sleeping a second and then doing its work on the UI thread,
	 * so every field it touches is changed on the UI thread.
	 */
	public class TimeTaskT extends Thread{
		public void run(){
			while (runCheckThread==1)
			{
				try{
					Thread.sleep(1000);
					runOnUiThread(new Runnable()
					{
						@Override public void run()
						{
							// The counter climbs 1 to 5 over five ticks; the sixth tick sees 5,
							// resets it and polls STATUS in the background, about every six
							// seconds.
							if (g_TimeTask_cnt > 4) {
								g_TimeTask_cnt = 0;
								if (g_SendCheck == 1) {
									if (runCheckThread == 1) {
										send("STATUS" + mac, 1);
									}
								}
							} else g_TimeTask_cnt=g_TimeTask_cnt+1;
							if (g_blink_time==1) g_blink_time = 0; else g_blink_time=1;
							showList();
						}
					});
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} }
	/* TIMER end */

}
