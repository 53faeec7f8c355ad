// Stands in for mobi.upod.timedurationpicker.TimeDurationPicker: a view to enter a duration in hours, minutes and seconds, in milliseconds.
package mobi.upod.timedurationpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class TimeDurationPicker extends LinearLayout {
    private final NumberPicker hours;
    private final NumberPicker minutes;
    private final NumberPicker seconds;

    public TimeDurationPicker(Context context) {
        this(context, null);
    }

    public TimeDurationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hours = addField(context, 99, "h");
        minutes = addField(context, 59, "m");
        seconds = addField(context, 59, "s");
    }

    private NumberPicker addField(Context context, int max, String unit) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        addView(picker);
        TextView label = new TextView(context);
        label.setText(unit);
        label.setPadding(8, 0, 24, 0);
        addView(label);
        return picker;
    }

    /** Units shown: 0 hours, minutes and seconds; 1 hours and minutes; 2 minutes and seconds. A hidden field keeps its value. */
    void setTimeUnits(int timeUnits) {
        setShown(hours, timeUnits != 2);
        setShown(seconds, timeUnits != 1);
    }

    private void setShown(NumberPicker field, boolean shown) {
        int visibility = shown ? View.VISIBLE : View.GONE;
        field.setVisibility(visibility);
        getChildAt(indexOfChild(field) + 1).setVisibility(visibility);
    }

    public void setDuration(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        hours.setValue((int) Math.min(hours.getMaxValue(), totalSeconds / 3600));
        minutes.setValue((int) (totalSeconds / 60 % 60));
        seconds.setValue((int) (totalSeconds % 60));
    }

    public long getDuration() {
        // Clearing focus commits a number still being typed into a field.
        clearFocus();
        return ((hours.getValue() * 60L + minutes.getValue()) * 60L + seconds.getValue()) * 1000L;
    }
}
