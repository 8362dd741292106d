/*
 * Declares onItemSelected and onItemClear, two no-argument callbacks for holders.
 */
package com.nordenia.stencil.lib.ui.presentations.helper;

public interface ItemTouchHelperViewHolder {


    void onItemSelected();

    void onItemClear();
}
