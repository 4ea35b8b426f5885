package com.alvirex.miotstorylink.SAP_S3;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.SAP_S1.TimeListItem;
import com.alvirex.miotstorylink.SAP_S1.TimeR;

/**
 * The S3's repeat timer, the Bluetooth LE counterpart of SAP_S1.TimeR on its layouts
 * (activity_timer, dlg_timerconfig), opened from the row's option sheet (request 900). Its entries
 * are TimeR's "M/D/opStartMin:HH:MM/opEndMin:HH:MM" (M 1: the power, the S3's only output; the
 * plug is on for the first HH:MM, then off for the second, over and over, on the days D, within
 * the operating window, 0/1439 when it is always), at most 10, sent as 'B' and read as 'b' (see
 * S3TimeListActivity); the device's answer is stored in timeiot rtime. An operating window that
 * does not end after it starts is refused with IncorrectOperatingTime and nothing is sent. The seek
 * bars and the +/- steps (held: one minute every 25 ms, S3RepeatUpdater) move
 * the on and off times. SW3RepeatActivity adds a switch's gang.
 */
public class S3RepeatActivity extends S3TimeListActivity {

    // While one of these is set, the updater steps the matching time every 25 ms.
    boolean autoIncrementOpen = false;
    boolean autoDecrementOpen = false;
    boolean autoIncrementClose = false;
    boolean autoDecrementClose = false;
    TextView TextViewStartTime, TextViewCloseTime;
    Handler repeatUpdateHandler = new Handler();

    AppCompatSeekBar timeRpSeekOpen, timeRpSeekClose;
    SwitchCompat toggleOptime;
    LinearLayout LYOperatingTimeSetting;
    TextView textViewOpTimeUse, textViewOpStartTime, textViewOpEndTime;
    AlertDialog dlgTimeConfig;

    public S3RepeatActivity() {
        super(R.layout.activity_timer, R.id.coordinatorLayoutActivityTimer, 'B', "rtime", 1,
                R.string.RepeatTimerNoList, R.string.MsgTimeRUpdateOk, R.string.MsgTimeRUpdateFail);
    }

    @Override
    void holdStep(int step, boolean down) {
        autoDecrementOpen = down && step == 0;
        autoIncrementOpen = down && step == 1;
        autoDecrementClose = down && step == 2;
        autoIncrementClose = down && step == 3;
        if (down) repeatUpdateHandler.post(new S3RepeatUpdater(this));
    }

    // The operating window: shown and "Use", or hidden and "AlwaysUse".
    private void Check_Toggle(boolean use) {
        toggleOptime.setChecked(use);
        textViewOpTimeUse.setText(getString(use ? R.string.Use : R.string.AlwaysUse));
        textViewOpTimeUse.setTextColor(getResources().getColor(use ? R.color.colorControlActivated : R.color.colorTextBlackDim2));
        LYOperatingTimeSetting.setVisibility(use ? View.VISIBLE : View.GONE);
    }

    // A seek bar that moves its time text.
    private AppCompatSeekBar initSeekBar(View layout, int id, final TextView target) {
        AppCompatSeekBar seekBar = (AppCompatSeekBar) layout.findViewById(id);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int Open = seekMinutes(progress);
                target.setText(String.format("%02d:%02d", Open / 60, Open % 60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return seekBar;
    }

    // Opens the time picker of target when target is tapped.
    private void pickOnClick(final int title, final int icon, final TextView target, final int limit) {
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogTimePicker(title, icon, target, limit);
            }
        });
    }

    @Override
    void showTimeConfigDLG(String devicename, final int newD, final int position) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View innerConfig = inflater.inflate(R.layout.dlg_timerconfig, null);
        TimePicker timePickerConfig = (TimePicker) innerConfig.findViewById(R.id.timePickerConfig);
        timePickerConfig.setIs24HourView(true);
        innerConfig.findViewById(R.id.LYTime).setVisibility(View.GONE);
        // The S3 switches its power only: no mood choice.
        ((View) innerConfig.findViewById(R.id.radioRelay).getParent()).setVisibility(View.GONE);

        TextViewStartTime = (TextView) innerConfig.findViewById(R.id.textViewStartTime);
        TextViewCloseTime = (TextView) innerConfig.findViewById(R.id.TextViewCloseTime);
        textViewOpStartTime = (TextView) innerConfig.findViewById(R.id.textViewOpStartTime);
        textViewOpEndTime = (TextView) innerConfig.findViewById(R.id.textViewOpEndTime);
        // The on and off times cannot be set to 00:00; the operating window can start at 00:00.
        pickOnClick(R.string.StartTimeRepeat, R.drawable.ic_alarm_on_black_t30_24dp, TextViewStartTime, 1);
        pickOnClick(R.string.CloseTimeRepeate, R.drawable.ic_alarm_off_black_t30_24dp, TextViewCloseTime, 1);
        pickOnClick(R.string.StartTimeConfig2, R.drawable.ic_alarm_start_black_t30_24dp, textViewOpStartTime, 0);
        pickOnClick(R.string.CloseTimeConfig2, R.drawable.ic_alarm_end_black_t30_24dp, textViewOpEndTime, 0);
        timeRpSeekOpen = initSeekBar(innerConfig, R.id.timeRpSeekOpen, TextViewStartTime);
        timeRpSeekClose = initSeekBar(innerConfig, R.id.timeRpSeekClose, TextViewCloseTime);
        initSteps(innerConfig);
        initWeek(innerConfig);

        LYOperatingTimeSetting = (LinearLayout) innerConfig.findViewById(R.id.LYOperatingTimeSetting);
        textViewOpTimeUse = (TextView) innerConfig.findViewById(R.id.textViewOpTimeUse);
        toggleOptime = (SwitchCompat) innerConfig.findViewById(R.id.toggleOptime);
        toggleOptime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Check_Toggle(isChecked);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog)
                .setTitle(getString(R.string.dlgeditDeviceTimeR))
                .setIcon(R.drawable.ic_repeat_time_gray_24dp)
                .setView(innerConfig)
                .setPositiveButton(getString(newD == 1 ? R.string.Add : R.string.setok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        String entry = entry();
                        if (entry == null) {
                            showSnackBarMSG(getString(R.string.IncorrectOperatingTime));
                        } else {
                            sendTimes(joinTimes(newD == 1 ? -1 : position, entry));
                        }
                    }
                })
                .setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        g_week = 0;
        if (newD == 1) {
            // A new entry: every day, always, on 00:10 and off 00:50 (both on the seek bars'
            // steps); the operating window offered runs two hours from now, past midnight too.
            int timemin = timePickerConfig.getCurrentHour() * 60 + timePickerConfig.getCurrentMinute();
            int stimemin = (timemin + 120) % (60 * 24);
            textViewOpStartTime.setText(String.format("%02d:%02d", timemin / 60, timemin % 60));
            textViewOpEndTime.setText(String.format("%02d:%02d", stimemin / 60, stimemin % 60));
            TextViewStartTime.setText("00:10");
            TextViewCloseTime.setText("00:50");
            Check_WEEK(TimeR.W0 + TimeR.W1 + TimeR.W2 + TimeR.W3 + TimeR.W4 + TimeR.W5 + TimeR.W6);
            Check_Toggle(false);
            Check_SeekBar();
            dlgTimeConfig = builder.show();
        } else {
            TimeListItem o = timesList.get(position);
            TextViewStartTime.setText(o.getsSart_time());
            TextViewCloseTime.setText(o.getsClose_time());
            textViewOpStartTime.setText(o.getsSart_Rh());
            textViewOpEndTime.setText(o.getsClose_Rh());
            Check_WEEK(o.getWeek());
            // A window shorter than the whole day (0..1439) turns the operating time on.
            Check_Toggle(Integer.parseInt(o.getsClose_h()) - Integer.parseInt(o.getsSart_h()) < 60 * 24 - 1);
            Check_SeekBar();
            builder.setNeutralButton(R.string.setDelete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showBottomSheetDeleteDevice((position + 1) + ". " + getString(R.string.Relay), position);
                }
            });
            dlgTimeConfig = builder.create();
            dlgTimeConfig.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dlgTimeConfig.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.colorAccent));
                }
            });
            dlgTimeConfig.show();
        }
    }

    // The dialog's entry as TimeR builds it, "1/D/opStart:HH:MM/opEnd:HH:MM" (D: the days, UseStart
    // and UseClose), or null when the operating window does not end after it starts.
    private String entry() {
        int OpStartTime = 0;
        int OpEndTime = 60 * 24 - 1;
        if (toggleOptime.isChecked()) {
            OpStartTime = getRepeatTime(textViewOpStartTime);
            OpEndTime = getRepeatTime(textViewOpEndTime);
            if (OpEndTime <= OpStartTime) return null;
        }
        int Day = g_week + TimeR.UseStart + TimeR.UseClose;
        return String.format("%d/%d/%d:%s/%d:%s", 1, Day, OpStartTime, TextViewStartTime.getText().toString().trim(),
                OpEndTime, TextViewCloseTime.getText().toString().trim());
    }

    // Steps the "HH:MM" time shown in tv one minute later, stopping at 23:59.
    void IncreaseRepeatTime(TextView tv) {
        int iTime = getRepeatTime(tv);
        if (iTime < 1439) iTime++;
        tv.setText(String.format("%02d:%02d", iTime / 60, iTime % 60));
    }

    // Steps the "HH:MM" time shown in tv one minute earlier, stopping at 00:00.
    void DecreaseRepeatTime(TextView tv) {
        int iTime = getRepeatTime(tv);
        if (iTime > 0) iTime--;
        tv.setText(String.format("%02d:%02d", iTime / 60, iTime % 60));
    }

    // The seek bars follow the times, on TimeR's scale.
    void Check_SeekBar() {
        timeRpSeekOpen.setProgress(seekValue(TextViewStartTime));
        timeRpSeekClose.setProgress(seekValue(TextViewCloseTime));
    }

    // TimeR's scale from minutes to a seek bar step: under 1 hour 3 steps per 5 minutes, to 3 hours
    // 1 step per 5 minutes from step 36, to 9 hours 1 per 10 minutes from 60, then 1 per 30 from 96.
    private int seekValue(TextView tv) {
        int Open = getRepeatTime(tv);
        if (Open < 60) return Open / 5 * 3;
        else if (Open < 180) return (Open - 60) / 5 + 36;
        else if (Open < 540) return (Open - 180) / 10 + 60;
        else return (Open - 540) / 30 + 96;
    }

    // The minutes of a seek bar step, the inverse of seekValue; step 0 is 1 minute, never 00:00.
    private static int seekMinutes(int progress) {
        if (progress == 0) return 1;
        else if (progress < 36) return progress / 3 * 5;
        else if (progress < 60) return (progress - 36) * 5 + 60;
        else if (progress < 96) return (progress - 60) * 10 + 180;
        else return (progress - 96) * 30 + 540;
    }

    // Minutes since midnight of the "HH:MM" text in tv.
    private int getRepeatTime(TextView tv) {
        String[] hm = tv.getText().toString().split(":");
        return Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
    }
}
