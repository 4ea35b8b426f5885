/*
 * Imports an S3 plug from another phone that runs BLES3Export: SW3ImportActivity's PIN sheet, scan
 * and exchange, with the phone named SAP-S3-EXP and commands 001 to 007 (004 is the plug's Wi-Fi
 * SSID). The row it stores has the device_type the main screen passes (2), and the main screen gets
 * the plug's local flag with its name.
 */
package com.alvirex.miotstorylink.SAP_S3;

import android.content.ContentValues;
import android.content.Intent;

import com.alvirex.miotstorylink.SAP_SW3.SW3ImportActivity;

public class S3ImportActivity extends SW3ImportActivity {

    @Override
    protected String exportName() {
        return "SAP-S3-EXP";
    }

    @Override
    protected int lastCommand() {
        return 7;
    }

    @Override
    protected void putDeviceValues(ContentValues values) {
        values.put("device_ssid", gValues[4]);
        values.put("device_type", getIntent().getIntExtra("device_type", 2));
    }

    @Override
    protected void putResultValues(Intent returnIntent) {
        if (gValues[6] != null)
            returnIntent.putExtra("device_local", Integer.parseInt(gValues[6]));
    }
}
