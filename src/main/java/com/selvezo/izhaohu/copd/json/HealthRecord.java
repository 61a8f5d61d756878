/*
 * Holds one dated reading as strings; nothing here converts or checks them.
 */
package com.selvezo.izhaohu.copd.json;

/**
 * One reading: type is "bo", "hb", "bg", "bt" or "cc"; data is ten times the value.
 */
public class HealthRecord {
    private String type;
    private String date;
    /**
     * Example: a data value of "365" stands for 36.5, so divide by ten before showing it.
     */
    private String data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
