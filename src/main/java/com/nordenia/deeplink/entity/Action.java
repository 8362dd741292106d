/*
 * Holds one module name, one action name and a map of named parameters.
 */
package com.nordenia.deeplink.entity;

import java.util.Map;

public class Action {
    public String module;
    public String action;
    public Map<String, Object> parameters;

}
