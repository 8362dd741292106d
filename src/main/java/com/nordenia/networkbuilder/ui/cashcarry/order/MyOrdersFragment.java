package com.nordenia.networkbuilder.ui.cashcarry.order;

import com.nordenia.networkbuilder.ui.order.OrdersFragment;

/** The merchant's order (cart) list, opened on tablets once a private order is paid. */
public class MyOrdersFragment extends OrdersFragment {
}
