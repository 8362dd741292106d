/*
 * Totals panel that adds credit and autoship rows to the inherited TotalsView. The constructors
 * run initViewCredits, which looks up the extra child views and sets how visible each one starts.
 * setTotals then fills them from a Totals object after the superclass call, and showLabCredits
 * lets the owner toggle the applied-credit label afterwards. The credit check box's listener is
 * kept in a field and attached through setOnCheckedChangeListener.
 */
package com.nordenia.level.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

public class CreditsTotalView extends TotalsView {

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Stores the listener and attaches it to the credits check box; a null argument is stored but
     * leaves any listener already on the box in place.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
        if(onCheckedChangeListener  != null)
            mCheckCredits.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public CreditsTotalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initViewCredits dereferences several of the views it looks up, so the layout must
        // provide those ids or construction throws NullPointerException.
        initViewCredits();
    }

    public CreditsTotalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViewCredits();
    }


    private TextView mLabAvailableCredits;
    private TextView mLabAppliedCredits;

    private TableRow tableRowCreditsPV;

    private TextView mLabAutoShipSubTotal;
    private TextView mLabAutoShipShipping;
    private TextView mLabAutoShipTax;
    private TextView mLabAutoShipTotal;
    private LinearLayout mLinearAutoShipOrder;
    private TextView mLabPVTotal;

    private TextView mLabCredits;
    private TextView mLabCreditsCurrency;
    
    private CheckBox mCheckCredits;

    private Button closeBtn;

    /**
     * The check box starts INVISIBLE until setTotals sees hasCredits, and the autoship block
     * starts GONE until a PARTY flow brings autoship totals. The credit table rows start VISIBLE.
     */
    void initViewCredits() {

        mLabAvailableCredits = (TextView) findViewById(R.id.cashcarry_balance_available_credits);
        mLabAppliedCredits = (TextView) findViewById(R.id.cashcarry_balance_applied_credits);

        mLabAutoShipSubTotal = (TextView) findViewById(R.id.cashcarry_balance_autoship_subtotal);
        mLabAutoShipShipping = (TextView) findViewById(R.id.cashcarry_balance_autoship_shipping);
        mLabAutoShipTax = (TextView) findViewById(R.id.cashcarry_balance_autoship_tax);
        mLabAutoShipTotal = (TextView) findViewById(R.id.cashcarry_balance_autoship_total);

        mLabPVTotal = (TextView)findViewById(R.id.networkbuilder__credits_totals_pv);

        tableRowCreditsPV = (TableRow) findViewById(R.id.table_credits_pv);
        TableRow mTableCredits = (TableRow) findViewById(R.id.tableRow_credits);
        LinearLayout mLinearCredits = (LinearLayout) findViewById(R.id.linear_credits);
        mCheckCredits = (CheckBox) findViewById(R.id.check_credits);
        mCheckCredits.setVisibility(View.INVISIBLE);
        if(onCheckedChangeListener != null)
            mCheckCredits.setOnCheckedChangeListener(onCheckedChangeListener);
        mLabCredits = (TextView) findViewById(R.id.networkbuilder__autoship_totals_credits);
        mLabCreditsCurrency = (TextView) findViewById(R.id.networkbuilder__autoship_totals_credits_currency);

        mLinearAutoShipOrder = (LinearLayout) findViewById(R.id.linear_autoship_order);
        mLinearAutoShipOrder.setVisibility(View.GONE);

        tableRowCreditsPV.setVisibility(View.VISIBLE);
        mTableCredits.setVisibility(View.VISIBLE);
        mLinearCredits.setVisibility(View.VISIBLE);

        this.closeBtn = (Button) findViewById(R.id.networkbuilder__totals_close_button);

    }

    @Override
    public void setTotals(Totals totals, int flow) {
        super.setTotals(totals, flow);
        // These two steps only ever show or disable the check box; nothing here hides it or
        // enables it again, so a later Totals without credits keeps the earlier state.
        if (totals.hasCredits)
        {
            mCheckCredits.setVisibility(View.VISIBLE);
        }
        if (!totals.availableCredits)
        {
            mCheckCredits.setEnabled(false);
        }
        // setChecked notifies the attached listener when the state actually changes, so a refresh
        // can fire it.
        mCheckCredits.setChecked(totals.initialOrderTotals.ApplyCredits);

        // The autoship block appears only in the PARTY flow and only when autoshipOrderTotals is
        // present; every other case hides it with GONE.
        if (TotalsHelper.PARTY == flow) {
            OrderTotal orderTotal = totals.autoshipOrderTotals;
            if (null != orderTotal) {
                mLinearAutoShipOrder.setVisibility(View.VISIBLE);
                
                mLabAutoShipSubTotal.setText(NumberUtils.formatNumber(orderTotal.SubtotalAmount, 2));
                mLabAutoShipShipping.setText(NumberUtils.formatNumber(orderTotal.ShipCost, 2));
                mLabAutoShipTax.setText(NumberUtils.formatNumber(orderTotal.TaxAmount, 2));
                mLabAutoShipTotal.setText(NumberUtils.formatNumber(orderTotal.TotalAmount, 2));


                mLabAutoShipTotal.setText(NumberUtils.formatNumber(orderTotal.TotalAmount, 2));
            }
            else {
                mLinearAutoShipOrder.setVisibility(View.GONE);
            }
        } else {
            mLinearAutoShipOrder.setVisibility(View.GONE);
        }

        // isAnonymous is inherited from TotalsView; anonymous users lose the credits/PV row.
        if(isAnonymous){
            tableRowCreditsPV.setVisibility(View.GONE);
        } else {
            tableRowCreditsPV.setVisibility(View.VISIBLE);
        }

        // These lines read initialOrderTotals with no null check, as the setChecked call above
        // already does.
        mLabAvailableCredits.setText(NumberUtils.formatNumber(totals.initialOrderTotals.AvailableCredits, 2));
        mLabAppliedCredits.setText(NumberUtils.formatNumber(totals.initialOrderTotals.AppliedCredits, 2));
        mLabPVTotal.setText(NumberUtils.formatNumber(totals.initialOrderTotals.TotalPV, 2));

        // The applied amount is shown only when credits are being applied and the amount is
        // positive. Otherwise the label holds a formatted zero and both labels turn INVISIBLE, so
        // they keep their layout space.
        if (totals.initialOrderTotals.ApplyCredits && totals.initialOrderTotals.AppliedCredits > 0) {
            mLabCredits.setText(NumberUtils.formatNumber(totals.initialOrderTotals.AppliedCredits, 2));
            mLabCredits.setVisibility(View.VISIBLE);
            mLabCreditsCurrency.setVisibility(View.VISIBLE);
        } else {
            mLabCredits.setText(NumberUtils.formatNumber(0.0, 2));
            mLabCredits.setVisibility(View.INVISIBLE);
            mLabCreditsCurrency.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE so the row keeps its width; the choice holds until the next
     * setTotals works it out again.
     */
    public void showLabCredits(boolean show){
        if(show){
            mLabCredits.setVisibility(View.VISIBLE);
            mLabCreditsCurrency.setVisibility(View.VISIBLE);
        }else{
            mLabCredits.setVisibility(View.INVISIBLE);
            mLabCreditsCurrency.setVisibility(View.INVISIBLE);
        }
    }
}
