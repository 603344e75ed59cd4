/*
 * Shop management menu: all six buttons use this activity as their click listener, and onClick
 * picks the action by view id. Five of them open a separate screen with startActivity, which
 * leaves this menu on the back stack beneath it; the back button finishes it.
 */
package com.britevio.nearmyhome.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.britevio.nearmyhome.R;

public class ShopSettingsActivity extends Activity implements View.OnClickListener {
	private Button restock, addGoods, addEvent, shopSettings, salesHistory, back;
	/**
	 * Reused for every navigation click; it holds only the latest intent and carries no extras.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_settings);
		init();
	}

	private void init() {
		restock = (Button) findViewById(R.id.restock_shop_managerment);
		addGoods = (Button) findViewById(R.id.add_goods_shop_managerment);
		addEvent = (Button) findViewById(R.id.add_events_shop_managerment);
		shopSettings = (Button) findViewById(R.id.shop_settings_shop_managerment);
		salesHistory = (Button) findViewById(R.id.sales_history_shop_managerment);
		back = (Button) findViewById(R.id.back_shop_managerment);
		
		restock.setOnClickListener(this);
		addGoods.setOnClickListener(this);
		addEvent.setOnClickListener(this);
		shopSettings.setOnClickListener(this);
		salesHistory.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ids with no case fall through to default and do nothing, so a new button needs both a
		// listener in init and a case here.
		switch (v.getId()) {
		case R.id.restock_shop_managerment:
			intent = new Intent(ShopSettingsActivity.this,
					RestockActivity.class);
			startActivity(intent);
			break;
		case R.id.add_goods_shop_managerment:
			intent = new Intent(ShopSettingsActivity.this,
					AddGoodsActivity.class);
			startActivity(intent);
			break;
		case R.id.add_events_shop_managerment:
			intent = new Intent(ShopSettingsActivity.this,
					ShopEventActivity.class);
			startActivity(intent);
			break;
		case R.id.shop_settings_shop_managerment:
			intent = new Intent(ShopSettingsActivity.this,
					ShopEditActivity.class);
			startActivity(intent);
			break;
		case R.id.sales_history_shop_managerment:
			intent = new Intent(ShopSettingsActivity.this,
					SalesHistroyActivity.class);
			startActivity(intent);
			break;
		case R.id.back_shop_managerment:
			finish();
			break;
		default:
			break;
		}
	}
}
