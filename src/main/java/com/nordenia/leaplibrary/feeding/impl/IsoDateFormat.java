package com.nordenia.leaplibrary.feeding.impl;

import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

/** The feeding module's name for {@link IsoDate}: same forms and precisions. */
public class IsoDateFormat extends IsoDate {
}
