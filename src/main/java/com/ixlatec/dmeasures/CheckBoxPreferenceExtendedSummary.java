/*
 * Lifts the line limit on a check box preference's summary each time its row is bound, so long
 * explanations in the settings can be read whole.
 */
package com.ixlatec.dmeasures;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A check box preference whose summary is shown in full instead of being cut to the framework's
 * few lines.
 */
public class CheckBoxPreferenceExtendedSummary extends CheckBoxPreference {

	public CheckBoxPreferenceExtendedSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The row is built by the superclass, so the summary view exists only after
		// super.onBindView.
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		// Allows long summaries to wrap over several lines.
		summary.setMaxLines(10);
	}
}
