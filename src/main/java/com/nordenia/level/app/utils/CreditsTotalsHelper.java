/*
 * Wires the CreditsTotalView into an order screen: onViewCreated finds the panel, the totals
 * button and the optional amount label, and prepares a slide-in animation. Tapping the button
 * while the panel is GONE plays the animation, and its start makes the panel visible and draws it
 * again with the stored totals and flow. The updateTotals overloads record the flow, refresh the
 * panel and write the amount to the label or, if there is no label, into the button text.
 * onViewCreated must run first, since the other methods dereference mTotalsView.
 */
package com.nordenia.level.app.utils;

import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

public class CreditsTotalsHelper extends TotalsHelper {

    /**
     * The last flow passed to updateTotals; it stays 0 until then and is reused when the panel is
     * drawn again at animation start or by showTotalInInitial.
     */
    private int flow;

    public CreditsTotalView mTotalsView;


    public CreditsTotalView getTotalsView() {
        return mTotalsView;
    }

    @Override
    public void onViewCreated(View view) {
        mTotalsView = (CreditsTotalView) view.findViewById(R.id.networkbuilder__TotalsView);
        mTotalsView.setTotalsViewListener(this);
        totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(totalsClickListener);
        slideIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_up);

        slideIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim) {
                mTotalsView.setVisibility(View.VISIBLE);
                // Draws the panel with whatever mTotals and flow hold at the moment the animation
                // starts.
                mTotalsView.setTotals(mTotals, flow);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
            }

        });
        mTotalsLinear = (LinearLayout) view.findViewById(R.id.networkbuilder__myorder_totals_button_layout);
        // findViewById returns null when the id is absent, so a missing label leaves
        // ammountTextView null. Any exception here, such as a ClassCastException, is printed, and
        // ammountTextView keeps its previous value.
        try{
            ammountTextView = (TextView) view.findViewById(R.id.networkbuilder__myorder_totals_button_ammount);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // Totals click
    private View.OnClickListener totalsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Only a GONE panel is animated in, so taps while it is showing do nothing.
            if (mTotalsView.getVisibility() == View.GONE) {
            	mTotalsView.startAnimation(slideIn);
            	if (mTotalsLinear != null) {
                    mTotalsLinear.setVisibility(View.GONE);
                }
            }           
        }
    };

    @Override
    public void updateTotals(int flow, boolean isAnonymous) {
        this.flow = flow;
        mTotalsView.setAnonymousUser(isAnonymous);
        mTotalsView.setTotals(mTotals, flow);
        if(ammountTextView != null){
            ammountTextView.setText("$ " + NumberUtils.formatNumber(Math.max(mTotals.initialOrderTotals.TotalAmount,mTotals.initialOrderTotals.SubtotalAmount), 2));
            ammountTextView.setVisibility(View.VISIBLE);
        }else{
            totalsBtn.setText(Html.fromHtml("<font color=grey>"
                    + mTotalsView.getContext().getString(R.string.credit__total_button) + "</font>"
                    + " <b>$ " + NumberUtils.formatNumber(mTotals.initialOrderTotals.TotalAmount, 2) + "</b>"));
        }
    }

    @Override
    public void updateTotals(int flow) {
        this.flow = flow;
        // This overload always treats the user as not anonymous.
        mTotalsView.setAnonymousUser(false);
        mTotalsView.setTotals(mTotals, flow);
        if(ammountTextView != null){
            ammountTextView.setText("$ " + NumberUtils.formatNumber(Math.max(mTotals.initialOrderTotals.TotalAmount,mTotals.initialOrderTotals.SubtotalAmount), 2));
            ammountTextView.setVisibility(View.VISIBLE);
        }else{
            totalsBtn.setText(Html.fromHtml("<font color=grey>"
                    + mTotalsView.getContext().getString(R.string.credit__total_button) + "</font>"
                    + " <b>$ " + NumberUtils.formatNumber(mTotals.initialOrderTotals.TotalAmount, 2) + "</b>"));
        }
    }

    @Override
    public void updateTotals(int flow, Totals mTotals) {
        this.flow = flow;
        this.mTotals = mTotals;
        mTotalsView.setTotals(mTotals, flow);
        if(ammountTextView != null){
            ammountTextView.setText("$ " + NumberUtils.formatNumber(Math.max(mTotals.initialOrderTotals.TotalAmount,mTotals.initialOrderTotals.SubtotalAmount), 2));
            ammountTextView.setVisibility(View.VISIBLE);
        }else{
            totalsBtn.setText(Html.fromHtml("<font color=grey>"
                    + mTotalsView.getContext().getString(R.string.credit__total_button) + "</font>"
                    + " <b>$ " + NumberUtils.formatNumber(mTotals.initialOrderTotals.TotalAmount, 2) + "</b>"));
        }
    }

    @Override
    public void showTotalInInitial() {
        if (mTotalsLinear != null) {
            mTotalsLinear.setVisibility(View.GONE);
        }
        mTotalsView.setVisibility(View.VISIBLE);
        mTotalsView.setTotals(mTotals, flow);
        isShowing = true;
    }

    public void showLabCredits(boolean show){
        mTotalsView.showLabCredits(show);
    }
}
