package com.nordenia.stencil.lib.core.polls;

import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOptionAnswer;

import java.util.List;
import java.util.Observer;

public interface PollsService {

    /**
     * The first open poll the current subscriber has not answered, or null.
     */
    Poll findPolls();

    boolean answerPoll(Poll poll, List<String> selectedOptionsId, List<PollOptionAnswer> optionsAnswer);

    void dismissPoll(String id);

    void registerFeedsObserver(Observer observer);

    void unregisterFeedsObserver(Observer observer);
}
