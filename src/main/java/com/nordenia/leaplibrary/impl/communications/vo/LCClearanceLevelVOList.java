/*
 * Converts a list of clearance-level objects to and from a JSON array, one element per entry,
 * using LCClearanceLevelVO's own fromJSON and toJSON.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class LCClearanceLevelVOList extends ArrayList<LCClearanceLevelVO> {
	private static final long serialVersionUID = 1L;

	public void fromJSON(JSONArray array) {
		// Clearing first makes a reused list match the array exactly; a null array leaves the list
		// empty.
		clear();
		for (int i = 0; array != null && i < array.length(); i++)
			add(LCClearanceLevelVO.fromJSON(array.optJSONObject(i)));
	}

	public JSONArray toJSON() throws JSONException {
		JSONArray array = new JSONArray();
		for (LCClearanceLevelVO vo : this)
			array.put(vo.toJSON());
		return array;
	}
}
