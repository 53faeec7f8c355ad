// Stands in for mobi.upod.timedurationpicker.TimeDurationPickerDialog: a dialog around a TimeDurationPicker that hands the chosen duration to a listener on OK.
package mobi.upod.timedurationpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TimeDurationPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDurationSetListener {
        void onDurationSet(TimeDurationPicker view, long duration);
    }

    private final TimeDurationPicker picker;
    private final OnDurationSetListener listener;

    /** duration is in milliseconds; timeUnits picks the fields shown (see TimeDurationPicker.setTimeUnits). */
    public TimeDurationPickerDialog(Context context, OnDurationSetListener listener, long duration, int timeUnits) {
        super(context);
        this.listener = listener;
        picker = new TimeDurationPicker(context);
        picker.setTimeUnits(timeUnits);
        picker.setDuration(duration);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && listener != null) {
            listener.onDurationSet(picker, picker.getDuration());
        }
    }
}
