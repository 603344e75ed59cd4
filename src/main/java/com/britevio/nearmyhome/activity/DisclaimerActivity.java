/*
 * Shows the disclaimer layout with a single back button, which finishes the activity and returns
 * to the previous screen.
 */
package com.britevio.nearmyhome.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;

/**
 * 免责协议
 */
public class DisclaimerActivity extends MyActivity {

	private Button back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		TAG = "DisclaimerActivity";

		back = (Button) findViewById(R.id.back_activity_disclaimer);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
