/*
 * Shows and controls one remote device with two on/off states, power and mood, by exchanging text
 * commands over MQTT. Button taps and a 5-second status poller put command strings into a one-slot
 * queue. A consumer thread passes each string to MQTTsend on the UI thread. MQTTsend checks the
 * network, connects if needed and starts a background task. That task publishes to the device's
 * destination topic and waits for the reply on the topic named by mac. The reply sets plugStatus
 * and moodStatus and redraws the screen. onResume builds the connection and starts both threads,
 * and onStop clears the shared run flag and interrupts them; the menu and schedule button open
 * other screens once a network is present.
 */
package com.alvirex.miotstorylink;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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

import java.net.URISyntaxException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

/**
 * Implements View.OnClickListener so the power, mood and schedule buttons and the centre progress
 * image all share the one onClick below.
 */
public class MqttPlugUI extends AppCompatActivity implements View.OnClickListener{

	OptionSelectDialog OptionSelectDialog;
	
	/**
	 * Compared with the firmware version parsed from a reply; the upgrade notice appears when
	 * Utils.VserionCheck returns 1 for the pair.
	 */
	private final String FWVersion=Utils.SPLUG_VERSION;
	private final String TAG = "MQTTClient";	  
	  
	TextView PlugWifi;
	
	/**
	 * Built by initMQTT but not connected there; connect() opens it on first use. All send tasks
	 * share it inside a lock on this activity.
	 */
	BlockingConnection connection=null;
	MQTT mqtt = null;
	
	Button btnPlug;
	TextView PlugBtnPower;
	ImageView PlugMainBtn;
	ImageView PlugMainProgBtn;
	
	Button btnMood;
	TextView PlugBtnMood;
	
	TextView PlugLoading;
	
	Button btnschedule;
	TextView PlugBtnSchedule;
	
	TextView PlugOpmode;
	 
	ImageView PlugNetworkIcon;
	
	TextView PlugVersion;
	ProgressBar controlProgress;
	static WifiManager wifi;

	TextView TextTime;
	
	static Context mContext;
	
	/**
	 * Stays 0 until the first sendTask starts the extra poller T2. Nothing in this class sets it
	 * back, so T2 is started once per activity instance.
	 */
	int check_progressDialog = 0;
	
	/**
	 * 0 means the power state is selected and 1 means the mood state. It decides what the centre
	 * image and progress show after a reply, and which command a tap on the centre image sends.
	 */
	int BtnSelected = 0;
	
	String sAddress = null;
	String sUserName = null;
	String sPassword = null;
	String sDestination = null;
	
	String sPlugVersion = null;
	/**
	 * Gate for the pollers. 0 lets the next 5 s round queue a STATUS request. It is set to 1 when
	 * a request is queued or a send starts. It goes back to 0 when the network check or connect
	 * fails, or when a send task reports its result.
	 */
	int g_checktime= 0;
	private String g_LSSID_pui;
	/**
	 * True while a command or the first status request awaits a reply. Only then do network,
	 * connect or send failures raise g_ControlActionCnt, and a successful reply clears both.
	 */
	boolean g_ControlAction=false;
	int g_ControlActionCnt=0;
	/**
	 * ConnectTask reports a connection error if it reads 0 here after its 8 s wait; onCreate,
	 * onResume and initMQTT all reset it to 0.
	 */
	private Integer g_ConnectCheck;
	
	
	String g_sno;
	String g_device_name;
	/**
	 * Becomes sDestination in onResume, the topic every command is published to.
	 */
	String g_device_q;
	String g_device_ssid;
	String g_device_local;
	String sCWiFiSSID;

	/**
	 * Parsed from the "iMe" extra. Only the value 1 enables the schedule button, the four device
	 * menu screens and the time-zone line of the time display.
	 */
	int g_iMe;

	/**
	 * True from onCreate and cleared once the upgrade notice has been shown, so the notice appears
	 * at most once per activity instance.
	 */
	private Boolean announceDone;	
	/**
	 * Preference "whitecontrolback" (default false) picks layout plug_ui3 and the black icon set;
	 * otherwise plug_ui2 and the white icons are used.
	 */
	private Boolean IsWhiteControlBack;	
	/**
	 * Preference "immecontrol" (default true). When true, the first tap on the power or mood
	 * button already sends the toggle command. When false, the first tap only selects that state
	 * and a second tap sends.
	 */
	private Boolean IsImmeControl;	
	
	/**
	 * Shared between the handler that builds it and CallMQTTUITaskPUI, which reads it in the
	 * background. It must be fully filled before the task is started.
	 */
	private Intent g_iPui;	
	private CoordinatorLayout coordinatorPlugUI;
	
    
	TimeTask T2;
	TimeTask timetask;
	
	AlertDialog WaitProgDialog;
	public static final int REQUEST_CODE = 998;	
	
	boolean needReconnect;
	/**
	 * With the counter starting at 0, four failures raise it to 4, and the fifth failure, where 4
	 * > 3, shows the "check internet" snackbar and resets it to 0.
	 */
	public static int MAX_CONNECTION_RETRY = 3;
	
	/**
	 * Java time-zone ID used to stamp status requests. It is read from the timeiot table in
	 * onResume and falls back to Asia/Seoul when empty.
	 */
	String g_sTimez; 
	
	/**
	 * Each is 0 or 1 as set by the last RET reply. A tap sends the opposite command: RELAON when
	 * plugStatus is 0, RELAOF otherwise, and likewise MOODON or MOODOF.
	 */
	int plugStatus;
	int moodStatus;
	
	ConnectTask connecttask;
	 
    /**
     * Set from Utils.strMAC in onResume. It is appended to every command, names the topic replies
     * are read from, and prefixes the MQTT client id.
     */
    public String mac; 
    
    Button device_time;      
    Button device_edit;
    Button deleteDevice;
    Button device_back;
    
    TextView textViewTI;
    TextView btnTimerName;
    Button btnTimer;
    
	/**
	 * One queued command. Msg is the full text to publish. sType is 0 for taps and 1 for status
	 * polls in this class.
	 */
	public class QItem
	{
		String Msg;
		int sType;
	}
	 	
	
	
	/**
	 * Opened again on every onResume to read or create this device's timeiot row.
	 */
	DatabaseHelper mdbh;

	/**
	 * Consumer for SendQ. It takes one queued item at a time and hands it to MQTTsend on the UI
	 * thread. The loop ends when onStop interrupts the thread.
	 */
	public class ThreadCheckQ extends Thread 
    {
		protected BlockingQueue<QItem> queue = null;
		
      	public ThreadCheckQ(BlockingQueue<QItem> queue) 
		{
      		this.queue = queue;
		}

      	
      	
        public void run() 
        {
        	while(runCheckThread==1)
    		{
            	try 
            	{
            		// The pause before each take spaces hand-offs, so about ten Runnables a second
            		// at most reach the UI thread.
            		Thread.sleep(100);
            		
            		// take() blocks until an item arrives or onStop interrupts it.
            		final QItem msg = queue.take();
            		
            	    // Each Runnable keeps the item taken for it, so an item taken before the UI
            	    // thread ran the last Runnable is not lost.
            	    runOnUiThread(new Runnable() 
                    {
                      	
                            @Override
                            public void run() {
                            	// Checked again because the Runnable can run after onStop has
                            	// cleared the flag; a late item is then dropped.
                            	if(runCheckThread==1)
            			    	{
            			    		MQTTsend(msg.Msg,msg.sType);
            			    	}
 
                            }
                    });
							
	              	
            	} catch (InterruptedException e) {
					// Interrupted by onStop: this thread ends.
					return;
				} 
    		}	 
        }
 

        
		/**
		 * With a one-slot queue, put waits while an earlier item is still queued. A caller on the
		 * UI thread waits until the consumer takes it, which is usually within about 100 ms.
		 */
		public void Put(QItem msg) throws InterruptedException 
    	{
    		queue.put(msg);
    	}
    } 

	/**
	 * Created in onResume with capacity 1, so at most one command waits while another is being
	 * handed to MQTTsend.
	 */
	BlockingQueue<QItem> SendQ;
	ThreadCheckQ T1; 
	
	
	
	/**
	 * Status poller. Every 5 s, if g_checktime is 0, it claims the gate and queues one STATUS
	 * request. That request's send task reopens the gate, so a new request is queued only after
	 * the last one has finished or failed early.
	 */
	public class TimeTask extends Thread
    {
        /**
         * Does nothing; the poller runs through Thread.start.
         */
        public void execute()
        {
        	
        }
        
        public void run()
    	{
        	while(runCheckThread==1)
    		{
        	try {
				Thread.sleep(5000);

				if(g_checktime==0)
        		{
        			g_checktime=1;
        			QItem Q=new QItem();
        					
        			// Both branches build the same text, STATUS followed by mac, whatever g_iMe
        			// is.
        			if(g_iMe==1)
        			{
        				Q.Msg="STATUS"+mac;
        				
        			}
        			else
        			{
        				Q.Msg="STATUS"+mac;
        			}
  				    // Type 1 marks a poll rather than a user command.
  				    Q.sType=1;
        			if(runCheckThread==1)
			    	{

                         // Put can wait here while the slot is full; an interrupt from onStop
                         // during that wait also ends this thread through the catch below.
                         T1.Put(Q);
     

			    	}
        			// The extra 2 s after queuing means the next check comes at least 7 s after
        			// this one.
        			Thread.sleep(2000);
        		}

			} catch (InterruptedException e) {
				// Interrupted by onStop: this poller ends.
				return;
			}  
        	
        	
    	} 
    }
    }
    
    
	/**
	 * Static, so it is shared by every instance of this activity. onResume sets it to 1 and onStop
	 * and onDestroy set it to 0. The threads, UI Runnables and message helpers all stop acting
	 * when it is 0.
	 */
	static int runCheckThread = 1; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keeps the screen on while the control screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		overridePendingTransition(R.anim.start_enter,R.anim.start_exit);		
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        IsWhiteControlBack =sharedPref.getBoolean("whitecontrolback", false);
        IsImmeControl =sharedPref.getBoolean("immecontrol", true);
		 if(IsWhiteControlBack)
		 {
			 setContentView(R.layout.plug_ui3); 
		 }
		 else
		 {
		 	setContentView(R.layout.plug_ui2);
		 }
		mContext=this; 
		coordinatorPlugUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutPlugUI);		
		wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

		Intent i = getIntent();
		g_sno = i.getStringExtra("sno");
		g_device_name = i.getStringExtra("device_name");
		g_device_q = i.getStringExtra("device_q");
		g_device_local= i.getStringExtra("device_local");
		g_device_ssid= i.getStringExtra("device_ssid");
		sCWiFiSSID= i.getStringExtra("sCWiFiSSID");
		String sMe = i.getStringExtra("iMe");					
		// The "iMe" extra must be a decimal integer string. Integer.valueOf throws on null or
		// other text, and onCreate then fails.
		g_iMe = Integer.valueOf(sMe);
		
        g_LSSID_pui =  g_device_ssid;
		
		
		// Forced to "0" whatever the intent carried, so every screen opened from here gets "0" as
		// device_local.
		g_device_local= "0";
		
		announceDone = true;		
		
		
		setTitle(g_device_name);

		
		PlugWifi= (TextView) findViewById (R.id.PlugTitle); 
		PlugOpmode= (TextView) findViewById (R.id.PlugOperation); 
		PlugOpmode.setText( getString(R.string.csLabel_onlineMode)  ); 
		
		PlugBtnPower= (TextView) findViewById (R.id.btnPlugName); 
		PlugBtnMood= (TextView) findViewById (R.id.btnMoodName); 
		PlugBtnSchedule = (TextView) findViewById (R.id.btnScheduleName); 		
		
		
		PlugBtnPower.setText(getString(R.string.PlugBtnPower));
		PlugBtnMood.setText(getString(R.string.PlugBtnMood));		
		PlugBtnSchedule.setText(getString(R.string.PlugBtnSchedule));
		
		
		controlProgress = (ProgressBar) findViewById(R.id.plugProgress2);
		controlProgress.setIndeterminate(true);
		
		PlugMainBtn = (ImageView) findViewById (R.id.plugCenterBtn); 
		PlugMainProgBtn = (ImageView) findViewById (R.id.plugProgressDash); 
 		PlugMainProgBtn.setOnClickListener(this);		
		PlugNetworkIcon = (ImageView) findViewById (R.id.PlugNetworkIcon); 		
    	
    	PlugLoading= (TextView) findViewById (R.id.PlugLoading); 
    	
        g_ConnectCheck=0;        
        
        btnPlug = (Button) findViewById(R.id.btnPlug);
        btnPlug.setOnClickListener(this);
        
        btnMood = (Button) findViewById(R.id.btnMood);
        btnMood.setOnClickListener(this);
        
        
        btnschedule = (Button) findViewById(R.id.btnschedule);
        btnschedule.setOnClickListener(this);

        
        // Without g_iMe equal to 1, the schedule button and its label are dimmed and disabled.
        if(g_iMe!=1) {
			btnschedule.setEnabled(false);
			btnschedule.getBackground().setAlpha(64);

			PlugBtnSchedule.setEnabled(false);
			PlugBtnSchedule.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
		}
        
    	PlugVersion= (TextView) findViewById (R.id.PlugVersion); 
    	
    	
    	
	    TextTime= (TextView) findViewById (R.id.TextTime);
	    
         

	    // The wait dialog is built once here and is not cancelable. CallMQTTUITaskPUI shows it
	    // while it waits for a network and dismisses it afterwards.
	    ScrollView progressDialogSV = (ScrollView) ((LayoutInflater) getSystemService(
	    		Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_progressdialog, null);
	    
	              
		AlertDialog.Builder LocalprogDialogBuilder = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog);		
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
		
	    // Each of the four device entries fills g_iPui with the same extras for its screen. It
	    // then runs CallMQTTUITaskPUI, which opens that screen once a network is present. Without
	    // g_iMe equal to 1, a snackbar is shown instead.
	    switch (item.getItemId()) {
        case R.id.action_device_timerepeat:
	    	
            g_iPui = new Intent(mContext, TimeR.class);             
            if(g_iMe==1)
            {
                g_iPui.putExtra("sno", g_sno); 
                g_iPui.putExtra("iMe", String.valueOf(g_iMe)); 
                g_iPui.putExtra("device_name", g_device_name); 
                g_iPui.putExtra("device_ssid", g_device_ssid); 
                g_iPui.putExtra("device_local", g_device_local); 
                g_iPui.putExtra("device_q", g_device_q); 
                g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID); 
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 and up, the thread-pool executor lets this task run beside any
                    // send task instead of queuing behind it.
                    new CallMQTTUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new CallMQTTUITaskPUI().execute();
                }
            }
            else
            {
                showRetMSGSBn(getString(R.string.deviceMEError));
            }
	    	
	    	return true;	
	    	
        case R.id.action_device_timeconunt:
	    	
            g_iPui = new Intent(mContext, TimeT.class);             
            if(g_iMe==1)
            {
                g_iPui.putExtra("sno", g_sno); 
                g_iPui.putExtra("iMe", String.valueOf(g_iMe)); 
                g_iPui.putExtra("device_name", g_device_name); 
                g_iPui.putExtra("device_ssid", g_device_ssid); 
                g_iPui.putExtra("device_local", g_device_local); 
                g_iPui.putExtra("device_q", g_device_q); 
                g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    new CallMQTTUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new CallMQTTUITaskPUI().execute();
                }
            }
            else
            {
                showRetMSGSBn(getString(R.string.deviceMEError));
            }
	    	
	    	return true;	
	    	
			        
        case R.id.action_device_timezone:
	    	
            g_iPui = new Intent(mContext, TimeZ.class);             
            if(g_iMe==1)
            {
                g_iPui.putExtra("sno", g_sno); 
                g_iPui.putExtra("iMe", String.valueOf(g_iMe)); 
                g_iPui.putExtra("device_name", g_device_name); 
                g_iPui.putExtra("device_ssid", g_device_ssid); 
                g_iPui.putExtra("device_local", g_device_local); 
                g_iPui.putExtra("device_q", g_device_q); 
                g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    new CallMQTTUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new CallMQTTUITaskPUI().execute();
                }
            }
            else
            {
                showRetMSGSBn(getString(R.string.deviceMEError));
            }
	    	
	    	return true;
	    	
        case R.id.action_device_update:
	    	
            g_iPui = new Intent(mContext, PlugFWUpdate.class); 
			
        	
        	if(g_iMe==1)
    		{
            	g_iPui.putExtra("sno", g_sno);
            	g_iPui.putExtra("iMe", String.valueOf(g_iMe));
            	g_iPui.putExtra("device_name", g_device_name);
            	g_iPui.putExtra("device_ssid", g_device_ssid);
            	g_iPui.putExtra("device_local", g_device_local);
            	g_iPui.putExtra("device_q", g_device_q);
    		
                //For local WiFi SSID
                g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
	    
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					new CallMQTTUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CallMQTTUITaskPUI().execute();
				}
    		}
    		else
    		{
    		
    			showRetMSGSBn(getString(R.string.deviceMEError));
    		}
        	
        	return true;


	    case android.R.id.home:

            // The home arrow closes the screen through the overridden finish, which also plays the
            // exit animation.
            finish();
	        return true;

	    default:
	        return super.onOptionsItemSelected(item);
	    }
    }
	
	
	

	@Override
	public void onClick(View v) {
    	// A fresh item per click; it is queued only on the branches that send a command.
    	QItem Q;
        Q = new QItem();
	    
	    if(v==btnPlug)
	    {
	    	
	    	// Before any send, the centre first shows the power state as last reported: progress 0
	    	// with the dim icon when off, 100 with the blue icon when on.
	    	if(plugStatus==0)
	    	{
	    		
	    		controlProgress.setProgress(0);
	    		
	    		if(IsWhiteControlBack)
	    		{
	    			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
	 			}
	    		else
	    		{
	    			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
	    		}
	    		
	    		
	    		
	    		PlugLoading.setText( getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff));
	    	}
	    	else
	    	{
	    		
	    		controlProgress.setProgress(100);
	    		
	    		if(IsWhiteControlBack)
	    		{
	    			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
	   			}
	    		else
	    		{
	    			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
	    		}
	    		
	    		
	    		PlugLoading.setText(  getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn)  );
	    	}
	    	
	    	
	    	// Example with immediate control off: power selected (BtnSelected 0) and plugStatus 1
	    	// means the tap sends RELAOF. With mood selected, the first tap only switches the view
	    	// to power.
	    	if(IsImmeControl||(BtnSelected==0))
	    	{
	    	
		    	controlProgress.setIndeterminate(true);
		    	PlugLoading.setText(getString(R.string.Control));
			    	if(plugStatus==0)
			    	{
			    		try {
			    			
			    			// Starts a new failure count for this command so the retry snackbar
			    			// counts only its own failures.
			    			g_ControlAction=true;
			    			g_ControlActionCnt=0;
						    Q.Msg="RELAON"+mac;
						    Q.sType=0;
	                      
	                        T1.Put(Q);
			    		    
			    		
			    		} catch (InterruptedException e) {
							e.printStackTrace();
						}     			
			    		
			    	}
			    	else
			    	{
			    		try {
			    			
			    			g_ControlAction=true;
			    			g_ControlActionCnt=0;
						    Q.Msg="RELAOF"+mac;
						    Q.sType=0;
	                      
	                        T1.Put(Q);
			    			
			    		} catch (InterruptedException e) {
							e.printStackTrace();
						} 	
			    		
			    	}
	    	}
	    	// Power becomes the selected state, whether or not a command was sent.
	    	BtnSelected=0;
	    }
	    else if(v==btnMood)
	    {
	    	
	    	// Same preview as for power, using the mood state and the highlight icons.
	    	if(moodStatus==0)
	    	{
	    		controlProgress.setProgress(0);
	    		if(IsWhiteControlBack)
	    		{
	    			PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
	 			}
	    		else
	    		{
	    			PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
	    		}
	    		
	    		PlugLoading.setText( getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff) );
	    	}
	    	else
	    	{
	    		controlProgress.setProgress(100);
	    		if(IsWhiteControlBack)
	    		{
	    			PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
	   			}
	    		else
	    		{
	    			PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
	    		}
	    		
	    		PlugLoading.setText( getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOn) );
	    	}
	    	
	    	
	    	
	    	// Sends only with immediate control on or when mood was already selected, as for the
	    	// power button.
	    	if(IsImmeControl||(BtnSelected==1))
	    	{
	    	
		    	controlProgress.setIndeterminate(true);
		    	PlugLoading.setText(getString(R.string.Control));

			    	if(moodStatus==0)
			    	{
			    		try {
			    			
			    			g_ControlAction=true;
			    			g_ControlActionCnt=0;
						    Q.Msg="MOODON"+mac;
						    Q.sType=0;
	                      
	                        T1.Put(Q);
			    			
			    		} catch (InterruptedException e) {
							e.printStackTrace();
						}     			
			    		
			    		
			    	}
			    	else
			    	{
			    		try {
			    			
			    			g_ControlAction=true;
			    			g_ControlActionCnt=0;
						    Q.Msg="MOODOF"+mac;
						    Q.sType=0;
	                      
	                        T1.Put(Q);
			    			
			    		} catch (InterruptedException e) {
							e.printStackTrace();
						} 	
			    		
			    	}

	    	}
	    	
	    	BtnSelected=1;
	    }
	    else if(v==PlugMainProgBtn)
	    {
	    		
			    // The centre image always sends the toggle for the selected state, whatever the
			    // immediate-control setting.
			    controlProgress.setIndeterminate(true);
	    	
	        if(BtnSelected == 0)
	        {
		    	PlugLoading.setText(getString(R.string.Control));
		    	if(plugStatus==0)
		    	{
		    		try {
		    			
		    			g_ControlAction=true;
		    			g_ControlActionCnt=0;
					    Q.Msg="RELAON"+mac;
					    Q.sType=0;
                      
                        T1.Put(Q);
		    			
		    		} catch (InterruptedException e) {
						e.printStackTrace();
					} 			    		

		    	}
		    	else
		    	{
		    		try {
		    			
		    			g_ControlAction=true;
		    			g_ControlActionCnt=0;
					    Q.Msg="RELAOF"+mac;
					    Q.sType=0;
                      
                        T1.Put(Q);
		    			
		    		} catch (InterruptedException e) {
						e.printStackTrace();
					} 	
		    		
		    	} 
	        }	
	        else
	        {
		    	PlugLoading.setText(getString(R.string.Control));
		    	if(moodStatus==0)
		    	{
		    		try {
		    			
		    			g_ControlAction=true;
		    			g_ControlActionCnt=0;
					    Q.Msg="MOODON"+mac;
					    Q.sType=0;
                      
                        T1.Put(Q);
		    			
		    		} catch (InterruptedException e) {
						e.printStackTrace();
					}     			
		    		
		    		
		    	}
		    	else
		    	{
		    		try {
		    			
		    			g_ControlAction=true;
		    			g_ControlActionCnt=0;
					    Q.Msg="MOODOF"+mac;
					    Q.sType=0;
                      
                        T1.Put(Q);
		    			
		    		} catch (InterruptedException e) {
						e.printStackTrace();
					} 	
		    		
		    	}
	        }		    	
	    }
	    else if(v==btnschedule)
	    {
				
				// Opens the schedule screen through the same network-waiting task as the menu
				// entries.
				g_iPui = new Intent(mContext, TimeS.class);    			

    			if(g_iMe==1)
    			{
                    g_iPui.putExtra("sno", g_sno); 
                    g_iPui.putExtra("iMe", String.valueOf(g_iMe)); 
                    g_iPui.putExtra("device_name", g_device_name); 
                    g_iPui.putExtra("device_ssid", g_device_ssid); 
                    g_iPui.putExtra("device_local", g_device_local); 
                    g_iPui.putExtra("device_q", g_device_q); 
                    g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);   
           			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
           	            new CallMQTTUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        	        } else {
        	            new CallMQTTUITaskPUI().execute();
        	        }
    			} 
    			else
    			{
        		
    				showRetMSGSBn(getString(R.string.deviceMEError));
    			}   	
    	}
	}
	
    @Override 
    protected void onStart() { 
        super.onStart(); 
   		
   		
    } 

	@Override
    public void finish() 
    {
        super.finish();
        
        // Called after super.finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.end_enter,R.anim.end_exit);     
    }    

	
   
	/**
	 * Waits for any network before opening the screen prepared in g_iPui. It reports to the UI
	 * through progress codes: 2 shows the wait dialog, 1 dismisses it and shows the error dialog,
	 * and any other code only dismisses it.
	 */
	private class CallMQTTUITaskPUI extends AsyncTask<String,Integer,Integer>
    {
        private String LogTitle;
  	    private String LogMsg;
  	    private String LogMsg2;
  	    

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
           
            if(values[0]==1)
            {
            	WaitProgDialog.dismiss();
            	AlertDialogError(LogTitle,LogMsg,LogMsg2);
            }
            else if(values[0]==2)
            {
            	WaitProgDialog.show();
            }
            else
            {
            	WaitProgDialog.dismiss();
            }
        }

		@Override
		protected Integer doInBackground(String... arg0) {
            LogTitle = "";
            LogMsg = "";
            LogMsg2 = "";	

			
            // Sets device_local to "0" again on the shared intent just before it is used.
            g_iPui.putExtra("device_local", "0");  			
            		
   	
            int iRcheck = 0;
  			int rNetwork;
  			
	  			// wait for a network before opening the next screen
	  			while(true)
	   			{
	  				rNetwork= Utils.getConnectivityStatus(mContext);
	  				if(Utils.TYPE_NOT_CONNECTED!=rNetwork)
	  				{
	  					// Starts the prepared screen from the background thread with request code
	  					// 998, then dismisses the wait dialog through code 99.
	  					startActivityForResult(g_iPui, REQUEST_CODE);
	  					publishProgress(99);
	  					return 0;
	  				}
	  				iRcheck++;
	  				if(iRcheck>5)
	  				{		  
	  					break;
	  				}
	  				publishProgress(2);
	  				try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
	   			}  
  			
  		    
  			  			
			// No network found: the error dialog's confirm button closes this screen as well.
			LogTitle = getString(R.string.SocketErrorTitle);
		    LogMsg = getString(R.string.SocketError3);
		    LogMsg2 = getString(R.string.SocketError3_2);
		    publishProgress(1);
  			return 0;
		}
    	
    }

    
	
	@Override
	protected void onResume() {
		super.onResume();
		mdbh = new DatabaseHelper(mContext);
       
		// Single quotes in the serial number are doubled before it is placed in the SQL literal,
		// so a serial such as O'x is matched as 'O''x'.
		String query = "SELECT * FROM timeiot where main_id ='"+String.valueOf(g_sno).replace("'", "''")+"'";
		
		g_sTimez="";
		Cursor c1 = mdbh.selectQuery(query);
		// First visit for this serial: a row with an empty stime is inserted and g_sTimez stays
		// empty.
		if (c1 != null && c1.getCount() != 0) {
		    if (c1.moveToFirst()) {
		    	g_sTimez = c1.getString(c1.getColumnIndex("timez"));
		        if(g_sTimez==null)g_sTimez="";
		    }
		}		
		else
		{
			ContentValues values = new ContentValues();
		    values.put("main_id", g_sno);
		    values.put("stime", "");	
		    
		    mdbh.insertNewTimeTable(values);
				
		}
		
		
		c1.close();

		// An empty or missing zone falls back to Asia/Seoul before any status request is stamped.
		if(g_sTimez.isEmpty())
		{
			g_sTimez ="Asia/Seoul";
		}
		

		mac = Utils.strMAC;  
		
		// Must be 1 before the threads start, or their loops would exit at once.
		runCheckThread = 1;  
		
		g_checktime= 0;
		
        g_ConnectCheck=0;
		
		
		// A new queue and new threads on each resume, because onStop interrupted the previous
		// pair.
		SendQ = new ArrayBlockingQueue<QItem>(1);             
		T1 = new ThreadCheckQ(SendQ);
		T1.start();
		timetask =new TimeTask();
		timetask.start();
		

        // The broker address and credentials are read from Utils on each resume, so changes made
        // there take effect on return.
        sAddress = Utils.g_mqttip;
        sUserName = Utils.g_mqttuid;
        sPassword = Utils.g_mqttupw;
        sDestination = g_device_q;
        
        // Both states start as off until the first RET reply arrives.
        moodStatus=0;
        plugStatus=0;
        
        
		// initMQTT must run before MQTTsend, since MQTTsend uses the connection it creates.
		initMQTT();
		PlugLoading.setText(getString(R.string.connecting));
		controlProgress.setIndeterminate(true); 
		
		// The first status request counts as a control action, so repeated failures right after
		// opening produce the snackbar.
		g_ControlAction=true;
		g_ControlActionCnt=0;
		
	    // Sent directly on the UI thread rather than through the queue; its send task later
	    // reopens the poll gate.
	    MQTTsend("STATUS"+mac,1);	

	}

	/**
	 * Clearing the run flag stops further UI messages, and the interrupts end the queue thread
	 * and the poller of this resume, also while they wait. The 100 ms sleep gives a send in
	 * progress a moment before the connection is closed. This sleep runs on the UI thread.
	 */
	@Override
    protected void onStop() {
        super.onStop();
         
        runCheckThread=0;
        T1.interrupt();
        timetask.interrupt();
        g_checktime= 0; 
        // Also stops the counting of failures for a command that was still waiting.
        g_ControlAction=false;
		g_ControlActionCnt=0;
		                 
        //wait sending then disconnect
		try
        {
			Thread.sleep(100);
		          
			if (this.connection != null && this.connection.isConnected())
			{
				disconnect();
			}
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
    }

    
	@Override
    protected void onDestroy() {

		super.onDestroy();

        try 
		{
        	// Only clears the shared run flag, so any thread still running ends at its next check.
        	runCheckThread = 0;
		} catch (Exception e) 
		{
		}

    }
	

    /**
     * Animates from the current progress to progressTo over 500 ms, slowing at the end, instead of
     * jumping.
     */
    private void setProgressAnimate(ProgressBar pb, int progressTo)
    {
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    } 

    /**
     * All three message helpers stay silent once runCheckThread is 0, so late results after onStop
     * show nothing.
     */
    void showRetMSG(String s)
    {
    	if(runCheckThread==1)
    	{
    		Utils.uShowRetMSG(mContext, s);
    	}
    }
   
    void showRetMSGSB(String s)
    {
    	if(runCheckThread==1)
    	{
    		Utils.uShowSnackBarMSG(coordinatorPlugUI, s, 3000, true);
    	}
    }

    void showRetMSGSBn(String s)
    {
    	if(runCheckThread==1)
    	{
    		Utils.uShowSnackBarMSG(coordinatorPlugUI, s, 3000, false);
    	}
    } 
    
   
    /**
     * Shows an error dialog with two lines of text. Its confirm button dismisses it and closes
     * this screen, and nothing is shown once runCheckThread is 0.
     */
    private void AlertDialogError(String title,String comment,String comment2)
	{
	    ScrollView DialogSV = (ScrollView) ((LayoutInflater) getSystemService(
	    		Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_error, null);
	    
	    TextView CommentMsg= (TextView)DialogSV.findViewById (R.id.textViewErrorMsg);
	    CommentMsg.setText(comment);
	    
	    TextView CommentMsg2= (TextView)DialogSV.findViewById (R.id.textViewErrorMsg2);
	    CommentMsg2.setText(comment2);
	    
		AlertDialog.Builder dg = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog);
		dg.setTitle(title);
		
		dg.setIcon(R.drawable.ic_error_outline_red_24dp);
		
        
		
		dg.setView(DialogSV);
		dg.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
			

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				arg0.dismiss();
				finish();
			}
		});
 
		if(runCheckThread==1)
		{
		    dg.show();
		}

	}    
    
    public MqttPlugUI() {
	}

	/**
	 * Builds a new client and blocking connection, but does not connect; connect() does that on
	 * first use.
	 */
	private void initMQTT()
	{
		
		
		g_ConnectCheck=0;
		
    	mqtt = new MQTT();				    	
    	// The client id is mac followed by Utils.getTime().
    	mqtt.setClientId(this.mac+ Utils.getTime());										// set id
		try {																									
			this.mqtt.setHost(sAddress);		// set URI
			Log.d(TAG, "Address set: "+sAddress);
		} catch (URISyntaxException urise) {
			// On a bad address, the error is only logged; the host stays unset and later connects
			// fail.
			Log.e(TAG, "URISyntaxException connecting to "+sAddress+" - "+urise);
		}    					
    	// The user name and password are set only when non-empty, so empty strings mean an
    	// anonymous connection.
    	if(sUserName!=null && !sUserName.equals(""))
    	{
    		mqtt.setUserName(sUserName);
    		Log.d(TAG, "UserName set: ["+sUserName+"]");
    	}
    	if(sPassword!=null && !sPassword.equals(""))
    	{
    		mqtt.setPassword(sPassword); 
    		Log.d(TAG, "Password set");
    	}
    	
        // The client may make up to five connect attempts before connect() fails.
        mqtt.setConnectAttemptsMax(5); // set connect attempts
        connection = mqtt.blockingConnection();
    	
	}
 

	/**
	 * Returns 1 on success and 0 on any exception, which is printed and not rethrown.
	 */
	private int connect()
	{
		int ret=0;
		
		try
		{
			
			connection.connect();
			ret=1;
		
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	 
	/**
	 * Closes only an open connection and drops the client; the connection object itself stays for
	 * a later isConnected check.
	 */
	private void disconnect() 
	{
		
		try {
			if (connection.isConnected()) {
				connection.disconnect();
			}
			mqtt = null;
		} catch (Exception e) {
			Log.e(TAG, "Exception "+e);
		}
	}  
	
	/**
	 * Returns 0 for Wi-Fi with a known SSID or for mobile data, -1 while the SSID text contains
	 * CHECKING, and -3 for no network. It also updates the network label and icon to match.
	 */
	private int CheckNetworkState()
	{
		String CSSID="";
		int ret=0;
		int iType=Utils.getConnectivityStatus(mContext);
		
		if(Utils.TYPE_WIFI==iType)
		{   
			CSSID = Utils.getCSSID(mContext);
			if(CSSID.indexOf("CHECKING")>=0)
			{   
				ret=-1;  
				PlugWifi.setText(getString(R.string.connecting));
				PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning)); 
		        
				if(IsWhiteControlBack)
				{    
			        PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
			    }  
				else
				{	
			        PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
				}
				
				
				// Failure counting as in MQTTsend: during a pending command, the fifth consecutive
				// failure shows the snackbar and resets the counter.
				if(g_ControlAction)
				{
					if(g_ControlActionCnt>MAX_CONNECTION_RETRY) 
					{
						showRetMSGSB(getString(R.string.Check_Internet));
						g_ControlActionCnt=0;		
					} 
					else
					{
						g_ControlActionCnt++;
					}
				}
				
			}
			else
			{
		        PlugWifi.setText(getString(R.string.C_SSID) + " " + Utils.getCSSID(mContext));
		        
		        if(IsWhiteControlBack)
				{
		        	PlugWifi.setTextColor(getResources().getColor(R.color.colorTextBlackDim3));
		        }
				else
				{
		        	PlugWifi.setTextColor(getResources().getColor(R.color.colorTextWhiteDim));
				}
		        PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);
		        
		        ret=0;
			}
		}
		else if(Utils.TYPE_MOBILE==iType)
		{
			ret=0;
	        PlugWifi.setText(getString(R.string.C_MobileData));
        
			if(IsWhiteControlBack)
			{
				PlugWifi.setTextColor(getResources().getColor(R.color.colorTextBlackDim3));
		    }
			else
			{
				PlugWifi.setTextColor(getResources().getColor(R.color.colorTextWhiteDim));
			}
	        PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);
	         
			
		}
		else
		{
			ret=-3;
			PlugWifi.setText(getString(R.string.C_NoNetwork));
			PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
			
			if(IsWhiteControlBack)
			{
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);   
		    }  
			else
			{
				PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
			}
			
			if(g_ControlAction)
			{
				if(g_ControlActionCnt>MAX_CONNECTION_RETRY) 
				{
					showRetMSGSB(getString(R.string.Check_Internet));
					g_ControlActionCnt=0;		
				} 
				else
				{
					g_ControlActionCnt++;
				}
			}
		}
         
		return ret;
	} 
	 
	
    /**
     * Runs on the UI thread. It checks the network and opens the connection if needed, then starts
     * a background send of msg. On any early failure it reopens the poll gate so the next round
     * retries. iback is not read here.
     */
    private void MQTTsend(String msg,int iback)
    {
    	 
    	if(CheckNetworkState()==0)
    	{ 
	    	// connect() blocks the calling thread, here the UI thread, until the client succeeds
	    	// or gives up its attempts.
	    	if(connection.isConnected()==false)
	    	{
	    		if(connect()==0)
	    		{
	    			// Reopens the gate so the poller retries on its next round.
	    			g_checktime=0; 
	    			if(g_ControlAction)
	    			{
	    				if(g_ControlActionCnt>MAX_CONNECTION_RETRY) 
	    				{
	    					showRetMSGSB(getString(R.string.Check_Internet));
	    					g_ControlActionCnt=0;		
	    				} 
	    				else
	    				{
	    					g_ControlActionCnt++;
	    				}
	    			}
	    			return;
	    		}
	    		 
	    	}
	    		
	    	// Closes the gate so no new status request is queued while this send runs.
	    	g_checktime=1; 
    	}
    	else
    	{
    		g_checktime=0; 
    		return;
    	}
 
    	
        // The bright network icon marks a send in progress; onProgressUpdate sets it back to gray.
        if(IsWhiteControlBack)
		{
            PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_18dp);
        }
		else
		{
        	PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_white_18dp);
		}
    	
    	
        MQTTSendSocketTask tt=new MQTTSendSocketTask();
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    		tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,msg);
    	} 
        else
        {
    		tt.execute(msg);
    	}
    	
    }
    
    /**
     * Sends one command in the background, with up to four tries. It then applies the outcome on
     * the UI thread: on failure it counts toward the retry snackbar, and on a reply it parses RET,
     * VER or other text into the two states and the screen.
     */
    private class MQTTSendSocketTask extends AsyncTask<String,Integer,Integer>
    {
        private String ErrMSG;
        private String LMsg;
        /**
         * 1 when the last sendTask reached a STATUS or STATU0 message. An error from a plain
         * command then shows "connecting" again.
         */
        private int iStatusChk;
        private String returnMSG;
    	private String sMSG;
 
        
         
        @Override
        protected void onProgressUpdate(Integer... values)
        {
        	super.onProgressUpdate(values);
        	
        	// Reopens the poll gate whatever the outcome, so the poller can queue the next status
        	// request.
        	g_checktime=0; 
        	
        	PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);
         
        	if(this.LMsg.indexOf("ERROR") >= 0)
            {
        		
        		// A 300 ms pause on the UI thread before the error is shown.
        		SystemClock.sleep(300);
        		
        		if(iStatusChk==0)
        		{
        		
	        		PlugLoading.setText(getString(R.string.connecting));
			    	controlProgress.setIndeterminate(true);

        		}
        		if(g_ControlAction)
        		{
        			if(g_ControlActionCnt>MAX_CONNECTION_RETRY) 
    				{
        				showRetMSGSB(ErrMSG);
        				g_ControlActionCnt=0;
        			}
        			else
        			{
        				g_ControlActionCnt++;
        			}
        		}
        		
            }  
        	else if(this.LMsg.indexOf("OK") >= 0)
            {
        		
        		
        		// A reply arrived: the spinner stops and the pending command is cleared, so
        		// failure counting ends.
        		PlugLoading.setText("");
		    	controlProgress.setIndeterminate(false);	
		    	
		    	g_ControlAction=false;
    			g_ControlActionCnt=0;
    			
		    	
		    	// A RET reply is split on "=". Only a four-part reply such as RET=xx=version=time
		    	// updates the firmware label and the time line, from parts 2 and 3.
		    	if(returnMSG.contains("RET"))
		        {
		        	String[] retMSG_LIST=returnMSG.split("=");
		        	
		        	if(retMSG_LIST.length==4)
		        	{
		        		sPlugVersion=retMSG_LIST[2].trim(); 
		        		PlugVersion.setText( getString(R.string.C_Firmware) + sPlugVersion  );
		        		
		        		// The version mismatch notice names FWVersion and is shown at most once
		        		// because announceDone is cleared.
		        		if(Utils.VserionCheck(sPlugVersion, FWVersion)==1)
		    	        {
		    	          	if(announceDone)
		        	        {
		        	    		showRetMSGSB(getString(R.string.dlgeditDeviceUpgradeNeed) + " V" + FWVersion);
		        	    		announceDone=false;
		        	        }
		    	        }
		        		
		        		// With g_iMe equal to 1, the time line also shows the stored time zone
		        		// above the device time.
		        		if(g_iMe==1)
		        		{ 
		        			TextTime.setText(getString(R.string.TimeZoneTitle) + " " + g_sTimez.trim() + "\r\n" + getString(R.string.C_Time) + " " + retMSG_LIST[3]);
		        		
		        		}
		        		else
		        		{
		        			TextTime.setText( getString(R.string.C_PlugTime) + " " + retMSG_LIST[3] );
		        		}
		        	}
		        }

		    	 
		    	// The first digit after RET= is the mood state and the second the power state:
		    	// RET=01 gives plugStatus 1 and moodStatus 0, RET=10 the reverse.
		    	if(returnMSG.contains("RET=00"))
		        {
		    		
		    		plugStatus=0;
		    		moodStatus=0;
		    		
	    			btnPlug.setBackgroundResource(R.drawable.circle_icon_power_off);
	    			  
	    			PlugBtnPower.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
	    			  
	    			btnMood.setBackgroundResource(R.drawable.circle_icon_mood_off);
	    			  
	    			PlugBtnMood.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
	    			  
			    	controlProgress.setIndeterminate(false);
			    	
			    	// The centre shows whichever state BtnSelected picks, animated to 0 for off or
			    	// 100 for on.
			    	if(BtnSelected == 0)
			    	{
				    	setProgressAnimate(controlProgress,0);
		    			
				    	if(IsWhiteControlBack)
						{
				    		PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
				        }
						else
						{
							PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
						}
		    		    
		        		
				    	PlugLoading.setText( getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff) );
			    		
			    	}
			    	else
			    	{
			    		setProgressAnimate(controlProgress,0);
		    			
			    		if(IsWhiteControlBack)
						{
		    				PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
				        }
		    			else
		    			{
		    				PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
		    			}
		        		
				    	PlugLoading.setText( getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff) );
			    			
			    	} 
		        }
		        else if(returnMSG.contains("RET=01"))
		        {
		        	    plugStatus=1;
			    		moodStatus=0;
				    	
		    			btnPlug.setBackgroundResource(R.drawable.circle_icon_power_on);
		    			  
			    		PlugBtnPower.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
			    		  
		    			btnMood.setBackgroundResource(R.drawable.circle_icon_mood_off);
		    			  
			    		PlugBtnMood.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
		    			  
				    	controlProgress.setIndeterminate(false);
				    	
				    	if(BtnSelected == 0)
				    	{
					    	setProgressAnimate(controlProgress,100);
			    			
					    	if(IsWhiteControlBack)
							{
					    		PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
					        }
	    					else
	    					{
	    						PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
	    					}
			        		
					    	PlugLoading.setText( getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn) );
				    		
				    	}
				    	else
				    	{
				    		setProgressAnimate(controlProgress,0);
			    			
				    		if(IsWhiteControlBack)
							{
			    				PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
					        }
			    			else
			    			{
			    				PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
			    			}
			        		
					    	PlugLoading.setText( getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff) );
				    			
				    	}  
		        }
		        else if(returnMSG.contains("RET=10"))
		        {
		        	    plugStatus=0;
			    		moodStatus=1;
				    	
		    			btnPlug.setBackgroundResource(R.drawable.circle_icon_power_off);
		    			  
			    		PlugBtnPower.setTextColor(getResources().getColor(R.color.colorButtonDarkDim));
			    		  
		    			btnMood.setBackgroundResource(R.drawable.circle_icon_mood_on);
		    			  
			    		PlugBtnMood.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
		    			  
				    	controlProgress.setIndeterminate(false);
				    	
				    	if(BtnSelected == 0)
				    	{
					    	setProgressAnimate(controlProgress,0);
			    			
					    	if(IsWhiteControlBack)
							{
					    		PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
					        }
		    				else
		    				{
		    					PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
		    				}
			        		
					    	PlugLoading.setText( getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff) );
				    		
				    	}
				    	else
				    	{
				    		setProgressAnimate(controlProgress,100);
			    			
				    		if(IsWhiteControlBack)
							{
			    				PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
					        }
			    			else
			    			{
			    				PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
			    			}
			        		
					    	PlugLoading.setText( getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOn) );
				    			
				    	} 
		        }
		        else if(returnMSG.contains("RET=11"))
		        {
		        	    plugStatus=1;
			    		moodStatus=1;
				    	
		    			btnPlug.setBackgroundResource(R.drawable.circle_icon_power_on);
		    			  
		    			PlugBtnPower.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
		    			  
		    			btnMood.setBackgroundResource(R.drawable.circle_icon_mood_on);
		    			  
		    			PlugBtnMood.setTextColor(getResources().getColor(R.color.colorGradientButtonStart));
		    			  
				    	controlProgress.setIndeterminate(false);
				    	
				    	if(BtnSelected == 0)
				    	{
				    		setProgressAnimate(controlProgress,100);
			    			
				    		if(IsWhiteControlBack)
							{
				    			PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
					        }
	    					else
	    					{
	    						PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
	    					}
			        		
				    		PlugLoading.setText( getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn) );
					    		
				    	}
				    	else
				    	{
				    		setProgressAnimate(controlProgress,100);
			    			
				    		if(IsWhiteControlBack)
							{
				    			PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
					        }
			    			else
			    			{
			    				PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
			    			}
			        		
					    	PlugLoading.setText( getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOn) );
				    			
				    	} 
		        }
		        else if(returnMSG.contains("VER"))
		        {
		        	// A VER reply is shown as it is in the status line.
		        	PlugLoading.setText(returnMSG);
		        }
		        else if(returnMSG.contains("USTART"))
		        {
		        	
		        }
		        else
		        {
	
			 	    	btnPlug.setBackgroundResource(R.drawable.circle_icon_power_off);
			 	    	btnMood.setBackgroundResource(R.drawable.circle_icon_mood_off);
		        }		    			    			

        	} 
        	
        }



    	
 
        
        @Override 
        protected Integer doInBackground(String... params)
        {
        	// Stays ERROR unless a try succeeds, so every exit without a reply takes the error
        	// path in onProgressUpdate.
        	LMsg="ERROR";
        	int ret=0;
        	                    
			int iRcheck = 0;
        	
        	ErrMSG=getString(R.string.ErrorSend);
        	
        	sMSG=params[0];
        	
        	
        	// iRcheck goes 0 to 3; after the fourth failed try 3 > 2 breaks out, so there are at
        	// most four tries. A failed connect (-1) stops at once with the "check internet"
        	// message.
        	while(true)
  			{
        		ret=sendTask(sMSG);
  				if(ret==-1) 
  				{
  					ErrMSG=getString(R.string.Check_Internet);
  					break;
  				}
  				
  				if(ret==1)
  				{
  					LMsg = "OK";
  					break;
  				}
  				 
					
  				
  				if(iRcheck>2)
  				{		  
  					break;
  				}
  				iRcheck++;        	
  			}
        	
            
            // All UI work happens in onProgressUpdate on the UI thread.
            publishProgress(99);    

        	return ret;
        }

        
        /**
         * Connects if needed and sends msg. It returns -1 when the connect fails, 1 once a reply
         * has been stored in returnMSG, and 0 on any other exception.
         */
        private int sendTask(String msg){
            int ret = 0;
    		
    		try {  
 
    			
    			
            	
    			if(!connection.isConnected())
    			{
	    			if(connect()==0) 
	    			{
	    				return -1;
	    			}
    			} 
    			 
    			
    			
    			sDestination =sDestination.trim();
        		String sMessage=msg.trim();   
				iStatusChk=0;
        		// A status request gets the current time in g_sTimez appended as yyyy-MM-dd
        		// HH:mm:ss, so STATUS plus mac becomes that text followed by a 19-character
        		// timestamp.
        		if(sMessage.contains("STATUS"))
        		{
				iStatusChk=1;
		        	long now = System.currentTimeMillis(); 
		        	Date date = new Date(now);
		        	SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        	// TimeZone.getTimeZone returns GMT for an unknown ID, so a bad stored zone
		        	// stamps GMT time.
		        	TimeZone tz = TimeZone.getTimeZone(g_sTimez);

		        	sdfNow.setTimeZone(tz);  
		        	String strNow = sdfNow.format(date); 
		        	sMessage=msg.trim()+strNow;
        		}
				
        		if(sMessage.contains("STATU0"))
        		{
				iStatusChk=1;
		        	long now = System.currentTimeMillis(); 
		        	Date date = new Date(now);
		        	SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        	TimeZone tz = TimeZone.getTimeZone(g_sTimez);

		        	sdfNow.setTimeZone(tz);  
		        	String strNow = sdfNow.format(date); 
		        	sMessage=msg.trim()+strNow;
        		}				
        		
    			// The first send in this activity starts a second poller besides the one from
    			// onResume; it also stops once runCheckThread is 0.
    			if(check_progressDialog==0)
    			{
    				check_progressDialog=1;
    				T2 =new TimeTask();
    		        T2.start();
    			}
    			// Replies are read from the topic named by mac, at QoS 0.
    			Topic[] ClientTopics = {
						
						new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE)  
                };
                // One task at a time sends and takes its reply, as the tasks share the connection.
                synchronized(MqttPlugUI.this)
                {
                	connection.subscribe(ClientTopics);	
    			
                	// One message already waiting for up to 1 s is taken and discarded before
                	// publishing, so it is not read as this command's reply.
                	connection.receive(1000, TimeUnit.MILLISECONDS);	
    				// Published at most once and not retained.
    				connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);
    			
    		    
    		    	// We await a response 
    		    	Message message1 = connection.receive(5000, TimeUnit.MILLISECONDS); 
    				// The reply may take up to 5 s. A missing reply ends in the catch below, which
    				// returns 0 so doInBackground tries again.
    				byte[] payload = message1.getPayload(); 
    				String messagePayLoad=new String(payload); 
    			
                	message1.ack();
                
                	connection.unsubscribe(new String[] { sDestination });
                
                
    				// Stored for onProgressUpdate, which parses it on the UI thread.
    				returnMSG=messagePayLoad;
                }
                ret=1;
    		}
            catch (Exception e){
    			
    			e.printStackTrace();
    			ret=0;
    		} 
 
            return ret;
    	}  
    	
       
    }
	  
	/**
	 * Watchdog. After each 8 s wait, if g_ConnectCheck is still 0, it shows the connect error once
	 * and ends. An interrupt is only printed and the loop goes on until the task is cancelled.
	 */
	class ConnectTask extends AsyncTask<String, Integer, Integer> {
		
		
		@Override
		protected Integer doInBackground(String... params) {	
			
			while(!isCancelled())
			{
				try {
					Thread.sleep(8000);
					
					if(g_ConnectCheck==0)
					{
				    	publishProgress(1);
				        
				        return 0;
				    }

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return 0;
		}
 
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values); 
            
        	controlProgress.setIndeterminate(false);
        	
        	
    		// The error dialog's confirm button closes this screen.
    		AlertDialogError(getString(R.string.ErrorControlTitle), getString(R.string.ErrorConnect),"");
    		
    		PlugLoading.setText(getString(R.string.ErrorControl));
        }		
	}
 

}
