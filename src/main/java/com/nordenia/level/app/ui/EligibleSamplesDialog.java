/*
 * newInstance stores the item list and the selection limit in the fragment arguments. onCreate
 * reads them back and picks a dialog theme on large screens or a full-screen theme on phones.
 * onCreate also turns off cancelling, so back and outside taps do not close the dialog.
 * onViewCreated binds EligibleSamplesAdapter, which receives the limit. Either button then reports
 * the adapter's current selection together with a skip flag.
 */
package com.nordenia.level.app.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.level.app.adapter.EligibleSamplesAdapter;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Dialog where the user picks up to maximumItems sample items and reports them through
 * OnEligibleClickListener. Arguments are kept in a Bundle, so the system can recreate the dialog
 * with the public no-argument constructor; the annotation silences the lint check on the private
 * constructor that takes arguments.
 */
@SuppressLint("ValidFragment")
public class EligibleSamplesDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Argument keys shared by the constructor that writes them and onCreate that reads them.
	 */
	private static final String ARG_MAXIMUM_ITEMS = "maximumItems";
	private static final String ARG_ORDER_ITEMS = "orderItems";

	private ArrayList<OrderItem> orderItems;
	private OnEligibleClickListener onEligibleClickListener;
	private EligibleSamplesAdapter eligibleSamplesAdapter;
	private int maximumItems;

	public EligibleSamplesDialog() {
	}

	private EligibleSamplesDialog(int maximumItems,
																@NonNull ArrayList<OrderItem> orderItems) {
		Bundle arguments = new Bundle();
		// The list is stored as a Serializable, so its elements must serialize for the arguments
		// to be saved and restored.
		arguments.putSerializable(ARG_ORDER_ITEMS, orderItems);
		arguments.putInt(ARG_MAXIMUM_ITEMS, maximumItems);
		setArguments(arguments);
	}

	public static EligibleSamplesDialog newInstance(int maximumItems,
																									@NonNull ArrayList<OrderItem> orderItems) {
		return new EligibleSamplesDialog(maximumItems, orderItems);
	}

	public void setOnEligibleClickListener(OnEligibleClickListener onEligibleClickListener) {
		this.onEligibleClickListener = onEligibleClickListener;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Depends on the arguments written by the private constructor; the system restores them
		// when it rebuilds the dialog through the no-argument constructor.
		orderItems = (ArrayList<OrderItem>) getArguments().getSerializable(ARG_ORDER_ITEMS);
		maximumItems = getArguments().getInt(ARG_MAXIMUM_ITEMS);
		if (isTablet()) {
			setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Dialog);
		} else {
			setStyle(STYLE_NORMAL, R.style.AppThemeNoAction);
		}
		setCancelable(false);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
													 @Nullable ViewGroup container,
													 @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__dialog_eligable_sample, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.label_skip_samples).setOnClickListener(this);
		view.findViewById(R.id.button_add_my_cart).setOnClickListener(this);
		TextView labelSubtitle = (TextView) view.findViewById(R.id.label_sub_title_samples);
		// The subtitle's format placeholder receives the limit; for example, maximumItems 3 shows
		// 3 in the text.
		labelSubtitle.setText(
						String.format(Locale.getDefault(),
										getString(R.string.stencil__sub_title_samples_text),
										maximumItems));
		RecyclerView recyclerViewEligibleSamples = (RecyclerView) view.findViewById(R.id.recycler_eligible_samples);
		eligibleSamplesAdapter = new EligibleSamplesAdapter(getContext(), orderItems);
		// The limit is passed to the adapter, so the adapter is the part that caps how many items
		// can be chosen.
		eligibleSamplesAdapter.setMaximumSampleItems(maximumItems);
		recyclerViewEligibleSamples.setAdapter(eligibleSamplesAdapter);
		recyclerViewEligibleSamples.addItemDecoration(new DividerItemDecoration(getContext(),
						DividerItemDecoration.VERTICAL));
	}

	@Override
	public void onClick(View view) {
		// Any other view id leaves skip false, the same as the add-to-cart button.
		boolean skip = false;
		switch (view.getId()) {
			case R.id.button_add_my_cart:
				skip = false;
				break;
			case R.id.label_skip_samples:
				skip = true;
				break;
		}
		if (onEligibleClickListener != null) {
			// The skip button also passes the adapter's selection. When a listener is set, the
			// dialog does not dismiss itself; that is left to the listener.
			onEligibleClickListener.onEligibleClick(eligibleSamplesAdapter.getItemsAdded(), skip);
		} else {
			// A dialog the system recreated has no listener; closing it lets the user go on again.
			dismiss();
		}
	}

	/**
	 * Masks the screen-size bits; LARGE and XLARGE both count as tablets because the size
	 * constants increase with size.
	 */
	public boolean isTablet() {
		return (getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK)
						>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public interface OnEligibleClickListener {
		void onEligibleClick(@NonNull ArrayList<OrderItem> itemsSelected, boolean skip);
	}
}
