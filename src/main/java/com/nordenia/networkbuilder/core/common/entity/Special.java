/*
 * Gson-mapped promotion holding its price, limits, component products and extra data. QtySelected,
 * selected, disabled and isBackendItem carry no @Expose and hold local selection state.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Special {
	@Expose
	public String PromotionId;
	@Expose
	public String Type;
	@Expose
	public String Description;
	@Expose
	public int Qty;	
	@Expose
	public double Price;
	@Expose
	public int MaxAmount;
	@Expose
	public String Sku;
	
	@Expose
	public int MaxItems;
	@Expose
	public double PromoPrice;
	@Expose
	public double QV;
	@Expose
	public double PV;
	@Expose
	public List<SpecialProduct> Products = new ArrayList<>();
	@Expose
	public Map<String,String> AdditionalData = new HashMap<>();
	@Expose
    public int Discount;
    public int QtySelected = 0;
	@Expose
    public int AvailQty;
    
	@Expose
    public int BkOdrQty;
    
    /** whether the special is already selected */
    public boolean selected = false;
    /**
     * Defaults to false, like selected and isBackendItem.
     */
    public boolean disabled = false;

    public boolean isBackendItem = false;
}
