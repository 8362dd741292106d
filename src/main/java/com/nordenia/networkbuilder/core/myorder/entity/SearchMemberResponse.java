package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Consumer;

import java.util.ArrayList;
import java.util.List;

/** Reply of CCSearchMember: the consumers matching the search. */
public class SearchMemberResponse {
    @Expose
    public List<Consumer> Consumers = new ArrayList<Consumer>();
}
