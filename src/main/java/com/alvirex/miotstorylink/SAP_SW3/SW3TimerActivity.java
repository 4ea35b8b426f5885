package com.alvirex.miotstorylink.SAP_SW3;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.SAP_S3.S3TimerActivity;

/**
 * A switch's countdown timer (SMainActivity's option sheet, request 900): S3TimerActivity with
 * the gang chosen among sw_count, named as SW3MainActivity names its rows (one gang: switch_name2;
 * two: switch_name1 and switch_name3; three: all). Each frame's payload starts with the gang digit,
 * so the switch keeps one timer per gang; choosing another gang reads that gang's timer.
 */
public class SW3TimerActivity extends S3TimerActivity {

    int g_sw_count;
    int g_gang = 1;

    @Override
    protected void initGangs() {
        Intent intent = getIntent();
        g_sw_count = intent.getIntExtra("sw_count", 3);
        String[] names = {intent.getStringExtra("switch_name1"), intent.getStringExtra("switch_name2"),
                intent.getStringExtra("switch_name3")};
        int[] nameOf = g_sw_count == 1 ? new int[]{1} : (g_sw_count == 2 ? new int[]{0, 2} : new int[]{0, 1, 2});
        ArrayAdapter<String> gangAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        for (int n : nameOf) gangAdapter.add(names[n]);
        AppCompatSpinner gangSpinner = (AppCompatSpinner) findViewById(R.id.gangSpinner);
        gangSpinner.setVisibility(View.VISIBLE);
        gangSpinner.setAdapter(gangAdapter);
        gangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i + 1 == g_gang) return;
                g_gang = i + 1;
                readTimer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    protected String gangDigit() {
        return String.valueOf(g_gang);
    }
}
