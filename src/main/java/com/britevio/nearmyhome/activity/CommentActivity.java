/*
 * Shows the user's evaluations in a list and loads them from the server one page at a time.
 * getComment posts the user id and the lastTime cursor on a background thread and turns the
 * assessInfo array into Comment objects. It sends each page to handler, which appends it and
 * creates or refreshes the adapter on the main thread. Scrolling to the bottom while idle loads
 * the next page, and loadState stops a second request from starting while one is running.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.CommentAdapter;
import com.britevio.nearmyhome.entity.Comment;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends MyActivity {

	private ListView commentListView;
	private Button back;
	private CommentAdapter adapter;
	private List<Comment> commentList = new ArrayList<Comment>();
	private ProgressDialog dialog;
	private String info = "";
	/**
	 * Paging cursor sent as assessTime. It is empty for the first page and replaced by the
	 * server's lastTime after each non-empty page.
	 */
	private String lastTime = "";
	/**
	 * True from the start of getComment until handler receives either result.
	 */
	private boolean loadState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		init();
		// Creating the dialog after starting the request still works: handler runs on the main
		// thread and cannot dismiss the dialog before onCreate returns.
		getComment();
		dialog = ProgressDialog.show(CommentActivity.this, null, "正在加载",
				false, true);
	}

	private void init() {
		TAG = "CommentActivity";
		commentListView = (ListView) findViewById(R.id.list_comment);
		back = (Button) findViewById(R.id.back_activity_comment);

		commentListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// 滚动到底部且未在加载时加载下一页
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
								&& view.getLastVisiblePosition() == view
										.getCount() - 1) {
							// Fires only when scrolling stops with the last item visible, and is
							// skipped while a page is still loading.
							if (!loadState) {
								getComment();
							}
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
				});
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void getComment() {
		loadState = true;
		new Thread() {
			public void run() {
				String param = "userId=" + app.userId + "&assessTime="
						+ lastTime;
				String result = MyHttpClient.sPost(
						Constant.EVALUATION,
						param);
				JSONObject jsonObject;
				JSONObject dataJsonObject;
				JSONArray infoJSONArray;
				if (!result.equals("")) {
					List<Comment> page = new ArrayList<Comment>();
					try {
						jsonObject = new JSONObject(result);
						Log.e(TAG, "result = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							dataJsonObject = jsonObject.getJSONObject("data");
							infoJSONArray = dataJsonObject
									.getJSONArray("assessInfo");
							// An empty array still sends SUCCESSFUL with an empty page and leaves
							// lastTime unchanged, so later bottom scrolls repeat the same request.
							if (infoJSONArray.length() != 0) {
								for (int i = 0; i < infoJSONArray.length(); i++) {
									Comment comment = new Comment();
									comment.setTime(infoJSONArray
											.getJSONObject(i).getString(
													"evaTime"));
									comment.setContent(infoJSONArray
											.getJSONObject(i).getString(
													"evaContent"));
									comment.setIcon(infoJSONArray
											.getJSONObject(i).getString(
													"proIcon"));
									comment.setGoodsName(infoJSONArray
											.getJSONObject(i)
											.getString("evaName"));
									// No user name is read from the response; it is set to an
									// empty string.
									comment.setUserName("");
									page.add(comment);
								}
								lastTime = dataJsonObject.getString("lastTime");
							}
							// The page goes to handler as msg.obj, so commentList itself is only
							// changed on the main thread.
							handler.obtainMessage(Constant.SUCCESSFUL, page).sendToTarget();
						} else {
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						info = "连接服务器失败";
						handler.sendEmptyMessage(Constant.FAILED);
					}
				} else {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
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
				loadState = false;
				// Each page is appended; the adapter is created on the first success and only
				// notified after that.
				commentList.addAll((List<Comment>) msg.obj);
				if (adapter == null) {
					adapter = new CommentAdapter(CommentActivity.this,
							commentList);
					commentListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Clearing loadState on failure lets a later scroll to the bottom retry.
				loadState = false;
				MyUtil.toastShow(CommentActivity.this, info);
				break;
			default:
				break;
			}
		}
	};
}
