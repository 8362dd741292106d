/*
 * Plain holder for a shareable file's name, description, content URL and stream flag, filled from
 * stencil library assets or resource entries.
 */
package com.nordenia.networkbuilder.core.sendresource.entity;

import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

public class Resource {
    public String filename;
    public String desc;
    public String contentUrl;
    public boolean isStream;
    public Resource() {
    }

    /**
     * This constructor and the tree-item one both delegate to whichever overload accepts the value
     * that getContent() returns.
     */
    public Resource(com.nordenia.stencil.lib.core.resources.entity.Resource resource) {
        this(resource.getContent());
    }

    public Resource(ResourceTreeItem item) {
        this(item.resource.getContent());
    }

    public Resource(Asset asset) {
        this.setDesc(asset.custom4);
        contentUrl = asset.contentUrl;
        // replace strips every "Name:" occurrence, so "Name:report.pdf" becomes "report.pdf". A
        // null custom1 throws NullPointerException.
        filename = asset.custom1.replace("Name:", "");
        isStream = asset.isStream;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
