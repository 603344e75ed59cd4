/*
 * Lets a shop register as either an individual or a company. init creates both fragments once and
 * shows the individual one first, and the radio group swaps the content container between them.
 */
package com.britevio.nearmyhome.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.fragment.CompanyRegisterFragment;
import com.britevio.nearmyhome.fragment.IndividualRegisterFragment;

/**
 * 商家注册activity
 */
public class RegisterShopActivity extends FragmentActivity {

	private RadioGroup radioGroup;
	private Button back;

	/**
	 * The same two fragment objects are reused for every switch instead of being created anew.
	 */
	private IndividualRegisterFragment individualRegisterFragment;
	private CompanyRegisterFragment companyRegisterFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_shop);

		init();
	}

	private void init() {
		individualRegisterFragment = new IndividualRegisterFragment();
		companyRegisterFragment = new CompanyRegisterFragment();

		radioGroup = (RadioGroup) findViewById(R.id.radio_group_register_shop);
		back = (Button) findViewById(R.id.back_activity_register_shop);

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Ids that match neither radio button are ignored.
				switch (checkedId) {
				case R.id.individual_register_register_shop:
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_register_shop, individualRegisterFragment).commit();
					break;

				case R.id.company_register_register_shop:
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_register_shop, companyRegisterFragment).commit();
					break;

				default:
					break;
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterShopActivity.this.finish();
			}
		});

		// Sets the starting form without touching the radio group's checked state.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_register_shop, individualRegisterFragment).commit();

	}

}
