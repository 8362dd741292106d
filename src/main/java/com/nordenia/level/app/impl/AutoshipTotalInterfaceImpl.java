/*
 * Drives the autoship order totals panel on a checkout screen. onViewCreated must run first: it
 * binds the views, wires the open and close buttons to onClick, and loads the slide-in and
 * slide-out animations. onClick then plays those animations to show or hide the panel. setTotals
 * writes the formatted order total into the collapsed bar. hideFields trims the credit and
 * autoship rows for particular flow sections. showProp64Warning toggles the Prop 65 block, whose
 * text is filled once during view creation.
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

public class AutoshipTotalInterfaceImpl implements CommonsTotalInterface, View.OnClickListener{

    private TextView titleTotal;
    protected Animation slideInUp;
    protected Animation slideOnDown;
    private RelativeLayout mLayout;
    private LinearLayout mLayoutAutoship;
    private Context context;
    private Button openBtn;
    private Button closeBtn;
    private TextView totalOpenButton;
    /**
     * Injected by Guice and used only to get the currency code for formatting the total.
     */
    @Inject
    private AuthenticatorService authenticatorService;

    private TableRow rowCredit;
    private LinearLayout layoutCredit;


    private TextView txtShowTermAndConditions;
    private LinearLayout prop65CheckLayout;

    /**
     * Every other method reads fields set here, so calling them before this runs causes a
     * NullPointerException.
     */
    @Override
    public void onViewCreated(Context context, View view, boolean isTablet) {
        this.context = context;
        mLayout = (RelativeLayout) view.findViewById(R.id.layout_total);
        mLayoutAutoship = (LinearLayout)view.findViewById(R.id.linear_autoship_order);
        titleTotal = (TextView) view.findViewById(R.id.stencil__lab_id);
        titleTotal.setText(context.getString(R.string.enroll_totals_autoship_order));
        rowCredit = (TableRow)view.findViewById(R.id.tableRow_credits);
        layoutCredit = (LinearLayout)view.findViewById(R.id.linear_credits);
        openBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        openBtn.setOnClickListener(this);
        totalOpenButton = (TextView) view.findViewById(R.id.networkbuilder__order_total_over_close);
        closeBtn = (Button) view.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(this);

        slideInUp = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_up);
        // The panel is made visible when the slide-in starts, so the animation plays on a visible
        // view.
        slideInUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        slideOnDown = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_out_down);
        // The panel is set to GONE once slide-out ends.
        slideOnDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayout.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // On phones the panel starts hidden and appears only through the open button. On tablets
        // it keeps whatever visibility the layout gives it.
        if(!isTablet){
            mLayout.setVisibility(View.GONE);
        }

        View linea1 = view.findViewById(R.id.line_autoship);
        View linea2 = view.findViewById(R.id.line_credits);
        View linea3 = view.findViewById(R.id.line_promo);
        // Only the first divider is checked for null. The three are assumed to be in the same
        // layouts.
        if(linea1 != null){
            linea1.setVisibility(View.GONE);
            linea2.setVisibility(View.GONE);
            linea3.setVisibility(View.GONE);
        }

        // Each of the three warning TextViews may be absent from a given layout, so each lookup is
        // null-checked. The field is reused and ends up holding the last lookup.
        txtShowTermAndConditions = view.findViewById(R.id.prop65warning_text);
        if(txtShowTermAndConditions != null) {
            // Html.fromHtml renders markup in the string resource as styled text.
            txtShowTermAndConditions.setText(Html.fromHtml(view.getContext().getString(R.string.prop_65_warning_text)));
        }

        txtShowTermAndConditions = view.findViewById(R.id.prop65warning_text_col1);
        if(txtShowTermAndConditions != null) {
            txtShowTermAndConditions.setText(Html.fromHtml(view.getContext().getString(R.string.prop_65_warning_text_col1)));
        }

        txtShowTermAndConditions = view.findViewById(R.id.prop65warning_text_col2);
        if(txtShowTermAndConditions != null) {
            txtShowTermAndConditions.setText(Html.fromHtml(view.getContext().getString(R.string.prop_65_warning_text_col2)));
        }

        prop65CheckLayout = view.findViewById(R.id.prop65warning_layout);

    }

    /**
     * Does nothing when the layout has no prop65warning_layout. Otherwise true shows the block and
     * false hides it.
     */
    @Override
    public void showProp64Warning(boolean showIt) {
        if(prop65CheckLayout != null && showIt) {
            prop65CheckLayout.setVisibility(View.VISIBLE);
        } else if(prop65CheckLayout != null) {
            prop65CheckLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a label plus amount and colours only the amount. If the label is "Totals " (7 chars)
     * and the amount formats as "$12.50" (6 chars), the white span covers positions 7 to 13. The
     * amount uses 2 decimals and the user's currency code.
     */
    @Override
    public void setTotals(OrderTotal totals) {
        String totalTitle = (context.getResources().getString(R.string.totals)+ " ");
        String totalValue = NumberUtils.formatNumberWithSimbol(totals.TotalAmount, 2, authenticatorService.getCurrencyCode());
        Spannable spannable = new SpannableString(totalTitle + totalValue);
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.stencil__white)), totalTitle.length(), (totalTitle + totalValue).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        totalOpenButton.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener compoundButton) {

    }

    /**
     * "info", "summary" and "payment" hide the credit row, credit layout and autoship block.
     * "summary" also forces the panel visible. Any other name changes nothing. The name must not
     * be null.
     */
    @Override
    public void hideFields(String nameSectionOfFlow) {
        if(nameSectionOfFlow.equals("info") || nameSectionOfFlow.equals("summary") || nameSectionOfFlow.equals("payment")){
            rowCredit.setVisibility(View.GONE);
            layoutCredit.setVisibility(View.GONE);
            mLayoutAutoship.setVisibility(View.GONE);
        }

        if(nameSectionOfFlow.equals("summary")){
            mLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPromotions(List<Promotion> promotions) {

    }

    /**
     * Matches by identity against the two bound buttons. Clicks from any other view are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == openBtn){
            mLayout.startAnimation(slideInUp);
        }
        else if(view == closeBtn)
        {
            mLayout.startAnimation(slideOnDown);
        }
    }
}
