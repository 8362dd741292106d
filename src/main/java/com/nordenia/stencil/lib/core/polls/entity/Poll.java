/*
 * Plain data holder for one poll, with identifiers, text, subject, timing values and its options,
 * all public and mutable. The create factory copies each of its eleven arguments into the field of
 * the same name and does no checks, so null strings or a null option list are stored exactly as
 * given.
 */
package com.nordenia.stencil.lib.core.polls.entity;

import java.util.List;

public class Poll {

    public String id;
    public String body;
    public String assetId;
    public long expiresAt;
    /** 1 when several options may be chosen. */
    public int multipleChoice;
    public long publishedAt;
    public long startAt;
    public String subject;
    public long updatedAt;
    public List<PollOption> pollOptions;
    /** 1 when the poll cannot be dismissed. */
    public int mandatory;

    /**
     * The options list is kept by reference rather than copied, so later changes to the caller's
     * list also show in the poll.
     */
    public static Poll create(String id, String body, String assetId, long expiresAt, int multipleChoice,
            long publishedAt, long startAt, String subject, long updatedAt, List<PollOption> pollOptions, int mandatory) {
        Poll poll = new Poll();
        poll.id = id;
        poll.body = body;
        poll.assetId = assetId;
        poll.expiresAt = expiresAt;
        poll.multipleChoice = multipleChoice;
        poll.publishedAt = publishedAt;
        poll.startAt = startAt;
        poll.subject = subject;
        poll.updatedAt = updatedAt;
        poll.pollOptions = pollOptions;
        poll.mandatory = mandatory;
        return poll;
    }
}
