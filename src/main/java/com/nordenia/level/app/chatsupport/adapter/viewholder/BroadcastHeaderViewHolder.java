/*
 * Binds a broadcast list header row: the constructor finds the header TextView once, and each bind
 * copies the broadcast's name into it. Header rows take no click handling, because the listener
 * hook does nothing.
 */
package com.nordenia.level.app.chatsupport.adapter.viewholder;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.adapter.viewholder.Base.BaseViewHolder;
import com.nordenia.level.app.chatsupport.entity.Broadcast;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class BroadcastHeaderViewHolder extends BaseViewHolder {

    private TextView name;

    public BroadcastHeaderViewHolder(View itemView) {
        super(itemView);

        ValidatorUtils.getAllPopupEditTextFromView(itemView);

        // Looked up once here so that each rebind only has to set text.
        name = (TextView) itemView.findViewById(R.id.broadcast_header);
    }

    @Override
    public void setDataFromBroadcast(@NonNull Broadcast broadcast) {
        name.setText(broadcast.getName());
    }

    @Override
    public void setOnBroadcastItemClickListener(@NonNull OnBroadcastItemClickListener onBroadcastItemClickListener) {

    }
}
