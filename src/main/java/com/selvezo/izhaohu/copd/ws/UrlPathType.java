/*
 * Relative URL paths held as compile-time constants so that the Retrofit annotations in WebService
 * can use them; many calls there post to the same IcareIhome path, so only their form fields tell
 * them apart.
 */
package com.selvezo.izhaohu.copd.ws;

public class UrlPathType {

    /**
     * 反馈
     */
    public static final String FeedBack = "iweb/api/feedBack";

    /**
     * 硬件小app中访问WS方法的路径
     */
    public static final String HardApp = "app/icare";


    /**
     * 项目名称 基础权限
     */
    public static final String IcareAuth = "icare/auth";
    /**
     * 项目名称 信息查询
     */
    public static final String IcareEcare = "icare/ecare";
    /**
     * 项目名称 业务管理
     */
    public static final String IcareIhome = "icare/ihome";
    /**
     * 项目名称 任务引擎
     */
    public static final String IcareXworker = "icare/xworker";

    /**
     * 项目名称 健康仪器检测
     */
    public static final String IcareZ4 = "icare/z4";

}
