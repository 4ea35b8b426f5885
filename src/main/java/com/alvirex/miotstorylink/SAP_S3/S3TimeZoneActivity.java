// Unfinished placeholder: an empty screen so the build compiles; its own issue fills it in.
package com.alvirex.miotstorylink.SAP_S3;

import androidx.appcompat.app.AppCompatActivity;

public class S3TimeZoneActivity extends AppCompatActivity {
}
