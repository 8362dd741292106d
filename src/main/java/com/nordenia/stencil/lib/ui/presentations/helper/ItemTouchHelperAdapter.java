package com.nordenia.stencil.lib.ui.presentations.helper;

/**
 * Implemented by an adapter so that touch gestures can move or dismiss its items by position.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item is moved.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The new position of the moved item.
     * @return True if the item was moved to the new adapter position.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item is dismissed.
     *
     * @param position The position of the item dismissed.
     */
    void onItemDismiss(int position);
}
