/*
 * A custom bar of image buttons that inflates its own layout and forwards clicks on the favorite,
 * sharing card, close and presentation buttons to one registered listener. It also shows a badge
 * with a count next to the sharing card. The count comes from JSON stored in the "Session" shared
 * preferences, read once while the view is built and again 1.5 seconds after each sharing card
 * click that has a listener. The owner sets the listener, the favorite icon and the confidential
 * state, then calls setOptionsVisibility, which keeps only buttons that are already visible.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.sendresource.entity.ShareAssetLinkRequest;
import com.nordenia.stencil.lib.R;

import java.util.ArrayList;

public class ResourcesActionBar extends LinearLayout implements
		View.OnClickListener {

	private ImageView mBadge;
	private TextView mQuantity;
	private ImageView mBtnSharingCard;
	private ImageView mBtnFavorite;
	private ImageView mBtnClose;
	private ImageView mBtnPresentation;

	/**
	 * Null until set, and every click checks it, so clicks before registration do nothing and no
	 * badge refresh is scheduled.
	 */
	private OnActionBarResourceListener onActionBarResourceListener;

	public ResourcesActionBar(Context context) {
		super(context);
		initView();
	}

	public ResourcesActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ResourcesActionBar(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public void setOnActionBarResourceListener(
			OnActionBarResourceListener onActionBarResourceListener) {
		this.onActionBarResourceListener = onActionBarResourceListener;
	}

	private void initView() {
		// Attaches the layout directly to this bar so the lookups below find its children;
		// readSharingCard must run after them because it reads the sharing button's visibility.
		LayoutInflater.from(getContext()).inflate(
				R.layout.stencil__layout_actionbar_icons, this, true);

		mBadge = (ImageView) findViewById(R.id.menu_badge);
		mQuantity = (TextView) findViewById(android.R.id.text2);

		mBtnFavorite = (ImageView) findViewById(R.id.btn_favorite);
		mBtnFavorite.setOnClickListener(this);

		mBtnSharingCard = (ImageView) findViewById(R.id.btn_sharing_card);
		mBtnSharingCard.setOnClickListener(this);

		mBtnClose = (ImageView) findViewById(R.id.btn_close);
		mBtnClose.setOnClickListener(this);
		
		mBtnPresentation = (ImageView) findViewById(R.id.btn_presentations);
		mBtnPresentation.setOnClickListener(this);

		readSharingCard();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_favorite) {
			if (onActionBarResourceListener != null) {
				onActionBarResourceListener.onActionFavorite();
			}
		} else if (id == R.id.btn_sharing_card) {
			if (onActionBarResourceListener != null) {
				onActionBarResourceListener.onSharingCard();
				// Refresh the badge once the sharing card has had time to update
				v.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						readSharingCard();
						
					}
				},1500);
			}
		} else if (id == R.id.btn_close) {
			if (onActionBarResourceListener != null) {
				onActionBarResourceListener.onActionClose();
			}
		} else if (id == R.id.btn_presentations) {
			if (onActionBarResourceListener != null) {
				onActionBarResourceListener.onPresentation();
			}
		}
	}

	public interface OnActionBarResourceListener {
		void onActionFavorite();

		void onActionClose();

		void onSharingCard();
		
		void onPresentation();
	}

	/**
	 * Package-private. Each option stays VISIBLE only when options are not hidden and it is
	 * already VISIBLE; anything else, including GONE, becomes INVISIBLE and keeps its space. The
	 * badge and count are checked after the sharing button is updated, so they read its new state
	 * and disappear with it.
	 */
	void setOptionsVisibility(boolean hideActionBarOptions){
		mBtnPresentation.setVisibility(!hideActionBarOptions && mBtnPresentation.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		mBtnFavorite.setVisibility(!hideActionBarOptions && mBtnFavorite.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		mBtnSharingCard.setVisibility(!hideActionBarOptions && mBtnSharingCard.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		mBadge.setVisibility(!hideActionBarOptions && mBtnSharingCard.getVisibility() == View.VISIBLE && mBadge.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		mQuantity.setVisibility(hideActionBarOptions || mBtnSharingCard.getVisibility() != View.VISIBLE || mQuantity.getVisibility() != View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}
	
	public void setFavorite(boolean isFavorite) {
		mBtnFavorite.setImageResource(isFavorite ? R.drawable.ic_favorite_skin
				: R.drawable.ic_favorite);
	}

	/**
	 * Only toggles the sharing button; the badge is not re-read here, so a badge shown during
	 * construction stays until the next readSharingCard or setOptionsVisibility call.
	 */
	public void setCondifentialResource(boolean confidential) {
		if (confidential)
			mBtnSharingCard.setVisibility(View.GONE);
		else
			mBtnSharingCard.setVisibility(View.VISIBLE);
	}

	/**
	 * A missing or empty string gives an empty file list. For example, stored JSON with three
	 * entries in files and a visible sharing button shows the badge with "3"; zero entries or a
	 * button that is not VISIBLE set both badge and count to GONE.
	 */
	private void readSharingCard() {
		SharedPreferences preferences = getContext().getSharedPreferences(
				"Session", Context.MODE_PRIVATE);
		String jsondata = preferences.getString("shareAssetsJsonData", null);
		ShareAssetLinkRequest shareAssetLinkRequest;

		if (jsondata != null && !jsondata.equals("")) {
			Gson gson = new Gson();
			shareAssetLinkRequest = gson.fromJson(jsondata,
					ShareAssetLinkRequest.class);
		} else {
			shareAssetLinkRequest = new ShareAssetLinkRequest();
			shareAssetLinkRequest.files = new ArrayList<>();
		}

		if (shareAssetLinkRequest.files.size() > 0
				&& mBtnSharingCard.getVisibility() == View.VISIBLE) {
			mBadge.setVisibility(View.VISIBLE);
			mQuantity.setText(String.valueOf(shareAssetLinkRequest.files.size()));
			mQuantity.setVisibility(View.VISIBLE);
		}else {
			mBadge.setVisibility(View.GONE);
			mQuantity.setVisibility(View.GONE);
		}
	}
}
