/*
 * One autoship order: its info block, last edit date and product lines.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

import java.util.List;

public class AutoshipResponse {
    @Expose
    public Info Info;

    @Expose
    public String EditDate;

    @Expose
    public List<DetailProduct> Details;
}
