/*
 * Renders a tree header row showing the string form of its value, and marks its node as expanded
 * whenever the view is built.
 */
package com.nordenia.stencil.lib.ui.atv.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.atv.model.TreeNode;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class HeaderItemHolder extends TreeNode.BaseNodeViewHolder<Object> {

    private Context mContext;
    private TextView tvValue;

    public HeaderItemHolder(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public View createNodeView(TreeNode node, Object value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.stencil__tree_header_item, null, false);

        tvValue = (TextView) view.findViewById(R.id.node_value);
        // String.valueOf turns a null value into the text "null" instead of throwing.
        tvValue.setText(String.valueOf(value));

        // The empty listener makes the row clickable, so taps on it are taken here and do nothing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Set on every build, so the header's node is expanded whenever its view is created.
        node.setExpanded(true);

        ValidatorUtils.getAllPopupEditTextFromView(view);

        return view;
    }
}
