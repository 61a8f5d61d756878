/*
 * Holds one evaluation result. It is Serializable, so it can travel in an Intent extra or through
 * Prefs.putObject.
 */
package com.selvezo.izhaohu.copd.json;

import java.io.Serializable;

/**
 * One evaluation result; creationTime is "yyyy-MM-dd HH:mm:ss".
 */
public class CopdMarkInfo implements Serializable {
    private int id;
    private String name;
    private String result;
    /**
     * An int code paired with the result text; 0 when unset.
     */
    private int resultType;
    /**
     * The pattern matches DateFormatUtil's default, so getMillisFromDate(creationTime) turns it
     * into milliseconds, or 0 if it does not parse.
     */
    private String creationTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }
}
