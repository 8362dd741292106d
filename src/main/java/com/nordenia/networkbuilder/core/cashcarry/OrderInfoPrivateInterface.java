package com.nordenia.networkbuilder.core.cashcarry;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;

/**
 * Customer form of a merchant's (private) cash-and-carry order.
 */
public interface OrderInfoPrivateInterface {

	void onViewCreated(View view, Bundle savedInstanceState);

	void setData(OrderPojo orderPojo);

	/** The order with the form's fields written into it. */
	OrderPojo getData();

	void fillBillAddress(Address address);

	void fillConsumer(Consumer consumer);

	void clearAllField();

	/** Lets the customer fields be edited, or shows them read-only. */
	void editableField(boolean editable);
}
