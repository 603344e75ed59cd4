/*
 * Shows a choice between individual and company shop registration, swapping the matching fragment
 * into one container as the radio group selection changes. Both fragments are created once in
 * init, and each switch replaces whichever one is currently shown. The individual form is
 * committed directly at startup, because the checked-change listener fires only when the selection
 * changes.
 */
package com.britevio.nearmyhome.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.fragment.CompanyRegisterFragment2;
import com.britevio.nearmyhome.fragment.IndividualRegisterFragment2;

public class ShopApplyActivity extends FragmentActivity {

	private RadioGroup radioGroup;
	private Button back;
	/**
	 * Held for the life of the activity, so switching back and forth reuses the same fragment
	 * objects rather than creating new ones.
	 */
	private IndividualRegisterFragment2 individualRegisterFragment2;
	private CompanyRegisterFragment2 companyRegisterFragment2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_apply);
		init();
	}

	private void init() {
		individualRegisterFragment2 = new IndividualRegisterFragment2();
		companyRegisterFragment2 = new CompanyRegisterFragment2();
		radioGroup = (RadioGroup) findViewById(R.id.radio_group_shop_apply);
		back = (Button) findViewById(R.id.back_activity_shop_apply);

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any checked id other than the two registration buttons leaves the
						// container unchanged.
						switch (checkedId) {
						case R.id.radio_button_individual_register_shop_apply:
							getSupportFragmentManager().beginTransaction()
									.replace(R.id.content_shop_apply,
											individualRegisterFragment2)
									.commit();
							break;
						case R.id.radio_button_company_register_shop_apply:
							getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.content_shop_apply,
											companyRegisterFragment2).commit();
							break;
						}
					}
				});
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Sets the initial content to the individual form without waiting for a radio change.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_shop_apply, individualRegisterFragment2)
				.commit();
	}
}
