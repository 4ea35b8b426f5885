/*
 * Lists the devices stored in the local iot table and opens the right control screen for a tapped
 * device. It also runs the add-device flow through a chain of dialogs. The user first picks a plug
 * access point in showSplugSSIDDialog, which joins it through Utils.uSplugConnectWiFi. Depending
 * on g_MQTTLocal, the flow then either offers the home Wi-Fi list (showSSIDDialog, then the
 * password sheet) or calls registerLocalMode, which shows a blocking progress dialog and starts
 * LocalModeSocketTask. showList turns every table row into a deviceListItem for the list adapter,
 * and ConnetListDevice routes a chosen item by device type and local flag.
 */
package com.alvirex.miotstorylink;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.alvirex.miotstorylink.SAP_S1.MqttPlugUI;
import com.alvirex.miotstorylink.SAP_S1.PlugUI;
import com.alvirex.miotstorylink.SAP_S3.S3MainActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3MainActivity;
import com.alvirex.miotstorylink.util.Utils;
import java.util.ArrayList;
import java.util.List;

public class SMainActivity extends AppCompatActivity {

	/**
	 * sCWiFiSSID is copied into the S3 and plug intents as an extra; sFWiFiSSID receives the plug
	 * access point the user picked.
	 */
	String sCWiFiSSID,sFWiFiSSID;
	Context mContext;
	DatabaseHelper mdbh;
	
	private Dialog progressDot;
	private TextView progressDot_comment;

	private ProgressBar loadingProgress;
	private TextView ProgressLoadingProgMsg, ProgressLoadingLogMsg, ProgressLoadingComment, ProgressLoadingFinish;
	private AlertDialog loagindDialog;

	ListView list;
	ArrayList<deviceListItem> deviceList;
	private TextView DeviceBackground_comment, devices_info;
	
	private String g_LSSID;

	List<String> mWifiList;
	String selectedAP;

	private Intent g_i;

	/**
	 * Set to true when the add-device dialog opens and to false only by its force-finish button;
	 * the dialog itself stays up until StopLoadingMsg.
	 */
	private boolean g_loagindDialog;

	/**
	 * Result of uSplugConnectWiFi. Greater than 0 means joined, -1 gives the Wi-Fi failure
	 * message, and any other value gives the socket-error message.
	 */
	int g_chk_splug = 0;

	String g_SelectSSID;
	
	/**
	 * g_MQTTLocal chooses what follows a successful plug join: 0 shows the home Wi-Fi list,
	 * anything else registers in local mode. g_startscan becomes 1 after every plug pick, whatever
	 * the outcome.
	 */
	int g_startscan = 0 , g_MQTTLocal = 0;
	List<String> mSPlugWifiList;
	
	/**
	 * Passed as the last argument of uSplugConnectWiFi when a plug access point is chosen.
	 */
	static public int DO_CONNECT = 1;
	int iWaitCheck = 0;

	
	/**
	 * Must run on the UI thread with mContext as a window context, because it inflates views and
	 * shows a dialog. The dialog is not cancelable, so the only way out is StopLoadingMsg. Its
	 * force-finish text only updates the log line and clears g_loagindDialog, leaving any running
	 * work to notice the flag.
	 */
	void LocalAddDeviceWaitDialog() {
		
		g_loagindDialog = true;
			
		 LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		 
		 ScrollView layout = (ScrollView) inflater.inflate(R.layout.dlg_progressdialog2,null);  

		loadingProgress = (ProgressBar) layout.findViewById(R.id.progressBar2); 

		ProgressLoadingProgMsg = (TextView) layout.findViewById(R.id.textViewProgressDialog2Pro);
		ProgressLoadingProgMsg.setText(""); 

		ProgressLoadingLogMsg = (TextView) layout.findViewById(R.id.textViewProgressDialog2Log);
		ProgressLoadingLogMsg.setText(""); 

		ProgressLoadingComment = (TextView) layout.findViewById(R.id.textViewProgressDialog2);
		ProgressLoadingComment.setText(R.string.addingDevice); 

		ProgressLoadingFinish = (TextView) layout.findViewById(R.id.textViewProgressDialog2Finish);
		ProgressLoadingFinish.setText(R.string.ForceFinish); 

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
		
		builder.setTitle(R.string.addingDeviceTitle);
		
		builder.setView(layout);
		builder.setIcon(R.drawable.ic_memory_gray_24dp);
		builder.setCancelable(false);
				
		loagindDialog = builder.create();
		loagindDialog.show();

		ProgressLoadingFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
        			ProgressLoadingLogMsg.setText(getString(R.string.ForceFinishing));
        			g_loagindDialog = false;
                }});

	}
	
	/**
	 * Nulls the field after dismissing, so a second call does nothing.
	 */
	void StopLoadingMsg() {
	 
		if(loagindDialog != null) {
			loagindDialog.dismiss();
			loagindDialog = null;
		}
		
	}
	
	void registerLocalMode() {
		
		// The dialog is shown first, so g_loagindDialog is already true when LocalModeSocketTask
		// begins.
		LocalAddDeviceWaitDialog();
		
		//Send Local Data
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LocalModeSocketTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LocalModeSocketTask().execute();
		
	}
	
	/**
	 * Animates the bar from its current value to progressTo over 500 ms, slowing near the end; for
	 * example 20 to 60 moves quickly at first and eases into 60.
	 */
	private void setProgressAnimate(ProgressBar progressBar, int progressTo) {
	    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progressTo);
	    animation.setDuration(500);
	    animation.setInterpolator(new DecelerateInterpolator());
	    animation.start();
	}
	
	void showSplugSSIDDialog() {
		
		// Copied into an array when the dialog opens, so later changes to mSPlugWifiList do not
		// reach this dialog.
		CharSequence[] WifiSSID = mSPlugWifiList.toArray(new String[mSPlugWifiList.size()]);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
	
		builder.setTitle(R.string.Select_SPlug);
		builder.setIcon(R.drawable.ic_signal_wifi_3_bar_gray_24dp);
	
		builder.setNegativeButton(R.string.dlgCancel,new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
		                              dialog.dismiss();
		                      }
		      });
		
		builder.setItems(WifiSSID, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	
			        // which is the tapped row's index into the same WifiSSID array shown by
			        // setItems.
			        selectedAP = WifiSSID[which].toString();
			        sFWiFiSSID = selectedAP;
			        
			        g_chk_splug = Utils.uSplugConnectWiFi(mContext, "", selectedAP, false, DO_CONNECT);
			        
					// A positive result continues the flow. The failure branches call
					// reConnectWiFi before showing the bottom failure message; only the
					// socket-error case passes extra detail and false as the last flag.
					if(g_chk_splug > 0) {
						
						if(g_MQTTLocal == 0) {

							showSSIDDialog();

						} else {
							
							registerLocalMode();
							
						}
						
					} else if(g_chk_splug == -1) {
	
						reConnectWiFi();
						
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), 
								getResources().getString(R.string.RegisterFailMsgWifi),
								"", true);
						
					} else {
					
						reConnectWiFi();
						
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), 
								getResources().getString(R.string.SocketError_register_connect2) + "\n\n" + 
								getResources().getString(R.string.RegisterFailMsgConnect2),
								getResources().getString(R.string.RegisterFailMsg2), false);

					}
					
					g_startscan = 1;
					
			    }
			
		});
	
		AlertDialog dialog = builder.create();
	
		dialog.show();
			
	}
		
	void showSSIDDialog() {
		
		// Follows the same pattern as the plug list. Cancel also calls reConnectWiFi, and the
		// positive button closes this dialog and calls showSelectSSIDDLG.
		CharSequence[] WifiSSID = mWifiList.toArray(new String[mWifiList.size()]);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
	
		builder.setTitle(R.string.dlgselectWiFi2);
		builder.setIcon(R.drawable.ic_signal_wifi_3_bar_gray_24dp);
	
		builder.setNegativeButton(R.string.dlgCancel,new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
			                  dialog.dismiss();
		                      reConnectWiFi();
		                      }
		      });
		
		builder.setPositiveButton(R.string.btnRescanWifi,new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
			                  dialog.dismiss();		
				    		  showSelectSSIDDLG();

		                      }
		      });
		
		
		builder.setItems(WifiSSID, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	
			        selectedAP = WifiSSID[which].toString();
			        // Stored in g_SelectSSID before showSheetFloatWifiPassword is called.
			        g_SelectSSID = selectedAP;
			        
			        showSheetFloatWifiPassword();
			    	
			    }
			
		});
	
		AlertDialog dialog = builder.create();
	
		dialog.show();
			
	}
	
	/**
	 * Removes every row from the iot table, so showList will then show the empty-list text.
	 */
	void DeleteTest() {
		mdbh.executeQuery("DELETE FROM iot ;");
	}
	
	/**
	 * Inserts one fixed row through a new DatabaseHelper instead of mdbh; device_type "0" makes
	 * ConnetListDevice treat it as a plug.
	 */
	void InsertTest() {
		ContentValues cvalues = new ContentValues();
		DatabaseHelper dB = new DatabaseHelper(mContext);
		
		cvalues.put("device_name", "PSW");
		cvalues.put("device_q", "1234");
		cvalues.put("device_type", "0");
		dB.insertNewConnection(cvalues);
		
	}
	
	private void showList() {
				
		deviceList = new ArrayList<deviceListItem>();		
		deviceList.clear();
		
		Cursor device_list = mdbh.selectQuery("SELECT * FROM iot");
	
		// Defaults to the empty-list text. Inside the loop it is cleared and the count line is
		// rewritten for each row; the count comes from the cursor, so every pass writes the same
		// text.
		DeviceBackground_comment.setText(getString(R.string.DeviceNoList));
	
		devices_info.setText("");
	
		if (device_list != null && device_list.getCount() != 0) {
			
			if (device_list.moveToFirst()) {
			    do {
			    	DeviceBackground_comment.setText("");
			    	devices_info.setText(String.valueOf(device_list.getCount()) + " " + getString(R.string.nDevicesRegistered));
		    	
			    	deviceListItem item = new deviceListItem();

		            // Every column named here must exist in the iot table. getColumnIndex returns
		            // -1 for an unknown name, and reading index -1 throws.
		            item.setSno(device_list.getString(device_list.getColumnIndex("id")));
		            item.setDeviceName(device_list.getString(device_list.getColumnIndex("device_name")));
		    		item.setDeviceQ(device_list.getString(device_list.getColumnIndex("device_q")));
		    		item.setsVersion(device_list.getString(device_list.getColumnIndex("sversion")));
		    		item.setDeviceType(device_list.getInt(device_list.getColumnIndex("device_type")));		            
		    		item.setDeviceLocal(device_list.getInt(device_list.getColumnIndex("device_local")));
		    		item.setDeviceSSID(device_list.getString(device_list.getColumnIndex("device_ssid")));
		            item.setDeviceME(device_list.getInt(device_list.getColumnIndex("device_me")));
		            
		            item.setble_hashkey(device_list.getString(device_list.getColumnIndex("ble_hashkey")));
		            item.setble_mac(device_list.getString(device_list.getColumnIndex("ble_mac")));
		            item.setbridge_name(device_list.getString(device_list.getColumnIndex("bridge_name")));
		            item.setbridge_mac(device_list.getString(device_list.getColumnIndex("bridge_mac")));
		            item.setbridge_hashkey(device_list.getString(device_list.getColumnIndex("bridge_hashkey")));

		    		item.setsw_count(device_list.getInt(device_list.getColumnIndex("sw_count")));		            
		    		item.setsw1_use(device_list.getInt(device_list.getColumnIndex("sw1_use")));
		    		item.setsw2_use(device_list.getInt(device_list.getColumnIndex("sw2_use")));
		    		item.setsw3_use(device_list.getInt(device_list.getColumnIndex("sw3_use")));

		    		item.setDeviceName1(device_list.getString(device_list.getColumnIndex("switch_name1")));
		    		item.setDeviceName2(device_list.getString(device_list.getColumnIndex("switch_name2")));
		    		item.setDeviceName3(device_list.getString(device_list.getColumnIndex("switch_name3")));
		    		
		    		item.setdisp_order(device_list.getInt(device_list.getColumnIndex("disp_order")));

		    		item.setbridge_s3_sno(device_list.getInt(device_list.getColumnIndex("bridge_s3_sno")));
		
		            deviceList.add(item);
			        
			    } while (device_list.moveToNext());
			}
			
		}
		
		device_list.close();

		deviceListAdapter arrayAdapter = new deviceListAdapter(mContext, deviceList, true);
		list.setAdapter(arrayAdapter);

	}
	
	/**
	 * Type 1 opens SW3MainActivity and type 2 opens S3MainActivity, both with request code 999
	 * after progressDot is shown. Any other type is a plug: a local flag of 1 selects PlugUI,
	 * anything else selects MqttPlugUI, and that activity is not started here. Instead, a
	 * CallMQTTUITask or CallUITask is launched, chosen by the local flag.
	 */
	public void ConnetListDevice(deviceListItem item) {

		int iLocal = item.getDeviceLocal();

		if(item.getDeviceType() == 1) {
			g_i = new Intent(mContext, SW3MainActivity.class);
	
			g_i.putExtra("sno", item.getSno());
			g_i.putExtra("device_name", item.getDeviceName());
			g_i.putExtra("switch_name1", item.getDeviceName1());
			g_i.putExtra("switch_name2", item.getDeviceName2());
			g_i.putExtra("switch_name3", item.getDeviceName3());
			g_i.putExtra("device_blemac", item.getble_mac());
			g_i.putExtra("device_ble_hashkey", item.getble_hashkey());
			
			g_i.putExtra("S3device_q", item.getDeviceQ());
			// Put as an int here, but the plug branch puts iMe as a String, so each receiving
			// screen must read the matching type.
			g_i.putExtra("iMe", item.getDeviceME());
			g_i.putExtra("iLocal", item.getDeviceLocal());
			g_i.putExtra("sw_count", item.getsw_count());
			
	    	progressDot_comment.setText(getString(R.string.deviceconnecting));
	    	progressDot.show();
	    	
	    	startActivityForResult(g_i, 999);
	    	
		} else if(item.getDeviceType() == 2) {

			g_i = new Intent(mContext, S3MainActivity.class);
			
			g_i.putExtra("sno", item.getSno());
			g_i.putExtra("device_blemac", item.getble_mac());
			g_i.putExtra("device_ble_hashkey", item.getble_hashkey());			
			g_i.putExtra("device_name", item.getDeviceName());
			g_i.putExtra("device_ssid", item.getDeviceSSID());
			g_i.putExtra("device_q", item.getDeviceQ());
			g_i.putExtra("iMe", item.getDeviceME());
			g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
			g_i.putExtra("iLocal", item.getDeviceLocal());			

	    	progressDot_comment.setText(getString(R.string.deviceconnecting));
	    	progressDot.show();
	    	
	    	startActivityForResult(g_i, 999);
	    	
	    	// Set after the S3 screen is launched; the SW3 branch leaves g_LSSID unchanged.
	    	g_LSSID = item.getDeviceSSID();
	    	
		} else {
			
			if(iLocal == 1) {		
				g_i = new Intent(mContext, PlugUI.class);
				// Called before sCWiFiSSID is copied into the intent below.
				RenewCurrentSSID();
				
			} else {
				g_i = new Intent(mContext, MqttPlugUI.class);
			}
			
			int iMe = item.getDeviceME();
	
			g_i.putExtra("sno", item.getSno());
			g_i.putExtra("device_name", item.getDeviceName());
			g_i.putExtra("device_ssid", item.getDeviceSSID());
			g_i.putExtra("device_q", item.getDeviceQ());
			g_i.putExtra("iMe", String.valueOf(iMe));
			g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
			
			g_LSSID = item.getDeviceSSID();
	
			iLocal = item.getDeviceLocal();
	
			// A local flag other than 0 or 1 starts no task, so the plug intent is built and then
			// left unused.
			if(iLocal == 0) {
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new CallMQTTUITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new CallMQTTUITask().execute();
				
			} else if(iLocal == 1) {
			
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new CallUITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new CallUITask().execute();
				
			}

		}
		
	}
	
	/**
	 * Builds no intent. It only picks CallMQTTUITask or CallUITask from the item's local flag, the
	 * same choice made in ConnetListDevice's plug branch.
	 */
	public void CallStartActivity(deviceListItem item) {
        
		int iLocal = item.getDeviceLocal();

		if(iLocal == 0) {
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new CallMQTTUITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new CallMQTTUITask().execute();
			
		} else if(iLocal == 1) {
		
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new CallUITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new CallUITask().execute();
			
		}
		
	}
		
	/**
	 * Always returns 1 whatever the item; it reads sVersion, and its only effect is resetting
	 * iWaitCheck to 0.
	 */
	public int CheckVersion(deviceListItem item) {

		int	iRetVersion = 1;
		
		String sVersion = item.getsVersion();
			
		iWaitCheck = 0;
		
		return iRetVersion;
		
	}
		
}
