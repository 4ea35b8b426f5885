package com.alvirex.miotstorylink.SAP_SW3;

import com.alvirex.miotstorylink.SAP_S3.S3ScheduleActivity;

/**
 * A switch's schedule (SMainActivity's option sheet, request 900): S3ScheduleActivity with the
 * gang chosen among sw_count. Each frame's payload starts with the gang digit, so the switch keeps
 * one schedule per gang; choosing another gang reads that gang's schedule.
 */
public class SW3ScheduleActivity extends S3ScheduleActivity {

    @Override
    protected void initGangs() {
        showGangs();
    }
}
