/*
 * Renders a product category as a tree row showing its name and an arrow, and restyles the row
 * when its node is toggled. createNodeView must run before toggle, because toggle uses the text
 * and arrow views it stores.
 */
package com.nordenia.stencil.lib.ui.atv.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductCategory;
import com.nordenia.stencil.lib.ui.atv.model.TreeNode;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class CategoryTreeItemHolder extends TreeNode.BaseNodeViewHolder<ProductCategory> {

    private TextView tvValue;
    private ImageView arrowView;

    public CategoryTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, ProductCategory value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.stencil__tree_category_item, null, false);

        tvValue = (TextView) view.findViewById(R.id.node_value);
        tvValue.setText(value.name);

        arrowView = (ImageView) view.findViewById(R.id.arrow_icon);
        // Leaf categories keep the arrow's space but hide it, so their names line up with rows
        // that can expand.
        if (node.isLeaf()) {
            arrowView.setVisibility(View.INVISIBLE);
        }

        ValidatorUtils.getAllPopupEditTextFromView(view);

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Active rows show the up arrow with blue text; inactive rows show the down arrow with
        // white text.
        arrowView.setImageResource(active ? R.drawable.ic_sort_arrow_up_on : R.drawable.ic_arrow_down);
        tvValue.setTextColor(active ? context.getResources().getColor(R.color.stencil__blue)
                : context.getResources().getColor(R.color.white));
    }
}
