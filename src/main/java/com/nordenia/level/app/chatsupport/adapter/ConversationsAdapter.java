/*
 * Lists chat channels held as ChannelRealm objects, one chat_item row each. Every bind passes the
 * holder the current member id, the channel and the click listener, all read at bind time rather
 * than when the holder is created. addAllChannels refills the constructor's list in place and
 * rebinds every row.
 */
package com.nordenia.level.app.chatsupport.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.adapter.viewholder.ConversationsViewHolder;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsViewHolder> {
    private ArrayList<ChannelRealm> channels;
    /**
     * Null until setCurrentMemberId is called; the adapter passes it on to each holder as it
     * stands.
     */
    private String currentMemberId;
    private ConversationsViewHolder.OnChannelItemClickListener onChannelItemClickListener;

    public ConversationsAdapter(ArrayList<ChannelRealm> channels) {
        this.channels = channels;
    }

    public void addAllChannels(ArrayList<ChannelRealm> channelRealms) {
        channels.clear();
        channels.addAll(channelRealms);
        this.notifyDataSetChanged();
    }

    public void setOnChannelItemClickListener(ConversationsViewHolder.OnChannelItemClickListener onChannelItemClickListener) {
        this.onChannelItemClickListener = onChannelItemClickListener;
    }

    /**
     * Nothing is notified here, so rows already shown keep the old id until addAllChannels or
     * another rebind.
     */
    public void setCurrentMemberId(String currentMemberId) {
        this.currentMemberId = currentMemberId;
    }

    @NotNull
    @Override
    public ConversationsViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item, parent, false);

        return new ConversationsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NotNull ConversationsViewHolder holder, int position) {
        holder.setDataFromChannel(currentMemberId, channels.get(position), onChannelItemClickListener);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

}
