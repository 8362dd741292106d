/*
 * Looks up the poll for a subscriber, given that subscriber's clearance levels.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.stencil.lib.core.polls.entity.Poll;

public interface PollsDAO {

    Poll findPolls(String subscriberId, ClearanceLevelVOList clearanceLevels);
}
