/*
 * Collects a new service's name, content, price and a picture chosen from the gallery, then
 * uploads them as one multipart request on a background thread. The picked picture's path is
 * stored in filePath by onActivityResult, checked by inputCheck and read by addService, so a
 * picture must be picked before publishing. The worker thread reports back only through handler:
 * it writes the failure text into info first, then sends a FAILED message, and handler dismisses
 * the progress dialog and either closes the screen or shows that text.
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

/**
 * 添加服务
 */
public class AddServiceActivity extends MyActivity{
	
	private Button back;
	private Button addService;
	private ImageView icon;
	private RelativeLayout iconBar;
	private EditText serviceName;
	private EditText serviceContent;
	private EditText servicePrice;
	/**
	 * Decoded copy of the picked picture, kept only to show it in icon; the upload reads the file
	 * at filePath, not this bitmap.
	 */
	private Bitmap bitmap;
	private ProgressDialog dialog;
	private Intent intent;
	private String TAG = "AddServiceActivity";
	/**
	 * Failure text set by the worker thread just before it sends Constant.FAILED; handler shows it
	 * in a toast.
	 */
	private String info = "";
	/**
	 * Stays empty until a picture path is resolved in onActivityResult; inputCheck refuses to
	 * publish while it is empty.
	 */
	private String filePath = "";
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
				if( dialog != null && dialog.isShowing() ){
					dialog.dismiss();
				}
				MyUtil.toastShow(AddServiceActivity.this, "添加成功");
				// Only success closes the screen; on failure the form stays filled so the user can
				// retry.
				finish();
				break;
			case Constant.FAILED:
				if( dialog != null && dialog.isShowing() ){
					dialog.dismiss();
				}
				MyUtil.toastShow(AddServiceActivity.this, info);
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_service);
		init();
	}

	private void init() {
		TAG = "AddServiceActivity";
		iconBar = (RelativeLayout) findViewById(R.id.icon_bar_activity_add_service);
		icon = (ImageView) findViewById(R.id.icon_add_service);
		serviceContent = (EditText) findViewById(R.id.introductions_add_service);
		serviceName = (EditText) findViewById( R.id.title_add_service );
		servicePrice = (EditText) findViewById(R.id.price_add_service);
		addService = (Button) findViewById(R.id.publish_service_add_service);
		back = (Button) findViewById(R.id.back_activity_add_service);
		
		addService.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if( inputCheck() ){
					addService();
				}
			}
		});
		
		iconBar.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getImage();
			}
		});
		
		back.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * Checks the fields in a fixed order and toasts only the first one that is empty, so a form
	 * missing both name and price only reports the name. The check is an exact match with "", so a
	 * name of a single space passes.
	 */
	private boolean inputCheck() {
		boolean flag = false;
		if( serviceName.getText().toString().equals("") ){
			MyUtil.toastShow( this, "请输入服务名");
		}else if( serviceContent.getText().toString().equals("") ){
			MyUtil.toastShow( this, "请输入服务内容" );
		}else if( servicePrice.getText().toString().equals("") ){
			MyUtil.toastShow( this, "请输入服务价格");
		}else if( filePath.equals("") ){
			MyUtil.toastShow( this, "请上传服务图片" );
		}else{
			flag = true;
		}
		return flag;
	}

	/**
	 * 获取照片
	 */
	private void getImage() {
		// The positive button opens the gallery through a chooser under request code
		// Constant.SELECT_IMAGE; the negative button only closes the dialog.
		new AlertDialog.Builder(this).setTitle("请选择图片").setPositiveButton("相册", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent, "选择图片"), Constant.SELECT_IMAGE);
			}
		}).setNegativeButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not compared, so every RESULT_OK result is handled as a picked image.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			String path = MyUtil.imagePath(this, uri);
			// When no file path can be resolved, filePath keeps its previous value, so an earlier
			// pick still counts.
			if (path == null) {
				MyUtil.toastShow(this, "请选择图片");
				return;
			}
			Log.e(TAG, "path = " + path);
			bitmap = MyUtil.decodeFile(path);
			icon.setImageBitmap(bitmap);
			filePath = path;
		}else{
			MyUtil.toastShow(AddServiceActivity.this, "请重新选择图片");
		}
	}
	
	/**
     * 添加服务
     */
    private void addService(){
        // The dialog is cancelable, but cancelling only hides it; the worker thread keeps running
        // and still reports through handler.
        dialog = ProgressDialog.show(AddServiceActivity.this, null, "正在添加",false,true);
        new Thread(){
        	public void run() {
        		// The field values are read from the EditTexts at the moment the thread runs.
        		Map<String,String> params = new HashMap<String, String>();
        		params.put("userId", app.userId);
        		params.put("bussId", app.serviceId);
        		params.put("bussType", "2");
        		params.put("serviceName", serviceName.getText().toString());
        		params.put( "serviceContent", serviceContent.getText().toString() );
        		params.put( "parice", servicePrice.getText().toString() );
        		Map<String,File> files = new HashMap<String, File>();
        		File file = new File(filePath);
        		// The picture is sent as the multipart file part named formFile.
        		files.put("formFile", file);
        		try {
					String result = MyHttpClient.post(Constant.ADD_SERVICE, params, files);
					JSONObject jsonObject = new JSONObject(result);
					Log.e( TAG, "result = " + jsonObject.toString() );
					boolean success_flag = jsonObject.getBoolean("success");
					if( success_flag ){
						handler.sendEmptyMessage( Constant.SUCCESSFUL );
					}else{
						info = jsonObject.getString("info");
						handler.sendEmptyMessage( Constant.FAILED );
					}
				} catch (Exception e) {
					info = "连接服务器失败";
					handler.sendEmptyMessage( Constant.FAILED );
					e.printStackTrace();
				}
			};
        }.start();
    }

}
