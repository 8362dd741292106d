/*
 * Drives the order-totals panel: a layout that slides up and down, a credits checkbox, a formatted
 * total label and optional Prop 65 warning texts. onViewCreated must run before the other methods,
 * because it looks up every view and loads the two animations that onClick plays. A credits
 * listener may be supplied before or after onViewCreated, since it is stored and attached in both
 * places.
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

import com.google.inject.Inject;
import com.nordenia.level.R;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.promotion.entity.Promotion;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.total.CommonsTotalInterface;

import java.util.List;

public class MyOrderTotalInterfaceImpl implements CommonsTotalInterface, View.OnClickListener {

    private Button openBtn;
    private Button closeBtn;
    private RelativeLayout mLayout;
    private CheckBox mCheckCredits;
    /**
     * Stored so that a listener supplied before onViewCreated can still be attached once the
     * checkbox exists.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private LinearLayout mLayoutAutoship;
    private LinearLayout mLayoutPromo;
    private TextView txtShowTermAndConditions;
    private TableRow appliedCreditRow;

    @Inject
    private AuthenticatorService authenticatorService;

    private TextView totalOpenButton;
    private Context context;
    private LinearLayout prop65CheckLayout;
    private boolean isAnonymous;

    @Override
    public void onViewCreated(Context context, View container, boolean isTablet) {
        this.context = context;
        mLayout = (RelativeLayout) container.findViewById(R.id.layout_total);
        mLayoutAutoship = (LinearLayout) container.findViewById(R.id.linear_autoship_order);
        mLayoutPromo = (LinearLayout) container.findViewById(R.id.networkbuilder__container_promo_general);
        mLayoutPromo.setVisibility(View.VISIBLE);
        mCheckCredits = (CheckBox) container.findViewById(R.id.networkbuilder__check_credits);
        // INVISIBLE keeps the checkbox's layout space. setTotals shows it only when credits exist.
        mCheckCredits.setVisibility(View.INVISIBLE);
        appliedCreditRow = (TableRow) container.findViewById(R.id.tableRow_applied_credits);
        if(onCheckedChangeListener != null){
            mCheckCredits.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        openBtn = (Button) container.findViewById(R.id.networkbuilder__myorder_totals_button);
        openBtn.setOnClickListener(this);
        totalOpenButton = (TextView) container.findViewById(R.id.networkbuilder__order_total_over_close);
        closeBtn = (Button) container.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(this);
        this.slideInUp = AnimationUtils.loadAnimation(container.getContext(), R.anim.slide_in_up);
        // Visibility changes with the animations: slide-in shows the panel right away, and
        // slide-out hides it once it ends.
        this.slideInUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        this.slideOnDown = AnimationUtils.loadAnimation(container.getContext(), R.anim.slide_out_down);
        this.slideOnDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // On tablets the panel stays visible. On phones it starts hidden and is shown by the open
        // button or by hideFields("summary").
        if(!isTablet){
            mLayout.setVisibility(View.GONE);
        }

        //WARNING PROP 65
        txtShowTermAndConditions = (TextView) container.findViewById(R.id.prop65warning_text);
        if (txtShowTermAndConditions != null) {
            txtShowTermAndConditions.setText(Html.fromHtml(container.getContext().getString(R.string.prop_65_warning_text)));
        }

        txtShowTermAndConditions = (TextView) container.findViewById(R.id.prop65warning_text_col1);
        if (txtShowTermAndConditions != null) {
            txtShowTermAndConditions.setText(Html.fromHtml(container.getContext().getString(R.string.prop_65_warning_text_col1)));
        }

        txtShowTermAndConditions = (TextView) container.findViewById(R.id.prop65warning_text_col2);
        if (txtShowTermAndConditions != null) {
            txtShowTermAndConditions.setText(Html.fromHtml(container.getContext().getString(R.string.prop_65_warning_text_col2)));
        }
        prop65CheckLayout = (LinearLayout) container.findViewById(R.id.prop65warning_layout);
    }

    /**
     * The checkbox is only ever made visible here, never hidden again. setChecked may fire the
     * attached listener when the state changes.
     */
    @Override
    public void setTotals(OrderTotal totals) {
        if(totals.hasCredits){
            mCheckCredits.setVisibility(View.VISIBLE);
        }
        mCheckCredits.setChecked(totals.ApplyCredits);
        // Only the amount is colored. For example, title "Total " (6 chars) plus value "$12.50" (6
        // chars) puts the white span on [6, 12).
        String totalTitle = context.getResources().getString(R.string.totals) + " ";
        String totalValue = NumberUtils.formatNumberWithSimbol(totals.TotalAmount,2, authenticatorService.getCurrencyCode());
        Spannable result =
                new SpannableString(totalTitle+totalValue);
        result.setSpan(
                new ForegroundColorSpan(
                        context.getResources().getColor(R.color.stencil__white)
                ),
                totalTitle.length(),
                (totalTitle+totalValue).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        totalOpenButton.setText(result, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
        if(onCheckedChangeListener!=null){
            mCheckCredits.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    /**
     * Autoship is hidden in every section. "summary" forces the panel visible regardless of
     * device.
     */
    @Override
    public void hideFields(String nameSectionOfFlow) {
        mLayoutAutoship.setVisibility(View.GONE);
        if(nameSectionOfFlow.equals("summary")){
            mLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPromotions(List<Promotion> promotions) {

    }

    /**
     * Does nothing when the layout has no warning container.
     */
    @Override
    public void showProp64Warning(boolean show) {
        if (prop65CheckLayout != null && show) {
            prop65CheckLayout.setVisibility(View.VISIBLE);
        } else if (prop65CheckLayout != null) {
            prop65CheckLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both animations are assigned in onViewCreated; onClick would pass null to startAnimation
     * before that.
     */
    protected Animation slideInUp;
    protected Animation slideOnDown;
    /**
     * Compares by view identity, so only the exact button instances found in onViewCreated trigger
     * a slide.
     */
    @Override
    public void onClick(View view) {
        if (view == openBtn) {
            mLayout.startAnimation(slideInUp);
        }else if (view == closeBtn) {
            mLayout.startAnimation(slideOnDown);
        }

    }
}
