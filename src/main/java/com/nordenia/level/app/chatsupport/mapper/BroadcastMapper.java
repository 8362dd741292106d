/*
 * Converts broadcast responses into Broadcast entities. Item responses become type 1 with name, id
 * (as a string) and contact count, while list items become type 0 whose name is the item's type
 * string. reverse always returns null.
 */
package com.nordenia.level.app.chatsupport.mapper;

import android.support.annotation.NonNull;

import com.nordenia.level.app.chatsupport.entity.Broadcast;
import com.nordenia.level.app.chatsupport.mapper.base.MapperBase;
import com.twilio.twiliochat.models.services.BroadCastItemResponse;
import com.twilio.twiliochat.models.services.BroadcastListItem;

public class BroadcastMapper extends MapperBase<BroadCastItemResponse, Broadcast> {

    @Override
    public Broadcast map(@NonNull BroadCastItemResponse from) {
        Broadcast broadcast = new Broadcast();
        broadcast.setType(1);
        broadcast.setName(from.getName());
        broadcast.setBroadcastId(String.valueOf(from.getId()));
        broadcast.setPeopleQty(from.getTotalContacts());
        return broadcast;
    }

    public Broadcast map(@NonNull BroadcastListItem from) {
        Broadcast broadcast = new Broadcast();
        broadcast.setType(0);
        broadcast.setName(from.getType());
        return broadcast;
    }


    @Override
    public BroadCastItemResponse reverse(Broadcast to) {
        return null;
    }
}
