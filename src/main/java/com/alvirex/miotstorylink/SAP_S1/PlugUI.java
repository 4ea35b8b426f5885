/*
 * Controls one plug device from the phone over the local Wi-Fi network, using a UDP broadcast
 * exchange, and shows its power and mood state. onResume reads the device's time zone from the
 * database and starts two threads. ThreadCheckQ takes command items from the single-slot SendQ and
 * hands each to Localsend on the UI thread. TimeTask queues a status poll every few seconds while
 * the shared flag g_checktime is 0. Localsend checks the network and starts
 * LocalModeSendSocketTask, which broadcasts the packet, waits for the reply and redraws the
 * buttons from it. onStop interrupts both threads and, unless another screen was just opened, asks
 * for the saved Wi-Fi network again.
 */
package com.alvirex.miotstorylink.SAP_S1;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.OptionSelectDialog;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.util.Tools;
import com.alvirex.miotstorylink.util.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Screen for a single device, opened with extras that name it. It hands a result back through
 * ReturnToMain, and it hands over to the timer, schedule, time zone and update screens through
 * CallUITaskPUI.
 */
public class PlugUI extends AppCompatActivity implements View.OnClickListener {
	
	Context mContext;
	private CoordinatorLayout coordinatorPlugUI;

	/**
	 * Static so that the static getBroadcastAddress can read DHCP data through it; it is assigned
	 * in onResume, so broadcasts only work after the first resume.
	 */
	static WifiManager wifi;
	DatabaseHelper mdbh;
	String g_sno;
	String g_sTimez; 

	
	/**
	 * When true, onStop asks to connect back to sCWiFiSSID. CallUITaskPUI clears it just before
	 * starting a child screen, so that one stop is skipped, and onStop then sets it back to true.
	 */
	boolean needReconnect;
	/**
	 * Last state read from a device reply, 0 or 1. onClick uses it to pick the toggle command, so
	 * 0 sends the ON command and 1 sends the OFF command.
	 */
	int moodStatus;
	int plugStatus;
	public static final int REQUEST_CODE = 998;
	
	/**
	 * 1 between onResume and onStop. The worker loops, the posted Runnables and the message
	 * helpers all check it before doing anything.
	 */
	static int runCheckThread = 1;
	ThreadCheckQ T1;
	TimeTask T2;
	/**
	 * Capacity 1, so a put from onClick or TimeTask blocks until ThreadCheckQ has taken the item
	 * before it.
	 */
	BlockingQueue<QItem> SendQ; 
	/**
	 * Gate for the status poller. 0 lets TimeTask queue a poll, and 1 means a send is in flight or
	 * queued. Localsend and LocalModeSendSocketTask set it back to 0 when a send is refused or
	 * finished.
	 */
	int g_checktime;
	TimeTask timetask;
	OptionSelectDialog OptionSelectDialog;
	/**
	 * Parsed from the iMe extra. Only the value 1 unlocks the schedule, timer, time zone and
	 * update screens and the STATUS form of the poll; any other value uses STATU0.
	 */
	int g_iMe;
	
	String sAddress = null;
	String sUserName = null;
	String sPassword = null;
	String sDestination = null;
	String sMessage = null;
	String sPlugVersion = null;
	/**
	 * Copied from Utils.strMAC in onResume and appended to every command string and poll.
	 */
	public String mac;
	String sCWiFiSSID;
	String g_device_name;String g_device_local;String g_device_q;
	String g_device_ssid;
	/**
	 * SSID handed to the Wi-Fi connect helper, with the "L" prefix, before a child screen is
	 * opened.
	 */
	private String g_LSSID_pui;	
	/**
	 * Intent built by the menu or the schedule button and started later by CallUITaskPUI once the
	 * device network is joined.
	 */
	private Intent g_iPui;

    /**
     * UDP destination port of the broadcast command packet.
     */
    public static final int SERVERPORT = 7150;
    /**
     * Failure count a control action may exceed before a failure snackbar appears. With 3, the
     * fifth failure in a row shows it, because the check is cnt > 3 before the increment: 0
     * becomes 1, 2, 3, 4, and then 4 > 3 fires and resets to 0.
     */
    public static int MAX_LOCALCONNECTION_RETRY = 3;
	
	/**
	 * Counts failed attempts for the current control action while g_ControlAction is true. A reply
	 * containing OK resets both.
	 */
	int g_ControlActionCnt;
	boolean g_ControlAction;

	TextView PlugWifi; 
	TextView PlugLoading; 
	ProgressBar controlProgress;
	ImageView PlugMainBtn;
	ImageView PlugMainProgBtn;
	ImageView PlugNetworkIcon;
	
	private TextView progressDot_comment;
	private Dialog progressDot;
	

	TextView PlugOpmode;
	TextView PlugVersion;
	TextView TextTime;
	TextView textViewTI;
	Button device_back;
	Button btnPlug;
	Button btnMood;
	Button btnTimer;
	LinearLayout btnTimerLayout;
	TextView btnTimerName;
	Button btnschedule;
	TextView PlugBtnPower;
	TextView PlugBtnMood;
	TextView PlugBtnSchedule;
	
	private FloatingActionButton fabBtPower, fabBtLighting, fabBtSchedule, fabBtTimer;
	/**
	 * Chosen from preferences in onCreate. It picks the plug_ui3 or plug_ui2 layout and the dark
	 * or light icon set for every later image change.
	 */
	private Boolean IsWhiteControlBack;
	/**
	 * When true, tapping the power or mood button sends its toggle at once. When false, the first
	 * tap only selects that function and a second tap, or the centre button, sends it.
	 */
	private Boolean IsImmeControl;
	
	
	/**
	 * Firmware version the app compares with the version the device reports, to decide whether to
	 * announce an upgrade.
	 */
	private final String FWVersion = Utils.SPLUG_VERSION;
	
	/**
	 * Function shown in the centre: 0 for power, 1 for mood. The centre button and the reply
	 * handler both branch on it.
	 */
	int BtnSelected=0;

	/**
	 * Set true in onCreate and false after the first upgrade notice, so the notice appears at most
	 * once per instance of this screen.
	 */
	private Boolean announceDone;
	
	private BottomSheetBehavior mBehavior;
	private View bottom_sheet;
	private BottomSheetDialog mBtSheetFloatDelete;
	private BottomSheetDialog mBtSheetFloatFail;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 세로 로 고정.
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

		
		// Both display preferences are read before setContentView because the first one chooses
		// which layout is inflated.
		SharedPreferences SPrefs = PreferenceManager.getDefaultSharedPreferences(PlugUI.this);
		IsWhiteControlBack = SPrefs.getBoolean("whitecontrolback", false);
		IsImmeControl = SPrefs.getBoolean("immecontrol", true);
		
		if(IsWhiteControlBack) 
			setContentView(R.layout.plug_ui3);
		else
			setContentView(R.layout.plug_ui2);
		
		mContext = this;
		coordinatorPlugUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutPlugUI);

		// Lifts StrictMode thread checks on this thread, so calls made on the UI thread, such as
		// those through Localsend and CheckNetworkState, are not reported as violations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		Intent inIntent = getIntent();
		g_sno = inIntent.getStringExtra("sno"); 
		g_device_name = inIntent.getStringExtra("device_name"); 
		g_device_q = inIntent.getStringExtra("device_q"); 
		g_device_local = inIntent.getStringExtra("device_local"); 
		g_device_ssid = inIntent.getStringExtra("device_ssid"); 
		sCWiFiSSID = inIntent.getStringExtra("sCWiFiSSID"); 
		// The iMe extra must be present and numeric; Integer.valueOf throws NumberFormatException
		// for a missing or non-numeric string.
		g_iMe = Integer.valueOf(inIntent.getStringExtra("iMe"));
		g_LSSID_pui = g_device_ssid;

		// The device_local extra read above is replaced, so every child screen is passed "1".
		g_device_local = "1";
		needReconnect = true;
		announceDone = true;





		initToolbar();
		// Non-cancelable dot progress dialog that CallUITaskPUI shows while it retries the Wi-Fi
		// connection and hides when it ends.
		progressDot = new Dialog(this);
		progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDot.setContentView(R.layout.dlg_progress_dot);
		progressDot.setCancelable(false);

 		// Copies the dialog window's current attributes and changes only the size, so the dialog
 		// wraps its content on a transparent background.
 		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(progressDot.getWindow().getAttributes());
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDot.getWindow().setAttributes(layoutParams);

		progressDot_comment = (TextView) progressDot.findViewById(R.id.dot_progress_text);

		// get the bottom sheet view
		bottom_sheet = findViewById(R.id.bottom_sheet);
		mBehavior = BottomSheetBehavior.from(bottom_sheet);
		
		
		PlugWifi = (TextView) findViewById(R.id.PlugNetwork);
		PlugOpmode = (TextView) findViewById(R.id.PlugOperation);
		PlugOpmode.setText(getString(R.string.csLabel_offlineMode));

		PlugBtnSchedule = (TextView) findViewById(R.id.fabBtScheduleLabel);


		controlProgress = (ProgressBar) findViewById(R.id.plugProgress2);
		
		controlProgress.setIndeterminate(true);
		PlugMainBtn = (ImageView) findViewById(R.id.plugCenterBtn);
		PlugMainProgBtn = (ImageView) findViewById(R.id.plugProgressDash);
		PlugMainProgBtn.setOnClickListener(this);
		PlugNetworkIcon = (ImageView) findViewById(R.id.PlugNetworkIcon);
		
		PlugLoading = (TextView) findViewById(R.id.PlugLoading);
		
		fabBtPower = (FloatingActionButton) findViewById(R.id.fabBtPower);
		fabBtPower.setOnClickListener(this);
		fabBtLighting = (FloatingActionButton) findViewById(R.id.fabBtLight);
		fabBtLighting.setOnClickListener(this);
		fabBtSchedule = (FloatingActionButton) findViewById(R.id.fabBtSchedule);
		fabBtSchedule.setOnClickListener(this);
		// Without iMe 1 the schedule button and its label are greyed out. onClick also refuses the
		// schedule screen in that case.
		if(g_iMe != 1) {
			fabBtSchedule.setEnabled(false);
			PlugBtnSchedule.setEnabled(false);
			PlugBtnSchedule.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
		}

		
		PlugVersion = (TextView) findViewById(R.id.PlugVersion);
		TextTime = (TextView) findViewById(R.id.TextTime);


	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(g_device_name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Tools.setSystemBarColor(this, R.color.grey_900);
	}


	/**
	 * Hands the result code and SVal back to the opener under "result", with the device name and,
	 * under "serial", the serial, then finishes with the custom exit animation.
	 */
	private void ReturnToMain(int IVal,String SVal) {
		
		Intent outIntent = new Intent();
		outIntent.putExtra("result", SVal);
		outIntent.putExtra("device_name", g_device_name);
		outIntent.putExtra("serial", g_sno); 
		setResult(IVal, outIntent);
		finish();
		
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.devicecontrol, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back and the toolbar home button both return RESULT_OK with "Canceled".
		ReturnToMain(RESULT_OK,"Canceled");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				ReturnToMain(RESULT_OK,"Canceled");
				return true;
			// All four device menu items follow the same steps. They build the target Intent,
			// refuse with a snackbar unless iMe is 1, copy the device extras, and let
			// CallUITaskPUI join the device network before starting it.
			case R.id.action_device_timeconunt:
				g_iPui = new Intent(mContext, TimeT.class);
				if(g_iMe != 1) {
					showRetMSGSBn(getString(R.string.deviceMEError));
					return true;
				}
				g_iPui.putExtra("sno", g_sno);
				g_iPui.putExtra("iMe", String.valueOf(g_iMe));
				g_iPui.putExtra("device_name", g_device_name);
				g_iPui.putExtra("device_ssid", g_device_ssid);
				g_iPui.putExtra("device_local", g_device_local);
				g_iPui.putExtra("device_q", g_device_q);
				// The SSID passed on is wrapped in double quotes with an L prefix; for a device
				// SSID ABC the extra is "LABC" including the quotes.
				g_iPui.putExtra("sCWiFiSSID", "\"L"+g_device_ssid+"\"");
				// From Honeycomb on, the thread pool executor is used so this task runs in
				// parallel with other AsyncTasks instead of waiting behind them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new CallUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CallUITaskPUI().execute();
				}
				return true;
			case R.id.action_device_timerepeat:
				g_iPui = new Intent(mContext, TimeR.class);
				if(g_iMe != 1) {
					showRetMSGSBn(getString(R.string.deviceMEError));
					return true;
				}
				g_iPui.putExtra("sno", g_sno);
				g_iPui.putExtra("iMe", String.valueOf(g_iMe));
				g_iPui.putExtra("device_name", g_device_name);
				g_iPui.putExtra("device_ssid", g_device_ssid);
				g_iPui.putExtra("device_local", g_device_local);
				g_iPui.putExtra("device_q", g_device_q);
				g_iPui.putExtra("sCWiFiSSID", "\"L"+g_device_ssid+"\"");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new CallUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CallUITaskPUI().execute();
				}
				return true;
			case R.id.action_device_timezone:
				g_iPui = new Intent(mContext, TimeZ.class);
				if(g_iMe != 1) {
					showRetMSGSBn(getString(R.string.deviceMEError));
					return true;
				}
				g_iPui.putExtra("sno", g_sno);
				g_iPui.putExtra("iMe", String.valueOf(g_iMe));
				g_iPui.putExtra("device_name", g_device_name);
				g_iPui.putExtra("device_ssid", g_device_ssid);
				g_iPui.putExtra("device_local", g_device_local);
				g_iPui.putExtra("device_q", g_device_q);
				g_iPui.putExtra("sCWiFiSSID", "\"L"+g_device_ssid+"\"");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new CallUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CallUITaskPUI().execute();
				}
				return true;
			case R.id.action_device_update:
				g_iPui = new Intent(mContext, PlugFWUpdate.class);
				if(g_iMe != 1) {
					showRetMSGSBn(getString(R.string.deviceMEError));
					return true;
				}
				g_iPui.putExtra("sno", g_sno);
				g_iPui.putExtra("iMe", String.valueOf(g_iMe));
				g_iPui.putExtra("device_name", g_device_name);
				g_iPui.putExtra("device_ssid", g_device_ssid);
				g_iPui.putExtra("device_local", g_device_local);
				g_iPui.putExtra("device_q", g_device_q);
				g_iPui.putExtra("sCWiFiSSID", "\"L"+g_device_ssid+"\"");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new CallUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CallUITaskPUI().execute();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Queue item carrying a command string. sType is 0 for commands from onClick and 1 for polls
	 * from TimeTask.
	 */
	public class QItem{
		String Msg;
		int sType;
	}

	
	@Override
	public void onClick(View v) {
        QItem qt = new QItem(); 
		if(v == fabBtPower) {
			// The centre first shows the last known state of the power function, before any
			// command is sent.
			if(plugStatus == 0) {
				controlProgress.setProgress(0);
				if(IsWhiteControlBack) 
					PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
				else
					PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
				PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOff));
			} else {
				controlProgress.setProgress(100);
				if(IsWhiteControlBack)
					PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
				else
					PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
				PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOn));
			}
			
			
			// A command is sent only when immediate control is on, or when power was already the
			// selected function. Otherwise this tap just switches the centre to power.
			if(IsImmeControl || BtnSelected==0) {
				controlProgress.setIndeterminate(true);
				PlugLoading.setText(getString(R.string.Control));
				if(plugStatus == 0) {
					try {
						g_ControlAction= true;
						g_ControlActionCnt = 0;
						// Sends the opposite of the last known state: plugStatus 0 sends the
						// RELAON command and 1 sends RELAOF, each followed by the MAC. The new
						// state is drawn only once a reply arrives.
						qt.Msg = "RELAON"+mac;
						qt.sType = 0;
						T1.Put(qt);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				} else {
					try {
						g_ControlAction= true;
						g_ControlActionCnt = 0;
						qt.Msg = "RELAOF"+mac;
						qt.sType = 0;
						T1.Put(qt);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			// Records power as selected after the optional send, so the check above saw the
			// selection from before this tap.
			BtnSelected = 0;
		} else
		if(v == fabBtLighting) {
			if(moodStatus == 0) {
				controlProgress.setProgress(0);
				if(IsWhiteControlBack) 
					PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
				else
					PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
				PlugLoading.setText(getString(R.string.PlugBtnMood)+" "+getString(R.string.PlugSwitchOff));
			} else {
				controlProgress.setProgress(100);
				if(IsWhiteControlBack)
					PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
				else
					PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
				PlugLoading.setText(getString(R.string.PlugBtnMood)+" "+getString(R.string.PlugSwitchOn));
			}
			// Same rule for mood: send at once with immediate control, or only if mood was already
			// selected.
			if(IsImmeControl || BtnSelected==1) {
				controlProgress.setIndeterminate(true);
				PlugLoading.setText(getString(R.string.Control));
				if(moodStatus == 0) {
					try {
						g_ControlAction= true;
						g_ControlActionCnt = 0;
						qt.Msg = "MOODON"+mac;
						qt.sType = 0;
						T1.Put(qt);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				} else {
					try {
						g_ControlAction= true;
						g_ControlActionCnt = 0;
						qt.Msg = "MOODOF"+mac;
						qt.sType = 0;
						T1.Put(qt);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}					
			}
			BtnSelected = 1;

		} else  if (v == PlugMainProgBtn) {
			
			controlProgress.setIndeterminate(true);
			if(BtnSelected == 0) {
				PlugLoading.setText(getString(R.string.Control));
				if(plugStatus == 0) {
					try {
						g_ControlAction= true;
						g_ControlActionCnt = 0;
						qt.Msg = "RELAON"+mac;
						qt.sType = 0;
						T1.Put(qt);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				} else {
					try {
						g_ControlAction= true;
						g_ControlActionCnt = 0;
						qt.Msg = "RELAOF"+mac;
						qt.sType = 0;
						T1.Put(qt);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				PlugLoading.setText(getString(R.string.Control));
				if(moodStatus == 0) {
					try {
						g_ControlAction= true;
						g_ControlActionCnt = 0;
						qt.Msg = "MOODON"+mac;
						qt.sType = 0;
						T1.Put(qt);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						g_ControlAction= true;
						g_ControlActionCnt = 0;
						qt.Msg = "MOODOF"+mac;
						qt.sType = 0;
						T1.Put(qt);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}					
			}
		}
		
		else if(v == fabBtSchedule) {
			// The schedule screen goes through the same iMe check and network hand-over as the
			// menu screens.
			g_iPui = new Intent(mContext, TimeS.class);
			if(g_iMe != 1) {
				showRetMSGSBn(getString(R.string.deviceMEError));
				return;
			} 
			
			g_iPui.putExtra("sno", g_sno);
			g_iPui.putExtra("iMe", String.valueOf(g_iMe));
			g_iPui.putExtra("device_name", g_device_name);
			g_iPui.putExtra("device_ssid", g_device_ssid);
			g_iPui.putExtra("device_local", g_device_local);
			g_iPui.putExtra("device_q", g_device_q);
			g_iPui.putExtra("sCWiFiSSID", "\"L"+g_device_ssid+"\"");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new CallUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new CallUITaskPUI().execute();
			}
		}
		
    }
        
    /**
     * Joins the device's own Wi-Fi network, then starts the Intent stored in g_iPui. It reports to
     * the UI through publishProgress codes: 2 shows the connecting dialog, 1 shows an error sheet,
     * and any other value hides the dialog.
     */
    private class CallUITaskPUI extends AsyncTask<String, Integer, Integer> {
    	private String LogTitle;
    	private String LogMsg;
    	private String LogMsg2;
    	
    	@Override
		protected Integer doInBackground(String... params) {
    		LogTitle = "";
    		LogMsg = "";
    		LogMsg2 = "";

			int iconnect = 0;
			int icnt = 0;
			// Up to six attempts, one second apart. The body runs for icnt 0 to 5 and stops when
			// ++icnt reaches 6. A result above 0 is success, and -1 ends the loop at once with a
			// separate error text.
			do {
				iconnect = Utils.uSplugConnectWiFi(mContext, "L", g_LSSID_pui, false, 1);
				if(iconnect > 0)
					break;
				else if(iconnect == -1) break;
				else {
					publishProgress(2); 
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while(++icnt <= 5);
			
			// needReconnect is cleared before the child screen starts, so the onStop that follows
			// leaves the device network connected for that screen.
			if(iconnect > 0) {
				needReconnect = false;
				startActivityForResult(g_iPui, REQUEST_CODE);
				publishProgress(99); 
				return 0;
			} else if(iconnect == -1) {
				LogTitle = getString(R.string.dlgeditDeviceNotFoundTitle);
				LogMsg = getString(R.string.dlgeditDeviceNotFound);
				LogMsg2 = getString(R.string.RegisterFailMsgWifi);
				publishProgress(1); 
				return 0;
			} else {
				LogTitle = getString(R.string.dlgeditDeviceNotFoundTitle);
				LogMsg = getString(R.string.dlgeditDeviceNotFound);
				LogMsg2 = getString(R.string.dlgeditDeviceNotFound_2);
				publishProgress(1); 
				return 0;
			}			
			
		}   
    	  
	   	@Override
	   	protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if(progress[0] == 1) {
        		progressDot.hide();
        		showBottomSheetErrorMsg(LogTitle, LogMsg, LogMsg2);
            } else if(progress[0] == 2) {
	            progressDot_comment.setText(getString(R.string.deviceconnecting));
	            progressDot.show();
            } else {
            	progressDot.hide();
            }
	   	}
	   	 
	}
	
	@Override
	protected void onStart() {
		super.onStart();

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
		// Single quotes in the serial are doubled so the value stays one SQL string literal.
		String strSelect = "SELECT * FROM timeiot where main_id ="+"'"+String.valueOf(g_sno).replace("'", "''")+"'";
		g_sTimez = "";
		Cursor cursor = mdbh.selectQuery(strSelect);
		// A device without a row gets one with an empty stime, and its time zone stays empty.
		if(cursor == null || cursor.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put("main_id", g_sno);
			values.put("stime", "");
			mdbh.insertNewTimeTable(values);						 
		} else {

    		if (cursor.moveToFirst()) {
    			
    			// g_sno is replaced with the stored main_id, and a null timez is treated as empty.
    			g_sno = cursor.getString(cursor.getColumnIndex("main_id"));
    			g_sTimez = cursor.getString(cursor.getColumnIndex("timez"));
    			if(g_sTimez == null)
    				g_sTimez = "";
		    	}
		}
		cursor.close();
		// An empty time zone falls back to Asia/Seoul. That zone formats the packet time stamp and
		// labels the device time shown.
		if(g_sTimez.isEmpty())
			g_sTimez = "Asia/Seoul";

		needReconnect = true;
		wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mac = Utils.strMAC;
		
		runCheckThread = 1;
		g_checktime = 0;
		// A new queue and new threads are made on each resume, so items left over from before a
		// stop are dropped with the old queue.
		SendQ = new ArrayBlockingQueue<QItem>(1);
		// New worker threads are made on every resume. onStop interrupted the ones from before,
		// which ended them.
		T1 = new ThreadCheckQ(SendQ);
		T1.start();
		
		timetask = new TimeTask();
		timetask.start();
		
		// Both states are reset until the first reply, so a tap before then sends an ON command.
		moodStatus=0; plugStatus=0;
		
		
		// Sends the first status query at once instead of waiting for the first five-second poll.
		LocalAPConnect(); 
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		runCheckThread = 0;
		// Ends this resume's worker threads, also a consumer waiting in take().
		T1.interrupt();
		timetask.interrupt();
		g_checktime = 0;

		g_ControlAction = false;
		g_ControlActionCnt = 0;

		try {
			// Normally reconnects to the Wi-Fi network saved in sCWiFiSSID. When CallUITaskPUI
			// just started a child screen, it skips that once and re-arms the flag. The 200 ms
			// sleep runs on the UI thread.
			if(needReconnect) {
				Utils.uSplugConnectWiFi(mContext, "", sCWiFiSSID, true, 1);
			} else {
				needReconnect = true;
			}
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			runCheckThread = 0;
			
		} catch (Exception e) {
		}
	}

	
	/**
	 * Starts a control action for the first status query, so its failures are counted and reported
	 * like a user command. The query is STATUS for iMe 1 and STATU0 otherwise.
	 */
	private void LocalAPConnect() {
		
		PlugLoading.setText(getString(R.string.connecting));
		controlProgress.setIndeterminate(true);
        
		g_ControlAction= true;
		g_ControlActionCnt=0;
		if(g_iMe==1) {
			Localsend("STATUS",1);
		} else {
			Localsend("STATU0",1);
		}
		
	}

	/**
	 * Animates the bar from its current progress to progressTo over 500 ms, slowing toward the
	 * end.
	 */
	private void setProgressAnimate(ProgressBar pb, int progressTo)
	{
	    ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
	    animation.setDuration(500);
	    animation.setInterpolator(new DecelerateInterpolator());
	    animation.start();
	}
	
	
	/**
	 * Messages are dropped after onStop, when runCheckThread is 0, so nothing is shown for a
	 * screen that has left the foreground.
	 */
	void showRetMSG(String strMsg) {
		if(runCheckThread == 1)
			Utils.uShowRetMSG(mContext, strMsg);	
	}

	void showRetMSGSB(String strMsg) {
		if(runCheckThread == 1)
			Utils.uShowSnackBarMSG(coordinatorPlugUI, strMsg, 3000, true);	
	}

	void showRetMSGSBn(String strMsg) {
		if(runCheckThread == 1)
			Utils.uShowSnackBarMSG(coordinatorPlugUI, strMsg, 3000, false);	
	}
	
	/**
	 * Collapses the expanded layout sheet and shows a dialog sheet with the texts. Close and
	 * submit both dismiss it and finish with RESULT_CANCELED and "Error". The dismiss listener
	 * clears the field.
	 */
	private void showBottomSheetErrorMsg(String ertitle, String erdesc, String erdesc2) {
		if(mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}
		View view = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);
		
		((TextView) view.findViewById(R.id.sheetTitle)).setText(ertitle);
		((TextView) view.findViewById(R.id.currentDevice)).setVisibility(View.GONE);
		if(erdesc != "")
			((TextView) view.findViewById(R.id.description)).setText(erdesc);
		
		if(erdesc2 == "")
			((TextView) view.findViewById(R.id.description2)).setVisibility(View.GONE);
		else
			((TextView) view.findViewById(R.id.description2)).setText(erdesc2);
		
        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
        		ReturnToMain(RESULT_CANCELED, "Error");
            }
        });
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
        		ReturnToMain(RESULT_CANCELED, "Error");
            }
        });
		 
		// create a bottom sheet dialog
		mBtSheetFloatFail = new BottomSheetDialog(this);
		mBtSheetFloatFail.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
		mBtSheetFloatFail.show();
		mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        @Override
		        public void onDismiss(DialogInterface dialog) {
		        	mBtSheetFloatFail = null;
		        }
		});
		
	}	

	
	
	
	/**
	 * Returns null when no DHCP data is available. SendSocket then sends to that null address, and
	 * the exception that follows counts as a failed attempt.
	 */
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
	   * Appends iLength spaces. Pad("STATUS", 26) gives a 32-character string. A zero or negative
	   * length appends nothing, so a longer input keeps its full length.
	   */
	  public static String Pad(String strSource, Integer iLength) {
		  for(int i=0;i<iLength;i++) 
			  strSource +=" ";
		  
		  return strSource;
	  }
	
  	/**
  	 * Returns 0 only when the phone is on Wi-Fi and the connect helper returns exactly 1 for the
  	 * device SSID. It returns -1 for another Wi-Fi network, -2 for mobile data and -3 for no
  	 * network. Each failure also advances the control-action retry count.
  	 */
  	private int CheckNetworkState() { 
		//plug network state
		
		int connectionState = Utils.getConnectivityStatus(mContext); 
		if (Utils.TYPE_WIFI == connectionState) {
			
			if(Utils.uSplugConnectWiFi(mContext, "L", g_device_ssid, false, 1) == 1) {		
			   	PlugWifi.setText(getString(R.string.C_SSID)+" "+Utils.getCSSID(mContext));
				if(IsWhiteControlBack)
					PlugWifi.setTextColor(getResources().getColor(R.color.colorTextBlackDim3));
				else
					PlugWifi.setTextColor(getResources().getColor(R.color.colorTextWhiteDim));
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);
				
				return 0;
			} else  {
			   	// While the current SSID still contains CHECKING, the label shows connecting
			   	// instead of the SSID.
			   	if(Utils.getCSSID(mContext).indexOf("CHECKING") >= 0)
			   		PlugWifi.setText(getString(R.string.connecting));
			   	else
			   		PlugWifi.setText(getString(R.string.C_SSID)+" "+Utils.getCSSID(mContext));
				PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
				if(IsWhiteControlBack)
					PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
				else
					PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
				// Same counting as the send failures. With MAX 3, the fifth failure in a row shows
				// FAIL_SSID and restarts the count.
				if(g_ControlAction) {
					if(g_ControlActionCnt>MAX_LOCALCONNECTION_RETRY) {
						showRetMSGSB(getString(R.string.FAIL_SSID));
						g_ControlActionCnt = 0;
					} else {
						g_ControlActionCnt++;
					}
					
				}
				
				return -1;
			}
		} else if (Utils.TYPE_MOBILE == connectionState) {
			PlugWifi.setText(getString(R.string.C_MobileData));
			PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
			if(IsWhiteControlBack)
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
			else 
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
			if(g_ControlAction) {
				if(g_ControlActionCnt>MAX_LOCALCONNECTION_RETRY) {
					showRetMSGSB(getString(R.string.FAIL_SSID));
					g_ControlActionCnt = 0;
				} else {
					g_ControlActionCnt++;
				}
				
			}
			
			return -2;
		}
		
		PlugWifi.setText(getString(R.string.C_NoNetwork));
		PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
		if(IsWhiteControlBack)
			PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
		else
			PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
		if(g_ControlAction) {
			if(g_ControlActionCnt>MAX_LOCALCONNECTION_RETRY) {
				showRetMSGSB(getString(R.string.FAIL_SSID));
				g_ControlActionCnt = 0;
			} else {
				g_ControlActionCnt++;
			}
		}
		
		return -3;
	}

	/**
	 * Runs on the UI thread, both from LocalAPConnect and from the Runnables posted by
	 * ThreadCheckQ. It sends only when CheckNetworkState returns 0.
	 */
	private void Localsend(String strmsg, int iCmd) {
		
		int cStatus = CheckNetworkState(); //network check
		// Clearing g_checktime on a refused send lets TimeTask queue the next poll.
		if(cStatus != 0) {
			g_checktime = 0;
			return;
		}
		// Stays 1 until the task's onProgressUpdate resets it, which pauses polling while this
		// send is in flight.
		g_checktime = 1;
		if(IsWhiteControlBack)
			PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_18dp);
		else
			PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_white_18dp);

		LocalModeSendSocketTask localmodetask = new LocalModeSendSocketTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			localmodetask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strmsg);
		} else {
			localmodetask.execute(strmsg);
		}
	}

	/**
	 * Sends one command with up to three UDP attempts in the background, then updates the screen
	 * from the reply. LMsg holds OK or ERROR, sMSG holds the command and later the reply text, and
	 * iStatusChk marks status queries.
	 */
	private class LocalModeSendSocketTask extends AsyncTask<String, Integer, Integer> {
		private String LMsg;
		private int iStatusChk;

		private String sMSG;
		@Override
		protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        	g_checktime = 0;
            PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);
            controlProgress.setIndeterminate(false);
            if(LMsg.indexOf("ERROR") >= 0) {
                SystemClock.sleep(300);
                // After a failed non-status command the label returns to connecting with an
                // indeterminate bar. A failed status poll leaves the label as it is.
                if(iStatusChk == 0) {
		            PlugLoading.setText(getString(R.string.connecting));
		            controlProgress.setIndeterminate(true);
                }
            	if(g_ControlAction) {

					if(g_ControlActionCnt > MAX_LOCALCONNECTION_RETRY) {
						showRetMSGSB(getString(R.string.ErrorSend));
						g_ControlActionCnt = 0;
					} else {
						g_ControlActionCnt++;
					}
            	}
            	
            } else {
            	
            	// A reply ends the control action and resets its failure count before the reply
            	// text is examined.
            	if(LMsg.indexOf("OK") >= 0) {
                	PlugLoading.setText("");
                	g_ControlAction= false;
                	g_ControlActionCnt = 0;
                	
                	if(sMSG.contains("RET")) {
                		String [] MsgArray = sMSG.split("=");
	                    // The reply must split on "=" into exactly four fields. The third is shown
	                    // as the firmware version and the fourth as the device time.
	                    if(MsgArray.length == 4) {
	                    	sPlugVersion = MsgArray[2].trim();
	        			    PlugVersion.setText(getString(R.string.C_Firmware) + sPlugVersion);
	
	                		// When the version check against FWVersion returns 1, the upgrade
	                		// notice is shown, and only the first time in this screen.
	                		if(Utils.VserionCheck(sPlugVersion, FWVersion) == 1) {
	                			if(announceDone) {
		                			showRetMSGSB(getString(R.string.dlgeditDeviceUpgradeNeed)+" V"+FWVersion);
		                			announceDone = false;
	                			}
	                		}
	                		
	                		if(g_iMe == 1)
	                			TextTime.setText(TimeZone.getTimeZone(g_sTimez.trim()).getDisplayName()+"\r\n"+ getString(R.string.C_Time) + " " + MsgArray[3]);
	            			else
	            				TextTime.setText(getString(R.string.C_PlugTime) + " " + MsgArray[3]);
	                    }                		
                	}
                	
                	
                	// The branches are tried in this order and the first match wins, so a reply
                	// containing FAILPW is never read as a state.
                	if(sMSG.contains("FAILPW")) {
                		showBottomSheetErrorMsg(getString(R.string.ErrorControlTitle), getString(R.string.deviceOther), "");
                		PlugLoading.setText(getString(R.string.ErrorControl));
                	} else if(sMSG.contains("RET=00")) {
                    	plugStatus = 0; moodStatus = 0;
                        fabBtPower.setColorFilter(getResources().getColor(R.color.grey_90));
                        fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                        fabBtLighting.setColorFilter(getResources().getColor(R.color.grey_90));
                        fabBtLighting.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                        controlProgress.setIndeterminate(false);
                		if(BtnSelected == 0) {
                            setProgressAnimate(controlProgress, 0);
                            if(IsWhiteControlBack)
                            	PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
                            else
                            	PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
                    		PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOff));
                    	} else {
                            setProgressAnimate(controlProgress, 0);
                    		if(IsWhiteControlBack)
                    			PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
                    		else
                    			PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
                    		PlugLoading.setText(getString(R.string.PlugBtnMood)+" "+getString(R.string.PlugSwitchOff));
                    	}
                	} else if(sMSG.contains("RET=01")) {
                    	plugStatus = 1; moodStatus = 0;
                        fabBtPower.setColorFilter(getResources().getColor(R.color.white));
                        fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                        fabBtLighting.setColorFilter(getResources().getColor(R.color.grey_90));
                        fabBtLighting.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                        controlProgress.setIndeterminate(false);
                		if(BtnSelected == 0) {
                            setProgressAnimate(controlProgress, 100);
	                		if(IsWhiteControlBack)
	                			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
	                		else
	                			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
	                		PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOn));                		                			
                		} else {
                            setProgressAnimate(controlProgress, 0);
                			if(IsWhiteControlBack)
                				PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
                			else
                				PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
                			PlugLoading.setText(getString(R.string.PlugBtnMood)+" "+getString(R.string.PlugSwitchOff));
                		}
                	} else if(sMSG.contains("RET=10")) {
                    	plugStatus = 0; moodStatus = 1;
                        fabBtPower.setColorFilter(getResources().getColor(R.color.grey_90));
                        fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                        fabBtLighting.setColorFilter(getResources().getColor(R.color.white));
                        fabBtLighting.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                        controlProgress.setIndeterminate(false);
                		if(BtnSelected == 0) {
                            setProgressAnimate(controlProgress, 0);
	                		if(IsWhiteControlBack)
	                			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
	                		else
	                			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
	                		PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOff));
                		} else {
                            setProgressAnimate(controlProgress, 100);
                			if(IsWhiteControlBack)
                				PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
                			else
                				PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
                			PlugLoading.setText(getString(R.string.PlugBtnMood)+" "+getString(R.string.PlugSwitchOn));
                		}
                	} else if(sMSG.contains("RET=11")) {
						plugStatus = 1; moodStatus = 1;
                        fabBtPower.setColorFilter(getResources().getColor(R.color.white));
                        fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                        fabBtLighting.setColorFilter(getResources().getColor(R.color.white));
                        fabBtLighting.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                		if(BtnSelected == 0) {
                            setProgressAnimate(controlProgress, 100);
	                		if(IsWhiteControlBack)
	                			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
	                		else
	                			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
	                		PlugLoading.setText(getString(R.string.PlugBtnPower)+" "+getString(R.string.PlugSwitchOn));
                		} else {
                            setProgressAnimate(controlProgress, 100);
                			if(IsWhiteControlBack)
                				PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
                			else
                				PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
                			PlugLoading.setText(getString(R.string.PlugBtnMood)+" "+getString(R.string.PlugSwitchOn));
                		}
                	} else if(sMSG.contains("VER")) {
                		PlugLoading.setText(sMSG);
                	} else if(sMSG.contains("USTART")) {
                		// firmware update in progress, keep current button state
                	} else {
                		// Any other reply greys out both buttons, but plugStatus and moodStatus
                		// keep their previous values.
                		fabBtPower.setColorFilter(getResources().getColor(R.color.grey_90));
                		fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                		fabBtLighting.setColorFilter(getResources().getColor(R.color.grey_90));
                		fabBtLighting.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                	}
            	}
            }
            
        }
        
		/**
		 * Broadcasts one command and waits for one reply. It returns 1 and sets LMsg to OK when a
		 * reply arrives. It returns 0 on any exception, a receive timeout included. The socket is
		 * closed on every path.
		 */
		protected Integer SendSocket(String strMSG) {
			DatagramSocket s = null;
			DatagramPacket p = null;
			InetAddress local = null;
			int MsgPtr = 0; 

			try {
				local = getBroadcastAddress();

				s = new DatagramSocket();
				byte [] sBuff = new byte[1024];
				byte [] rBuff = new byte[1024];
				
				// Any command containing STATU, that is STATUS or STATU0, counts as a status query
				// for the error display.
				if(strMSG.contains("STATU"))
					iStatusChk = 1;
				else
					iStatusChk = 0;
			    
	    		final long date = System.currentTimeMillis();
	    		Date currentTimestamp = new Date(date);
	    		// The time stamp is formatted in the device's time zone, and "yyyy-MM-dd HH:mm:ss"
	    		// is always 19 characters long.
	    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateFormat.setTimeZone(TimeZone.getTimeZone(g_sTimez));
			
				String RMessages = dateFormat.format(currentTimestamp);
		
				
				for(int i=0; i<1024; i++) sBuff[i] = 0;
				// packet header: 0x1b 0xf2 0x00 0x00 "TIME"
				sBuff[0] = (byte)0x1b;
				sBuff[1] = (byte)0xf2;
				sBuff[2] = 0;
				sBuff[3] = 0;
				sBuff[4] = (byte)0x54;
				sBuff[5] = (byte)0x49;
				sBuff[6] = (byte)0x4d;
				sBuff[7] = (byte)0x45;
				MsgPtr = 8;
				String sCmd = strMSG.trim();
				String qno = g_device_q.trim();
				// The payload is the 19-character time stamp, the command padded to 32 characters
				// and the device q value padded to 63. For ASCII text within those widths that is
				// 114 bytes, plus the 8-byte header, 122 bytes in all.
				RMessages = RMessages + Pad(sCmd, 32-sCmd.length())+Pad(qno, 63-qno.length());
				
				System.arraycopy(RMessages.getBytes(),0, sBuff, MsgPtr, RMessages.length());
				

				
				// The packet covers only the header and the payload, not the whole 1024-byte
				// buffer.
				p = new DatagramPacket(sBuff, RMessages.length()+MsgPtr,
						local, SERVERPORT);
				
				// Each attempt waits at most 10 seconds for a reply, so three failed attempts can
				// keep the task busy for about 30 seconds.
				s.setSoTimeout(10000);
				s.send(p);

				for(int i=0; i<1024; i++) sBuff[i] = 0;
				// The same packet object is reused for the reply. receive overwrites its data,
				// length and sender with the incoming datagram.
				s.receive(p);
				rBuff = p.getData();
				sMSG = "";
				// Only the received length is the reply; the rest of the buffer is zero bytes.
				sMSG = new String(rBuff, 0, p.getLength());
				                 LMsg = "OK";
			} catch (SocketException e) {
				e.printStackTrace();
				    return 0;
			} catch (Exception e) {
				e.printStackTrace(); 
				    return 0;
			} finally {
				if(s != null)
					s.close();
			}
			return 1;
		}

		/**
		 * LMsg starts as ERROR and only a received reply turns it to OK. Up to three attempts are
		 * made, stopping at the first success.
		 */
		@Override
		@SuppressLint("SimpleDateFormat")
		protected Integer doInBackground(String... MessageParameter) {
			sMSG = MessageParameter[0];
			LMsg = "ERROR";

			int result = 0;
			for(int i=0;i<3;i++) {
				result = SendSocket(sMSG);
				if(result == 1)
					break;
			}
				
			// The UI update is published once, whatever the result, and its value is not read.
			publishProgress(99);
			
			return result;
		}   
    }	
	  
	/**
	 * Single consumer of SendQ. It runs each item on the UI thread, so all sends and screen
	 * updates happen there.
	 */
	public class ThreadCheckQ extends Thread { 
		protected BlockingQueue<QItem> queue = null; 

		
		public ThreadCheckQ(BlockingQueue<QItem> queue) { 
		this.queue = queue; 
		} 

		@Override
		public void run() { 
			
			// runCheckThread is static and not volatile, so every instance shares it. onStop sets
			// it to 0 and onResume sets it back to 1. onStop also interrupts this worker, which
			// ends it, also while it is blocked in take().
			while (runCheckThread==1) { 
				try {  
					// The 100 ms pause before each take spaces out commands handed to the UI
					// thread.
					Thread.sleep(100);  
					// Each posted Runnable keeps the item taken for it, so an item taken before
					// the UI thread ran the last Runnable is not lost.
					final QItem msg = queue.take(); 

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(runCheckThread==1)
									Localsend(msg.Msg, msg.sType);
							}
						});

				} catch (InterruptedException e) { 
					// Interrupted by onStop: this worker ends.
					return;
				}  
			}  
		} 

		/**
		 * Blocks the caller while the single slot is full. Clicks call this on the UI thread, and
		 * TimeTask calls it on its own thread.
		 */
		public void Put(QItem msg) throws InterruptedException { 
			queue.put(msg); 
		} 
	} 
	
	/**
	 * Status poller: every five seconds it queues one status query unless a send is still pending.
	 */
	public class TimeTask extends Thread {
		@Override
		public void run() {
			while ((runCheckThread ==1)) { // wait for sometime before next
											// polling
				try {
					Thread.sleep(5000);
					// Setting g_checktime to 1 here stops a second poll from being queued before
					// Localsend or the reply handler clears it again.
					if(g_checktime == 0) {
						g_checktime = 1;
						QItem qt = new QItem(); 
						// The same STATUS or STATU0 choice by iMe as LocalAPConnect, marked as a
						// poll with sType 1.
						if(g_iMe == 1)
							qt.Msg = "STATUS"+mac;
						else
							qt.Msg = "STATU0"+mac;
						qt.sType = 1;
						if(runCheckThread==1)
							T1.Put(qt);
						
						// The extra two seconds means, after a poll, at least seven seconds pass
						// before the next poll can be queued.
						Thread.sleep(2000);
					} 
				} catch (InterruptedException e) {
					// Interrupted by onStop: this poller ends.
					return;
				}
			}
		}
	}
}
