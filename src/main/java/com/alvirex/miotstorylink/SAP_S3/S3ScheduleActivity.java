// Unfinished placeholder: holds only what S3ScheduleActivity$1RepetitiveUpdater uses; its own issue fills it in.
package com.alvirex.miotstorylink.SAP_S3;

import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class S3ScheduleActivity extends AppCompatActivity {

    // While one of these is set, the updater steps the matching time every 25 ms.
    boolean autoIncrementOpen = false;
    boolean autoDecrementOpen = false;
    boolean autoIncrementClose = false;
    boolean autoDecrementClose = false;
    TextView TextViewStartTime, TextViewCloseTime;
    Handler repeatUpdateHandler = new Handler();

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

    void Check_SeekBar() {
    }

    // Minutes since midnight of the "HH:MM" text in tv.
    private int getRepeatTime(TextView tv) {
        String[] hm = tv.getText().toString().split(":");
        return Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
    }
}
