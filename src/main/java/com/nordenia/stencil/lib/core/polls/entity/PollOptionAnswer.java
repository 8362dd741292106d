package com.nordenia.stencil.lib.core.polls.entity;

/**
 * Text typed for an option that shows a text box.
 */
public class PollOptionAnswer {

    public String id;
    public String body;

    public static PollOptionAnswer create(String id, String body) {
        PollOptionAnswer answer = new PollOptionAnswer();
        answer.id = id;
        answer.body = body;
        return answer;
    }
}
