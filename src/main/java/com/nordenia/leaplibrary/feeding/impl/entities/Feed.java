package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;

/**
 * A subscribed feed as the device keeps it. isManaged: its assets are recorded by the library;
 * onDemand: its content is downloaded only once accepted (download then becomes true);
 * optimized: its files live in a directory shared by all subscribers.
 */
public class Feed extends FeedVO {
	public boolean isManaged;
	public boolean onDemand;
	public boolean download;
	public boolean onlyWifi;
	public boolean optimized;

	public boolean isManaged() {
		return isManaged;
	}

	public boolean isOptimized() {
		return optimized;
	}

	public FeedVO toVO() {
		FeedVO vo = new FeedVO();
		vo.idFeed = idFeed;
		vo.name = name;
		vo.type = type;
		vo.sequenceNumber = sequenceNumber;
		return vo;
	}

}
