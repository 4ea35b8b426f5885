package com.alvirex.miotstorylink.SAP_SW3;

import com.alvirex.miotstorylink.SAP_S3.S3TimeZoneActivity;

/**
 * A switch's time zone (SMainActivity's option sheet, request 900): S3TimeZoneActivity as it is.
 * The zone is the switch's own, not a gang's (one timeiot timez per row, one zone in the switch's
 * export, command 007), so there is no gang choice and the payload has no gang digit.
 */
public class SW3TimeZoneActivity extends S3TimeZoneActivity {
}
