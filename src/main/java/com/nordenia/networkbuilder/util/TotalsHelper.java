/*
 * Drives a totals panel paired with a collapsed button bar. One of the onViewCreated overloads
 * binds the panel, button, slide-in animation and amount label from a layout; tapping the button
 * slides the panel in and hides the bar, and TotalsView calls onClose to bring the bar back.
 * mTotals and flow are shared state: the animation start, showTotalInInitial and every
 * updateTotals overload render them into the panel. An onViewCreated overload must run before any
 * other method, because the others dereference mTotalsView without a null check.
 */
package com.nordenia.networkbuilder.util;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.partyplanning.core.checkout.CheckOutInterface;
import com.nordenia.partyplanning.core.checkout.adapter.CheckOutCardInfoAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

public class TotalsHelper implements TotalsView.TotalsViewListener {

    /**
     * Flow codes stored in flow and passed to TotalsView.setTotals; updateTotals() with no
     * arguments passes 0, which matches none of them.
     */
    public static int AUTOSHIP = 1;
    public static int ENROLL = 2;
    public static int ORDER = 3;
    public static int PARTIAL_PAYMENT = 4;
    public static int ORDER_PUBLIC = 5;
    public static int PARTY = 6;
    public static int PARTY_CLOSING = 7;

    /**
     * Starts as an empty Totals and is replaced only by updateTotals(int, Totals); the other
     * overloads render whatever it currently holds.
     */
    public Totals mTotals = new Totals();
    protected LinearLayout mTotalsLinear;

    protected Button totalsBtn;
    protected Animation slideIn;
    private TotalsView mTotalsView;
    /**
     * Remains 0 until an updateTotals call sets it, so a slide-in before any update renders with
     * flow 0.
     */
    private int flow;
    /**
     * Set true only by showTotalInInitial and by the slide-in of the donations overload of
     * onViewCreated; onClose sets it back to false.
     */
    public boolean isShowing = false;
    protected TextView ammountTextView;
    private CheckOutInterface checkOutInterface;
    private CheckOutCardInfoAdapter cardInfoAdapter;

    public void setCheckOutInterface(CheckOutInterface checkOutInterface) {
        this.checkOutInterface = checkOutInterface;
    }

    public void setCardInfoAdapter(CheckOutCardInfoAdapter cardInfoAdapter) {
        this.cardInfoAdapter = cardInfoAdapter;
    }

    /**
     * Binds the panel, toggle button, animation and amount label from the given view;
     * savedInstanceState is not read, so this does the same as the single-argument overload.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
        mTotalsView.setTotalsViewListener(this);

        totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(totalsClickListener);

        slideIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_up);
        // The panel is made visible and filled when the animation starts, so it shows the current
        // mTotals and flow from the first frame of the slide.
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTotalsView.setVisibility(View.VISIBLE);
                mTotalsView.setTotals(mTotals, flow);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mTotalsLinear = (LinearLayout) view.findViewById(R.id.networkbuilder__myorder_totals_button_layout);
        try {
            ammountTextView = (TextView) view.findViewById(R.id.networkbuilder__myorder_totals_button_ammount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same binding as the overload with a Bundle; this one's slide-in also leaves isShowing
     * unchanged.
     */
    public void onViewCreated(View view) {
        mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
        mTotalsView.setTotalsViewListener(this);

        totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(totalsClickListener);

        slideIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTotalsView.setVisibility(View.VISIBLE);
                mTotalsView.setTotals(mTotals, flow);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mTotalsLinear = (LinearLayout) view.findViewById(R.id.networkbuilder__myorder_totals_button_layout);
        try {
            ammountTextView = (TextView) view.findViewById(R.id.networkbuilder__myorder_totals_button_ammount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also wires the donations listener and a click handler on the panel itself. That handler
     * clears checkout errors and turns error display on, whereas the toggle button turns it off.
     * Its slide-in also sets isShowing to true.
     */
    public void onViewCreated(View view, TotalsView.OnDonationsClickListener mOnDonationsClickListener) {
        mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
        mTotalsView.setTotalsViewListener(this);
        mTotalsLinear = (LinearLayout) view.findViewById(R.id.networkbuilder__myorder_totals_button_layout);
        mTotalsView.setOnDonationsClickListener(mOnDonationsClickListener);
        mTotalsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (checkOutInterface != null) {
                    checkOutInterface.clearError();
                    checkOutInterface.setShowError(true);
                }

                if (cardInfoAdapter != null) {
                    cardInfoAdapter.clearError();
                }
            }
        });

        totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(totalsClickListener);

        slideIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTotalsView.setVisibility(View.VISIBLE);
                mTotalsView.setTotals(mTotals, flow);
                isShowing = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        try {
            ammountTextView = (TextView) view.findViewById(R.id.networkbuilder__myorder_totals_button_ammount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialized with the object, before any onViewCreated runs, so the listener already exists
     * when the button is bound.
     */
    private View.OnClickListener totalsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (checkOutInterface != null) {
                checkOutInterface.clearError();
                checkOutInterface.setShowError(false);
            }

            if (cardInfoAdapter != null) {
                cardInfoAdapter.clearError();
            }

            // Slides in only from GONE; a tap while the panel is VISIBLE or INVISIBLE does nothing
            // beyond clearing errors.
            if (mTotalsView.getVisibility() == View.GONE) {
                mTotalsView.startAnimation(slideIn);
                // Hide Totals Button when Totals View is shown
                if (mTotalsLinear != null) {
                    mTotalsLinear.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Shows the panel at once without the slide animation, and hides the button bar as a tap
     * would.
     */
    public void showTotalInInitial() {
        if (mTotalsLinear != null) {
            mTotalsLinear.setVisibility(View.GONE);
        }
        mTotalsView.setVisibility(View.VISIBLE);
        mTotalsView.setTotals(mTotals, flow);
        isShowing = true;
    }

    public void updateTotals(int flow) {
        this.flow = flow;
        mTotalsView.setTotals(mTotals, flow);
        if (ammountTextView != null) {
            // Shows the larger of TotalAmount and SubtotalAmount with 2 decimals after "$ ". For
            // example, TotalAmount 12.5 and SubtotalAmount 15 displays the formatted 15.
            // initialOrderTotals must be non-null here.
            ammountTextView.setText("$ " + NumberUtils.formatNumber(Math.max(mTotals.initialOrderTotals.TotalAmount, mTotals.initialOrderTotals.SubtotalAmount), 2));
            ammountTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter shadows the field. The given Totals are rendered and stored, so later
     * slide-ins and showTotalInInitial use them too.
     */
    public void updateTotals(int flow, Totals mTotals) {
        this.flow = flow;
        this.mTotals = mTotals;
        mTotalsView.setTotals(mTotals, flow);
        if (ammountTextView != null) {
            // Reads the passed Totals, which is now also the field, so the label and the panel
            // agree.
            ammountTextView.setText("$ " + NumberUtils.formatNumber(Math.max(mTotals.initialOrderTotals.TotalAmount, mTotals.initialOrderTotals.SubtotalAmount), 2));
            ammountTextView.setVisibility(View.VISIBLE);
        }
    }

    public void updateTotals(int flow, boolean isAnonymous) {
        this.flow = flow;
        // The anonymous flag is applied before setTotals, so the render that follows already uses
        // it.
        mTotalsView.setAnonymousUser(isAnonymous);
        mTotalsView.setTotals(mTotals, flow);
        if (ammountTextView != null) {
            ammountTextView.setText("$ " + NumberUtils.formatNumber(Math.max(mTotals.initialOrderTotals.TotalAmount, mTotals.initialOrderTotals.SubtotalAmount), 2));
            ammountTextView.setVisibility(View.VISIBLE);
        }
    }

    public void showGiveBackTotal() {
        mTotalsView.showGiveBack();
    }

    /**
     * Renders with flow 0 and stores 0 as the current flow, replacing any flow set earlier.
     */
    public void updateTotals() {
        updateTotals(0);
    }

    public void disableDonationsButton() {
        mTotalsView.disableDonationsButton();
    }

    @Override
    public void onClose() {
        if (mTotalsLinear != null) {
            mTotalsLinear.setVisibility(View.VISIBLE);
        }
        isShowing = false;
    }
}
