/*
 * Shows a message with a live countdown and dismisses itself when the time runs out. The
 * CountDownTimer starts in the constructor, not in show(), so time passes even if the dialog is
 * shown later or never. timer holds the remaining milliseconds and becomes -1 at finish, and
 * show() and isTimeFinished() both read it.
 */
package com.galvitec.followers.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvitec.followers.R;

public class TextTimerDialog {
    private final Dialog dialog;
    private final TextView timerTextView;
    private CountDownTimer countDownTimer;
    private final TextView messageTextView;
    /**
     * Remaining milliseconds, updated on every tick; -1 once the countdown has finished.
     */
    private long timer;
    private final Button finishBtn;

    public TextTimerDialog(Context context, String message, long timerInMillis) {
        this.dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.dialog.setContentView(R.layout.message_timer_dialog);

        this.messageTextView = dialog.findViewById(R.id.message);
        this.timerTextView = dialog.findViewById(R.id.timer);
        this.finishBtn = dialog.findViewById(R.id.finish);
        this.timer = timerInMillis;
        this.timerTextView.setText(getStringFormatOfTime(timerInMillis));
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Ticks every 1000 ms; each tick stores the remaining time and redraws the text.
        this.countDownTimer = new CountDownTimer(timerInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timer = millisUntilFinished;
                timerTextView.setText(getStringFormatOfTime(timer));
            }

            @Override
            public void onFinish() {
                timer = -1;
                dialog.dismiss();
            }
        }.start();
        this.messageTextView.setText(message);
    }

    public void show() {
        // Once the time has run out, show does nothing, so an expired dialog never appears. A
        // starting value of 0 or less also keeps it hidden.
        if (timer <= 0) {
            return;
        }
        this.dialog.show();
    }

    public boolean isTimeFinished() {
        return timer <= 0;
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds, and values under 10 get a leading
     * zero. For example, 90061000 ms gives 90061 s, 1501 min, 25 h and 1 day; after the remainders
     * are taken this becomes 1 s, 1 min and 1 h, shown as "01 Days   01 : 01 : 01".
     */
    private String getStringFormatOfTime(long msUntilFinished) {
        long seconds = msUntilFinished / 1000;
        long minutes = seconds / 60;
        long hours =  minutes / 60;
        long days =  hours / 24;

        seconds = seconds - (minutes * 60);
        minutes = minutes - (hours * 60);
        hours =   hours - (days * 24);
        return  String.format("%s Days   %s : %s : %s",days < 10 ? "0"+Long.toString(days) : Long.toString(days),hours < 10 ? "0"+Long.toString(hours) : Long.toString(hours)  , minutes < 10 ? "0"+Long.toString(minutes) : Long.toString(minutes)  ,seconds < 10 ? "0"+Long.toString(seconds) : Long.toString(seconds)  );
    }


}
