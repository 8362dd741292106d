package com.nordenia.level.app;

import android.app.Activity;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.fragment.BroadCastCloudChatFragment;
import com.nordenia.level.app.chatsupport.fragment.ChatRoomBroadcastFragment;
import com.nordenia.level.app.chatsupport.fragment.ChatRoomFragment;
import com.nordenia.level.app.chatsupport.fragment.CloudChatFragment;
import com.nordenia.level.app.chatsupport.fragment.ContactsLevelFragment;
import com.nordenia.level.app.chatsupport.fragment.ConversationsCloudChatFragment;
import com.nordenia.level.app.chatsupport.fragment.MyDownlineContactsFragment;
import com.nordenia.level.app.chatsupport.fragment.PromoterDowlineContactsFragment;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.LevelMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;

import standin.StandInServer;
import standin.level.LevelServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cloud chat: from the menu to a downline member's chat room, and a broadcast to a list. */
@RunWith(RobolectricTestRunner.class)
public class CloudChatTest {

    @Test
    public void conversationSendsAndShowsAMessage() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        ChatRoomFragment room = bensRoom(host, main);
        assertNotNull(room);
        // the room is titled with the name the contact's chat user was made with
        TextView title = main.findViewById(R.id.actionbar_title);
        assertTrue(host.waitFor(() -> title.getText().toString().equals("Ben Level"), 15000));
        ((EditText) room.getView().findViewById(R.id.text_message_reply)).setText("See you at the meeting");
        room.getView().findViewById(R.id.btn_send_message).performClick();
        RecyclerView messages = room.getView().findViewById(R.id.recycler_messages);
        assertTrue(host.waitFor(() -> LevelScreens.texts(messages).contains("See you at the meeting"), 15000));
        // back in the conversations list, the row names the other member
        for (int i = 0; i < 4; i++) {
            main.onBackPressed();
            host.pump();
        }
        ConversationsCloudChatFragment conversations = LevelScreens.waitForFragment(host, main, ConversationsCloudChatFragment.class, 5000);
        RecyclerView rows = conversations.getView().findViewById(R.id.recycler_base_cloud_chat);
        assertTrue(host.waitFor(() -> LevelScreens.texts(rows).contains("Ben Level"), 15000));
    }

    @Test
    public void ownRepliesShowNoNewMessagesSeparator() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        ChatRoomFragment room = bensRoom(host, main);
        RecyclerView messages = room.getView().findViewById(R.id.recycler_messages);
        for (String text : new String[]{"First", "Second"}) {
            ((EditText) room.getView().findViewById(R.id.text_message_reply)).setText(text);
            room.getView().findViewById(R.id.btn_send_message).performClick();
            assertTrue(host.waitFor(() -> LevelScreens.texts(messages).contains(text), 15000));
        }
        // both messages are the member's own, so none of them is new to him
        String separator = main.getString(R.string.level_cloud_chat_new_message);
        assertTrue(host.waitFor(() -> !LevelScreens.texts(messages).contains(separator), 15000));
    }

    @Test
    public void broadcastReachesTheRankListAndShows() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        ChatRoomBroadcastFragment room = managersBroadcastRoom(host, main);
        ((EditText) room.getView().findViewById(R.id.text_message_reply)).setText("Meeting at noon");
        room.getView().findViewById(R.id.btn_send_message).performClick();
        // the chat service takes it for the list's member, and the room shows it
        List<JSONObject> sent = ReflectionHelpers.getStaticField(LevelServices.class, "CHAT_BROADCASTS");
        assertTrue(host.waitFor(() -> {
            synchronized (LevelServices.class) {
                return !sent.isEmpty() && sent.get(0).optString("text").equals("Meeting at noon");
            }
        }, 15000));
        RecyclerView messages = room.getView().findViewById(R.id.recycler_messages);
        assertTrue(host.waitFor(() -> LevelScreens.texts(messages).contains("Meeting at noon"), 15000));
    }

    /** The broadcast room's arguments are written out as the system does when it puts the screen away. */
    @Test
    public void broadcastRoomArgumentsCanBeSaved() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        ChatRoomBroadcastFragment room = managersBroadcastRoom(host, main);
        Parcel parcel = Parcel.obtain();
        room.getArguments().writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() > 0);
        parcel.recycle();
    }

    /** The chat token service is down at login: the chat login tells its error and the app goes on. */
    @Test
    public void chatLoginTellsThatNoTokenCameBack() {
        Host host = new Host();
        List<Object> routes = ReflectionHelpers.getStaticField(StandInServer.class, "ROUTES");
        StandInServer.route("/level/chat/token", r -> StandInServer.Reply.text(503, "Service Unavailable"));
        // ahead of the token service's own route, which has the same prefix
        routes.add(0, routes.remove(routes.size() - 1));
        try {
            Flows.toMainScreen(host, false);
            assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("ChatService").stream().anyMatch(l -> l.msg.startsWith("error: ")), 15000));
        } finally {
            routes.remove(0);
        }
    }

    /** After the lock screen's switch user, the member logs in again and his chat login finishes again. */
    @Test
    public void chatLoginFinishesAgainAfterSwitchUser() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        assertTrue(host.waitFor(() -> chatLoginsFinished() == 1, 15000));
        ((LevelMainActivity) main).lockApp();
        host.follow(30000).findViewById(R.id.stencil__authenticator_switch_user_button).performClick();
        Flows.toMainScreen(host, host.follow(30000), Flows.MEMBER, Flows.PIN, false);
        assertTrue(host.waitFor(() -> chatLoginsFinished() == 2, 15000));
    }

    private static long chatLoginsFinished() {
        return ShadowLog.getLogsForTag("ChatService").stream().filter(l -> l.msg.equals("onLoginFinished")).count();
    }

    /** From the menu's cloud chat through the downline contacts to the chat room with Ben Level. */
    private static ChatRoomFragment bensRoom(Host host, Activity main) {
        CloudChatFragment chat = (CloudChatFragment) LevelMenuTest.open(host, main, FactoryMenuImpl.CloudChatMenuItem.class);
        chat.getView().findViewById(R.id.toolbar_contacts).performClick();
        ContactsLevelFragment contacts = LevelScreens.waitForFragment(host, main, ContactsLevelFragment.class, 5000);
        assertTrue(host.waitFor(() -> contacts.getView().findViewById(R.id.contact_downline_container).isShown(), 15000));
        contacts.getView().findViewById(R.id.contact_downline_container).performClick();
        MyDownlineContactsFragment downline = LevelScreens.waitForFragment(host, main, MyDownlineContactsFragment.class, 5000);
        assertTrue(LevelScreens.tapRow(host, (RecyclerView) downline.getView().findViewById(R.id.recycler_contacts_downline), "Ben Level"));
        // the tapped promoter's own page; its header opens the chat with him
        PromoterDowlineContactsFragment ben = LevelScreens.waitForFragment(host, main, PromoterDowlineContactsFragment.class, 5000);
        ben.getView().findViewById(R.id.contact_promoter_container).performClick();

        ChatRoomFragment room = LevelScreens.waitForFragment(host, main, ChatRoomFragment.class, 20000);
        return room;
    }

    /** Opens the broadcast room of the "Manager" rank list. */
    private static ChatRoomBroadcastFragment managersBroadcastRoom(Host host, Activity main) {
        LevelMenuTest.open(host, main, FactoryMenuImpl.CloudChatMenuItem.class);
        BroadCastCloudChatFragment lists = LevelScreens.waitForFragment(host, main, BroadCastCloudChatFragment.class, 5000);
        assertTrue(LevelScreens.tapRow(host, (RecyclerView) lists.getView().findViewById(R.id.recycler_base_cloud_chat_broadcast), "Manager"));
        ChatRoomBroadcastFragment room = LevelScreens.waitForFragment(host, main, ChatRoomBroadcastFragment.class, 20000);
        return room;
    }

    /** The chat service takes the broadcast, but the Level API has let the member's token lapse before the room records it. */
    @Test
    public void broadcastIsSentOnceWhenItsRecordNeedsANewToken() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        ChatRoomBroadcastFragment room = managersBroadcastRoom(host, main);
        ((EditText) room.getView().findViewById(R.id.text_message_reply)).setText("Meeting at one");
        room.getView().findViewById(R.id.btn_send_message).performClick();
        List<JSONObject> sent = ReflectionHelpers.getStaticField(LevelServices.class, "CHAT_BROADCASTS");
        Set<String> tokens = ReflectionHelpers.getStaticField(LevelServices.class, "API_TOKENS");
        // the app's main looper is not run, so its answer waits while the chat service takes the
        // broadcast; then the Level API lets the token lapse
        for (int i = 0; i < 750 && sentCount(sent, "Meeting at one") == 0; i++) {
            Thread.sleep(20);
        }
        synchronized (LevelServices.class) {
            tokens.clear();
        }
        try {
            RecyclerView messages = room.getView().findViewById(R.id.recycler_messages);
            assertTrue(host.waitFor(() -> LevelScreens.texts(messages).contains("Meeting at one"), 15000));
            assertEquals(1, sentCount(sent, "Meeting at one"));
        } finally {
            // the other cases of this class find the chat service's broadcasts as they left them
            synchronized (LevelServices.class) {
                sent.removeIf(m -> m.optString("text").equals("Meeting at one"));
            }
        }
    }

    /** The member opens another section while a list's contacts are on their way, and the Level API is down. */
    @Test
    public void leavingTheListsBeforeAFailedAnswerKeepsTheAppRunning() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        LevelMenuTest.open(host, main, FactoryMenuImpl.CloudChatMenuItem.class);
        BroadCastCloudChatFragment lists = LevelScreens.waitForFragment(host, main, BroadCastCloudChatFragment.class, 5000);
        // the Level API is down, and its error page comes once the member has left the lists
        StandInServer.route("/level/api/broadcast/messages/", r -> {
            for (int i = 0; i < 1000 && lists.getContext() != null; i++) {
                Thread.sleep(20);
            }
            return StandInServer.Reply.text(503, "Service Unavailable");
        });
        try {
            assertTrue(LevelScreens.tapRow(host, (RecyclerView) lists.getView().findViewById(R.id.recycler_base_cloud_chat_broadcast), "Manager"));
            Fragment messages = LevelMenuTest.open(host, main, FactoryMenuImpl.MessageMenuItem.class);
            assertNull(lists.getContext());
            // the failed answer reaches a screen that is gone, and the messages stay shown
            host.waitFor(() -> false, 2000);
            assertEquals(messages, LevelMenuTest.shown(main));
        } finally {
            // the Level API is up again for the other cases of this class
            Flows.dropLastRoute();
        }
    }

    /** The member opens another section while the chat service is still taking a broadcast. */
    @Test
    public void broadcastAnsweredAfterTheRoomIsLeftIsStillRecorded() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        ChatRoomBroadcastFragment room = managersBroadcastRoom(host, main);
        // the chat service takes the broadcast, and its answer comes once the member has left the room
        StandInServer.route("/level/lf/chat/broadcastusers/message", r -> {
            for (int i = 0; i < 1000 && room.getContext() != null; i++) {
                Thread.sleep(20);
            }
            return StandInServer.Reply.json(new JSONObject().put("statusCode", 200));
        });
        try {
            ((EditText) room.getView().findViewById(R.id.text_message_reply)).setText("Meeting at two");
            room.getView().findViewById(R.id.btn_send_message).performClick();
            Fragment messages = LevelMenuTest.open(host, main, FactoryMenuImpl.MessageMenuItem.class);
            assertNull(room.getContext());
            List<JSONObject> recorded = ReflectionHelpers.getStaticField(LevelServices.class, "BROADCAST_MESSAGES");
            assertTrue(host.waitFor(() -> {
                synchronized (LevelServices.class) {
                    return recorded.stream().anyMatch(m -> m.optString("text").equals("Meeting at two"));
                }
            }, 15000));
            assertEquals(messages, LevelMenuTest.shown(main));
        } finally {
            // the chat service takes broadcasts itself again for the other cases of this class
            Flows.dropLastRoute();
        }
    }

    private static int sentCount(List<JSONObject> sent, String text) {
        synchronized (LevelServices.class) {
            return (int) sent.stream().filter(m -> m.optString("text").equals(text)).count();
        }
    }
}
