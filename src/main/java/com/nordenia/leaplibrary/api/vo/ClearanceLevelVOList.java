/*
 * List of ClearanceLevelVO filled from the communication layer's clearance list.
 */
package com.nordenia.leaplibrary.api.vo;

import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVOList;

import java.util.ArrayList;

public class ClearanceLevelVOList extends ArrayList<ClearanceLevelVO> {
	private static final long serialVersionUID = 1L;

	public void fromLCVO(LCClearanceLevelVOList list) {
		// Clears first, so a second call replaces the contents rather than appending to them; an
		// empty input leaves the list empty.
		clear();
		for (LCClearanceLevelVO lc : list) {
			ClearanceLevelVO vo = new ClearanceLevelVO();
			vo.realm = lc.realm;
			vo.ring = lc.ring;
			add(vo);
		}
	}
}
