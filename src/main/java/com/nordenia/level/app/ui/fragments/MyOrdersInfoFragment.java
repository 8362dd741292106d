/*
 * Order info screen that, after the base setup, parses the navigation manager's stored JSON into a
 * CheckOutPojo and clears its autoship order totals.
 */
package com.nordenia.level.app.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.ui.myorder.MyOrderInfoFragment;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;

public class MyOrdersInfoFragment extends MyOrderInfoFragment
{

    private final int TYPE_TOTALS = TotalsHelper.PARTY;
    private Button addPromotionButton;

    protected MyOrderNavegationManager enm;
    private CheckOutPojo data;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        enm = new MyOrderNavegationManager(getActivity());
        data = gson.fromJson(enm.getJsonData(), CheckOutPojo.class);
        // Only this freshly parsed object is changed; nothing is written back to the manager's
        // stored JSON.
        data.totals.autoshipOrderTotals = null;
    }

}
