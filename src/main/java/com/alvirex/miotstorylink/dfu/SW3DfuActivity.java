// Unfinished placeholder: an empty screen so the build compiles; its own issue fills it in.
package com.alvirex.miotstorylink.dfu;

import androidx.appcompat.app.AppCompatActivity;

public class SW3DfuActivity extends AppCompatActivity {
}
