/*
 * Feeds a ListView with comment rows showing text, time, goods name, user name and an icon loaded
 * asynchronously by URL. Rows follow the view-holder pattern: a newly inflated row stores its
 * child views in a Holder set as its tag, so recycled rows skip inflation and lookups. The adapter
 * reads the caller's list directly, so the caller must call notifyDataSetChanged after changing
 * it.
 */
package com.britevio.nearmyhome.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.entity.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * 评价列表
 */
public class CommentAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * The empty list here is replaced by the constructor argument. A null argument makes getCount
	 * throw.
	 */
	private List<Comment> commentList = new ArrayList<Comment>();

	public CommentAdapter(Activity activity, List<Comment> commentList) {
		this.activity = activity;
		this.commentList = commentList;
	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public Object getItem(int position) {
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// Inflated with a null parent, so layout parameters declared on the item layout's root
			// are not applied.
			convertView = activity.getLayoutInflater().inflate(R.layout.item_comment_histroy, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_item_comment_histroy);
			holder.content = (TextView) convertView.findViewById(R.id.comment_item_comment_histroy);
			holder.time = (TextView) convertView.findViewById(R.id.date_item_comment_histroy);
			holder.goodsName = (TextView) convertView.findViewById(R.id.goods_name_item_comment_histroy);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name_item_comment_histroy);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Comment comment = commentList.get(position);
		holder.content.setText(comment.getContent());
		holder.time.setText(comment.getTime());
		holder.goodsName.setText(comment.getGoodsName());
		holder.userName.setText(comment.getUserName());
		// All four listener callbacks are empty, so the outcome of the image load is not acted on
		// here.
		ImageLoader.getInstance().displayImage(comment.getIcon(), holder.icon,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		return convertView;
	}

	/**
	 * Child views of one row, looked up once and kept as the row's tag.
	 */
	class Holder {
		ImageView icon;
		TextView content;
		TextView time;
		TextView goodsName;
		TextView userName;
	}
}
