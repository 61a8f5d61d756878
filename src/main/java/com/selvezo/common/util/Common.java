/*
 * Shared constants: form parameter names sent with server requests, the UTF-8 charset name, a JSON
 * content type and date formats. Each ThreadSafeDateFormat is one static object reused by every
 * caller.
 */
package com.selvezo.common.util;

public interface Common {
  String PARAM_DEVICE_ID = "udid";
  String PARAM_DEVICE_TYPE = "type";
  String PARAM_PAYLOAD = "payload";
  String PARAM_MANUFACTURER = "manufacturer";
  String PARAM_MODEL = "model";
  String PARAM_OS_VERSION = "os_version";
  String PARAM_APP_VERSION = "app_version";
  String PARAM_APP_NAME = "app_name";
  String PARAM_APP_TYPE = "app_type";
  String PARAM_TICKET = "ticket";
  String PARAM_COMMAND = "cmd";
  String PARAM_EMAIL = "email";
  String PARAM_PASSWD = "pwd";
  String PARAM_LOGIN_AS = "login_as";
  String PARAM_USER_NAME = "user_name";
  String PARAM_CRASH = "crash";
  String PARAM_DATA = "data";

  String UTF_8 = "UTF-8";

  String CONTENT_TYPE_JSON = "application/json";

  /**
   * Only FORMAT_DAY_OF_MONTH includes the year; the others show month and day, time, or both.
   */
  ThreadSafeDateFormat FORMAT_DAY_OF_MONTH = new ThreadSafeDateFormat("yyyy-MM-dd");
  ThreadSafeDateFormat FORMAT_DAY_TIME = new ThreadSafeDateFormat("MM-dd HH:mm");
  ThreadSafeDateFormat FORMAT_DAY = new ThreadSafeDateFormat("MM-dd");
  ThreadSafeDateFormat FORMAT_TIME = new ThreadSafeDateFormat("HH:mm");
}
