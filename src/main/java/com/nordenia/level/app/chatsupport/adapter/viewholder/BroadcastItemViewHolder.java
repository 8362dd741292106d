/*
 * Binds a broadcast entry row that shows its name and a formatted people count, and styles the row
 * as active or greyed out by that count. The bound broadcast is kept in a field, and the click
 * listener reads that field when tapped, so a tap reports the entry bound most recently.
 */
package com.nordenia.level.app.chatsupport.adapter.viewholder;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.adapter.viewholder.Base.BaseViewHolder;
import com.nordenia.level.app.chatsupport.entity.Broadcast;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class BroadcastItemViewHolder extends BaseViewHolder {

    private TextView name;
    private TextView people;
    private View container;

    /**
     * Replaced on every bind and null until the first bind.
     */
    private Broadcast broadcast;

    public BroadcastItemViewHolder(View itemView) {
        super(itemView);

        ValidatorUtils.getAllPopupEditTextFromView(itemView);

        name = (TextView) itemView.findViewById(R.id.broadcast_item_name);
        people = (TextView) itemView.findViewById(R.id.broadcast_item_people);

        container = itemView.findViewById(R.id.contact_item_container);
    }

    @Override
    public void setDataFromBroadcast(@NonNull Broadcast broadcast) {
        this.broadcast = broadcast;
        name.setText(broadcast.getName());
        people.setText(itemView.getContext().getResources().getString(R.string.level_cloud_chat_broadcast_people, String.valueOf(broadcast.getPeopleQty())));

        // A count of 0 or less greys the row. For example, a count of 3 gives an enabled white row
        // with a black name, and 0 gives a disabled light grey row with a grey name. Both branches
        // set every property, so a recycled row never keeps the previous entry's style.
        if (broadcast.getPeopleQty() > 0) {
            container.setEnabled(true);
            container.setClickable(true);
            container.setBackgroundColor(Color.rgb(255, 255, 255));
            name.setTextColor(Color.rgb(0, 0, 0));
        } else {
            container.setClickable(false);
            container.setEnabled(false);
            container.setBackgroundColor(Color.rgb(248, 248, 248));
            name.setTextColor(Color.rgb(180, 180, 180));
        }
    }

    @Override
    public void setOnBroadcastItemClickListener(@NonNull OnBroadcastItemClickListener onBroadcastItemClickListener) {
        itemView.setOnClickListener(v -> onBroadcastItemClickListener.onBroadcastItemClick(broadcast));
    }
}
