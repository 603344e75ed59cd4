/*
 * Menu screen with three buttons: one opens AddServiceActivity, one opens ServiceEditActivity, and
 * back finishes the activity.
 */
package com.britevio.nearmyhome.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.britevio.nearmyhome.R;

public class ServiceSettingsActivity extends Activity {
	
	private Button addService;
	private Button serviceEdit;
	private Button back;
	/**
	 * Shared by both navigation listeners; each click stores a new Intent here before starting it.
	 */
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_settings);
		init();
	}
	
	/**
	 * Must run after setContentView, because findViewById looks up the buttons in the
	 * activity_service_settings layout set there.
	 */
	private void init() {
		addService = (Button) findViewById(R.id.add_events_service_settings);
		serviceEdit = (Button) findViewById(R.id.service_settings_service_settings);
		back = (Button) findViewById(R.id.back_activity_service_settings);
		
		//添加服务
		addService.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(ServiceSettingsActivity.this, AddServiceActivity.class);
				startActivity(intent);
			}
		});
		
		//服务编辑
		serviceEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(ServiceSettingsActivity.this, ServiceEditActivity.class);
				startActivity(intent);
			}
		});
		
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
