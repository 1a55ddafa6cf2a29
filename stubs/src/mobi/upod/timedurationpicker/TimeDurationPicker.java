package mobi.upod.timedurationpicker;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Stand-in for upod's TimeDurationPicker (not served here). It shows a duration as hours and
 * minutes (style HH_MM, the only one the code uses) and changes it in 5-minute steps with its
 * decrease and increase buttons: increase at the right edge, decrease left of it, the shown
 * duration at the start. Durations are in milliseconds; none goes below zero or above the
 * maximum, if one is set.
 */
public class TimeDurationPicker extends RelativeLayout {
    public static final int HH_MM = 1;
    private static final long STEP_MILLIS = 5 * 60 * 1000L;

    private final TextView display;
    private long duration;
    private long maxDuration;

    public TimeDurationPicker(Context context) {
        super(context);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        display = new TextView(context);
        display.setTextSize(32);
        LayoutParams displayParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        displayParams.addRule(ALIGN_PARENT_START);
        displayParams.addRule(CENTER_VERTICAL);
        addView(display, displayParams);

        LayoutParams increaseParams = addButton(context, R.id.increase_button, "+", STEP_MILLIS);
        increaseParams.addRule(ALIGN_PARENT_RIGHT);
        LayoutParams decreaseParams = addButton(context, R.id.decrease_button, "\u2212", -STEP_MILLIS);
        decreaseParams.addRule(LEFT_OF, R.id.increase_button);
        showDuration();
    }

    private LayoutParams addButton(Context context, int id, String label, long step) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(v -> setDuration(duration + step));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL);
        addView(button, params);
        return params;
    }

    public void setTimeUnits(int timeUnits) {
        if (timeUnits != HH_MM) {
            throw new IllegalArgumentException("Only HH_MM is stood in for, not " + timeUnits);
        }
    }

    /** 0 means no maximum. */
    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
        setDuration(duration);
    }

    public long getDuration() {
        return duration;
    }

    private void setDuration(long millis) {
        duration = Math.max(0, maxDuration > 0 ? Math.min(millis, maxDuration) : millis);
        showDuration();
    }

    private void showDuration() {
        long minutes = duration / 60000;
        display.setText(String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60));
    }
}
