// Stand-in for the outside SeekBarPreference: a dialog with a slider that stores an int, from 0 to
// android:max, and hands the change listener an Integer.
package com.hlidskialf.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SeekBarPreference extends DialogPreference {
	private final int mMax;
	private int mValue;
	private SeekBar mSeekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMax = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	@Override
	protected View onCreateDialogView() {
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);
		return mSeekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Stores and reports the value only on OK, and the listener can veto storing. The
		// library's preference does both on every slider move.
		if (positiveResult && callChangeListener(Integer.valueOf(mSeekBar.getProgress()))) {
			mValue = mSeekBar.getProgress();
			persistInt(mValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		mValue = restoreValue ? getPersistedInt(mValue) : (Integer)defaultValue;
	}
}
