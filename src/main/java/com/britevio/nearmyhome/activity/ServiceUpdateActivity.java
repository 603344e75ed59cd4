/*
 * Edits an existing service: the user fills in title, description and price and picks a new
 * picture from the gallery, all required, and the form is posted as a multipart request to
 * UPDATE_SERVICE with the serviceId taken from the intent. onActivityResult stores the picked
 * image's path in filePath, which inputCheck and the upload thread both read. The upload thread
 * reports to the handler, which shows a toast; on success it sets RESULT_OK and finishes so the
 * caller can react.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServiceUpdateActivity extends MyActivity implements View.OnClickListener{
	
	private Button backActivityServiceUpdate, publishServiceUpdate;
	private EditText titleServiceUpdate, introductionsServiceUpdate, priceServiceUpdate;
	private ImageView iconServiceUpdate;
	private RelativeLayout iconBarActivityServiceUpdate;
	
	private Intent intent;
	private Bitmap bitmap;
	
	/**
	 * filePath stays "" until an image is picked, and inputCheck refuses to submit while it is
	 * empty.
	 */
	private String info, serviceId, filePath;
	
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_update);
		info = "";
		serviceId = "";
		filePath = "";
		init();
	}

	private void init() {
		serviceId = getIntent().getStringExtra("serviceId");
		backActivityServiceUpdate = (Button)findViewById(R.id.back_activity_service_update);
		titleServiceUpdate = (EditText)findViewById(R.id.title_service_update);
		introductionsServiceUpdate = (EditText)findViewById(R.id.introductions_service_update);
		priceServiceUpdate = (EditText)findViewById(R.id.price_service_update);
		iconBarActivityServiceUpdate = (RelativeLayout)findViewById(R.id.icon_bar_activity_service_update);
		iconServiceUpdate = (ImageView)findViewById(R.id.icon_service_update);
		publishServiceUpdate = (Button)findViewById(R.id.publish_service_update);
		
		backActivityServiceUpdate.setOnClickListener(this);
		publishServiceUpdate.setOnClickListener(this);
		iconBarActivityServiceUpdate.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are told apart by comparing the view reference against each registered widget.
		if(v == backActivityServiceUpdate)
		{
			finish();
		}
		else if(v == publishServiceUpdate)
		{
			if(inputCheck())
				serviceUpdate();
		}
		else if(v == iconBarActivityServiceUpdate)
		{
			//修改服务图片
			getImage();
		}
	}

	/**
	 * Checks fields in order and toasts only the first empty one; it returns true only when title,
	 * description, price and image path are all non-empty.
	 */
	private boolean inputCheck() {
		boolean result = false;
		if(titleServiceUpdate.getText().toString().equals(""))
		{
			MyUtil.toastShow(this, "请输入服务名");
		}
		else if(introductionsServiceUpdate.getText().toString().equals(""))
		{
			MyUtil.toastShow(this, "请输入服务内容");
		}
		else if(priceServiceUpdate.getText().toString().equals(""))
		{
			MyUtil.toastShow(this, "请输入服务价格");
		}
		else if(filePath.equals(""))
		{
			MyUtil.toastShow(this, "请上传服务图片");
		}
		else
		{
			result = true;
		}
		return result;
	}

	private void getImage() {
		// The positive button opens a chooser for a gallery pick under request code SELECT_IMAGE;
		// its result arrives in onActivityResult.
		new AlertDialog.Builder(this).setTitle("请选择图片")
		.setPositiveButton("相册", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent, "选择图片"), Constant.SELECT_IMAGE);
			}

		}).setNegativeButton("", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}}).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK is read as an image pick: the URI is resolved to a file path, decoded for
		// the preview and kept for upload.
		if(resultCode == RESULT_OK)
		{
			Uri uri = data.getData();
			String path = MyUtil.imagePath(this, uri);
			// A URI that cannot be resolved leaves filePath unchanged, so an earlier pick still
			// counts.
			if (path == null) {
				MyUtil.toastShow(this, "请选择图片");
				return;
			}
	        Log.e(TAG, "path = " + path);
	        bitmap = MyUtil.decodeFile(path);
	        iconServiceUpdate.setImageBitmap(bitmap);
	        // The file at this path is what gets uploaded, not the decoded preview bitmap.
	        filePath = path;
		}
		else
		{
			MyUtil.toastShow(this, "请重新选择图片");
		}
	}

	private void serviceUpdate() {
		dialog = ProgressDialog.show(this, null, "正在提交", false, true);
		new Thread(){

			@Override
			public void run() {
				// Text is read from the EditTexts on the background thread and sent as sid, title,
				// content and price.
				Map<String, String> params = new HashMap<String, String>();
				params.put("sid", serviceId);
				params.put("title", titleServiceUpdate.getText().toString());
				params.put("content", introductionsServiceUpdate.getText().toString());
				params.put("price", priceServiceUpdate.getText().toString());
				
				// The picked image goes in the multipart body under the key "file".
				Map<String, File> files = new HashMap<String, File>();
				File file = new File(filePath);
				files.put("file", file);
				String result;
				try {
					result = MyHttpClient.post(Constant.UPDATE_SERVICE, params, files);
					JSONObject jsonObject = new JSONObject(result);
					Log.e(TAG, "result = " + jsonObject.toString());
					boolean success = jsonObject.getBoolean("success");
					if(success)
					{
						handler.sendEmptyMessage(Constant.SUCCESSFUL);
					}
					else
					{
						info = jsonObject.getString("info");
						handler.sendEmptyMessage(Constant.FAILED);
					}
				} catch (Exception e) {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
					e.printStackTrace();
				}
			}}.start();		
	}
	
	/**
	 * Created as a field initialiser on the main thread, so the toasts and finish run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case Constant.FAILED:
				if(dialog != null && dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(ServiceUpdateActivity.this, info);
				break;
			case Constant.SUCCESSFUL:
				if(dialog != null && dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(ServiceUpdateActivity.this, "修改成功");
				// RESULT_OK is set before finish so the launching activity learns the edit
				// succeeded.
				setResult(RESULT_OK);
				finish();
				break;
			}
		}};
}
