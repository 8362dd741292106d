/*
 * Holds one category of resources identified by a dot-separated hierarchy and keeps running
 * summaries as resources are added: an unread count, an all-read flag, a sorted resource list and
 * the most recently updated resource. Instances come from the create factory or the copy
 * constructor, which clone uses. Copies get their own resource list but share the Resource
 * objects.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import com.nordenia.stencil.lib.core.resources.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Category  implements Serializable,Cloneable {

	private static final long serialVersionUID = 1L;
	
	private String id;
	private String name;
	private String hierarchy;
	private String sequenceRule;
	public Type type;
	public int notRead;
	/**
	 * Kept sorted by ResourceComparator after every add, and exposed only as a read-only view.
	 */
	private List<Resource> resources = new ArrayList<>();
	private Resource lastUpdateResource;
	/**
	 * Starts true and is AND-ed with each added resource's read flag, so one unread resource makes
	 * it false until setReaded overrides it.
	 */
	private boolean allResourcesAreReaded = true;
	private Resource previewResource;
	private String path;

	private Category() {
	}

    public Category(Category copy) {
		this.id = copy.id;
		this.name = copy.name;
		this.hierarchy = copy.hierarchy;
		this.sequenceRule = copy.sequenceRule;
		this.type = copy.type;
		this.resources.addAll(copy.resources);
		this.notRead = copy.notRead;
        this.lastUpdateResource = copy.lastUpdateResource;
		this.allResourcesAreReaded = copy.allResourcesAreReaded;
		this.previewResource = copy.previewResource;
		this.path = copy.path;
    }
	
	public static Category  create(String id, String name, String hierarchy,String sequenceRule){
		Category category = new Category();
		category.id = id;
		category.name = name;
		category.sequenceRule = sequenceRule;
		category.hierarchy = hierarchy;
		return category;		
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	/**
	 * Each call re-sorts the whole list. The new resource becomes lastUpdateResource when none is
	 * set, when the current one has no updateAt, or when its updateAt is later. For example, if
	 * the current one was updated at 10:00, a new one updated at 11:00 replaces it, but a new one
	 * with a null updateAt does not.
	 */
	public void add(Resource resource) {
		if(!resource.isReaded()){
			notRead++;
		}
		allResourcesAreReaded  &= resource.isReaded();
		resources.add(resource);
		Collections.sort(resources,ResourceComparator.comparator);
		//Take the most recent update
		if(lastUpdateResource==null || lastUpdateResource.getContent().updateAt==null
				|| (resource.getContent().updateAt!=null && lastUpdateResource.getContent().updateAt.before(resource.getContent().updateAt))){
            lastUpdateResource = resource;
         }
	}

	public int resourcesCount() {
		return resources.size();
	}
	
	public List<Resource> getResources(){
		return Collections.unmodifiableList(resources);
	}

	public boolean isReaded(){
		return allResourcesAreReaded;
	}
	
	public void setReaded(boolean readed){
		allResourcesAreReaded = readed;
	}
	
	/**
	 * Falls back to the explicitly set preview only while no resource has been added.
	 */
	public Resource getPreviewResource() {
		return lastUpdateResource == null?previewResource:lastUpdateResource;
	}
	
    public void setPreviewResource(Resource previewResource) {
        this.previewResource = previewResource;
    }
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public int hashCode() {
		return hierarchy.hashCode();
	}

    @Override
    public Category clone() {
        return new Category(this);
    }

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSequenceRule() {
		return sequenceRule;
	}

	public void setSequenceRule(String sequenceRule) {
		this.sequenceRule = sequenceRule;
	}

}
