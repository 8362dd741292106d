/*
 * Holds a broadcast row with no bound views: a bind only stores the broadcast, and a tap on the
 * row hands that stored broadcast to the listener.
 */
package com.nordenia.level.app.chatsupport.adapter.viewholder;

import android.support.annotation.NonNull;
import android.view.View;

import com.nordenia.level.app.chatsupport.adapter.viewholder.Base.BaseViewHolder;
import com.nordenia.level.app.chatsupport.entity.Broadcast;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class BroadcastZipCodeItemViewHolder extends BaseViewHolder {

    private Broadcast broadcast;

    public BroadcastZipCodeItemViewHolder(View itemView) {
        super(itemView);

        ValidatorUtils.getAllPopupEditTextFromView(itemView);
    }

    @Override
    public void setDataFromBroadcast(@NonNull Broadcast broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void setOnBroadcastItemClickListener(@NonNull OnBroadcastItemClickListener onBroadcastItemClickListener) {
        // The lambda reads the field at tap time, so it reports whatever was bound last, or null
        // if nothing has been bound yet.
        itemView.setOnClickListener(v -> onBroadcastItemClickListener.onBroadcastItemClick(broadcast));
    }
}
