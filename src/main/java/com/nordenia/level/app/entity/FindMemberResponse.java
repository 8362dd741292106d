/*
 * Gson response for a member lookup, holding the found member, an error or a warning.
 */
package com.nordenia.level.app.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;

public class FindMemberResponse {
    @Expose
    public Member Member;
    @Expose
    public com.nordenia.partyplanning.core.entity.Error Error;
    @Expose
    public Warning Warning;
}
