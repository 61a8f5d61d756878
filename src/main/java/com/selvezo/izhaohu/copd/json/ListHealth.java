/*
 * Setter-only holder for the five readings sent together; a reading left unset stays null.
 */
package com.selvezo.izhaohu.copd.json;

/**
 * The five readings saved together, each ten times the value.
 */
public class ListHealth {
    /**
     * Uses the same units as HealthRecord.data: a value of 36.5 is set as "365".
     */
    private String bo;
    private String hb;
    private String bg;
    private String bt;
    private String cc;

    public void setBo(String bo) {
        this.bo = bo;
    }

    public void setHb(String hb) {
        this.hb = hb;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public void setBt(String bt) {
        this.bt = bt;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }
}
