package com.nordenia.leaplibrary.litecontent.api.vo;

import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;

/** An entry of a document feed as lite-content listeners receive it. */
public class FeedEntryLiteContentMVO extends FeedEntryVO {
}
