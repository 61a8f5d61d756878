/*
 * Read-only holder for one question and its option list.
 */
package com.selvezo.izhaohu.copd.json;

import java.io.Serializable;
import java.util.List;

/**
 * One question with its options. flag 1 means another page follows.
 */
public class CopdSubInfo implements Serializable {
    private int id;
    private String name;
    /**
     * Any value other than 1, including the default 0, means no page follows.
     */
    private int flag;
    private List<CopdOptInfo> copdOptInfos;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFlag() {
        return flag;
    }

    public List<CopdOptInfo> getCopdOptInfos() {
        return copdOptInfos;
    }
}
