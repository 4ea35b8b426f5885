/*
 * Exports an S3 plug to another phone: BLEExport's screen, shown PIN, GATT server and answers, for
 * the plug's row. What differs from a switch: the local flag comes as "device_local", the phone
 * advertises itself as SAP-S3-EXP (S3ImportActivity looks for that name), and command 004 answers
 * the plug's Wi-Fi SSID where a switch answers its count.
 */
package com.alvirex.miotstorylink.SAP_S3;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.SAP_SW3.BLEExport;

public class BLES3Export extends BLEExport {
    private String gDevice_SSID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.gDevice_Local = getIntent().getIntExtra("device_local", 0);
        this.gDevice_SSID = getIntent().getStringExtra("device_ssid");
        if (this.gDevice_SSID == null) {
            this.gDevice_SSID = "";
        }
        ((ImageView) findViewById(R.id.DeviceIcon)).setImageResource(R.drawable.device_sap_s3_ble_gateway);
        if (this.gDevice_Local == 1) {
            ((TextView) findViewById(R.id.labelsub1)).setText(getString(R.string.csLabel_offlineMode) + "  ");
        } else {
            ((TextView) findViewById(R.id.labelsub1)).setText(getString(R.string.csLabel_onlineMode) + "  ");
        }
    }

    @Override
    protected void setExportName() {
        this.mBluetoothAdapter.setName("SAP-S3-EXP");
    }

    @Override
    protected String exportValue(String cmd) {
        if (cmd.equals("004")) {
            return this.gDevice_SSID;
        }
        return null;
    }
}
