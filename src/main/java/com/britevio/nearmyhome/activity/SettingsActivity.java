/*
 * Lets the user edit their address, real name and phone, and optionally pick a new avatar from the
 * gallery, then submits everything as one multipart post on a background thread. init fills the
 * fields from the shared app object and wires the buttons. The save button runs inputCheck and
 * then update. The icon bar opens the gallery picker, whose result in onActivityResult sets
 * filePath and the preview. The worker thread reports to handler with SUCCESSFUL or FAILED, and
 * handler runs on the UI thread, closes the progress dialog and, on success, copies the sent
 * values back into app.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class SettingsActivity extends MyActivity {

	private EditText addr, name, phone;
	private ImageView icon;
	private RelativeLayout iconBar;
	private Button updatePassword, ok;
	private Button back;

	private Bitmap bitmap;
	private Intent intent;
	/**
	 * An empty string means no new avatar was picked, so update sends imageHead as an empty text
	 * field instead of a file.
	 */
	private String filePath = "";
	private ProgressDialog dialog;
	/**
	 * Written by the worker thread just before it sends FAILED, then shown by handler as the toast
	 * text.
	 */
	private String info = "";
	/**
	 * Snapshot of the field text, taken on the UI thread in update, so that handler stores in app
	 * exactly what was sent even if the fields are edited while the request runs.
	 */
	private String addrStr = "", nameStr = "", phoneStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		init();
	}

	private void init() {
		TAG = "SettingsActivity";
		addr = (EditText) findViewById(R.id.addr_settings);
		name = (EditText) findViewById(R.id.name_settings);
		phone = (EditText) findViewById(R.id.phone_number_settings);
		icon = (ImageView) findViewById(R.id.icon_settings);
		iconBar = (RelativeLayout) findViewById(R.id.icon_bar_activity_settings);
		updatePassword = (Button) findViewById(R.id.update_password_settings);
		ok = (Button) findViewById(R.id.save_modification_settings);
		back = (Button) findViewById(R.id.back_activity_settings);

		// Prefills the form from the values currently held in the shared app state.
		addr.setText(app.addr);
		name.setText(app.userRealname);
		phone.setText(app.phone);

		updatePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this,
						ModificationPasswordActivity.class));
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// update runs only when inputCheck has found all three fields non-empty.
				if (inputCheck()) {
					update();
				}
			}
		});
		iconBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getImage();
			}
		});
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Checks address, then name, then phone, and toasts only for the first empty one. The
	 * comparison is against "" exactly, so a field holding only spaces passes.
	 */
	private boolean inputCheck() {
		boolean result = false;
		if (addr.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入地址");
		} else if (name.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入真实姓名");
		} else if (phone.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入电话号码");
		} else {
			result = true;
		}
		return result;
	}

	private void getImage() {
		new AlertDialog.Builder(this)
				.setTitle("请选择图片")
				.setPositiveButton("相册",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Opens the gallery image picker inside a chooser. The result
								// comes back to onActivityResult with request code SELECT_IMAGE.
								intent = new Intent(
										Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(
										Intent.createChooser(intent, "选择图片"),
										Constant.SELECT_IMAGE);
							}
						}).setNegativeButton("", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			// MyUtil resolves the returned content URI to a file path. When no path is found, the
			// user is prompted again and any earlier filePath and preview stay as they were.
			String path = MyUtil.imagePath(this, uri);
			if (path == null) {
				MyUtil.toastShow(this, "请选择图片");
				return;
			}
			Log.e(TAG, "path = " + path);
			bitmap = MyUtil.decodeFile(path);
			icon.setImageBitmap(bitmap);
			// Stored only after the preview is set, so a later save uploads this same file.
			filePath = path;
		} else {
			MyUtil.toastShow(this, "请选择图片");
		}
	}

	private void update() {
		addrStr = addr.getText().toString();
		nameStr = name.getText().toString();
		phoneStr = phone.getText().toString();
		// The dialog is cancelable, so the user can dismiss it while the request keeps running.
		// This is why handler checks isShowing before dismissing.
		dialog = ProgressDialog.show(this, null, "正在提交", false, true);
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<>();
				// userId addr name phone imageHead
				params.put("userId", app.userId);
				params.put("addr", addrStr);
				params.put("name", nameStr);
				params.put("phone", phoneStr);
				Map<String, File> files = new HashMap<>();
				// Both branches use the key imageHead: a text parameter when nothing was picked,
				// or a file part otherwise.
				if (filePath.equals("")) {
					params.put("imageHead", "");
				} else {
					File file = new File(filePath);
					files.put("imageHead", file);
				}
				// Any exception from the post, the JSON parsing or a missing success key falls
				// into the catch below and becomes a generic connection-failure message.
				try {
					String result = MyHttpClient
							.post(Constant.UPDATE_USER,
									params, files);
					JSONObject jsonObject = new JSONObject(result);
					Log.e(TAG, jsonObject.toString());
					boolean success = jsonObject.getBoolean("success");
					if (success) {
						handler.sendEmptyMessage(Constant.SUCCESSFUL);
					} else {
						info = jsonObject.getString("info");
						handler.sendEmptyMessage(Constant.FAILED);
					}
				} catch (Exception e) {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
					e.printStackTrace();
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(SettingsActivity.this, "修改成功");
				// app is updated only after the server reports success, so a failed save leaves
				// the shared values untouched.
				app.addr = addrStr;
				app.userRealname = nameStr;
				app.phone = phoneStr;
				finish();
				break;
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(SettingsActivity.this, info);
				break;
			}
		};
	};
}
