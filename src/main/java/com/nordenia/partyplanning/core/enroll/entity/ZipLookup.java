/*
 * An error plus the zip matches; the list starts empty, so a reply without matches gives no null.
 */
package com.nordenia.partyplanning.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.partyplanning.core.entity.Error;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to PPZipLookup.
 */
public class ZipLookup {
    @Expose
    public Error Error;
    @Expose
    public List<ZipBlock> ZipBlocks = new ArrayList<>();
}
