/*
 * Scans Wi-Fi networks, splits the results into networks whose SSID starts with "SPLUG-" and
 * WPA-secured networks, then calls Utils.uSplugConnectWiFi and picks a dialog or failure message
 * from its result and the number of SPLUG networks found. A background task sends configuration
 * with retries, then polls status with retries. It drives a progress bar through
 * publishProgress(1) and reports the outcome through publishProgress(99). The task and the
 * activity share outer fields: iStep holds the percentage, LMsg/LMsg2 hold the result text, and
 * g_loagindDialog serves as a cancel flag. When the task ends, both SPLUG SSIDs are disconnected
 * and reConnectWiFi is called.
 */
package com.alvirex.miotstorylink;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.alvirex.miotstorylink.util.Utils;
import java.util.List;

public class SMainActivity extends AppCompatActivity {
	public static boolean HJ_DEBUGMSG = false; 
	/**
	 * Passed as the last argument of Utils.uSplugConnectWiFi to select connecting or
	 * disconnecting.
	 */
	public static int DO_CONNECT = 1;
	public static int DO_DISCONNECT = 0;
	/**
	 * Bounds both retry loops in doInBackground. The counter is compared before it is incremented,
	 * so with 4 a loop gives up after the fifth failed attempt.
	 */
	public static int MAX_CHKSTAT_APPLY = 4; 
	
    Context mContext;
    
    List<String> mWifiList;
    List<String> mSPlugWifiList;

    String sFWiFiSSID;
    String sSPLUG_WiFiSSID; 
    String g_DeviceName;

    /**
     * Read by the background task between attempts: a false value turns the current result into
     * -11. It also decides which failure text the final update shows.
     */
    private boolean g_loagindDialog;
    private TextView ProgressLoadingProgMsg;
    private TextView ProgressLoadingLogMsg;
    private TextView ProgressLoadingComment;
    private ProgressBar loadingProgress;
    private Dialog progressDot;
	
	/**
	 * Must be set before a scan broadcast arrives, since onReceive reads getScanResults from it.
	 */
	static WifiManager classWifi = null;
	String[] wifis;
	int g_chk_splug = 0;
	/**
	 * Set to 1 only when onReceive runs to its end without an exception; after that, later scan
	 * broadcasts are ignored.
	 */
	int g_startscan = 0;
	int g_MQTTLocal = 0;

	/**
	 * Count of SPLUG networks in the latest scan. A value above 1 opens the picker dialog, exactly
	 * 1 goes straight to setup, and 0 reports failure.
	 */
	public int splug_cnt = 0;
	
	
	private class WifiScanReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			try {
				if(g_startscan == 1) return;
				
				g_chk_splug = 0;
				splug_cnt = 0;
				
				List<ScanResult> wifiScanList = classWifi.getScanResults();
				// Sized to the whole scan list, so SSIDs of networks skipped by the frequency
				// check are still stored here.
				wifis = new String[wifiScanList.size()];
				
				splug_cnt = 0;
				for(int i = 0; i < wifiScanList.size(); i++)
				{
					wifis[i] = wifiScanList.get(i).SSID.toString();	
					String sCapa = wifiScanList.get(i).capabilities;
					// only 2.4 GHz networks are taken
					if(wifiScanList.get(i).frequency > 5170)  continue;
					
					// indexOf equal to 0 means the SSID begins with "SPLUG-". When several match,
					// sFWiFiSSID and sSPLUG_WiFiSSID keep the last one in scan order.
					if(wifis[i].indexOf("SPLUG-") == 0) {
						sFWiFiSSID = wifis[i];
						// The lists are only appended to here; this method never clears them.
						mSPlugWifiList.add(wifis[i]);
						sSPLUG_WiFiSSID = sFWiFiSSID;
						splug_cnt = splug_cnt + 1;
					}else{
					    if( sCapa.contains("WPA") ||  sCapa.contains("WPA2")) {
							if(wifis[i].isEmpty() == false) {
                                mWifiList.add(wifis[i]);
                            }
                        }
                    }
				}
				progressDot.hide();

				// The connect attempt runs before splug_cnt is examined. A positive result leads
				// to the count branches, -1 shows the Wi-Fi failure message with flag true, and
				// any other value shows the connect failure.
				g_chk_splug = Utils.uSplugConnectWiFi(mContext, 
						"",
						sFWiFiSSID, false, DO_CONNECT);
				
				if(g_chk_splug > 0) { 
					if(splug_cnt > 1) {
						showSplugSSIDDialog();
					}else if(splug_cnt > 0) { 
						if(g_MQTTLocal == 0) {
							showSSIDDialog();
						}
						else {
							registerLocalMode();
						}
					}else {
						reConnectWiFi();
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
								getResources().getString(R.string.RegisterFailMsg),
								getResources().getString(R.string.RegisterFailMsg2),
								false);
					}
				}
				else {
					if(g_chk_splug == -1) {
						reConnectWiFi();
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
								getResources().getString(R.string.RegisterFailMsgWifi),
								"",
								true);
					}else {
						reConnectWiFi();
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
								getResources().getString(R.string.SocketError_register_connect2) + "\n\n" + 
								getResources().getString(R.string.RegisterFailMsgConnect2),
								getResources().getString(R.string.RegisterFailMsg2),
								false);
					}
				}
				// Reached only after one of the branches above has run, which stops further
				// processing of scan broadcasts.
				g_startscan = 1;
			} catch (Exception e) {
			}
		}
	}
	

    /**
     * Progress code 1 refreshes the loading views. Any other code (99 is the one used) ends the
     * operation and shows success or failure.
     */
    private class MQTTBackSocketTask extends AsyncTask<String, Integer, Integer> {
    	private int iStep; 
    	private String LMsg;
    	private String LMsg2;
    	private String LogMsg;
    	private String LogMsg2;
    	private String OKmsg;
    	
        @Override
        protected void onProgressUpdate(Integer... params) {
            super.onProgressUpdate(params);
            if(params[0] == 1)
            {
				// iStep is written by the worker thread and only read here on the UI thread.
				final int dStep = iStep;

				setProgressAnimate(loadingProgress, dStep);
				ProgressLoadingProgMsg.setText(
						String.format("%d%%", (int)dStep));

				ProgressLoadingLogMsg.setText(LogMsg);   
				ProgressLoadingComment.setText(getString(R.string.addingDevice) + 
							"\n" +
							LogMsg2);
            }
            else
            {
                // Success is signalled only by LMsg containing "WANCONF_OK"; any other text is
                // treated as a failure message.
                if(LMsg.indexOf("WANCONF_OK") >= 0) {
					StopLoadingMsg();

					showBottomCompleteMSG(
							getString(R.string.RegisterCompleteTitle), 
							getString(R.string.dlgAddOKDevice), 
							getString(R.string.msgRegCompleted), 
							g_DeviceName, 0, 0);
					
					g_loagindDialog = false;
					
					showList();
                }
				else {
					StopLoadingMsg();					
					// While the dialog is still open, the task's own LMsg/LMsg2 are shown, with
					// flag true when LMsg2 is empty. After a cancel, generic text replaces them.
					if(g_loagindDialog) {
						if(LMsg2 == "")
							showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
									LMsg, "", true);
						else
							showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
									LMsg, LMsg2, false);
					}
					else {
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
							getString(R.string.SocketError_register_complte2),
							getString(R.string.RegisterFailMsg2),
							false);
					}
					
					g_loagindDialog = false;
				}
				// Both SSIDs are disconnected, though the scan receiver sets both fields to the
				// same value.
				Utils.uSplugConnectWiFi(mContext, 
					"", 
					sFWiFiSSID,
					 false,
					 DO_DISCONNECT);

				Utils.uSplugConnectWiFi(mContext, 
					"", 
					sSPLUG_WiFiSSID,
					false,
					DO_DISCONNECT);

				reConnectWiFi();	// wifi reconnect
            }

        }

		@Override
        protected Integer doInBackground(String... Args) {
			int icnt;
			int rval = 0;
			int step2_fail = 0;

			LogMsg = "";	
			LogMsg2 = "";	
			iStep = 1;
			OKmsg = "";
			
			// Phase one: each attempt shows 12% and waits 500 ms before setSPlugConfiguration, and
			// waits 1000 ms after a failure. Any non-negative result ends the loop.
			for(icnt=0;;icnt++) {
				
				iStep = 12;
				String Nbr = String.format("%d", icnt+1);
				LogMsg = getString(R.string.connecting) + "("+Nbr+")";	
				publishProgress(1);				
				SystemClock.sleep(500);
				rval = setSPlugConfiguration();	// start setting
				
				if(rval >= 0) {
					break;										
				}
				
				// The retry limit is checked before the cancel flag, so the last failed attempt
				// keeps its own error code rather than -11.
				if(MAX_CHKSTAT_APPLY <= step2_fail) {
					break;
				}else{
					step2_fail = step2_fail + 1;
				}

				if(g_loagindDialog == false) {
					rval = -11;
					break;
				}
				SystemClock.sleep(1000);
			}		
			
			// Phase two shows 50% and then counts 50 to 59, one step per second for ten seconds,
			// unless cancelled.
			if(rval >= 0)
			{
					iStep = 50;
					LogMsg = getString(R.string.SetInfoSPlug) + 
							getString(R.string.regCompleted);
					LogMsg2 = "";
					publishProgress(1);
					for(icnt=0;icnt<10;icnt++){
						iStep = icnt + 50;
						SystemClock.sleep(1000);
	                    publishProgress(1);
						
						if(g_loagindDialog == false) { // cancel
                           	rval = -11;
                          	break;
                        }
					}
					LogMsg2 = "";
					// Only exactly 0 goes on to status polling. A positive phase-one result, or a
					// cancel (-11), falls to the generic failure in the else branch.
					if(rval == 0) {
						if(HJ_DEBUGMSG) {
							LMsg = "##7150 Pass";
                           	publishProgress(99);
						}
						int fCnt = 0;
						int cnt = 0;
						for(;;) {
							cnt++;
							String Nbr = String.format("%d", cnt);

							if(HJ_DEBUGMSG) {
								LMsg = "##7151 Pass cnt " + fCnt;
                                publishProgress(99);
							}
							
							iStep = 58;
							LogMsg = getString(R.string.GetInfoSPlug) + " ("+Nbr+")";
                            publishProgress(1);
							
							SystemClock.sleep(500);
        							
							// The status is polled up to five times, 1500 ms apart.
							rval = checkSPlugStatus();  // Check apply status
							if(rval >= 0) {
								break; 
							}else{
								if(MAX_CHKSTAT_APPLY <= fCnt) {
									break; 
								}else{
									fCnt = fCnt + 1;
								}
								// These codes end polling at once, even though the failure counter
								// has already been incremented.
								if( (rval == -7) || 			// Invalid password
									(rval == -8) ) {
									break;
								}
							}
									
							if(g_loagindDialog == false) { // cancel
	                            rval = -11;
	                            break;
	                        }

							SystemClock.sleep(1000);
						}                              

						// On success LMsg becomes "WANCONF_OK" and the bar runs from 94 to 98 over
						// five seconds before the final update.
						if(rval >= 0) {
							iStep = 94;
						    LogMsg = getString(R.string.regCompleting);
                            publishProgress(1);
							
							LMsg = "WANCONF_OK";

							for(int j=0;j<5;j++){
							    iStep = j + 94;
							    SystemClock.sleep(1000);
                                publishProgress(1);
							}
						}
						else if(rval == -1){
                         	LMsg = getString(R.string.SocketError_register_connect2)  + "\n" + getString(R.string.SocketError3_2);
                          	LMsg2 = "";
                        }else if(rval == -2){			// Ping fail 
                       	    LMsg = getString(R.string.SocketError_register_connect2)  + " " + getString(R.string.SetInfoSPlugPingFail);
                          	LMsg2 = "";
                       	}else if(rval == -3){
                       	    LMsg = getString(R.string.SocketError_register_connect2)  + "\n" + getString(R.string.SocketError3_2);
                          	LMsg2 = "";
                       	}else if(rval == -5) {
							LMsg = getString(R.string.SocketError_register_commuication2);
                          	LMsg2 = getString(R.string.RegisterFailMsg2);
                        }else if(rval == -6){
							LMsg = getString(R.string.SocketError_register_commuication2) + " " +
                                   getString(R.string.regIOError);
                          	LMsg2 = getString(R.string.RegisterFailMsg2);
                        }
						else if(rval == -7) {
						    LMsg = getString(R.string.SocketError_password);
                          	LMsg2 = "";
                        }else if(rval == -8) {
                         	LMsg = getString(R.string.SocketError_wifiConenct);
                         	LMsg2 = "";
                        }else if(rval == -18) {					
                         	LMsg = getString(R.string.MobileOff);
                         	LMsg2 = "";
                        }else {
                         	LMsg = getString(R.string.SocketError_register_complte2);
                         	LMsg2 = getString(R.string.RegisterFailMsg2);
                        }
						publishProgress(99);
						return 0;
					}
					else {
                         LMsg = getString(R.string.SocketError_register_complte2);
                         LMsg2 = getString(R.string.RegisterFailMsg2);
                         publishProgress(99);
                         return 0;
                    }
				
			}
			else if(rval == -1){
				LMsg = getString(R.string.SocketError_register_connect2)  + "\n" + getString(R.string.SocketError3_2);
			  	LMsg2 = "";
			}else if(rval == -2){			// Ping fail 
  		    	LMsg = getString(R.string.SocketError_register_connect2)  + " " + getString(R.string.SetInfoSPlugPingFail);
          		LMsg2 = "";
			}else if(rval == -3){
		   	    LMsg = getString(R.string.SocketError_register_connect2)  + "\n" + getString(R.string.SocketError3_2);
		      	LMsg2 = "";
		    }else if(rval == -5) {
				LMsg = getString(R.string.SocketError_register_commuication2);
              	LMsg2 = getString(R.string.RegisterFailMsg2);
            }else if(rval == -6){
				LMsg = getString(R.string.SocketError_register_commuication2) + " " +
                       getString(R.string.regIOError);
              	LMsg2 = getString(R.string.RegisterFailMsg2);
            }else if(rval == -8) {
             	LMsg = getString(R.string.SocketError_register_connect2) + "\n" +
 					   getString(R.string.MobileOff);
              	LMsg2 = "";
            }
            else {
				 LMsg = getString(R.string.SocketError_register_complte2);
			  	LMsg2 = getString(R.string.RegisterFailMsg2);
			}
			// Hands LMsg/LMsg2 to the final branch of onProgressUpdate, which shows the result and
			// restores Wi-Fi.
			publishProgress(99);
			
            return 0;
        }
    }
}
