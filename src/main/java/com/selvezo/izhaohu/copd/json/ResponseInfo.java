/*
 * One reply type shared by all server calls. cmd names the call, code and error report the
 * outcome, and the other fields carry whichever payload that call returns. Unused fields keep
 * their Java defaults, so absent lists are null and absent numbers are 0.
 */
package com.selvezo.izhaohu.copd.json;

import java.util.List;

/**
 * Reply of every server call; which fields are filled depends on cmd. code 0 is success.
 */
public class ResponseInfo {
    /**
     * There is no setCode, so the value comes only from a constructor or from filling the object
     * from a reply.
     */
    private int code;
    private String cmd;
    private String error;
    private int version;
    private UserDetailInfo userDetailInfo;
    private UserInfo user;
    /**
     * Has the same types as the ticket and accountId arguments of Prefs.setTicket.
     */
    private String ticket;
    private int accountId;
    /**
     * A list, separate from the single userDetailInfo above.
     */
    private List<UserDetailInfo> detailInfos;
    private List<CopdSubInfo> copdSubInfos;
    private List<CopdAnswerInfo> copdAnswerInfos;
    private List<CopdMarkInfo> copdMarkInfos;
    /**
     * Each HealthRecord carries its own type, so one list can mix all five kinds.
     */
    private List<HealthRecord> healthRecords;
    private int resultType;
    private String markResult;
    private int time;

    /**
     * Leaves code at 0, which reads as success.
     */
    public ResponseInfo() {
    }

    /**
     * Builds a reply with a chosen code, such as a locally made failure with a non-zero code.
     */
    public ResponseInfo(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public UserDetailInfo getUserDetailInfo() {
        return userDetailInfo;
    }

    public void setUserDetailInfo(UserDetailInfo userDetailInfo) {
        this.userDetailInfo = userDetailInfo;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public List<UserDetailInfo> getDetailInfos() {
        return detailInfos;
    }

    public void setDetailInfos(List<UserDetailInfo> detailInfos) {
        this.detailInfos = detailInfos;
    }

    public List<CopdSubInfo> getCopdSubInfos() {
        return copdSubInfos;
    }

    public void setCopdSubInfos(List<CopdSubInfo> copdSubInfos) {
        this.copdSubInfos = copdSubInfos;
    }

    public List<CopdAnswerInfo> getCopdAnswerInfos() {
        return copdAnswerInfos;
    }

    public void setCopdAnswerInfos(List<CopdAnswerInfo> copdAnswerInfos) {
        this.copdAnswerInfos = copdAnswerInfos;
    }

    public List<CopdMarkInfo> getCopdMarkInfos() {
        return copdMarkInfos;
    }

    public void setCopdMarkInfos(List<CopdMarkInfo> copdMarkInfos) {
        this.copdMarkInfos = copdMarkInfos;
    }

    public List<HealthRecord> getHealthRecords() {
        return healthRecords;
    }

    public void setHealthRecords(List<HealthRecord> healthRecords) {
        this.healthRecords = healthRecords;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public String getMarkResult() {
        return markResult;
    }

    public void setMarkResult(String markResult) {
        this.markResult = markResult;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
