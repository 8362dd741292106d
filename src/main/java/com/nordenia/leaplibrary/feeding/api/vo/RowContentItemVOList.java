/*
 * A named ArrayList of RowContentItemVO, the content of one RowChangesVO.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class RowContentItemVOList extends ArrayList<RowContentItemVO> {
	private static final long serialVersionUID = 1L;
}
