package com.alvirex.miotstorylink.SAP_SW3;

import com.alvirex.miotstorylink.SAP_S3.S3RepeatActivity;

/**
 * A switch's repeat timer (SMainActivity's option sheet, request 900): S3RepeatActivity with the
 * gang chosen among sw_count. Each frame's payload starts with the gang digit, so the switch keeps
 * one repeat list per gang; choosing another gang reads that gang's list.
 */
public class SW3RepeatActivity extends S3RepeatActivity {

    @Override
    protected void initGangs() {
        showGangs();
    }
}
