/*
 * Stand-in: com.twilio.chat.Members, the members of one channel.
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Members {

    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    public List<Member> getMembersList() {
        synchronized (channel.data) {
            return new ArrayList<>(channel.data.members.values());
        }
    }

    /** Adds a user (made on first use) as a member; a member already there is refused. */
    public void addByIdentity(String identity, StatusListener listener) {
        synchronized (channel.data) {
            if (channel.data.members.containsKey(identity)) {
                ChatStore.error(listener, 50404, "Member already exists");
                return;
            }
        }
        add(identity);
        ChatStore.success(listener);
    }

    void add(String identity) {
        ChatStore.user(identity);
        Member member = new Member(identity);
        synchronized (channel.data) {
            channel.data.members.put(identity, member);
        }
        channel.memberAdded(member);
    }
}
