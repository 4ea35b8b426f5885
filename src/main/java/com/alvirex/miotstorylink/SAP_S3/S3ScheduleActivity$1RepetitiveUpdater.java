package com.alvirex.miotstorylink.SAP_S3;

class S3ScheduleActivity$1RepetitiveUpdater implements Runnable {
    final S3ScheduleActivity this$0;

    S3ScheduleActivity$1RepetitiveUpdater(S3ScheduleActivity activity) {
        this.this$0 = activity;
    }

    public void run() {
        if (this.this$0.autoIncrementOpen) {
            this.this$0.IncreaseRepeatTime(this.this$0.TextViewStartTime);
            this.this$0.Check_SeekBar();
            this.this$0.repeatUpdateHandler.postDelayed(new S3ScheduleActivity$1RepetitiveUpdater(this.this$0), 25);
        } else if (this.this$0.autoDecrementOpen) {
            this.this$0.DecreaseRepeatTime(this.this$0.TextViewStartTime);
            this.this$0.Check_SeekBar();
            this.this$0.repeatUpdateHandler.postDelayed(new S3ScheduleActivity$1RepetitiveUpdater(this.this$0), 25);
        } else if (this.this$0.autoIncrementClose) {
            this.this$0.IncreaseRepeatTime(this.this$0.TextViewCloseTime);
            this.this$0.Check_SeekBar();
            this.this$0.repeatUpdateHandler.postDelayed(new S3ScheduleActivity$1RepetitiveUpdater(this.this$0), 25);
        } else if (this.this$0.autoDecrementClose) {
            this.this$0.DecreaseRepeatTime(this.this$0.TextViewCloseTime);
            this.this$0.Check_SeekBar();
            this.this$0.repeatUpdateHandler.postDelayed(new S3ScheduleActivity$1RepetitiveUpdater(this.this$0), 25);
        }
    }
}
