/*
 * A named ArrayList of RowChangesVO, the row changes a TableContentVO holds.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class RowChangesVOList extends ArrayList<RowChangesVO> {
	private static final long serialVersionUID = 1L;
}
