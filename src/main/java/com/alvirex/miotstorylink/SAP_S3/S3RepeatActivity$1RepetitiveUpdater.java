package com.alvirex.miotstorylink.SAP_S3;

class S3RepeatActivity$1RepetitiveUpdater implements Runnable {
    final S3RepeatActivity this$0;

    S3RepeatActivity$1RepetitiveUpdater(S3RepeatActivity activity) {
        this.this$0 = activity;
    }

    public void run() {
        if (this.this$0.autoIncrementOpen) {
            this.this$0.IncreaseRepeatTime(this.this$0.TextViewStartTime);
            this.this$0.Check_SeekBar();
            this.this$0.repeatUpdateHandler.postDelayed(new S3RepeatActivity$1RepetitiveUpdater(this.this$0), 25);
        } else if (this.this$0.autoDecrementOpen) {
            this.this$0.DecreaseRepeatTime(this.this$0.TextViewStartTime);
            this.this$0.Check_SeekBar();
            this.this$0.repeatUpdateHandler.postDelayed(new S3RepeatActivity$1RepetitiveUpdater(this.this$0), 25);
        } else if (this.this$0.autoIncrementClose) {
            this.this$0.IncreaseRepeatTime(this.this$0.TextViewCloseTime);
            this.this$0.Check_SeekBar();
            this.this$0.repeatUpdateHandler.postDelayed(new S3RepeatActivity$1RepetitiveUpdater(this.this$0), 25);
        } else if (this.this$0.autoDecrementClose) {
            this.this$0.DecreaseRepeatTime(this.this$0.TextViewCloseTime);
            this.this$0.Check_SeekBar();
            this.this$0.repeatUpdateHandler.postDelayed(new S3RepeatActivity$1RepetitiveUpdater(this.this$0), 25);
        }
    }
}
