/*
 * Steps the repeat dialog's on or off time one minute every 25 ms while a +/- step is held.
 * S3RepeatActivity.holdStep sets at most one of the four flags (it rewrites all four) and posts
 * the first run. Each run moves that time, syncs the seek bars and posts a fresh runner, so
 * releasing the button, which clears every flag, ends the chain.
 */
package com.alvirex.miotstorylink.SAP_S3;

class S3RepeatUpdater implements Runnable {
    final S3RepeatActivity activity;

    S3RepeatUpdater(S3RepeatActivity activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity.autoIncrementOpen) {
            activity.IncreaseRepeatTime(activity.TextViewStartTime);
            activity.Check_SeekBar();
            // The step stops at 23:59 but keeps reposting while held; only a cleared flag stops
            // it.
            activity.repeatUpdateHandler.postDelayed(new S3RepeatUpdater(activity), 25);
        } else if (activity.autoDecrementOpen) {
            activity.DecreaseRepeatTime(activity.TextViewStartTime);
            activity.Check_SeekBar();
            activity.repeatUpdateHandler.postDelayed(new S3RepeatUpdater(activity), 25);
        } else if (activity.autoIncrementClose) {
            activity.IncreaseRepeatTime(activity.TextViewCloseTime);
            activity.Check_SeekBar();
            activity.repeatUpdateHandler.postDelayed(new S3RepeatUpdater(activity), 25);
        } else if (activity.autoDecrementClose) {
            activity.DecreaseRepeatTime(activity.TextViewCloseTime);
            activity.Check_SeekBar();
            activity.repeatUpdateHandler.postDelayed(new S3RepeatUpdater(activity), 25);
        }
    }
}
