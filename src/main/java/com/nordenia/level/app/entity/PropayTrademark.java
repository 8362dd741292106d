/*
 * Gson entity carrying a trademark record's ids, gateway id and description.
 */
package com.nordenia.level.app.entity;

import com.google.gson.annotations.Expose;

public class PropayTrademark {

    @Expose
    public String id;

    @Expose
    public String iepId;

    @Expose
    public String iepIdV2;

    @Expose
    public String gatewayId;

    @Expose
    public String description;

}
