/*
 * Reply of a member check: the member's status and user name, nested under Member, plus the
 * overall response status.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;

public class ValidateMemberResponse {
    @Expose
    public Member Member;
    @Expose
    public ResponseStatus ResponseStatus;

    public static class Member {
        @Expose
        public String Status;
        @Expose
        public String UserName;
    }
}
