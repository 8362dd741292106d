/*
 * Builds a scrollable view of a TreeNode tree: getView adds the root's children, and then their
 * children recursively, each node's holder view nested in its parent's children container. A
 * holder comes from the node, or else from the default holder class through reflection, or else is
 * a plain text holder. A tap calls the node's listener or the default listener, then expands or
 * collapses the node by showing or hiding its children container. Selection mode is passed to
 * holders already built, and getSelected walks the tree in order.
 */
package com.nordenia.stencil.lib.ui.atv.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nordenia.stencil.lib.ui.atv.model.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a TreeNode tree as nested rows. Tapping a parent row expands or collapses it; every tap
 * goes to the node's click listener or the default one.
 */
public class AndroidTreeView {

    private final Context mContext;
    private final TreeNode mRoot;
    private boolean mUseDefaultAnimation;
    /**
     * Given only to holders whose view is not built yet.
     */
    private int containerStyle;
    private Class<? extends TreeNode.BaseNodeViewHolder> defaultViewHolderClass;
    private TreeNode.TreeNodeClickListener nodeClickListener;
    private boolean mSelectionModeEnabled;

    public AndroidTreeView(Context context, TreeNode root) {
        mContext = context;
        mRoot = root;
    }

    public void setDefaultAnimation(boolean defaultAnimation) {
        mUseDefaultAnimation = defaultAnimation;
    }

    public void setDefaultContainerStyle(int style) {
        containerStyle = style;
    }

    public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> viewHolder) {
        defaultViewHolderClass = viewHolder;
    }

    public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener listener) {
        nodeClickListener = listener;
    }

    public void setSelectionModeEnabled(boolean selectionModeEnabled) {
        mSelectionModeEnabled = selectionModeEnabled;
        // Updates holders already built; holders built later get the mode in addNode.
        toggleSelectionMode(mRoot, selectionModeEnabled);
    }

    public boolean isSelectionModeEnabled() {
        return mSelectionModeEnabled;
    }

    public View getView() {
        // Each call makes a new scroll view and adds every node again.
        ScrollView scroll = new ScrollView(mContext);
        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The root is not drawn; its children are the top-level rows.
        for (TreeNode child : mRoot.getChildren())
            addNode(container, child);
        return scroll;
    }

    private void addNode(ViewGroup container, final TreeNode node) {
        final TreeNode.BaseNodeViewHolder holder = getViewHolderForNode(node);
        View nodeView = holder.getView();
        // A holder's view may still be attached from an earlier getView, and a view that has a
        // parent cannot be added again, so it is removed first.
        if (nodeView.getParent() != null)
            ((ViewGroup) nodeView.getParent()).removeView(nodeView);
        container.addView(nodeView);
        if (mSelectionModeEnabled)
            holder.toggleSelectionMode(true);
        // A row that handles its own clicks (a header) keeps them.
        View row = ((ViewGroup) nodeView).getChildAt(0);
        // The row is child 0 of the holder's view; a row reused from an earlier getView keeps the
        // listener it got then.
        if (!row.hasOnClickListeners())
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The node's own listener takes precedence over the default one, and the node
                    // is toggled after either.
                    if (node.getClickListener() != null)
                        node.getClickListener().onClick(node, node.getValue());
                    else if (nodeClickListener != null)
                        nodeClickListener.onClick(node, node.getValue());
                    toggleNode(node);
                }
            });
        ViewGroup children = holder.getNodeItemsView();
        // Clearing first stops a rebuild from adding the child rows twice.
        children.removeAllViews();
        for (TreeNode child : node.getChildren())
            addNode(children, child);
        // A leaf never shows its container, and a node's expanded state carries over a rebuild.
        children.setVisibility(node.isExpanded() && !node.isLeaf() ? View.VISIBLE : View.GONE);
    }

    private TreeNode.BaseNodeViewHolder getViewHolderForNode(TreeNode node) {
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder == null) {
            if (defaultViewHolderClass != null) {
                try {
                    // The holder class needs a public constructor taking a Context; a failure is
                    // rethrown as a RuntimeException.
                    holder = defaultViewHolderClass.getConstructor(Context.class).newInstance(mContext);
                } catch (Exception e) {
                    throw new RuntimeException("Could not create " + defaultViewHolderClass, e);
                }
            } else {
                holder = new DefaultHolder(mContext);
            }
            // Storing the holder on the node lets later calls reuse it instead of making a new
            // one.
            node.setViewHolder(holder);
        }
        // The style must be set before the holder's first getView, because the container is made
        // then.
        if (containerStyle != 0 && !holder.isInitialized())
            holder.setContainerStyle(containerStyle);
        return holder;
    }

    private void toggleNode(TreeNode node) {
        // Taps on a leaf only reach the listeners.
        if (node.isLeaf())
            return;
        if (node.isExpanded())
            collapseNode(node, false);
        else
            expandNode(node);
    }

    private void expandNode(TreeNode node) {
        node.setExpanded(true);
        TreeNode.BaseNodeViewHolder holder = getViewHolderForNode(node);
        holder.getNodeItemsView().setVisibility(View.VISIBLE);
        holder.toggle(true);
    }

    private void collapseNode(TreeNode node, boolean includeSubnodes) {
        node.setExpanded(false);
        TreeNode.BaseNodeViewHolder holder = getViewHolderForNode(node);
        // A holder that was never built gets no view change, but the flag is still recorded, so
        // the next addNode shows the right state.
        if (holder.isInitialized()) {
            holder.getNodeItemsView().setVisibility(View.GONE);
            holder.toggle(false);
        }
        // collapseAll passes true, so every node in the subtree is collapsed, not just the top
        // ones.
        if (includeSubnodes)
            for (TreeNode child : node.getChildren())
                collapseNode(child, true);
    }

    public void collapseAll() {
        for (TreeNode child : mRoot.getChildren())
            collapseNode(child, true);
    }

    /**
     * Selected nodes in tree order; empty unless selection mode is on.
     */
    public List<TreeNode> getSelected() {
        List<TreeNode> selected = new ArrayList<TreeNode>();
        // Returns an empty list while selection mode is off, even if some nodes are flagged as
        // selected.
        if (mSelectionModeEnabled)
            collectSelected(mRoot, selected);
        return selected;
    }

    /**
     * Parents come before their children, e.g. A, then A's child A1, then B.
     */
    private void collectSelected(TreeNode node, List<TreeNode> selected) {
        for (TreeNode child : node.getChildren()) {
            if (child.isSelected())
                selected.add(child);
            collectSelected(child, selected);
        }
    }

    public void deselectAll() {
        deselect(mRoot);
    }

    private void deselect(TreeNode node) {
        for (TreeNode child : node.getChildren()) {
            child.setSelected(false);
            // Built holders are refreshed with the current mode, so their views show the cleared
            // selection.
            if (child.getViewHolder() != null && child.getViewHolder().isInitialized())
                child.getViewHolder().toggleSelectionMode(mSelectionModeEnabled);
            deselect(child);
        }
    }

    private void toggleSelectionMode(TreeNode node, boolean enabled) {
        for (TreeNode child : node.getChildren()) {
            if (child.getViewHolder() != null && child.getViewHolder().isInitialized())
                child.getViewHolder().toggleSelectionMode(enabled);
            toggleSelectionMode(child, enabled);
        }
    }

    private static class DefaultHolder extends TreeNode.BaseNodeViewHolder<Object> {
        DefaultHolder(Context context) {
            super(context);
        }

        @Override
        public View createNodeView(TreeNode node, Object value) {
            TextView tv = new TextView(context);
            tv.setText(String.valueOf(value));
            return tv;
        }
    }
}
