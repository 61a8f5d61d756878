/*
 * Plain holder for one answer. Its ids are strings, unlike the int ids in CopdSubInfo and
 * CopdOptInfo, so values copied between them need converting.
 */
package com.selvezo.izhaohu.copd.json;

/**
 * One answer: sent when saving answers, and listed with names in a mark's details.
 */
public class CopdAnswerInfo {
    private String subId;
    /**
     * Set through setType but has no getter.
     */
    private String type;
    private String optId;
    private String optMemo;
    private String optName;
    private String subName;
    /**
     * This is an int, and 0 when unset.
     */
    private int orderId;

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOptId() {
        return optId;
    }

    public void setOptId(String optId) {
        this.optId = optId;
    }

    public String getOptMemo() {
        return optMemo;
    }

    public void setOptMemo(String optMemo) {
        this.optMemo = optMemo;
    }

    public String getOptName() {
        return optName;
    }

    public void setOptName(String optName) {
        this.optName = optName;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
