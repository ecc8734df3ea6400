/*
 * Shows the first tutorial page, choosing its text by the screenshot method it is started with,
 * and closes when Done is tapped.
 */
package com.zenderel.android.copyscreentext.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenderel.android.copyscreentextfree.R;

/**
 * Tutorial screen for the screenshot method given in the extra "method".
 */
public class Tutorial1 extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_1);

		// A negative method copies the system's screenshots, so its tutorial tells how to take one.
		int method = getIntent().getIntExtra("method", 0);
		((TextView)findViewById(R.id.tutorial_1_0)).setText(method < 0 ? R.string.ics_screenshot_instructions_description : R.string.tutorial_1_0);
		// Finishing returns to the screen that opened the tutorial.
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
