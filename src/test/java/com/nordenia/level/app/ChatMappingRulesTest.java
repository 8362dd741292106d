/*
 * Maps broadcast history items through a MessageItemMapper backed by a MessageTwilioMapper, then
 * checks that the resulting messages keep their order, body, author and sent time. The second test
 * sets the default time zone, so that dates carrying a UTC mark can be told apart from dates
 * without a zone. It restores the zone afterwards.
 */
package com.nordenia.level.app;

import com.nordenia.level.app.chatsupport.entity.MessageModel;
import com.nordenia.level.app.chatsupport.mapper.MessageItemMapper;
import com.nordenia.level.app.chatsupport.mapper.MessageTwilioMapper;
import com.twilio.twiliochat.models.services.MessageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** How broadcast history items become the chat room's messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatMappingRulesTest {

    @Test
    public void broadcastItemsMapInOrderWithTheirSentDate() {
        MessageItemMapper mapper = new MessageItemMapper(new MessageTwilioMapper());
        List<MessageModel> models = mapper.map(Arrays.asList(
                new MessageItem("1", "1001", "2026-03-01T10:15:00.000Z", "Spring launch tonight", "77"),
                new MessageItem("2", "1002", "2026-03-02", "Thanks!", "77")));

        assertEquals(2, models.size());
        assertEquals("Spring launch tonight", models.get(0).getMessageBody());
        assertEquals("1001", models.get(0).getAuthor());
        // A UTC calendar shows 10:15, so the first item's trailing Z was honoured; the date-only
        // second item is checked only for its author.
        Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sent.setTime(models.get(0).getDateCreated());
        assertEquals(10, sent.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, sent.get(Calendar.MINUTE));
        assertEquals("1002", models.get(1).getAuthor());
    }

    @Test
    public void sentDatesKeepTheirUtcMarkAndAfternoon() {
        TimeZone home = TimeZone.getDefault();
        // With a default zone hours away from UTC, a Z date wrongly read as local time would land
        // on a different hour.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            List<MessageModel> models = new MessageItemMapper(new MessageTwilioMapper()).map(Arrays.asList(
                    new MessageItem("1", "1001", "2026-03-01T10:15:00Z", "Spring launch tonight", "77"),
                    new MessageItem("2", "1002", "03/01/2026 04:15:00 PM", "Thanks!", "77")));
            Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            sent.setTime(models.get(0).getDateCreated());
            assertEquals(10, sent.get(Calendar.HOUR_OF_DAY));
            // The item without a zone mark is read in the default zone, so a default-zone calendar
            // shows hour 16 for 04:15 PM.
            sent = Calendar.getInstance();
            sent.setTime(models.get(1).getDateCreated());
            assertEquals(16, sent.get(Calendar.HOUR_OF_DAY));
        } finally {
            // The default zone is process-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(home);
        }
    }
}
