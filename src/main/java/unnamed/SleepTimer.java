package unnamed;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * The night clock's countdown: keeps the time left and shows it with the stream title; the
 * subclass says what happens at the end.
 */
public abstract class SleepTimer extends CountDownTimer {
    // Read when the activity saves its state, so a recreated screen resumes the countdown.
    public long millisUntilFinished;

    private Context context;
    private TextView view;
    private String title;

    public SleepTimer(Context context, long millis, long intervalMillis, TextView view, String title) {
        super(millis, intervalMillis);
        this.context = context;
        this.view = view;
        this.title = title;
        // Set before the first tick, so the text shown first and a save before any tick both have
        // the full time.
        this.millisUntilFinished = millis;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        this.millisUntilFinished = millisUntilFinished;
        view.setText(getDisplayText());
    }

    public String getDisplayText() {
        // Rounded up: a fresh 20-minute timer reads 20 and the last minute reads 1, never 0.
        long minutes = (millisUntilFinished + 59999) / 60000;
        // The string takes the title first, then the whole minutes.
        return context.getString(R.string.sleepTimer_text, title, minutes);
    }
}
