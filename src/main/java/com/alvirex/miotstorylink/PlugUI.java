/*
 * Controls one smart plug over the local Wi-Fi network by broadcasting UDP command packets to port
 * 7150 and redrawing the screen from each reply. onResume starts a capacity-1 queue with two
 * threads. A ThreadCheckQ consumer takes commands from the queue, which button taps and the
 * TimeTask status poller fill. The consumer hands each command to Localsend on the UI thread.
 * Localsend checks the network and then runs a LocalModeSendSocketTask, whose reply handler sets
 * plugStatus and moodStatus and redraws the buttons. The static runCheckThread flag, together with
 * g_checktime and g_ControlAction, coordinates these parts, and onStop clears runCheckThread to
 * end both threads. Menu items and the schedule button go through CallUITaskPUI, which joins the
 * device's Wi-Fi before starting another screen.
 */
package com.alvirex.miotstorylink;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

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
 * A single onClick serves all four clickable views, so each button is told apart by comparing the
 * View with the stored fields.
 */
public class PlugUI extends AppCompatActivity implements View.OnClickListener {


	ImageView PlugMainBtn, PlugMainProgBtn, PlugNetworkIcon;
	DatabaseHelper mdbh;
	Button btnPlug, btnMood, btnschedule;
	TextView PlugBtnPower, PlugBtnMood, PlugBtnSchedule, PlugLoading, PlugVersion, TextTime;
	AlertDialog WaitProgDialog;
	TextView PlugWifi, PlugOpmode;
	OptionSelectDialog  OptionSelectDialog;
	/**
	 * g_device_q is trimmed and padded into every packet as the last field. g_device_local ends up
	 * as "1" whatever extra was passed.
	 */
	String g_device_local, g_device_name, g_device_ssid, g_sno, g_device_q;
	private CoordinatorLayout coordinatorPlugUI;
	/**
	 * IsImmeControl comes from the "immecontrol" preference and defaults to true. When it is
	 * false, the first tap on the unselected button only previews that button. announceDone allows
	 * the firmware upgrade notice to appear once per activity instance.
	 */
	private Boolean IsImmeControl, IsWhiteControlBack, announceDone;
	private final String FWVersion = Utils.SPLUG_VERSION;


	private String g_LSSID_pui;
	private Intent g_iPui;
	ProgressBar controlProgress;

	Button btnTimer;
	LinearLayout btnTimerLayout;
	TextView btnTimerName;
	Button device_back;
	TextView textViewTI;
	/**
	 * Parsed from the "iMe" extra. The value 1 enables the schedule button and the menu
	 * sub-screens, and selects STATUS rather than STATU0 as the poll command.
	 */
	int g_iMe;

	/**
	 * 0 means the power button owns the centre control and 1 means the mood button does. It
	 * decides which command the centre button sends and which state a reply draws there.
	 */
	int BtnSelected = 0;
	String sAddress = null, sUserName = null, sPassword = null,
			sDestination = null, sMessage = null, sPlugVersion = null;
	public static final int SERVERPORT = 7150;
	static WifiManager wifi;
	/**
	 * The last state the device reported, 0 or 1. A tap sends the ON command when the value is 0
	 * and the OF command when it is 1.
	 */
	int moodStatus, plugStatus;
	public static final int REQUEST_CODE = 998;
	/**
	 * Static, and 1 only between onResume and onStop. At 0 the poller and consumer loops end, and
	 * the message helpers and the error dialog show nothing.
	 */
	static int runCheckThread = 1;
	/**
	 * Failure counters are compared with > rather than >=, so the counter runs 0 to 4 and the
	 * warning appears on the fifth failure in a row, after which the counter resets to 0.
	 */
	public static int MAX_LOCALCONNECTION_RETRY = 3;
	Context mContext;
	/**
	 * A value of 0 lets TimeTask queue the next status poll. Localsend sets it to 1 once a send
	 * starts, and the reply handler, or a failed network check, sets it back to 0.
	 */
	int g_checktime = 0;
	int g_ControlActionCnt;

	String g_sTimez;
	public String mac;
	/**
	 * g_ControlAction is true while a command or the first connect waits for a reply, and only
	 * then are failures counted. needReconnect decides whether onStop switches the phone back to
	 * sCWiFiSSID.
	 */
	boolean g_ControlAction = false, needReconnect;
	ThreadCheckQ T1;

	/**
	 * One queued command. Msg is the text sent. sType is passed as Localsend's second argument: 0
	 * for button commands and 1 for status polls.
	 */
	public class QItem {
		String Msg;
		int sType;
	};

	/**
	 * Polls the device status every 5 seconds, but only when no send is pending. After queueing a
	 * poll it waits a further 2 seconds.
	 */
	public class TimeTask extends Thread {
		@Override
		public void run() {
			while (runCheckThread == 1) {
				try {
					Thread.sleep(5000);
					// Setting g_checktime before queueing prevents a second poll until the reply
					// handler or a failed network check sets the flag back to 0.
					if (g_checktime == 0) {
						g_checktime = 1;
						QItem Q = new QItem();
						if (g_iMe == 1) {
							Q.Msg = "STATUS" + mac;
						} else {
							Q.Msg = "STATU0" + mac;
						}
						Q.sType = 1;
						// Checks the flag again after the sleep so that no poll is queued once
						// onStop has cleared it. Put blocks while an earlier item is still in the
						// queue.
						if (runCheckThread == 1) {
							T1.Put(Q);
						}
						Thread.sleep(2000);
					}
				} catch (InterruptedException e1) {
					// Interrupted by onStop: this poller ends.
					return;
				}
			}
		}
	}

	/**
	 * The SSID that onStop reconnects the phone to when it leaves, unless a sub-screen was
	 * launched.
	 */
	String sCWiFiSSID;
	BlockingQueue<QItem> SendQ;
	TimeTask T2, timetask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		IsWhiteControlBack = sharedPref.getBoolean("whitecontrolback", false);
		IsImmeControl = sharedPref.getBoolean("immecontrol", true);

		// The whitecontrolback preference picks the layout here, and the same flag later picks the
		// dark or light drawables and colours throughout.
		if (IsWhiteControlBack) {
			setContentView(R.layout.plug_ui3);
		} else {
			setContentView(R.layout.plug_ui2);
		}

		mContext = this;
		coordinatorPlugUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutPlugUI);

		// A permit-all thread policy keeps StrictMode from flagging blocking work on the UI
		// thread, such as the Wi-Fi checks that Localsend runs through CheckNetworkState.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Intent i = getIntent();
		g_sno = i.getStringExtra("sno");
		g_device_name = i.getStringExtra("device_name");
		g_device_q = i.getStringExtra("device_q");
		g_device_local = i.getStringExtra("device_local");
		g_device_ssid = i.getStringExtra("device_ssid");
		sCWiFiSSID = i.getStringExtra("sCWiFiSSID");
		String sMe = i.getStringExtra("iMe");
		// Integer.valueOf throws NumberFormatException when the extra is missing or not numeric,
		// so callers must always pass "iMe".
		g_iMe = Integer.valueOf(sMe);
		// The device SSID that CallUITaskPUI connects to before it opens a sub-screen.
		g_LSSID_pui = g_device_ssid;
		g_device_local = "1";
		needReconnect = true;
		announceDone = true;
		setTitle(g_device_name);

		PlugWifi = (TextView) findViewById(R.id.PlugTitle);

		PlugOpmode = (TextView) findViewById(R.id.PlugOperation);
		PlugOpmode.setText(getString(R.string.csLabel_offlineMode));

		PlugBtnPower = (TextView) findViewById(R.id.btnPlugName);
		PlugBtnMood = (TextView) findViewById(R.id.btnMoodName);
		PlugBtnSchedule = (TextView) findViewById(R.id.btnScheduleName);

		PlugBtnPower.setText(getString(R.string.PlugBtnPower));
		PlugBtnMood.setText(getString(R.string.PlugBtnMood));
		PlugBtnSchedule.setText(getString(R.string.PlugBtnSchedule));

		controlProgress = (ProgressBar) findViewById(R.id.plugProgress2);
		controlProgress.setIndeterminate(true);

		PlugMainBtn = (ImageView) findViewById(R.id.plugCenterBtn);
		PlugMainProgBtn = (ImageView) findViewById(R.id.plugProgressDash);
		PlugMainProgBtn.setOnClickListener(this);
		PlugNetworkIcon = (ImageView) findViewById(R.id.PlugNetworkIcon);

		PlugLoading = (TextView) findViewById(R.id.PlugLoading);

		btnPlug = (Button) findViewById(R.id.btnPlug);
		btnPlug.setOnClickListener(this);

		btnMood = (Button) findViewById(R.id.btnMood);
		btnMood.setOnClickListener(this);

		btnschedule = (Button) findViewById(R.id.btnschedule);
		btnschedule.setOnClickListener(this);

		// Without g_iMe == 1, the schedule button and its label are disabled, and the background
		// is dimmed to alpha 64 of 255, about 25 percent.
		if (g_iMe != 1) {
			btnschedule.setEnabled(false);
			btnschedule.getBackground().setAlpha(64);
			PlugBtnSchedule.setEnabled(false);
			PlugBtnSchedule.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));;
		}

		PlugVersion = (TextView) findViewById(R.id.PlugVersion);
		TextTime = (TextView) findViewById(R.id.TextTime);
		
		// A single non-cancelable "please wait" dialog is built once here. CallUITaskPUI shows it
		// while retrying and dismisses it when it finishes.
		ScrollView progressDialogSV;
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		progressDialogSV = (ScrollView) li.inflate(R.layout.dlg_progressdialog, null);

		AlertDialog.Builder LocalprogDialogBuilder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
		LocalprogDialogBuilder.setTitle(R.string.waitmsg);
		LocalprogDialogBuilder.setIcon(R.drawable.ic_hourglass_empty_gray_24dp);
		LocalprogDialogBuilder.setView(progressDialogSV);
		LocalprogDialogBuilder.setCancelable(false);
		WaitProgDialog = LocalprogDialogBuilder.create();


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.devicecontrol, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home button finishes the screen. Each device item builds an Intent in g_iPui, and
		// only when g_iMe == 1 starts CallUITaskPUI, which launches that Intent once the device
		// Wi-Fi is joined. g_iPui must therefore be set before the task starts.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.action_device_timezone:
			g_iPui = new Intent(mContext, TimeZ.class);
			if (g_iMe == 1 ) {
				g_iPui.putExtra("sno", g_sno);
				g_iPui.putExtra("iMe", String.valueOf(g_iMe));
				g_iPui.putExtra("device_name", g_device_name);
				g_iPui.putExtra("device_ssid", g_device_ssid);
				g_iPui.putExtra("device_local", g_device_local);
				g_iPui.putExtra("device_q", g_device_q);
				// The SSID handed on is a quote, "L", the device SSID, then a quote. For example,
				// device SSID AB12 becomes "LAB12" with the quotes.
				g_iPui.putExtra("sCWiFiSSID", "\"L" + g_device_ssid + "\"");
				
				// executeOnExecutor runs the task on the thread pool, so it runs in parallel with
				// other AsyncTasks instead of queueing behind them on the serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new CallUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CallUITaskPUI().execute();
				}
			} else {
				showRetMSGSBn(getString(R.string.deviceMEError));
			}
			break;
			
		case R.id.action_device_update:
			g_iPui = new Intent(mContext, PlugFWUpdate.class);
			if (g_iMe == 1 ) {
				g_iPui.putExtra("sno", g_sno);
				g_iPui.putExtra("iMe", String.valueOf(g_iMe));
				g_iPui.putExtra("device_name", g_device_name);
				g_iPui.putExtra("device_ssid", g_device_ssid);
				g_iPui.putExtra("device_local", g_device_local);
				g_iPui.putExtra("device_q", g_device_q);
				g_iPui.putExtra("sCWiFiSSID", "\"L" + g_device_ssid + "\"");
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new CallUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CallUITaskPUI().execute();
				}
			} else {
				showRetMSGSBn(getString(R.string.deviceMEError));
			}
			break;

		case R.id.action_device_timeconunt:
			g_iPui = new Intent(mContext, TimeT.class);
			if (g_iMe == 1 ) {
				g_iPui.putExtra("sno", g_sno);
				g_iPui.putExtra("iMe", String.valueOf(g_iMe));
				g_iPui.putExtra("device_name", g_device_name);
				g_iPui.putExtra("device_ssid", g_device_ssid);
				g_iPui.putExtra("device_local", g_device_local);
				g_iPui.putExtra("device_q", g_device_q);
				g_iPui.putExtra("sCWiFiSSID", "\"L" + g_device_ssid + "\"");
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new CallUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CallUITaskPUI().execute();
				}
			} else {
				showRetMSGSBn(getString(R.string.deviceMEError));
			}			
			break;

		case R.id.action_device_timerepeat:
			g_iPui = new Intent(mContext, TimeR.class);
			if (g_iMe == 1 ) {
				g_iPui.putExtra("sno", g_sno);
				g_iPui.putExtra("iMe", String.valueOf(g_iMe));
				g_iPui.putExtra("device_name", g_device_name);
				g_iPui.putExtra("device_ssid", g_device_ssid);
				g_iPui.putExtra("device_local", g_device_local);
				g_iPui.putExtra("device_q", g_device_q);
				g_iPui.putExtra("sCWiFiSSID", "\"L" + g_device_ssid + "\"");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new CallUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CallUITaskPUI().execute();
				}
			} else {
				showRetMSGSBn(getString(R.string.deviceMEError));
			}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Tries up to six times, one second apart, to join the device's Wi-Fi. The do-while runs with
	 * i = 0 to 5 and stops when ++i reaches 6. A positive result launches g_iPui, and -1 fails at
	 * once.
	 */
	private class CallUITaskPUI extends AsyncTask<String, Integer, Integer> {

		private String LogTitle, LogMsg, LogMsg2;

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// Progress code 1 swaps the wait dialog for an error dialog, and its confirm button
			// finishes this activity. Code 2 shows the wait dialog, and any other code (99)
			// dismisses it.
			if (values[0] == 1) {
				WaitProgDialog.dismiss();
				AlertDialogError(LogTitle, LogMsg, LogMsg2);
			} else if (values[0] == 2) {
				WaitProgDialog.show();
			} else {
				WaitProgDialog.dismiss();
			}
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			LogTitle = "";
			LogMsg = "";
			LogMsg2 = "";
			int ret = 0;
			int i = 0;

			do {
				ret = Utils.uSplugConnectWiFi(mContext, "L", g_LSSID_pui, false, 1);
				if (ret > 0) {
					// Cleared before the launch so that the onStop the launch triggers leaves the
					// phone on the device network. onStop then sets the flag back to true.
					needReconnect = false;
					startActivityForResult(g_iPui, REQUEST_CODE);
					publishProgress(99);
					return 0;
				}

				if (ret == -1) {
					LogTitle = getString(R.string.dlgeditDeviceNotFoundTitle);
					LogMsg = getString(R.string.dlgeditDeviceNotFound);
					LogMsg2 = getString(R.string.RegisterFailMsgWifi);
					publishProgress(1);
					return 0;
				}

				// Any result other than a positive value or -1 is treated as not yet connected, so
				// the wait dialog shows and the loop tries again.
				publishProgress(2);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} while (++i <= 5);

			// Reached only after all six attempts fail without a -1.
			LogTitle = getString(R.string.dlgeditDeviceNotFoundTitle);
			LogMsg = getString(R.string.dlgeditDeviceNotFound);
			LogMsg2 = getString(R.string.dlgeditDeviceNotFound_2);
			publishProgress(1);
			return 0;
		}
	}

	/**
	 * Power and mood taps first preview the tapped function's current state in the centre. They
	 * send the toggling command only if immediate control is on or the button was already
	 * selected. For example, with IsImmeControl false and BtnSelected 1, the first power tap only
	 * previews and selects power, and the second tap sends the command.
	 */
	@Override
	public void onClick(View v) {
		QItem Q = new QItem();

		if (v == btnPlug) {
			// The preview shows the state last reported, not the target state. The reply handler
			// redraws it after the command is answered.
			if (plugStatus == 0) {
				controlProgress.setProgress(0);
				if (IsWhiteControlBack) {
					PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
				} else {
					PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
				}
				PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff));
			} else {
				controlProgress.setProgress(100);
				if (IsWhiteControlBack) {
					PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
				} else {
					PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
				}
				PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn));
			}

			// The label is replaced with "Control" while the command waits for its reply.
			if (IsImmeControl || BtnSelected == 0) {
				controlProgress.setIndeterminate(true);
				PlugLoading.setText(getString(R.string.Control));

				if (plugStatus == 0) {
					try {
						g_ControlAction = true;
						g_ControlActionCnt = 0;
						// Each command is a six-character code followed by mac. A plug reported
						// off (0) gets RELAON and one reported on gets RELAOF. g_ControlAction and
						// a zero counter make send failures count toward the warning.
						Q.Msg = "RELAON" + mac; Q.sType = 0;
						// put blocks the UI thread while the capacity-1 queue still holds an item,
						// until the consumer takes it.
						T1.Put(Q);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						g_ControlAction = true;
						g_ControlActionCnt = 0;
						Q.Msg = "RELAOF" + mac; Q.sType = 0;
						T1.Put(Q);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			BtnSelected = 0;
		} else if (v == btnMood) {
			if (moodStatus == 0) {
				controlProgress.setProgress(0);
				if (IsWhiteControlBack) {
					PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
				} else {
					PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
				}
				PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff));
			} else {
				controlProgress.setProgress(100);
				if (IsWhiteControlBack) {
					PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
				} else {
					PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
				}

				PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOn));
			}

			if (IsImmeControl || BtnSelected == 1) {
				controlProgress.setIndeterminate(true);
				PlugLoading.setText(getString(R.string.Control));

				if (moodStatus == 0) {
					try {
						g_ControlAction = true;
						g_ControlActionCnt = 0;
						Q.Msg = "MOODON" + mac;
						Q.sType = 0;
						T1.Put(Q);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						g_ControlAction = true;
						g_ControlActionCnt = 0;
						Q.Msg = "MOODOF" + mac;
						Q.sType = 0;
						T1.Put(Q);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			BtnSelected = 1;
		} else if (v == PlugMainProgBtn) {
			controlProgress.setIndeterminate(true);
			if (BtnSelected == 0) {
				PlugLoading.setText(getString(R.string.Control));
				if (plugStatus == 0) {
					try {
						g_ControlAction = true;
						g_ControlActionCnt = 0;
						Q.Msg = "RELAON" + mac;
						Q.sType = 0;
						T1.Put(Q);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						g_ControlAction = true;
						g_ControlActionCnt = 0;
						Q.Msg = "RELAOF" + mac;
						Q.sType = 0;
						T1.Put(Q);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				PlugLoading.setText(getString(R.string.Control));
				if (moodStatus == 0) {
					try {
						g_ControlAction = true;
						g_ControlActionCnt = 0;
						Q.Msg = "MOODON" + mac;
						Q.sType = 0;
						T1.Put(Q);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						g_ControlAction = true;
						g_ControlActionCnt = 0;
						Q.Msg = "MOODOF" + mac;
						Q.sType = 0;
						T1.Put(Q);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (v == btnschedule) {
			// Schedule follows the same path as the menu items: set g_iPui, then join the device
			// Wi-Fi and launch from CallUITaskPUI.
			g_iPui = new Intent(mContext, TimeS.class);

			if (g_iMe == 1 ) {
				g_iPui.putExtra("sno", g_sno);
				g_iPui.putExtra("iMe", String.valueOf(g_iMe));
				g_iPui.putExtra("device_name", g_device_name);
				g_iPui.putExtra("device_ssid", g_device_ssid);
				g_iPui.putExtra("device_local", g_device_local);
				g_iPui.putExtra("device_q", g_device_q);
				g_iPui.putExtra("sCWiFiSSID", "\"L" + g_device_ssid + "\"");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new CallUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CallUITaskPUI().execute();
				}
			} else {
				showRetMSGSBn(getString(R.string.deviceMEError));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * The exit animation is set after super.finish so that it applies to this closing transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	/**
	 * Loads the time zone saved for g_sno, or inserts an empty row for it. Then it builds a fresh
	 * queue and fresh threads, because onStop interrupts the old ones, and sends a first status
	 * poll.
	 */
	@Override
	protected void onResume() {
		super.onResume();


		String query;
		mdbh = new DatabaseHelper(mContext);
		Cursor c1;
		int iRecordCount;
		iRecordCount = 0;

		// sqlEscapeString wraps the value in single quotes and escapes any quotes inside it.
		query = "SELECT * FROM timeiot where main_id =" + DatabaseUtils.sqlEscapeString(String.valueOf(g_sno));
		g_sTimez = "";
		c1 = mdbh.selectQuery(query);
		if (c1 != null && c1.getCount() != 0) {
			if (c1.moveToFirst()) {
				// ++iRecordCount gives 1, which is not 0, so the body runs once and only the first
				// matching row is read.
				do {
					g_sno = c1.getString(c1.getColumnIndex("main_id"));
					g_sTimez = c1.getString(c1.getColumnIndex("timez"));
					if (g_sTimez == null) {
						g_sTimez = "";
					}
				} while (++iRecordCount == 0);
			}
		} else {
			// The new row sets only main_id and stime, so g_sTimez stays empty and falls back to
			// the default below.
			ContentValues values = new ContentValues();
			values.put("main_id", g_sno);
			values.put("stime", "");
			mdbh.insertNewTimeTable(values);
		}
		c1.close();

		// An empty zone falls back to Asia/Seoul, which SendSocket uses to format the timestamp it
		// sends.
		if (g_sTimez.isEmpty()) {
			g_sTimez = "Asia/Seoul";
		}

		needReconnect = true;
		wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		// The mac value from Utils is appended to every command that the buttons and TimeTask
		// send.
		mac = Utils.strMAC;
		runCheckThread = 1;
		g_checktime = 0;
		// Capacity 1 keeps at most one command waiting, so producers block until the consumer
		// takes it.
		SendQ = new ArrayBlockingQueue<QItem>(1);
		T1 = new ThreadCheckQ(SendQ);
		T1.start();

		timetask = new TimeTask();
		timetask.start();
		// Both states start at 0 until the first reply reports the real values.
		moodStatus = 0;
		plugStatus = 0;
		LocalAPConnect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The flag is cleared before the interrupts so that both loops exit, whether they are
		// sleeping or blocked in take.
		runCheckThread = 0;
		T1.interrupt();
		timetask.interrupt();
		g_checktime = 0;
		g_ControlAction = false;
		g_ControlActionCnt = 0;

		try {
			if (needReconnect) {
				// Switches the phone back to the Wi-Fi it used before, unless CallUITaskPUI just
				// cleared needReconnect to open a sub-screen.
				Utils.uSplugConnectWiFi(mContext, "", sCWiFiSSID, true, 1);
			} else {
				needReconnect = true;
			}
			// The 200 ms sleep runs on the UI thread and delays the rest of the stop sequence.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only clears the flag, because onStop has already interrupted the threads.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			runCheckThread = 0;

		} catch (Exception e) {
		}
	}

	/**
	 * Marks a control action, so that failed connects count toward the warning, and sends a poll
	 * directly instead of through the queue. This poll carries no mac suffix, unlike the TimeTask
	 * poll.
	 */
	private void LocalAPConnect() {
		PlugLoading.setText(getString(R.string.connecting));
		controlProgress.setIndeterminate(true);
		g_ControlAction = true;
		g_ControlActionCnt = 0;
		if (g_iMe == 1) {
			Localsend("STATUS", 1);
		} else {
			Localsend("STATU0", 1);
		}
	}

	/**
	 * Animates from the current progress to progressTo over 500 ms, slowing down at the end.
	 * ObjectAnimator drives the bar's "progress" property through setProgress.
	 */
	private void setProgressAnimate(ProgressBar pb, int progressTo) {
		ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
		animation.setDuration(500);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.start();
	}

	void showRetMSG(String sMSG) {
		if (runCheckThread == 1) {
			Utils.uShowRetMSG(mContext, sMSG);
		}
	}

	/**
	 * showRetMSGSB and showRetMSGSBn differ only in the boolean they pass to
	 * Utils.uShowSnackBarMSG, and both stay silent once the activity is stopped.
	 */
	void showRetMSGSB(String sMSG) {
		if (runCheckThread == 1) {
			Utils.uShowSnackBarMSG(coordinatorPlugUI, sMSG, 3000, true);
		}
	}

	void showRetMSGSBn(String sMSG) {
		if (runCheckThread == 1) {
			Utils.uShowSnackBarMSG(coordinatorPlugUI, sMSG, 3000, false);
		}
	}

	/**
	 * Builds an error dialog with a title and two message lines. Its confirm button also finishes
	 * the activity, and nothing is shown after onStop.
	 */
	private void AlertDialogError(String sTitle, String sMSG, String sSubMsg) {
		ScrollView DialogSV;
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DialogSV = (ScrollView) li.inflate(R.layout.dlg_error, null);

		TextView CommentMsg = (TextView) DialogSV.findViewById(R.id.textViewErrorMsg);
		CommentMsg.setText(sMSG);

		TextView CommentMsg2 = (TextView) DialogSV.findViewById(R.id.textViewErrorMsg2);
		CommentMsg2.setText(sSubMsg);
		
		AlertDialog.Builder dg = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
		dg.setTitle(sTitle);
		dg.setIcon(R.drawable.ic_error_outline_red_24dp);
		dg.setView(DialogSV);
		dg.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						finish();
					}
				});

		if (runCheckThread == 1) {
			dg.show();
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
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		}
		return InetAddress.getByAddress(quads);
	}

	/**
	 * Appends NumofHan spaces. A zero or negative count appends nothing, so a longer source passes
	 * through unchanged. For example, Pad("RELAON", 26) returns 32 characters.
	 */
	public static String Pad(String source, Integer NumofHan) {
		for (int i = 0; i < NumofHan; i++) {
			source += " ";
		}
		return source;
	}

	/**
	 * Returns 0 only when the phone is on Wi-Fi and uSplugConnectWiFi returns 1. Any other Wi-Fi
	 * result gives -1, mobile data gives -2 and no network gives -3. Each failing branch shows a
	 * warning label and, during a control action, counts toward the failure message.
	 */
	private int CheckNetworkState() {
		int CONNECTION_TYPE = Utils.getConnectivityStatus(mContext);
		int ret = 0;

		if (Utils.TYPE_WIFI == CONNECTION_TYPE) {
			ret = Utils.uSplugConnectWiFi(mContext, "L", g_device_ssid, false, 1);

			if (ret == 1) {
				PlugWifi.setText(getString(R.string.C_SSID) + " " + Utils.getCSSID(mContext));
				if (IsWhiteControlBack) {
					PlugWifi.setTextColor(getResources().getColor(R.color.colorTextBlackDim3));
				} else {
					PlugWifi.setTextColor(getResources().getColor(R.color.colorTextWhiteDim));
				}
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);
				ret = 0;
			} else {
				// A current-SSID text containing "CHECKING" shows "connecting" instead of the
				// SSID.
				if (Utils.getCSSID(mContext).indexOf("CHECKING") >= 0) {
					PlugWifi.setText(getString(R.string.connecting));
				} else {
					PlugWifi.setText(getString(R.string.C_SSID) + " " + Utils.getCSSID(mContext));
				}

				PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
				if (IsWhiteControlBack) {
					PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
				} else {
					PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
				}

				if (g_ControlAction) {
					if (g_ControlActionCnt > MAX_LOCALCONNECTION_RETRY) {
						showRetMSGSB(getString(R.string.FAIL_SSID));
						g_ControlActionCnt = 0;
					} else {
						g_ControlActionCnt++;
					}
				}
				ret = -1;
			}
		} else if (Utils.TYPE_MOBILE == CONNECTION_TYPE) {
			PlugWifi.setText(getString(R.string.C_MobileData));
			PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
			if (IsWhiteControlBack) {
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
			} else {
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
			}

			if (g_ControlAction) {
				if (g_ControlActionCnt > MAX_LOCALCONNECTION_RETRY) {
					showRetMSGSB(getString(R.string.FAIL_SSID));
					g_ControlActionCnt = 0;
				} else {
					g_ControlActionCnt++;
				}
			}
			ret = -2;
		} else {

			PlugWifi.setText(getString(R.string.C_NoNetwork));
			PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
			if (IsWhiteControlBack) {
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
			} else {
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
			}

			if (g_ControlAction) {
				if (g_ControlActionCnt > MAX_LOCALCONNECTION_RETRY) {
					showRetMSGSB(getString(R.string.FAIL_SSID));
					g_ControlActionCnt = 0;
				} else {
					g_ControlActionCnt++;
				}
			}
			ret = -3;
		}

		return ret;
	}

	/**
	 * When the network check fails, g_checktime drops to 0 so that TimeTask polls again on its
	 * next tick. On success, g_checktime stays 1 until the reply handler runs, which keeps the
	 * poller quiet while a send is in flight.
	 */
	private void Localsend(String Msg, int iback) {

		int ret = CheckNetworkState();

		if (ret != 0) {
			g_checktime = 0;
		} else {
			g_checktime = 1;
			if (IsWhiteControlBack) {
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_18dp);
			} else {
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_white_18dp);
			}

			LocalModeSendSocketTask tt = new LocalModeSendSocketTask();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Msg);
			} else {
				tt.execute(Msg);
			}
		}
	}

	/**
	 * Broadcasts one command and waits for one reply, trying up to three times. It always reports
	 * exactly once through publishProgress(99), and onProgressUpdate on the UI thread does all the
	 * parsing and drawing.
	 */
	private class LocalModeSendSocketTask extends
			AsyncTask<String, Integer, Integer> {
		private String LMsg;
		private String sMSG;
		private int iStatusChk;

		@Override
		@SuppressLint("SimpleDateFormat")
		protected Integer doInBackground(String... msg) {

			int ret = 0;
			sMSG = msg[0];

			// LMsg stays "ERROR" until an attempt receives a reply. sMSG starts as the command and
			// is replaced by the reply text.
			LMsg = "ERROR";
			// Each attempt can wait up to 10 seconds for a reply, so three failed attempts can
			// take about 30 seconds.
			for (int i = 0; i < 3; i++) {
				ret = SendSocket(sMSG);
				if (ret == 1) {
					break;
				}
			}

			publishProgress(99);

			return ret;
		}

		protected Integer SendSocket(String pMSG) {
			int ret = 1;
			DatagramSocket socket = null;
			try {
				InetAddress serverAddr = getBroadcastAddress();
				socket = new DatagramSocket();
				byte[] tempArr = new byte[1024];
				
				// Both poll commands, STATUS and STATU0, contain "STATU". A failed poll therefore
				// leaves the label as it is, while a failed button command resets it to
				// "connecting".
				if (pMSG.contains("STATU")) {
					iStatusChk = 1;
				} else {
					iStatusChk = 0;
				}

				long now = System.currentTimeMillis();
				Date date = new Date(now);
				// The timestamp is 19 characters, taken in the device's saved zone.
				// TimeZone.getTimeZone returns GMT for an ID it does not recognise.
				SimpleDateFormat sdfNow = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				TimeZone tz = TimeZone.getTimeZone(g_sTimez);
				sdfNow.setTimeZone(tz);

				String strNow = sdfNow.format(date);

				for (int i = 0; i < tempArr.length; i++) {
					tempArr[i] = 0x00;
				}

				// packet header, ending in ASCII "TIME"
				tempArr[0] = 0x1b;
				tempArr[1] = (byte) 0xf2;
				tempArr[2] = 0x00;
				tempArr[3] = 0x00;
				tempArr[4] = 0x54;
				tempArr[5] = 0x49;
				tempArr[6] = 0x4d;
				tempArr[7] = 0x45;

				String strCMSG = pMSG.trim();
				String strPW = g_device_q.trim();

				// The payload is the 19-character timestamp, then the command padded to 32
				// characters, then g_device_q padded to 63. With short fields this is 114
				// characters, so the datagram is 122 bytes with the 8-byte header.
				String strSendData = strNow + Pad(strCMSG, 32 - strCMSG.length()) + Pad(strPW, 63 - strPW.length());
				System.arraycopy(strSendData.getBytes(), 0, tempArr, 8, strSendData.length());

				// Sent to the subnet broadcast address, so any listener on port 7150 can answer.
				DatagramPacket packet = new DatagramPacket(tempArr, strSendData.length() + 8, serverAddr, SERVERPORT);
				socket.setSoTimeout(10000);
				socket.send(packet);

				for (int i = 0; i < tempArr.length; i++) {
					tempArr[i] = 0x00;
				}
				// receive reuses the packet, whose length field was set to the sent size. A longer
				// reply is cut to that size, and getLength then gives the received byte count.
				socket.receive(packet);
				tempArr = packet.getData();

				sMSG = new String(tempArr, 0, packet.getLength());
				LMsg = "OK";
			} catch (SocketException e) {
				ret = 0;
				e.printStackTrace();
			} catch (Exception e) {
				ret = 0;
				e.printStackTrace();
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
			return ret;
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// Setting g_checktime back to 0 lets TimeTask queue its next poll whatever the
			// outcome.
			g_checktime = 0;
			PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);

			controlProgress.setIndeterminate(false);

			if (LMsg.indexOf("ERROR") >= 0) {
				// The 300 ms sleep runs on the UI thread before the failure is shown.
				SystemClock.sleep(300);
				if (iStatusChk == 0) {
					PlugLoading.setText(getString(R.string.connecting));
					controlProgress.setIndeterminate(true);
				}

				if (g_ControlAction) {
					if (g_ControlActionCnt > MAX_LOCALCONNECTION_RETRY) {
						showRetMSGSB(getString(R.string.ErrorSend));
						g_ControlActionCnt = 0;
					} else {
						g_ControlActionCnt++;
					}
				}
			} else if (LMsg.indexOf("OK") >= 0) {
				PlugLoading.setText("");
				g_ControlAction = false;
				g_ControlActionCnt = 0;

				// A reply containing "RET" that splits on "=" into exactly four parts is read as
				// status=x=version=time. Part 2 gives the firmware version and part 3 gives the
				// device time.
				if (sMSG.contains("RET")) {
					String[] array = sMSG.split("=");
					if (array.length == 4) {
						sPlugVersion = array[2].trim();
						PlugVersion.setText(getString(R.string.C_Firmware)
								+ sPlugVersion);

						// When VserionCheck returns 1 for the device version against the app's
						// FWVersion, the upgrade notice is shown once, and announceDone then
						// blocks repeats.
						if (Utils.VserionCheck(sPlugVersion, FWVersion) == 1) {
							if (announceDone) {
									showRetMSGSB(getString(R.string.dlgeditDeviceUpgradeNeed) + " V" + FWVersion);
								announceDone = false;
							}
						}

						if (g_iMe == 1) {
							TextTime.setText(getString(R.string.TimeZoneTitle) + " " + g_sTimez.trim() + "\r\n" + getString(R.string.C_Time) + " " + array[3]);
						} else {
							TextTime.setText(getString(R.string.C_PlugTime) + " " + array[3]);
						}
					}
				}

				// The checks run in order, and FAILPW wins over any state code. In the state codes
				// the first digit is mood and the second is plug: RET=01 means plug on and mood
				// off.
				if (sMSG.contains("FAILPW")) {
					AlertDialogError(getString(R.string.ErrorControlTitle),
							getString(R.string.deviceOther), "");
					PlugLoading.setText(getString(R.string.ErrorControl));
				} else if (sMSG.contains("RET=00")) {
					plugStatus = 0;
					moodStatus = 0;

					btnPlug.setBackgroundResource(R.drawable.circle_icon_power_off);
					PlugBtnPower.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
					btnMood.setBackgroundResource(R.drawable.circle_icon_mood_off);
					PlugBtnMood.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));

					controlProgress.setIndeterminate(false);
					if (BtnSelected == 0) {
						setProgressAnimate(controlProgress, 0);
						if (IsWhiteControlBack) {
							PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
						} else {
							PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
						}
						PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff));
					} else {
						setProgressAnimate(controlProgress, 0);
						if (IsWhiteControlBack) {
							PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
						} else {
							PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
						}
						PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff));
					}
				} else if (sMSG.contains("RET=01")) {
					plugStatus = 1;
					moodStatus = 0;

					btnPlug.setBackgroundResource(R.drawable.circle_icon_power_on);
					PlugBtnPower.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
					btnMood.setBackgroundResource(R.drawable.circle_icon_mood_off);
					PlugBtnMood.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
					controlProgress.setIndeterminate(false);
					if (BtnSelected == 0) {
						setProgressAnimate(controlProgress, 100);
						if (IsWhiteControlBack) {
							PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
						} else {
							PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
						}
						PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn));
					} else {
						setProgressAnimate(controlProgress, 0);
						if (IsWhiteControlBack) {
							PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
						} else {
							PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
						}
						PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff));
					}
				} else if (sMSG.contains("RET=10")) {
					plugStatus = 0;
					moodStatus = 1;

					btnPlug.setBackgroundResource(R.drawable.circle_icon_power_off);
					PlugBtnPower.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
					btnMood.setBackgroundResource(R.drawable.circle_icon_mood_on);
					PlugBtnMood.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
					controlProgress.setIndeterminate(false);
					if (BtnSelected == 0) {
						setProgressAnimate(controlProgress, 0);
						if (IsWhiteControlBack) {
							PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
						} else {
							PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
						}

						PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff));
					} else {
						setProgressAnimate(controlProgress, 100);
						if (IsWhiteControlBack) {
							PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
						} else {
							PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
						}
						PlugLoading.setText(getString(R.string.PlugBtnMood)
								+ " " + getString(R.string.PlugSwitchOn));
					}
				} else if (sMSG.contains("RET=11")) {
					plugStatus = 1;
					moodStatus = 1;

					btnPlug.setBackgroundResource(R.drawable.circle_icon_power_on);
					PlugBtnPower.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
					btnMood.setBackgroundResource(R.drawable.circle_icon_mood_on);
					PlugBtnMood.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
					if (BtnSelected == 0) {
						setProgressAnimate(controlProgress, 100);
						if (IsWhiteControlBack) {
							PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
						} else {
							PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
						}
						PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn));
					} else {
						setProgressAnimate(controlProgress, 100);
						if (IsWhiteControlBack) {
							PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
						} else {
							PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
						}
						PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOn));
					}
				} else if (sMSG.contains("VER")) {
					PlugLoading.setText(sMSG);
				} else if (sMSG.contains("USTART")) {
				} else {
					btnPlug.setBackgroundResource(R.drawable.circle_icon_power_off);
					btnMood.setBackgroundResource(R.drawable.circle_icon_mood_off);
				}
			}
		}
	}

	/**
	 * The single consumer of the send queue. It takes one item at a time after a 100 ms pause and
	 * posts it to the UI thread, because Localsend touches views. A posted send is dropped if the
	 * activity stopped in the meantime.
	 */
	public class ThreadCheckQ extends Thread {
		protected BlockingQueue<QItem> queue = null;

		public ThreadCheckQ(BlockingQueue<QItem> queue) {
			this.queue = queue;
		}

		@Override
		public void run() {

			while (runCheckThread == 1) {
				try {
					Thread.sleep(100);
					// Each Runnable keeps the item taken for it.
					final QItem msg = queue.take();

					runOnUiThread(new Runnable() {
						public void run() {
							if (runCheckThread == 1) {
								Localsend(msg.Msg, msg.sType);
							}
						}
					});
				} catch (InterruptedException e) {
					// Interrupted by onStop, also in take(): this thread ends.
					return;
				}
			}
		}

		/**
		 * Blocks the caller while the capacity-1 queue already holds an item. It throws
		 * InterruptedException if the caller is interrupted while waiting.
		 */
		public void Put(QItem msg) throws InterruptedException {
			queue.put(msg);
		}

	}

}
