/*
 * Drives the checkout totals panel. onViewCreated binds the views, wires the open and close
 * buttons to slide animations and sets the autoship title. After that, setTotals, hideFields and
 * showProp64Warning update what is shown. The animation listeners make the panel visible when it
 * slides in and hide it after it slides out. A credits checkbox listener can be stored before the
 * view exists and is applied in onViewCreated.
 */
package com.nordenia.level.app.impl;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.promotion.entity.Promotion;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.total.CommonsTotalInterface;

import java.util.List;

public class CheckoutTotalInterfaceImpl implements CommonsTotalInterface,
		View.OnClickListener {

	private RelativeLayout mLayout;
	private LinearLayout mLayoutPromo;
	private TextView titleTotal;
	private CheckBox mCheckCredits;
	private TableRow rowCredit;
	private LinearLayout layoutCredit;
	private Context context;
	/**
	 * Remembered so a listener set before onViewCreated can be attached once the checkbox is
	 * bound.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

	private Button openBtn;
	private TextView totalOpenButton;
	private Button closeBtn;
	protected Animation slideInUp;
	protected Animation slideOnDown;
	private LinearLayout prop65CheckLayout;
	private TextView txtShowTermAndConditions;

	@Override
	public void onClick(View view) {
		// Matches by identity against the two buttons bound in onViewCreated; clicks on other
		// views are ignored.
		if (view == openBtn) {
			mLayout.startAnimation(slideInUp);
		} else if (view == closeBtn) {
			mLayout.startAnimation(slideOnDown);
		}

	}

	@Override
	public void onViewCreated(Context context, final View view,
			boolean shouldLogo) {
		this.context = context;

		mLayout = (RelativeLayout) view.findViewById(R.id.layout_total);
		mLayoutPromo = (LinearLayout) view
				.findViewById(R.id.networkbuilder__container_promo_general);
		mLayoutPromo.setVisibility(View.VISIBLE);

		mCheckCredits = (CheckBox) view
				.findViewById(R.id.networkbuilder__check_credits);
		rowCredit = (TableRow) view.findViewById(R.id.tableRow_credits);

		// Applies a listener passed earlier through setOnCheckedChangeListener.
		if (onCheckedChangeListener != null) {
			mCheckCredits.setOnCheckedChangeListener(onCheckedChangeListener);
		}

		titleTotal = (TextView) view.findViewById(R.id.stencil__lab_id);
		titleTotal.setText(context.getString(R.string.enroll_totals_autoship_order));
		rowCredit = (TableRow) view.findViewById(R.id.tableRow_credits);
		layoutCredit = (LinearLayout) view.findViewById(R.id.linear_credits);

		// for totals
		openBtn = (Button) view
				.findViewById(R.id.networkbuilder__myorder_totals_button);
		openBtn.setOnClickListener(this);
		totalOpenButton = (TextView) view.findViewById(R.id.networkbuilder__order_total_over_close);
		closeBtn = (Button) view
				.findViewById(R.id.networkbuilder__totals_close_button);
		closeBtn.setOnClickListener(this);
		slideInUp = AnimationUtils.loadAnimation(view.getContext(),
				R.anim.slide_in_up);
		slideInUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				// The panel becomes visible as the slide in starts, and it is hidden once the
				// slide out ends.
				mLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});
		slideOnDown = AnimationUtils.loadAnimation(view.getContext(),
				R.anim.slide_out_down);
		slideOnDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				mLayout.setVisibility(View.GONE);
			}
		});
		// When shouldLogo is false the panel starts hidden until it is opened or hideFields gets
		// "summary".
		if (!shouldLogo) {
			mLayout.setVisibility(View.GONE);
		}

		txtShowTermAndConditions = (TextView) view
				.findViewById(R.id.prop65warning_text);
		// The warning views are optional in the layout, so both are looked up and null-checked
		// rather than assumed.
		if (txtShowTermAndConditions != null)
			txtShowTermAndConditions.setText(Html.fromHtml(view.getContext()
					.getString(R.string.prop_65_warning_text)));
		prop65CheckLayout = (LinearLayout) view
				.findViewById(R.id.prop65warning_layout);

	}

	@Override
	public void setTotals(OrderTotal total) {
		String stTotal = context.getResources().getString(R.string.totals) + " ";
		String field = NumberUtils.formatNumberWithSimbol(total.TotalAmount, 2);
		// Any "$" in the formatted amount is replaced by the order's currency string.
		field = field.replace("$", total.currency);
		Spannable wordtoSpan = new SpannableString(stTotal + field);
		// The span starts after the label and its trailing space, so only the amount is white. For
		// example, a label "Total " of 6 characters and an amount "EUR12.50" of 8 characters give
		// a span from 6 to 14.
		wordtoSpan.setSpan(new ForegroundColorSpan(context.getResources()
				.getColor(R.color.stencil__white)), stTotal.length(),
				(stTotal + field).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		totalOpenButton.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener object) {
		onCheckedChangeListener = object;
		// A non-null listener is attached right away, so the checkbox must already be bound by
		// onViewCreated. A null argument is only stored and leaves the current listener attached.
		if (object != null) {
			mCheckCredits.setOnCheckedChangeListener(object);
		}
	}

	@Override
	public void hideFields(String nameSectionOfFlow) {

		// nameSectionOfFlow must be non-null. "payment" hides the credits row, "summary" shows the
		// panel, and any other name changes nothing.
		if (nameSectionOfFlow.equals("payment"))
			rowCredit.setVisibility(View.GONE);

		if (nameSectionOfFlow.equals("summary"))
			mLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void setPromotions(List<Promotion> promotions) {
	}

	@Override
	public void showProp64Warning(boolean showIt) {

		// Shows the warning only when asked and the layout exists, hides it otherwise, and does
		// nothing if the layout is absent.
		if (prop65CheckLayout != null && showIt)
			prop65CheckLayout.setVisibility(View.VISIBLE);
		else if (prop65CheckLayout != null)
			prop65CheckLayout.setVisibility(View.GONE);
	}

}
