/*
 * A compound counter with delete and add buttons and a two-digit label, bounded by 0 and
 * maximumItem. An add increments the count only when the listener's onItemAdded returns true; at
 * or above the maximum, onItemCountMax fires instead. After each click the label is refreshed and
 * onItemCountQuantity reports the count. Only the two-argument constructor inflates the layout and
 * wires the buttons; the others leave labelCount null, so setQuantityItems and onClick depend on
 * that constructor.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

import java.util.Locale;

public class ItemCountView extends LinearLayout implements View.OnClickListener {

    private static final int MINIMUM_ITEM = 0;
    /**
     * With the default of 0, every add reports the maximum until setMaximumItem is called.
     */
    private int maximumItem = 0;
    private TextView labelCount;
    private int count = 0;
    private OnItemCountListener onItemCountListener;

    public ItemCountView(Context context) {
        super(context);
    }

    public ItemCountView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            layoutInflater.inflate(R.layout.stencil__item_count, this, true);
        }

        findViewById(R.id.stencil__delete_item).setOnClickListener(this);
        findViewById(R.id.stencil__add_item).setOnClickListener(this);
        labelCount = (TextView) findViewById(R.id.stencil__item_quantity);
    }

    public ItemCountView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaximumItem(int maximumItem) {
        this.maximumItem = maximumItem;
    }

    public void setOnItemCountMaxListener(OnItemCountListener onItemCountMaxListener) {
        this.onItemCountListener = onItemCountMaxListener;
    }

    /**
     * Changes only the label, not count; the next click overwrites the label with count. For
     * example, 7 shows as "07" and 123 as "123".
     */
    public void setQuantityItems(int count) {
        labelCount.setText(String.format(Locale.getDefault(), "%02d", count));
    }

    public int getCount() {
        return count;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.stencil__delete_item) {
            // Deleting stops at 0, so clicks never make the count negative.
            if (count != MINIMUM_ITEM) {
                count--;
                if (onItemCountListener != null) {
                    onItemCountListener.onItemDeleted();
                }
            }
        } else if (view.getId() == R.id.stencil__add_item) {
            if (count >= maximumItem) {
                if (onItemCountListener != null) {
                    onItemCountListener.onItemCountMax();
                }
            } else if (onItemCountListener != null && onItemCountListener.onItemAdded()) {
                count++;
            }
        }
        labelCount.setText(String.format(Locale.getDefault(), "%02d", count));
        if (onItemCountListener != null) {
            onItemCountListener.onItemCountQuantity(count);
        }
    }

    public interface OnItemCountListener {
        void onItemCountMax();

        boolean onItemAdded();

        void onItemDeleted();

        void onItemCountQuantity(int itemCount);
    }
}
