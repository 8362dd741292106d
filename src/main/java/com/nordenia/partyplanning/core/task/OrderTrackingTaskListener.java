/*
 * Callback contract for OrderTrackingTask, adding delivery of the tracking response together with
 * the view that started the request.
 */
package com.nordenia.partyplanning.core.task;

import android.view.View;

import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.entity.responses.OrderTrackingResponse;

public interface OrderTrackingTaskListener extends TaskListener {

	void onResponse(View parentView, OrderTrackingResponse response);

}
