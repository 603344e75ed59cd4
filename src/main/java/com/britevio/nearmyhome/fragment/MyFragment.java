/*
 * Shows the user's profile (name, phone, avatar and an unread-message dot) from MyApplication and
 * sends taps on each row to the matching activity. Row visibility depends on app.userType: 0 hides
 * shop and service settings, and 1 or 2 hides the shop-application row. Every tap is first checked
 * against app.loginState. When the user is logged out, any tap starts LoginActivity for a result
 * with Constant.UPDATE_MY. Profile text and avatar are set only in init, so later changes in
 * MyApplication show only when the view is rebuilt. onClick does hide the dot itself when orders
 * are opened.
 */
package com.britevio.nearmyhome.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyApplication;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.activity.CartActivity;
import com.britevio.nearmyhome.activity.CommentActivity;
import com.britevio.nearmyhome.activity.FavoritesActivity;
import com.britevio.nearmyhome.activity.LoginActivity;
import com.britevio.nearmyhome.activity.OrderActivity;
import com.britevio.nearmyhome.activity.ServiceShowActivity;
import com.britevio.nearmyhome.activity.SettingsActivity;
import com.britevio.nearmyhome.activity.ShopApplyActivity;
import com.britevio.nearmyhome.activity.ShopShowActivity;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

public class MyFragment extends Fragment implements View.OnClickListener {

	private View view;
	private TextView username, phone, point;
	private ImageView icon;
	private RelativeLayout cart, order, favorites, commentManagerment, settins,
			shopApply, shopSettings, serviceShopSettings;
	private Button changeUser;
	private MyApplication app;
	/**
	 * Forwarded as the type2 extra to the shop and service settings screens; nothing in this class
	 * changes it.
	 */
	private int type = 1;
	/**
	 * Reused by every navigation branch; it holds only the most recently built intent.
	 */
	private Intent intent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_my, null);
		init();
		return view;
	}

	private void init() {
		app = (MyApplication) getActivity().getApplication();
		icon = (ImageView) view.findViewById(R.id.icon_activity_my);
		username = (TextView) view.findViewById(R.id.name_activity_my);
		phone = (TextView) view.findViewById(R.id.phone_fragment_my);
		cart = (RelativeLayout) view.findViewById(R.id.cart_activity_my);
		order = (RelativeLayout) view.findViewById(R.id.order_activity_my);
		favorites = (RelativeLayout) view
				.findViewById(R.id.favorites_activity_my);
		commentManagerment = (RelativeLayout) view
				.findViewById(R.id.comment_activity_my);
		settins = (RelativeLayout) view.findViewById(R.id.settings_activity_my);
		shopApply = (RelativeLayout) view
				.findViewById(R.id.shop_apply_activity_my);
		shopSettings = (RelativeLayout) view
				.findViewById(R.id.shop_settings_activity_my);
		serviceShopSettings = (RelativeLayout) view
				.findViewById(R.id.service_settings_activity_my);
		changeUser = (Button) view.findViewById(R.id.change_user_activity_my);
		point = (TextView) view.findViewById(R.id.point_fragment_my);
		username.setOnClickListener(this);
		cart.setOnClickListener(this);
		order.setOnClickListener(this);
		favorites.setOnClickListener(this);
		commentManagerment.setOnClickListener(this);
		settins.setOnClickListener(this);
		shopApply.setOnClickListener(this);
		shopSettings.setOnClickListener(this);
		serviceShopSettings.setOnClickListener(this);
		changeUser.setOnClickListener(this);
		// userType 0 hides both seller-settings rows, 1 or 2 hides the apply row, and any other
		// value leaves all three visible.
		if (app.userType == 0) {
			shopSettings.setVisibility(View.GONE);
			serviceShopSettings.setVisibility(View.GONE);
		}
		if (app.userType == 1 || app.userType == 2) {
			shopApply.setVisibility(View.GONE);
		}
		username.setText("用户：" + app.userName);
		// An empty phone string shows a "not set" label instead of a bare prefix.
		if (app.phone.equals("")) {
			phone.setText("电话：未设置");
		} else {
			phone.setText("电话：" + app.phone);
		}
		// The avatar is requested only when a URL is stored; all four listener callbacks are
		// empty, so load results are not acted on here.
		if (!app.userIcon.equals("")) {
			ImageLoader.getInstance().displayImage(app.userIcon, icon,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
		}
		// isMsg 1 shows the dot; INVISIBLE rather than GONE keeps its space in the layout.
		if (app.isMsg == 1) {
			point.setVisibility(View.VISIBLE);
		} else {
			point.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Every row, including change-user, is gated on login; logged-out taps go to the else
		// branch whichever row was tapped.
		if (app.loginState) {
			switch (v.getId()) {
			case R.id.change_user_activity_my:
				intent = new Intent(getActivity(), LoginActivity.class);
				// Started through the activity, so the UPDATE_MY result goes to the host
				// activity's onActivityResult rather than to this fragment.
				getActivity().startActivityForResult(
						intent, Constant.UPDATE_MY);
				break;
			case R.id.cart_activity_my:
				intent = new Intent(getActivity(), CartActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.order_activity_my:
				intent = new Intent(getActivity(), OrderActivity.class);
				getActivity().startActivity(intent);
				// Opening orders clears the unread flag in MyApplication, calls
				// MyHttpClient.deleteMsg with the user id and hides the dot. This runs only when
				// the flag was 1, so repeat visits make no extra call.
				if (app.isMsg == 1) {
					app.isMsg = 0;
					MyHttpClient.deleteMsg(app.userId);
					point.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.favorites_activity_my:
				intent = new Intent(getActivity(), FavoritesActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.comment_activity_my:
				intent = new Intent(getActivity(), CommentActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.settings_activity_my:
				intent = new Intent(getActivity(), SettingsActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.shop_apply_activity_my:
				// The row is visible for every userType except 1 and 2, so this check lets only 0
				// through and gives other values a toast.
				if (app.userType == 0) {
					intent = new Intent(getActivity(), ShopApplyActivity.class);
					getActivity().startActivity(intent);
				} else {
					MyUtil.toastShow(getActivity(), "您已经注册卖家");
				}
				break;
			case R.id.shop_settings_activity_my:
				// These rows are hidden only for userType 0, so values other than 0, 1 and 2 can
				// still tap them and reach this toast branch.
				if (app.userType == 1 || app.userType == 2) {
					intent = new Intent(getActivity(), ShopShowActivity.class);
					// Passes type 2, type2 from the field, shopId, and the user icon as shopIcon;
					// the service branch below follows the same pattern with serviceId and
					// serviceIcon.
					intent.putExtra("type", 2);
					intent.putExtra("type2", type);
					intent.putExtra("shopId", app.shopId);
					intent.putExtra("shopIcon", app.userIcon);
					getActivity().startActivity(intent);
				} else {
					MyUtil.toastShow(getActivity(), "您尚未注册卖家");
				}
				break;
			case R.id.service_settings_activity_my:
				if (app.userType == 1 || app.userType == 2) {
					intent = new Intent(getActivity(),
							ServiceShowActivity.class);
					intent.putExtra("type", 2);
					intent.putExtra("type2", type);
					intent.putExtra("serviceId", app.serviceId);
					intent.putExtra("serviceIcon", app.userIcon);
					getActivity().startActivity(intent);
				} else {
					MyUtil.toastShow(getActivity(), "您尚未注册卖家");
				}
				break;

			default:
				break;
			}
		} else {
			// Logged-out taps always end at the login screen, using the same UPDATE_MY request
			// code as change-user.
			MyUtil.toastShow(getActivity(), "请先登录");
			intent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivityForResult(
					intent, Constant.UPDATE_MY);
		}
	}
}
