/*
 * Read-only holder for one option: it has only getters, so nothing in this class changes its
 * fields.
 */
package com.selvezo.izhaohu.copd.json;

import java.io.Serializable;

/**
 * One option of a question; type is "Radio", "CheckBox" or "Text".
 */
public class CopdOptInfo implements Serializable {
    private int id;
    private int subId;
    private String name;
    private String type;

    public int getId() {
        return id;
    }

    public int getSubId() {
        return subId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
