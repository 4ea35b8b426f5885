/*
 * Keeps one S3 device's countdown timer in step with the device over S3BleLink, and redraws the
 * time left once a second. onCreate reads the row's zone, disables the controls and opens the
 * link. onLinkReady then asks for the timer, and each onReply re-enables the controls, adopts or
 * checks the device's text and redraws through showList. The start and step buttons build or clear
 * g_sTimes and keep the earlier text in g_sBackupTimes before sending; a reply that does not
 * match, or a link failure, puts the backup back. A main-thread tick moves the device clock on and
 * redraws until onDestroy removes it.
 */
package com.alvirex.miotstorylink.SAP_S3;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.util.Tools;
import com.alvirex.miotstorylink.util.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The S3's countdown timer, the Bluetooth LE counterpart of SAP_S1.TimeT on its layout, opened from
 * the row's option sheet (request 900). The timer text is TimeT's SETTMR data,
 * "mood/onoff/yyyy:M:d/00:startMin:endMin" (an empty text cancels), sent through S3BleLink as 'C';
 * the device answers with what it holds, and 'c' reads it. The device's clock is the phone's in
 * the zone stored for the row (timeiot timez, Asia/Seoul when none), the zone the time-zone screen
 * gives the device; as in TimeT the controls wait until the device answered its first read. A
 * timer the device confirmed is stored in timeiot ttime. SW3TimerActivity adds a switch's gang.
 */
public class S3TimerActivity extends AppCompatActivity implements S3BleLink.Listener {

    /**
     * Command letters for S3BleLink.send: 'C' writes the timer text and 'c' reads it; onReply
     * tells the two replies apart by this letter.
     */
    private static final char CODE_TIMER = 'C';
    private static final char CODE_TIMER_READ = 'c';

    Context mContext;
    String g_sno, g_device_name, mDeviceAddress, HASHCODE;
    /**
     * The "iMe" extra, 0 when absent; 1 labels the device clock line with C_Time, any other value
     * with C_PlugTime.
     */
    int g_iMe;
    // g_sTimes: the timer shown; g_cTimes: the device's "yyyy/MM/dd HH:mm", empty until it answered.
    String g_sTimes = "", g_sBackupTimes = "", g_cTimes = "", g_sTimez;
    /**
     * g_TimerMode is 0 idle, 1 running or 2 finished; showList sets it and the start button reads
     * it. g_blink_time flips between 0 and 1 on each tick, and g_SecOffset with g_diffComp lets
     * the progress bar move between device minutes.
     */
    int g_TimerMode = 0, g_blink_time = 0, g_SecOffset = 0;
    long g_diffComp = 0;
    int iSwitchMood = 0; //0:relayOn, 1:mood on
    int iOnOff = 0; //0:Off, 1:On
    DatabaseHelper mdbh;
    S3BleLink mLink;
    /**
     * The tick is posted on the main looper, so its view updates run on the UI thread; onDestroy
     * removes it.
     */
    private final Handler mTick = new Handler(Looper.getMainLooper());

    private CoordinatorLayout coordinatorUI;
    private BottomSheetDialog mBtSheetFloatFail;
    TextView PlugTimer, PlugTimerH, PlugTimerM, PlugLoading, TextTime, timerTextViewOperation, timerTextViewSpace;
    Button TimerToLeft, TimerToRight;
    AppCompatButton acBtnTimerStart;
    LinearLayout PlugTimerLayout, OperationOptions;
    AppCompatRadioButton RadioOff, RadioOn, RadioBRelay;
    ProgressBar controlProgress;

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
        mDeviceAddress = intent.getStringExtra("device_blemac");
        HASHCODE = intent.getStringExtra("device_ble_hashkey");
        g_iMe = intent.getIntExtra("iMe", 0);
        initToolbar();

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
        timerTextViewSpace = (TextView) findViewById(R.id.timerTextViewSpace);
        timerTextViewOperation = (TextView) findViewById(R.id.timerTextViewOperation);
        OperationOptions = (LinearLayout) findViewById(R.id.timerLayoutRadiobotton);
        PlugTimer = (TextView) findViewById(R.id.PlugTimer);
        PlugTimer.setTypeface(font);
        PlugTimerH = (TextView) findViewById(R.id.PlugTimerH);
        PlugTimerH.setTypeface(font);
        PlugTimerM = (TextView) findViewById(R.id.PlugTimerM);
        PlugTimerM.setTypeface(font);
        PlugTimerLayout = (LinearLayout) findViewById(R.id.PlugTimerLyout);
        PlugTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the duration now shown, parsed from the two digit views.
                AlertDialogTimePicker(Integer.parseInt(PlugTimerH.getText().toString()),
                        Integer.parseInt(PlugTimerM.getText().toString()));
            }
        });
        acBtnTimerStart = (AppCompatButton) findViewById(R.id.acBtnTimerStart);
        acBtnTimerStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in TimeT: a running timer (1) is stopped, a finished one (2) is cleared and
                // the display goes back to 00:15, else a new timer starts.
                if (g_TimerMode == 1) {
                    // Stop: g_sTimes is cleared and the empty text is sent, which cancels the
                    // device's timer.
                    DeleteTimeS();
                } else if (g_TimerMode == 2) {
                    PlugTimerH.setText(String.format("%02d", 0));
                    PlugTimerM.setText(String.format("%02d", 15));
                    setProgressAnimate(controlProgress, 0);
                    DeleteTimeS();
                } else {
                    Add_NewTimeT();
                }
            }
        });
        TimerToLeft = (Button) findViewById(R.id.btnPlugLeft);
        TimerToLeft.setTypeface(font);
        TimerToLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TimeT's step: down to the previous multiple of 5 minutes, never below 1 minute.
                int g_now = timerMinutes();
                // For example 17 gives 15, 15 gives 10, and 5 or 3 gives 1, so repeated presses
                // end at 1 minute and stay there.
                int g_result = g_now <= 5 ? 1 : (g_now % 5 == 0 ? g_now - 5 : g_now - (g_now % 5));
                showTimer(g_result);
            }
        });
        TimerToRight = (Button) findViewById(R.id.btnPlugRight);
        TimerToRight.setTypeface(font);
        TimerToRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up to the next multiple of 5 minutes; past 23:55 it wraps to 00:00.
                int g_now = timerMinutes();
                // For example 17 gives 20 and 20 gives 25; 1435 gives 1440, which shows as 00:00.
                int g_result = g_now % 5 == 0 ? g_now + 5 : g_now + (5 - (g_now % 5));
                showTimer(g_result >= 1440 ? g_result - 1440 : g_result);
            }
        });
        // The S3 has the power switch only: the power/mood choice stays hidden (power).
        RadioBRelay = (AppCompatRadioButton) findViewById(R.id.radioTimerPower);
        ((View) RadioBRelay.getParent()).setVisibility(View.GONE);
        RadioOff = (AppCompatRadioButton) findViewById(R.id.radioTimerOff);
        RadioOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iOnOff = 0;
                Check_Onoff();
            }
        });
        RadioOn = (AppCompatRadioButton) findViewById(R.id.radioTimerOn);
        RadioOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iOnOff = 1;
                Check_Onoff();
            }
        });
        TextTime = (TextView) findViewById(R.id.TextTime);
        PlugLoading = (TextView) findViewById(R.id.PlugLoading);
        PlugLoading.setText(getString(R.string.connecting));
        controlProgress = (ProgressBar) findViewById(R.id.plugProgress2);
        controlProgress.setIndeterminate(true);
        // Puts the radios in line with iOnOff, which starts at 0, so Off is checked first.
        Check_Onoff();

        mdbh = new DatabaseHelper(mContext);
        // The row's zone drives deviceTime. A missing row is created with an empty ttime and no
        // zone, so the Asia/Seoul default below applies to it.
        Cursor cursor = mdbh.db.rawQuery("SELECT * FROM timeiot WHERE main_id = ?", new String[]{String.valueOf(g_sno)});
        g_sTimez = "";
        if (cursor.moveToFirst()) {
            g_sTimez = cursor.getString(cursor.getColumnIndex("timez"));
            if (g_sTimez == null) g_sTimez = "";
        } else {
            ContentValues values = new ContentValues();
            values.put("main_id", g_sno);
            values.put("ttime", "");
            mdbh.insertNewTimeTable(values);
        }
        cursor.close();
        if (g_sTimez.isEmpty()) g_sTimez = "Asia/Seoul";

        // The controls are disabled before the link opens, and only onReply enables them again.
        // The tick starts at once and shows the idle state until the device answers.
        initGangs();
        disableItems();
        mLink = new S3BleLink(mContext, mDeviceAddress, this);
        mLink.open();
        mTick.postDelayed(tick, 1000);
    }

    /** The gang choice of a switch; the plug has none. */
    protected void initGangs() {
    }

    /** Leads every payload: a switch's gang digit; "" for the plug. */
    protected String gangDigit() {
        return "";
    }

    /** Asks the device for the timer it holds (again after a switch's gang changed). */
    protected void readTimer() {
        disableItems();
        controlProgress.setIndeterminate(true);
        // A false return from send counts as a link failure at once: the backup comes back and the
        // error sheet shows.
        if (!mLink.send(CODE_TIMER_READ, HASHCODE, gangDigit())) onLinkFailed();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    /**
     * The isFinishing check makes this run once, for example when the error sheet closes after
     * back was already pressed; the extras return the row's name and serial.
     */
    private void ReturnToMain(int ret, String str1) {
        if (isFinishing()) return;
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
        if (item.getItemId() == android.R.id.home) {
            ReturnToMain(RESULT_OK, "Canceled");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tick is removed so no redraw reaches the views of a closed screen; the link is
        // closed after it.
        mTick.removeCallbacks(tick);
        mLink.close();
    }

    // Once a second, as TimeT's TimeTaskT: the device clock moves on and the countdown is redrawn.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // g_cTimes stays empty until the first read has been answered, so the tick cannot make
            // the device clock appear early. After that it is recomputed every second at minute
            // resolution.
            if (!g_cTimes.isEmpty()) g_cTimes = deviceTime();
            g_blink_time = g_blink_time == 1 ? 0 : 1;
            showList();
            mTick.postDelayed(this, 1000);
        }
    };

    /**
     * The phone's current time in the row's zone, as a fixed 16-character "yyyy/MM/dd HH:mm". The
     * substring(0, 10) and substring(11) calls in Add_NewTimeT and onReply depend on that exact
     * width.
     */
    private String deviceTime() {
        SimpleDateFormat CURformat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        CURformat.setTimeZone(TimeZone.getTimeZone(g_sTimez));
        return CURformat.format(new Date(System.currentTimeMillis()));
    }

    private int timerMinutes() {
        return Integer.parseInt(PlugTimerH.getText().toString().trim()) * 60
                + Integer.parseInt(PlugTimerM.getText().toString().trim());
    }

    /**
     * Writes a minute count as two-digit hours and minutes, so 95 shows 01:35. Every caller keeps
     * the value below 1440, so the hours never pass 23.
     */
    private void showTimer(int minutes) {
        PlugTimerH.setText(String.format("%02d", minutes / 60));
        PlugTimerM.setText(String.format("%02d", minutes % 60));
    }

    void disableItems() {
        setItemsEnabled(false);
    }

    void enableItems() {
        setItemsEnabled(true);
    }

    private void setItemsEnabled(boolean on) {
        TimerToLeft.setEnabled(on);
        TimerToRight.setEnabled(on);
        PlugTimerLayout.setEnabled(on);
        acBtnTimerStart.setEnabled(on);
        RadioOff.setEnabled(on);
        RadioOn.setEnabled(on);
    }

    private void Check_Onoff() {
        RadioOff.setChecked(iOnOff == 0);
        RadioOn.setChecked(iOnOff == 1);
    }

    void showSnackBarMSG(String msg) {
        if (!isFinishing()) Utils.uShowSnackBarMSG(coordinatorUI, msg, 3000, true);
    }

    /**
     * Shows the sheet at most once per screen, because mBtSheetFloatFail is never cleared. Closing
     * it returns result 0 (RESULT_CANCELED) with "Error".
     */
    private void showBottomSheetErrorMsg(String title, String msg) {
        if (mBtSheetFloatFail != null || isFinishing()) return;
        mBtSheetFloatFail = errorSheet(this, title, msg, new Runnable() {
            @Override
            public void run() {
                ReturnToMain(0, "Error");
            }
        });
    }

    /** The S1 screens' error sheet (sheet_floating_error_common); both its buttons close it and run close. */
    static BottomSheetDialog errorSheet(AppCompatActivity activity, String title, String msg, final Runnable close) {
        // Static, so S3TimeZoneActivity shows the same sheet. The device row and the second
        // description are hidden, leaving only the title and the message.
        View view = activity.getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);
        ((TextView) view.findViewById(R.id.sheetTitle)).setText(title);
        view.findViewById(R.id.currentDevice).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.description)).setText(msg);
        view.findViewById(R.id.description2).setVisibility(View.GONE);
        final BottomSheetDialog sheet = new BottomSheetDialog(activity);
        View.OnClickListener onClose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                close.run();
            }
        };
        view.findViewById(R.id.bt_close).setOnClickListener(onClose);
        view.findViewById(R.id.submit).setOnClickListener(onClose);
        sheet.setContentView(view);
        sheet.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ((View) view.getParent()).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        sheet.show();
        return sheet;
    }

    private void AlertDialogTimePicker(int h, int m) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView tiref = (ScrollView) inflater.inflate(R.layout.dlg_timepickerdialog, null);
        final TimePicker timePickerDlg = (TimePicker) tiref.findViewById(R.id.timePickerDialog);
        timePickerDlg.setIs24HourView(true);
        timePickerDlg.setCurrentHour(h);
        timePickerDlg.setCurrentMinute(m);
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        builder.setView(tiref);
        builder.setTitle(getString(R.string.dlgTimerTimePickerTitle));
        builder.setIcon(R.drawable.ic_av_timer_black_24dp);
        builder.setPositiveButton(R.string.setok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picker's hours and minutes become one minute count, 00:00 included;
                // Add_NewTimeT refuses that value when a timer is started.
                showTimer(timePickerDlg.getCurrentHour() * 60 + timePickerDlg.getCurrentMinute());
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void setProgressAnimate(ProgressBar pb, int progressTo) {
        // Animates from the bar's current progress to the target over 500 ms. The value only shows
        // once setIndeterminate(false) has been called, as onReply does.
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    // TimeT's display of the stored "mood/onoff/yyyy:M:d/00:startMin:endMin": the time left to the
    // end minute (the next day when it is below the start minute), or the finished state.
    private void showList() {
        String[] parts = g_sTimes.split("/");
        // A non-empty text that is malformed, or any text before the device clock is known, leaves
        // the display as it is. Only an empty text brings back the idle controls.
        if (g_sTimes.isEmpty() || parts.length != 4 || g_cTimes.isEmpty()) {
            if (!g_sTimes.isEmpty()) return;
            g_TimerMode = 0;
            OperationOptions.setVisibility(View.VISIBLE);
            TimerToLeft.setVisibility(View.VISIBLE);
            TimerToRight.setVisibility(View.VISIBLE);
            timerTextViewOperation.setVisibility(View.VISIBLE);
            timerTextViewSpace.setVisibility(View.GONE);
            // The duration field follows the start button, so it opens only after onReply has
            // enabled the controls.
            PlugTimerLayout.setEnabled(acBtnTimerStart.isEnabled());
            // PlugLoading keeps the connecting message until the first read sets g_cTimes.
            if (!g_cTimes.isEmpty()) PlugLoading.setText(getString(R.string.MsgTimerSetTime));
            acBtnTimerStart.setText(getString(R.string.startMsg));
            return;
        }
        // Field 0 is the mood flag; 1 shows power, which is what Add_NewTimeT always sends from
        // this screen.
        String str12 = getString(Integer.parseInt(parts[0]) == 1 ? R.string.PlugBtnPower : R.string.PlugBtnMood);
        String onoffL = getString(Integer.parseInt(parts[1]) == 1 ? R.string.PlugSwitchOn : R.string.PlugSwitchOff);
        String dL = parts[2].replace(":", "-");
        String[] t = parts[3].split(":");
        // parts[3] is "00:startMin:endMin", so t[1] and t[2] are minutes of the day, from 0 to
        // 1439.
        int startM = Integer.parseInt(t[1]), endM = Integer.parseInt(t[2]);
        String endD = String.format("%02d:%02d", endM / 60, endM % 60);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date sTime = dateFormat.parse(dL + " " + String.format("%02d:%02d", startM / 60, startM % 60));
            Calendar c2 = Calendar.getInstance();
            c2.setTime(dateFormat.parse(dL + " " + endD));
            // An end below the start falls on the next day. Start 1370 (22:50) and end 20 (00:20)
            // give seconds = (1460 − 1370) × 60 = 5400.
            if (startM > endM) c2.add(Calendar.HOUR, 24);
            long seconds = (c2.getTimeInMillis() - sTime.getTime()) / 1000;
            // diff2 is the number of milliseconds from the device's current minute to the end;
            // g_cTimes is first turned into the same dash format. With the timer above and the
            // device at 23:20, diff2 = 3,600,000.
            long diff2 = c2.getTimeInMillis() - dateFormat.parse(g_cTimes.replace("/", "-")).getTime();
            // Seconds since the device's minute last changed, so the bar moves between minutes.
            if (g_SecOffset < 60) g_SecOffset = g_SecOffset + 1;
            // g_diffComp holds the previous diff2, so the offset restarts when the device's minute
            // changes and otherwise counts up to 60.
            if (g_diffComp != diff2) g_SecOffset = 0;
            g_diffComp = diff2;
            // The percent of the run still left. With 3600 s left, offset 0 and 5400 s in all, cp
            // = 3600 × 100 / 5400 = 66, and it drops to 65 once the offset passes 36. A run of
            // zero length shows 100.
            int cp = seconds == 0 ? 100 : (int) (((diff2 / 1000) - g_SecOffset) * 100 / seconds);
            OperationOptions.setVisibility(View.GONE);
            TimerToLeft.setVisibility(View.GONE);
            TimerToRight.setVisibility(View.GONE);
            timerTextViewOperation.setVisibility(View.GONE);
            timerTextViewSpace.setVisibility(View.VISIBLE);
            PlugTimerLayout.setEnabled(false);
            // Zero or less left means the end minute has arrived: finished mode, a duration of
            // 00:00, greyed digits, and the start button now offers cancel.
            if (diff2 <= 0) {
                g_TimerMode = 2;
                PlugLoading.setText(getString(R.string.MsgTimerSetConmplete));
                showTimer(0);
                setProgressAnimate(controlProgress, 0);
                PlugTimer.setTextColor(getResources().getColor(R.color.grey_60));
                acBtnTimerStart.setText(getString(R.string.cancelMsg));
            } else {
                g_TimerMode = 1;
                // Whole minutes left, rounded down, so 3,600,000 ms shows 01:00.
                showTimer((int) ((diff2 / (60 * 1000)) % 1440));
                setProgressAnimate(controlProgress, cp);
                PlugLoading.setText(endD + getString(R.string.MsgTimerSetStatus1) + " " + str12 + " "
                        + getString(R.string.MsgTimerSetStatus2) + onoffL + " " + getString(R.string.MsgTimerSetStatus3));
                // Blinks the running digits by switching between two colours on alternate ticks.
                PlugTimer.setTextColor(getResources().getColor(g_blink_time == 1 ? R.color.grey_60 : R.color.overlay_dark_10));
                acBtnTimerStart.setText(getString(R.string.stoptMsg));
            }
        } catch (ParseException e) {
            // A parse failure is only logged, and the display keeps its previous state.
            e.printStackTrace();
        }
    }

    // TimeT's rule: a duration of 00:00 is refused with its message and nothing is sent; else the
    // timer runs from the device's minute now for the set duration (the end as a minute of day).
    private void Add_NewTimeT() {
        // iSwitchMood stays 0 on this screen, so the first field sent is always 1, which is power.
        int passMood = iSwitchMood == 0 ? 1 : 0;
        int setH = timerMinutes();
        if (setH < 1) {
            showSnackBarMSG(getString(R.string.MsgTimerNoTime));
            return;
        }
        // Needs g_cTimes to hold the device clock. The start button is enabled only in onReply,
        // after the read that sets it.
        String[] s_date = g_cTimes.substring(0, 10).trim().split("/");
        String[] s_time = g_cTimes.substring(11).trim().split(":");
        int dY = Integer.parseInt(s_date[0]), dM = Integer.parseInt(s_date[1]), dD = Integer.parseInt(s_date[2]);
        int startM = Integer.parseInt(s_time[0]) * 60 + Integer.parseInt(s_time[1]);
        // The end wraps past midnight. A start of 1370 plus 90 minutes gives 1460 % 1440 = 20, so
        // with On chosen the text is "1/1/yyyy:M:d/00:1370:20".
        int endM = (startM + setH) % 1440;
        // The shown text changes before the device confirms it; onReply or onLinkFailed restore
        // the backup if the send does not succeed.
        g_sBackupTimes = g_sTimes;
        g_sTimes = String.format("%d/%d/%d:%d:%d/00:%d:%d", passMood, iOnOff, dY, dM, dD, startM, endM);
        g_SecOffset = 0;
        sendTimer();
    }

    /**
     * The empty text tells the device to cancel. Mode 0 is set at once, so the tick shows the idle
     * controls before the reply arrives.
     */
    void DeleteTimeS() {
        g_sBackupTimes = g_sTimes;
        g_sTimes = "";
        g_TimerMode = 0;
        g_SecOffset = 0;
        sendTimer();
    }

    private void sendTimer() {
        disableItems();
        controlProgress.setIndeterminate(true);
        // Each payload starts with gangDigit; for the plug that is empty, so the payload is the
        // timer text alone.
        if (!mLink.send(CODE_TIMER, HASHCODE, gangDigit() + g_sTimes)) onLinkFailed();
    }

    @Override
    public void onLinkReady() {
        readTimer();
    }

    @Override
    public void onReply(char code, String payload) {
        // A switch's reply names its gang first; an empty one: the device holds no timer there.
        if ((code != CODE_TIMER && code != CODE_TIMER_READ) || !(payload.isEmpty() || payload.startsWith(gangDigit()))) return;
        String text = payload.isEmpty() ? "" : payload.substring(gangDigit().length());
        enableItems();
        controlProgress.setIndeterminate(false);
        if (code == CODE_TIMER_READ) {
            // A read takes the device's text as both the shown text and the backup, and starts the
            // device clock; TextTime shows its HH:mm part.
            g_sTimes = text;
            g_sBackupTimes = text;
            g_cTimes = deviceTime();
            TextTime.setText(getString(g_iMe == 1 ? R.string.C_Time : R.string.C_PlugTime) + " " + g_cTimes.substring(11));
        } else if (text.trim().equals(g_sTimes.trim())) {
            // As TimeT's local reply: stored only when the device holds the timer that was sent.
            ContentValues values = new ContentValues();
            // The row's ttime gets the whole reply payload, including the gang digit when there is
            // one.
            values.put("ttime", payload);
            mdbh.db.update("timeiot", values, "main_id = ?", new String[]{String.valueOf(g_sno)});
            g_sBackupTimes = g_sTimes;
            setProgressAnimate(controlProgress, 0);
            showSnackBarMSG(getString(R.string.MsgTimerUpdateOk));
        } else {
            // A reply holding any other text brings back the text from before the send.
            g_sTimes = g_sBackupTimes;
            showSnackBarMSG(getString(R.string.MsgTimerUpdateFail));
        }
        showList();
    }

    @Override
    public void onLinkFailed() {
        // The controls stay disabled after a failure; only the sheet remains, and closing it
        // closes the screen.
        controlProgress.setIndeterminate(false);
        g_sTimes = g_sBackupTimes;
        showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3));
    }
}
