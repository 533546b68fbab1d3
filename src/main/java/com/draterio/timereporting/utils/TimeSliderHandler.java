package com.draterio.timereporting.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draterio.timereporting.R;

import java.text.ParseException;

public class TimeSliderHandler implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Listener for the OnHoursChanged event.
	 */
	public interface OnHoursChangedListener {
		/**
		 * Called when hours has been changed by the time slider or edit field.
		 * @param hours The new set hours.
		 */
		void onHoursChanged(double hours);
	}

	/**
	 * Slider progress counts tenths of an hour, so the maximum progress of 120 stands for 12
	 * hours.
	 */
	private static int MAX_HOURS = 12;
	
	private final Context context;
	
	private final SeekBar timeSlider;
	private final EditText hourField;
	private final TextView hourLabel;
	
	private TextWatcher hourFieldWatcher;
	private OnHoursChangedListener listener;

	private double lastSetHours;
	
	public TimeSliderHandler(Context context, View containerView) {
		// The application context is kept so the handler does not hold on to the activity.
		this.context = context.getApplicationContext();
		
		timeSlider = (SeekBar) containerView.findViewById(R.id.timeEditHoursSeek);
		hourField = (EditText) containerView.findViewById(R.id.timeEditHoursText);
		hourLabel = (TextView) containerView.findViewById(R.id.timeEditHoursTextLabel);
		
		// Hook into the progress change event
		timeSlider.setOnSeekBarChangeListener(this);

		// Setting the maximum value
		timeSlider.setMax(MAX_HOURS * 10);
		
		// Hook into the text being changed event
		hourFieldWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Setting the hours
				setHoursFromString(hourField.getText().toString());
			}
			
		};
		hourField.addTextChangedListener(hourFieldWatcher);
		
		// Hook into the entered by keyboard event
		hourField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Setting the hours
				setHoursFromString(hourField.getText().toString());
				// Returning false lets the default editor action run as well.
				return false;
			}
			
		});
		
		// Hooking into the focus changed event
		hourField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Setting the hours
					setHoursFromString(hourField.getText().toString());
				}
			}
			
		});
		
		// Hooks into the key event
		hourField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Setting the hours
				setHoursFromString(hourField.getText().toString());
				// Returning false lets the key still reach the field. The text parsed here may not
				// yet include this key.
				return false;
			}
		});
	}
	
	/**
	 * Sets the hours to show up in the time slider and edit field.
	 * Setting this value will not result in a OnHoursChanged event on this object.
	 * @param hours The hours to show.
	 */
	public void setHours(double hours) {
		setHoursInternal(hours, true, false, true);
	}
	
	/**
	 * Gets the current set hours.
	 * @return Current set hours.
	 */
	public double getHours() {
		return lastSetHours;
	}
	
	/**
	 * Setting the OnHoursChangedListener to be called when hours has been changed.
	 * @param listener The listener.
	 */
	public void setOnHoursChangedListener(OnHoursChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Calculating half hours and changing to double
		if (fromUser) {
			// Progress is snapped to half hours. 77 gives 7 + 0.5 = 7.5, and 75 gives 7.0, since
			// only a remainder above 5 adds the half. Programmatic setProgress calls have fromUser
			// false and are ignored here.
			double hours = progress / 10;
			hours += progress % 10 > 5 ? 0.5 : 0.0;
			// Dragging within the same half hour does not call the listener again.
			if (hours != lastSetHours) {
				setHoursInternal(hours, false, true, true);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void setHoursInternal(double hours, boolean setSlider, boolean triggerListener, boolean setText) {
		// Setting the text
		if (setText) {
			// Removing the TextWatcher, so the text set here does not come back through
			// setHoursFromString to notify the listener and move the slider a second time
			hourField.removeTextChangedListener(hourFieldWatcher);
			hourField.setText(DefaultDecimalFormat.getInstance().format(hours));
			// Readding the TextWatcher
			hourField.addTextChangedListener(hourFieldWatcher);
		}
		
		// Changing the label
		hourLabel.setText(context.getResources().getQuantityText(R.plurals.hour_label, (int) hours));
		
		lastSetHours = hours;
		
		// Changing the time slider
		if (setSlider) {
			// The slider is capped at its maximum, so 15 hours shows as progress 120 while
			// lastSetHours stays 15. Tenths beyond one digit are truncated.
			timeSlider.setProgress(Math.min((int) (10 * hours), timeSlider.getMax()));	
		}
		
		if (triggerListener && listener != null) {
			listener.onHoursChanged(hours);
		}
	}
	
	private void setHoursFromString(String hourText) {
		try {
			double hours = DefaultDecimalFormat.getInstance().parse(hourText);
			setHoursInternal(hours, true, true, false);
		} catch (ParseException unused) {
			// Setting the seek bar to zero
			timeSlider.setProgress(0);
		} 
	}
}
