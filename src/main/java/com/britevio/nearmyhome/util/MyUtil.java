/*
 * Holds static helpers used across the app: rounding doubles, placing calls, MD5 hex digests,
 * setting order-state button labels, resolving and downsampling picked images, URL-encoding form
 * values, showing toasts, reading the device ID and saving user names. The helpers share no state
 * except the single static Toast. Each toastShow call reuses that Toast and replaces its text.
 */
package com.britevio.nearmyhome.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.britevio.nearmyhome.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MyUtil {
	
	private static String TAG = "MyUtil";
	
	private static Toast toast;

	/**
	 * Rounds value to one decimal when size is 1 and to two for any other size, using
	 * DecimalFormat's default half-even rounding. For example, formatDouble(2, 3.14159) formats
	 * "3.14" and returns 3.14, and formatDouble(1, 2.25) gives 2.2.
	 */
	public static double formatDouble(int size, Double value) {
		DecimalFormat df;
		if (size == 1) {
			df = new DecimalFormat("######0.0");
		} else {
			df = new DecimalFormat("######0.00");
		}
		// 小数点固定为"."，parseDouble才能读回
		df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
		return Double.parseDouble(df.format(value));
	}

	/**
	 * An empty number only shows a toast. Otherwise ACTION_CALL dials the number at once, which
	 * requires the CALL_PHONE permission.
	 */
	public static void Call(Context activity, String phone) {
		if (phone.equals("")) {
			MyUtil.toastShow(activity, "号码未设置");
		} else {
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + phone));
			activity.startActivity(intent);
		}
	}

	/**
	 * Returns the digest as 32 lowercase hex characters, or "" if no MD5 provider exists. Each
	 * byte is masked to 0..255 and padded to two digits, so byte 0x0a gives "0a" and byte -1 gives
	 * "ff".
	 */
	public static String MD5Encode(String origin) throws Exception {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return "";
		}
		byte[] byteArray = origin.getBytes("UTF-8");
		byte[] md5Bytes = md.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	public static void changeOrderStateButton(Activity act, Button btn,int type,
			int changeBtnText) {
		Log.e(TAG, "changeBtnText = " + changeBtnText);
		// The gray reset runs first so that a reused button never keeps the blue from a previous
		// state. Cases that don't match type, and the default case, stay gray, and the default
		// leaves the text unchanged.
		btn.setBackgroundColor(act.getResources().getColor(R.color.gray));
		// changeBtnText picks the label, and type decides whether that state is highlighted. For
		// example, changeBtnText 2 with type 2 gives a blue button, while type 1 leaves it gray
		// with the same label. Cases 5, 6, 7, 14 and 15 never turn blue.
		switch (changeBtnText) {
		case 1:
			if (type==1) {
				btn.setBackgroundColor(act.getResources().getColor(
						R.color.blue1));
			}
			btn.setText("未付款");
			break;
		case 2:
			if (type==2) {
				btn.setBackgroundColor(act.getResources().getColor(
						R.color.blue1));
			}
			btn.setText("未送货");
			break;
		case 3:
			if (type==1) {
				btn.setBackgroundColor(act.getResources().getColor(
						R.color.blue1));
			}
			btn.setText("送货中");
			break;
		case 4:
			if(type==1){
			btn.setText("未评价");
			btn.setBackgroundColor(act.getResources().getColor(
					R.color.blue1));
			}else{
				btn.setText("已送货");
			}
			
			break;
		case 5:
			btn.setText("未评价");
			
			break;
		case 6:
			btn.setText("已评价");
			break;
		case 7:
			btn.setText("已结算");
			break;
		case 8:
			if (type==3) {
				btn.setBackgroundColor(act.getResources().getColor(
						R.color.blue1));
			}
			btn.setText("未送货");
			break;
		case 9:
			if (type==1) {
				btn.setBackgroundColor(act.getResources().getColor(
						R.color.blue1));
			}
			btn.setText("送货中");
			break;
		case 10:
			if(type==1){
				btn.setText("未评价");
				btn.setBackgroundColor(act.getResources().getColor(
						R.color.blue1));
				}else{
					btn.setText("已送货");
				}
			break;
		case 11:
			if (type==4) {
				btn.setBackgroundColor(act.getResources().getColor(
						R.color.blue1));
			}
			btn.setText("未接单");
			break;
		case 12:
			if (type==2) {
				btn.setBackgroundColor(act.getResources().getColor(
						R.color.blue1));
			}
			btn.setText("已接单");
			break;
		case 13:
			if (type==2) {
				btn.setBackgroundColor(act.getResources().getColor(
						R.color.blue1));
			}
			btn.setText("服务中");
			break;
		case 14:
			if(type==2){
				btn.setText("未评价");
			}else{
				btn.setText("服务完毕");
			}
			
			break;
		case 15:
			btn.setText("预约退单");
			break;

		default:
			break;
		}
	}

	/** 选中图片的文件路径：file类型的Uri即是路径，content类型的查询DATA列；查不到时返回null */
	@SuppressWarnings("deprecation")
	public static String imagePath(Activity act, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// managedQuery ties the cursor's lifecycle to the activity, which is why it isn't closed
		// here.
		Cursor cursor = act.managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null || !cursor.moveToFirst()) {
			return null;
		}
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		return column_index < 0 ? null : cursor.getString(column_index);
	}

	/** 读取图片文件，按2的倍数缩小到长边不超过1024像素，以免大照片耗尽内存 */
	public static Bitmap decodeFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the image dimensions into outWidth and outHeight, without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// For a 4000x3000 photo the sample size goes 1 → 2 → 4, since 4000/4 = 1000 ≤ 1024, and
		// the result is decoded at about 1000x750. If the file can't be read, outWidth is -1, the
		// loop never runs and the second decode returns null.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 表单参数值的URL编码 */
	public static String encodeParam(String value) {
		try {
			// Spaces become "+" and reserved characters are percent-encoded, so "a b&c" becomes
			// "a+b%26c". UTF-8 is always supported, so the fallback of returning the raw value is
			// not reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static void toastShow(Context act, String text) {
		// The Toast is created once with the first Context passed and is then only retargeted with
		// new text. Rapid calls therefore replace the message instead of queuing several toasts.
		if (toast == null) {
			toast = Toast.makeText(act, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	public static void toastShow(Context act, int text) {
		if (toast == null) {
			// Here text is a string resource ID, resolved through the Toast's own Context.
			toast = Toast.makeText(act, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	
	public static String getIMEI(Context context){
		String deviceId = "";
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId may return null, which is passed through. An exception such as a missing
			// permission leaves the result as "".
			deviceId = tm.getDeviceId();  
		} catch (Exception e) {
			Log.e(TAG, "--err--");
			e.printStackTrace();
		} 
		return deviceId;
	}

	public static void saveUserInfo(SharedPreferences sharedPreferences,String userName,String realName) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("userName", userName);
		editor.putString("realName", realName);
		// Both keys go through one editor, and commit writes them synchronously together.
		editor.commit();
		
	}

}
