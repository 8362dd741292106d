/*
 * Groups a bundle id, an originator, a target and an ordered list of actions.
 */
package com.nordenia.deeplink.entity;

import java.util.List;

public class Content {
    public String bundleId;
    public Originator originator;
    public Target target;
    public List<Action> actions;
}
