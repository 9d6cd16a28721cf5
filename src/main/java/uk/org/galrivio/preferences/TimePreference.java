/*
 * Lets the user pick an hour and minute in a dialog and stores the result under the preference key
 * as a long epoch-millisecond value. The calendar field is the one working copy of that value.
 * onSetInitialValue fills it from storage or from the XML default. onBindDialogView copies its
 * hour and minute into the picker, and onDialogClosed copies the picker back and persists the
 * result. getSummary formats the same calendar, so the summary follows each change.
 * onCreateDialogView must run before the bind and close callbacks, because they read the picker it
 * creates.
 */
package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.signage.player.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {
	// the time displayed in the picker
	public final GregorianCalendar calendar;
	/**
	 * Null until onCreateDialogView runs, and replaced each time the dialog view is built.
	 */
	public TimePicker timePicker = null;

	public TimePreference(Context context) {
        this(context, null);
    }

	public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText(R.string.prefs_set);
        setNegativeButtonText(R.string.prefs_cancel);

        // Starts at the current time, and onSetInitialValue overwrites it.
        calendar = new GregorianCalendar();
    }

    @Override 
    public final View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        return(timePicker);
    }

    @Override
    public final void onBindDialogView(View v) {
        super.onBindDialogView(v);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            // Seconds are zeroed but the date stays as loaded, so the stored millis keep that day:
            // a value loaded for one day and then set to 07:30 is persisted as 07:30 on that same
            // day.
            calendar.set(Calendar.SECOND, 0);

            setSummary(getSummary());
            // The value is persisted only if the change listener accepts the new millis; if it
            // refuses, the calendar still holds the picked time.
            if (callChangeListener(calendar.getTimeInMillis())) {
            	persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is kept as a string and parsed as epoch millis in onSetInitialValue.
        return(a.getString(index));
    }

    @Override
    public final void onSetInitialValue(boolean restore, Object defaultValue) {
        if (restore) {
        	if (defaultValue == null) {
        		// use the getPersisted...
        		long persisted;
        		try {
        			// getPersistedLong throws ClassCastException when the key holds another type,
        			// which sends control to the string fallback below.
        			persisted = getPersistedLong(System.currentTimeMillis());
        		} catch (ClassCastException e) {
        			// Might be stored as a string
        			try {
						persisted = Long.parseLong(getPreferenceManager().getSharedPreferences().getString(getKey(), System.currentTimeMillis() + ""));
        			} catch (NumberFormatException n) {
        				// Give up and use the current time
        				persisted =	System.currentTimeMillis();
        			}
        		}
        		calendar.setTimeInMillis(persisted);
        	} else {
        		// Reads the value stored as a string, falls back to the default string when none
        		// is stored, and parses the result as millis.
        		calendar.setTimeInMillis(Long.parseLong(getPersistedString((String) defaultValue)));
        	}
        } else {
        	if (defaultValue == null) {
        		calendar.setTimeInMillis(System.currentTimeMillis());
        	} else {
        		calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
        	}
        }
            
        setSummary(getSummary());
   }

    @Override
    public final CharSequence getSummary() {
        // calendar is final but still reads as null if this override runs from the superclass
        // constructor, before it is assigned.
        if (calendar == null)
            return(null);

        // Formats in the default locale's time style, so only the time of day shows.
        return(DateFormat.getTimeInstance().format(new Date(calendar.getTimeInMillis())));
    }
}
