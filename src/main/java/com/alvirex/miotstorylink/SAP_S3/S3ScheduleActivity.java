package com.alvirex.miotstorylink.SAP_S3;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.SAP_S1.TimeListItem;
import com.alvirex.miotstorylink.SAP_S1.TimeS;

/**
 * The S3's schedule, the Bluetooth LE counterpart of SAP_S1.TimeS on its layouts (activity_times,
 * dlg_timeconfig), opened from the row's option sheet (request 900). Its entries are TimeS's
 * "M/D/0:HH:MM/0:HH:MM" (M 1: the power, the S3's only output; D the week days plus UseStart and
 * UseClose when the on and off times are used), at most 10, sent as 'A' and read as 'a' (see
 * S3TimeListActivity); the device's answer is stored in timeiot stime. Holding a +/- step of the
 * dialog moves the on or off time one minute every 25 ms (S3ScheduleUpdater).
 * SW3ScheduleActivity adds a switch's gang.
 */
public class S3ScheduleActivity extends S3TimeListActivity {

    // While one of these is set, the updater steps the matching time every 25 ms.
    boolean autoIncrementOpen = false;
    boolean autoDecrementOpen = false;
    boolean autoIncrementClose = false;
    boolean autoDecrementClose = false;
    TextView TextViewStartTime, TextViewCloseTime;
    Handler repeatUpdateHandler = new Handler();

    SwitchCompat toggleStart, toggleClose;
    TextView TextViewStartTimeUse, TextViewCloseTimeUse;
    AlertDialog dlgTimeConfig;

    public S3ScheduleActivity() {
        super(R.layout.activity_times, R.id.coordinatorLayoutActivityTimes, 'A', "stime", 0,
                R.string.TimerNoList, R.string.MsgTimesUpdateOk, R.string.MsgTimesUpdateFail);
    }

    @Override
    void holdStep(int step, boolean down) {
        autoDecrementOpen = down && step == 0;
        autoIncrementOpen = down && step == 1;
        autoDecrementClose = down && step == 2;
        autoIncrementClose = down && step == 3;
        if (down) repeatUpdateHandler.post(new S3ScheduleUpdater(this));
    }

    // The Use/NotUse label of a start or close toggle.
    private void Check_Toggle(SwitchCompat toggle, TextView label, boolean use) {
        toggle.setChecked(use);
        label.setText(getString(use ? R.string.Use : R.string.NotUse));
        label.setTextColor(getResources().getColor(use ? R.color.colorControlActivated : R.color.colorTextBlackDim2));
    }

    @Override
    void showTimeConfigDLG(String sTitle, final int newD, final int pos) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.dlg_timeconfig, null);
        TimePicker timePickerThead = (TimePicker) layout.findViewById(R.id.timePickerConfig);
        timePickerThead.setIs24HourView(true);
        layout.findViewById(R.id.LYTime).setVisibility(View.GONE);
        // The S3 switches its power only: no mood choice.
        ((View) layout.findViewById(R.id.radioRelay).getParent()).setVisibility(View.GONE);

        TextViewStartTime = (TextView) layout.findViewById(R.id.textViewStartTime);
        TextViewCloseTime = (TextView) layout.findViewById(R.id.TextViewCloseTime);
        layout.findViewById(R.id.LYStart).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialogTimePicker(R.string.StartTimeConfig, R.drawable.ic_alarm_on_black_t30_24dp, TextViewStartTime, 0);
            }
        });
        layout.findViewById(R.id.LYClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialogTimePicker(R.string.CloseTimeConfig, R.drawable.ic_alarm_off_black_t30_24dp, TextViewCloseTime, 0);
            }
        });
        initSteps(layout);
        initWeek(layout);

        TextViewStartTimeUse = (TextView) layout.findViewById(R.id.textViewStartTimeUse);
        TextViewCloseTimeUse = (TextView) layout.findViewById(R.id.textViewCloseTimeUse);
        toggleStart = (SwitchCompat) layout.findViewById(R.id.toggleStart);
        toggleStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Check_Toggle(toggleStart, TextViewStartTimeUse, isChecked);
            }
        });
        toggleClose = (SwitchCompat) layout.findViewById(R.id.toggleClose);
        toggleClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Check_Toggle(toggleClose, TextViewCloseTimeUse, isChecked);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog)
                .setTitle(getString(R.string.TitleTimesConfig))
                .setIcon(R.drawable.ic_alarm_gray_24dp)
                .setView(layout)
                .setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        if (newD == 1) {
            // A new entry: every day, both times used, on now and off 10 minutes later (past
            // midnight 23:55 gives 00:05).
            int ScurrentMinute = (timePickerThead.getCurrentHour() * 60) + timePickerThead.getCurrentMinute();
            TextViewStartTime.setText(String.format("%02d:%02d", ScurrentMinute / 60, ScurrentMinute % 60));
            ScurrentMinute += 10;
            TextViewCloseTime.setText(String.format("%02d:%02d", ScurrentMinute / 60 % 24, ScurrentMinute % 60));
            g_week = 0;
            Check_WEEK(TimeS.W0 + TimeS.W1 + TimeS.W2 + TimeS.W3 + TimeS.W4 + TimeS.W5 + TimeS.W6);
            Check_Toggle(toggleStart, TextViewStartTimeUse, true);
            Check_Toggle(toggleClose, TextViewCloseTimeUse, true);
            builder.setPositiveButton(getString(R.string.Add), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendTimes(joinTimes(-1, entry()));
                }
            });
            dlgTimeConfig = builder.show();
        } else {
            TimeListItem o = timesList.get(pos);
            TextViewStartTime.setText(o.getsSart_time());
            TextViewCloseTime.setText(o.getsClose_time());
            g_week = 0;
            Check_WEEK(o.getWeek());
            Check_Toggle(toggleStart, TextViewStartTimeUse, (o.getWeek() & TimeS.UseStart) > 0);
            Check_Toggle(toggleClose, TextViewCloseTimeUse, (o.getWeek() & TimeS.UseClose) > 0);
            builder.setPositiveButton(getString(R.string.setok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendTimes(joinTimes(pos, entry()));
                }
            }).setNeutralButton(R.string.setDelete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showBottomSheetDeleteDevice((pos + 1) + ". " + getString(R.string.Relay), pos);
                }
            });
            dlgTimeConfig = builder.create();
            dlgTimeConfig.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dlgTimeConfig.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.colorAccent));
                }
            });
            dlgTimeConfig.show();
        }
    }

    // The dialog's entry as TimeS builds it: "1/week/0:HH:MM/0:HH:MM".
    private String entry() {
        int useS = toggleStart.isChecked() ? TimeS.UseStart : 0;
        int useC = toggleClose.isChecked() ? TimeS.UseClose : 0;
        return String.format("%d/%d/0:%s/0:%s", 1, useS + useC + g_week,
                TextViewStartTime.getText().toString().trim(), TextViewCloseTime.getText().toString().trim());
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

    // The schedule dialog has no seek bars.
    void Check_SeekBar() {
    }

    // Minutes since midnight of the "HH:MM" text in tv.
    private int getRepeatTime(TextView tv) {
        String[] hm = tv.getText().toString().split(":");
        return Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
    }
}
