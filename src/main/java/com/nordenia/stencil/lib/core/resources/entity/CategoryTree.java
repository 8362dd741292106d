/*
 * Keeps a flat, insertion-ordered set of categories whose parent and child links are inferred from
 * hierarchy strings: a descendant's hierarchy starts with its ancestor's, and depth is the number
 * of dots. Counting methods filter by that string prefix, and getChildren keeps only entries
 * exactly one dot deeper. The copy constructors clone every category, so counters changed on the
 * copy leave the source untouched.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class CategoryTree implements MutableTree<Category>,Serializable {

	private static final long serialVersionUID = 4812997626612863963L;
	final LinkedHashSet<Category> nodeList = new LinkedHashSet<>();

	public CategoryTree() {
	}
	
	public CategoryTree(Collection<Category> documentsTree) {
	    for (Category category : documentsTree) {
            nodeList.add(category.clone());
        }
    }
	
	public CategoryTree(CategoryTree documentsTree) {
        this(documentsTree.nodeList);
    }
	
	/**
	 * Sums notRead over categories whose hierarchy starts with node as plain text, and a null node
	 * counts every category.
	 */
	public int countNotReaded(String node) {
		int count=0;
		for (Category n : nodeList) {
			if (node == null || n.getHierarchy().startsWith(node))				
					count += n.notRead;
		}
		return count;
	}

	/**
	 * With a null node it sums every category, using the category's own resource count or, when it
	 * has none, the totals of its direct children found recursively. With a node, only categories
	 * matching both the prefix and the id count. While descending, an empty category takes a
	 * child's preview resource, and the last child that has one wins.
	 */
	public int resourcesCount(String node, String categoryId) {
		int count=0;
        for (Category n : nodeList) {
            if (node == null || (n.getHierarchy().startsWith(node) && n.getId().equals(categoryId))) {
                if(n.resourcesCount() > 0){
                    count += n.resourcesCount();
                }else{
                    List<Category> children = getChildren(n);
                    for(Category cat : children){
                        if(cat.getPreviewResource() != null){
                            n.setPreviewResource(cat.getPreviewResource());                            
                        }
                        if(!cat.getHierarchy().equals(node))
                            count += resourcesCount(cat.getHierarchy(), cat.getId());
                    }
                }
            }
        }
		return count;
	}
	
	/**
	 * Counts matching categories but returns 0 unless one of them holds resources. returnZero is
	 * only cleared for a non-null node, so a null node always gives 0.
	 */
	public int countAll(String node) {
		int count=0;
		boolean returnZero = true;
		for (Category n : nodeList) {
			if (node == null || n.getHierarchy().startsWith(node)) {
				count++;
				if(node!= null && n.resourcesCount() > 0){
					returnZero = false;
				}
			}
		}
		if(returnZero){
			count = 0;
		}
		return count;
	}
	
	@Override
	public List<Category> getChildren(Category node) {
		List<Category> children = new LinkedList<>();
		if (node != null && nodeList.contains(node)) {
			int position = getHiereachyPosition(node.getHierarchy());
			for (Category n : nodeList) {
				if (n.getHierarchy().startsWith(node.getHierarchy())) {
					// check if it is a direct children of the node
					if (getHiereachyPosition(n.getHierarchy()) == position + 1) {
						children.add(n);
					}
				}
			}
		}
		return children;
	}
	
	@Override
	public List<Category> getRoots() {
		return null;
	}

	@Override
	public Category getParent(Category node) {
		return null;
	}
	
	/**
	 * Both are inserted, but the result only reports whether node was new.
	 */
	@Override
	public boolean add(Category parent, Category node) {
		boolean added = nodeList.add(node);
		nodeList.add(parent);
		return added;
	}

	@Override
	public boolean remove(Category node, boolean cascade) {
		return false;
	}
	
	public int size(){
		return nodeList.size();
	}
	
	public int count(){
		return countNotReaded(null);
	}

	@Override
	public Category find(Category node) {
		for (Category category : nodeList) {
			if(node.getHierarchy().equals(category.getHierarchy())){
				return category;				
			}			
		}
		return null;
	}

	private int getHiereachyPosition(String nodeHierarchy) {
		// Counts dots by deleting every other character, so "A.B.C" gives 2 and null gives 0.
		return nodeHierarchy == null ? 0 : nodeHierarchy.replaceAll("[^\\.]","").length();
	}

	@Override
	public void clear() {
		nodeList.clear();
	}

}
