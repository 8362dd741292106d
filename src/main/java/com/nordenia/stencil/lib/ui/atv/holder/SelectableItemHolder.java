/*
 * Renders a selectable tree option as a text row and colours that text by the node's selection
 * state when selection mode is toggled. toggleSelectionMode relies on tvValue from createNodeView
 * and on the node held by the base class, so it must follow view creation.
 */
package com.nordenia.stencil.lib.ui.atv.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.atv.model.TreeNode;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class SelectableItemHolder extends TreeNode.BaseNodeViewHolder<Object> {

    private TextView tvValue;

    private Context mContext;

    public SelectableItemHolder(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public View createNodeView(TreeNode node, Object value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.stencil__tree_selectable_item, null, false);

        tvValue = (TextView) view.findViewById(R.id.node_value);
        // String.valueOf turns a null value into the text "null".
        tvValue.setText(String.valueOf(value));

        ValidatorUtils.getAllPopupEditTextFromView(view);

        return view;
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        // The editModeEnabled flag is not read; the colour depends only on whether the node is
        // selected, blue when selected and the unselected filter colour otherwise.
        if (mNode.isSelected()) {
            tvValue.setTextColor(mContext.getResources().getColor(R.color.stencil__blue));
        } else {
            tvValue.setTextColor(mContext.getResources().getColor(R.color.stencil__products_filter_option_unselected));
        }
    }
}
