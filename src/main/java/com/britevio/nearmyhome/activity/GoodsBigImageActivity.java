/*
 * Shows one image full screen. The URL comes from the "icon" Intent extra and is loaded into the
 * ImageView by the shared Universal Image Loader instance. The close button finishes the activity.
 */
package com.britevio.nearmyhome.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;

/**
 * 商品大图
 */
public class GoodsBigImageActivity extends MyActivity {

	private ImageView bigImage;
	private Button close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_big_image);
		TAG = "GoodsBigImageActivity";

		bigImage = (ImageView) findViewById(R.id.big_image_activiy_goods_big_image);
		close = (Button) findViewById(R.id.close_activity_goods_big_image);

		// ImageLoader.getInstance() must already have been initialised with a configuration before
		// this screen opens, or the library throws.
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("icon"), bigImage);

		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
