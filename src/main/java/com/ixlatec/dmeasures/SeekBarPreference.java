/*
 * Shows an int setting as a number above a seek bar in the preference dialog and saves it on OK.
 * The bar itself runs from 0 to max minus min, so every read and write of it adds or subtracts
 * mMin. mValue holds the last stored value between openings of the dialog.
 */
package com.ixlatec.dmeasures;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference storing an int picked on a seek bar in its dialog. The maximum comes from the
 * XML (android:max, 100 when missing); the minimum is set with setMin after inflation. The value
 * is stored when the dialog is closed with OK and the change listener accepts it.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int mMin = 0;
	private int mMax;
	private int mValue;

	private SeekBar mSeekBar;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read from the android-namespace max attribute; without it the top is 100.
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	public void setMin(int min) {
		mMin = min;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// This is called during inflation, before setMin, so a missing default here is 0.
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The stored value is restored; otherwise the XML default is stored at once, so later
		// reads find it.
		if (restorePersistedValue) {
			mValue = getPersistedInt(mValue);
		} else {
			mValue = (Integer) defaultValue;
			persistInt(mValue);
		}
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// 10 dp of padding, turned into pixels with the screen density.
		int pad = (int) (10 * getContext().getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		mValueText = new TextView(getContext());
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(24);
		layout.addView(mValueText);

		mSeekBar = new SeekBar(getContext());
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar);
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The value is read again each time the dialog opens, so a value changed elsewhere in the
		// stored settings shows.
		if (shouldPersist()) {
			mValue = getPersistedInt(mValue);
		}
		// The seek bar counts from 0, so it is shifted by the minimum.
		mSeekBar.setMax(mMax - mMin);
		// For example, with min 5, max 50 and a stored 20, the bar gets max 45 and progress 15,
		// and the label reads 20; the seek bar clamps a stored value outside the range.
		mSeekBar.setProgress(mValue - mMin);
		mValueText.setText(String.valueOf(mMin + mSeekBar.getProgress()));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Progress is turned back into the setting's range: progress 15 with min 5 stores 20.
			int value = mMin + mSeekBar.getProgress();
			// The listener is asked while the old value is still stored.
			if (callChangeListener(value)) {
				mValue = value;
				persistInt(value);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Keeps the label in step with the bar while it is dragged, in the setting's own range.
		mValueText.setText(String.valueOf(mMin + progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
