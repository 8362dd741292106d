/*
 * Tree row holding either a category or a resource, labelled by the category's hierarchy or else
 * by the resource's category name.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import com.nordenia.stencil.lib.core.resources.ItemType;

public class ResourceTreeItem {
    
    public ItemType type;
    public Category category;
    public Resource resource;
    
    public ResourceTreeItem(){}
    
    /**
     * Shallow copy: the new item shares the same category and resource objects.
     */
    public ResourceTreeItem(ResourceTreeItem copy) {
        this.type = copy.type;
        this.category = copy.category;
        this.resource = copy.resource;
    }
    
    @Override
    public String toString() {
        return (category == null) ? resource.getCategoryName() : category.getHierarchy();
    }
    
}
