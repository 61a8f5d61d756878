/*
 * Holds a call's named parameters in a HashMap.
 */
package com.selvezo.izhaohu.copd.json;

import java.util.HashMap;
import java.util.Map;

/**
 * Payload of a server call: its named parameters.
 */
public class Request {
    private Map<String, Object> parameter = new HashMap<>();

    public void setParameter(String key, Object value) {
        // A repeated key replaces the earlier value.
        parameter.put(key, value);
    }

    public Object getParameter(String key) {
        // Returns null both for a missing key and for one stored as null.
        return parameter.get(key);
    }
}
