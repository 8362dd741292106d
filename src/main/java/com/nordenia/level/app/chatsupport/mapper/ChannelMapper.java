/*
 * Converts a Twilio Channel into a ChannelRealm for local storage, copying ids, status, names,
 * attributes and dates. The current user given to the constructor decides whether a broadcast
 * channel is marked as owned. The broadcast attribute key is public because TwilioManager writes
 * it when creating channels.
 */
package com.nordenia.level.app.chatsupport.mapper;

import android.support.annotation.NonNull;

import com.nordenia.level.app.chatsupport.mapper.base.MapperBase;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
import com.twilio.chat.Channel;

public class ChannelMapper extends MapperBase<Channel, ChannelRealm> {

    public static final String CHANNEL_ATTR_BROADCAST = "isBroadcast";
    private String currentUser;



    public ChannelMapper(String currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public ChannelRealm map(@NonNull Channel from) {

        ChannelRealm channelRealm = new ChannelRealm();
        channelRealm.setSid(from.getSid());
        channelRealm.setCreatedBy(from.getCreatedBy());
        channelRealm.setChannelStatus(from.getStatus().getValue());
        channelRealm.setFriendlyName(from.getFriendlyName());
        channelRealm.setUniqueName(from.getUniqueName());
        try {
            channelRealm.setAttributes(from.getAttributes().toString());
            // org.json optBoolean returns false when the key is missing or not boolean. If reading
            // the attributes throws, the catch stores "{}" as attributes and leaves both broadcast flags unset.
            boolean isBroadcast = from.getAttributes().optBoolean(CHANNEL_ATTR_BROADCAST, false);
            channelRealm.setBroadCast(isBroadcast);
            // Ownership needs both flags: for currentUser "u1", a broadcast channel created by
            // "u1" is owned, while one created by "u2" or a non-broadcast channel is not.
            if (isBroadcast && currentUser.equals(from.getCreatedBy())) {
                channelRealm.setOwnerBroadcast(true);
            } else {
                channelRealm.setOwnerBroadcast(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            channelRealm.setAttributes("{}");
        }
        // The dates are set outside the try block, so they are stored even when reading the
        // attributes fails.
        channelRealm.setDateUpdated(from.getDateUpdatedAsDate());
        channelRealm.setLastMessageDate(from.getLastMessageDate());
        return channelRealm;
    }

    @Override
    public Channel reverse(ChannelRealm to) {
        return null;
    }

}
