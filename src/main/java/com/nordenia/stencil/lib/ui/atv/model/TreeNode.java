/*
 * Tree model: each node holds a value, its ordered children, a parent link, an optional view
 * holder, a click listener, and expanded and selected flags. addChild sets the parent link, which
 * isRoot and getLevel then follow upward. The nested BaseNodeViewHolder builds a node's view on
 * first use: the row from createNodeView on top and a hidden vertical container for the children
 * below, which AndroidTreeView fills and shows or hides. setViewHolder links the holder back to
 * its node, and this must happen before getView, which reads that node.
 */
package com.nordenia.stencil.lib.ui.atv.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree shown by AndroidTreeView: a value, its children, its view holder and its
 * expanded/selected state. The root is level 0.
 */
public class TreeNode {

    /**
     * The root made by root() has a null value.
     */
    private final Object mValue;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    /**
     * Set only by addChild; null for the root and for nodes never added.
     */
    private TreeNode mParent;
    private BaseNodeViewHolder mViewHolder;
    private TreeNodeClickListener mClickListener;
    private boolean mExpanded;
    private boolean mSelected;

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public TreeNode(Object value) {
        mValue = value;
    }

    public TreeNode addChild(TreeNode child) {
        // Only the child's parent link and this list change; returning this lets calls be chained.
        child.mParent = this;
        children.add(child);
        return this;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public TreeNode getParent() {
        return mParent;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return mParent == null;
    }

    /**
     * Counts the steps up to the top node: the root is 0, its children 1, their children 2.
     */
    public int getLevel() {
        int level = 0;
        TreeNode node = this;
        while (node.mParent != null) {
            node = node.mParent;
            level++;
        }
        return level;
    }

    public Object getValue() {
        return mValue;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public TreeNode setExpanded(boolean expanded) {
        mExpanded = expanded;
        return this;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public TreeNode setViewHolder(BaseNodeViewHolder viewHolder) {
        mViewHolder = viewHolder;
        // The back link lets the holder's getView read the node's value.
        if (viewHolder != null)
            viewHolder.mNode = this;
        return this;
    }

    public BaseNodeViewHolder getViewHolder() {
        return mViewHolder;
    }

    public TreeNode setClickListener(TreeNodeClickListener listener) {
        mClickListener = listener;
        return this;
    }

    public TreeNodeClickListener getClickListener() {
        return mClickListener;
    }

    public interface TreeNodeClickListener {
        void onClick(TreeNode node, Object value);
    }

    /**
     * Builds the row of one node. Its view is the row followed by a container for the children.
     */
    public static abstract class BaseNodeViewHolder<E> {
        protected Context context;
        protected TreeNode mNode;
        private View mView;
        private LinearLayout mChildren;
        protected int containerStyle;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        @SuppressWarnings("unchecked")
        public View getView() {
            // The view is built once and then cached, so a container style set after this has no
            // effect.
            if (mView != null)
                return mView;
            LinearLayout wrapper = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            // Unchecked cast: the node's value must be of the holder's type E.
            wrapper.addView(createNodeView(mNode, (E) mNode.getValue()));
            // A nonzero style is applied through a themed context; 0 gives a plain container.
            mChildren = containerStyle != 0
                    ? new LinearLayout(new android.view.ContextThemeWrapper(context, containerStyle), null, 0)
                    : new LinearLayout(context);
            mChildren.setOrientation(LinearLayout.VERTICAL);
            // Hidden until AndroidTreeView expands the node.
            mChildren.setVisibility(View.GONE);
            wrapper.addView(mChildren, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mView = wrapper;
            return mView;
        }

        public ViewGroup getNodeItemsView() {
            // Builds the view first if needed, so the container is never null when returned.
            getView();
            return mChildren;
        }

        public void setContainerStyle(int style) {
            containerStyle = style;
        }

        public boolean isInitialized() {
            return mView != null;
        }

        /**
         * Does nothing by default; a subclass overrides it to show the expanded or collapsed state
         * in its row.
         */
        public void toggle(boolean active) {
        }

        public void toggleSelectionMode(boolean editModeEnabled) {
        }
    }
}
