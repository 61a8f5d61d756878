/*
 * Builds authenticated download URLs for user portraits. The public getPortraitUrl overloads form
 * a relative path with its query string, and the private createUrl pair adds the server base plus
 * user name, ticket and device id from stored preferences. A null result means login data was
 * missing or encoding failed, so callers must handle null.
 */
package com.selvezo.izhaohu.copd.util;

import android.content.Context;
import android.text.TextUtils;

import com.selvezo.common.util.Logger;
import com.selvezo.izhaohu.copd.App;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ImageUtils {

    // 用于获取用户头像
    public static String getPortraitUrl(int type, Integer id) {
        // The query already begins with "?", which is why createUrl joins every later parameter
        // with '&'. A null id concatenates as the text "null", and type 1 with id 42 gives
        // file/user?cmd=download&type=1&id=42.
        String uri = "file/user?cmd=download&type="+type+"&id=";
        uri += id;

        Map<String, String> params = new HashMap<String, String>();
        return createUrl(App.getCtx(), uri, params);
    }

    // 用于获取用户头像
    public static String getPortraitUrl(int type, Integer id, String gender) {
        // gender is inserted without encoding, and a null gender appears as gender=null.
        String uri = "file/user?cmd=download&type="+type+"&gender="+gender+"&id=";
        uri += id;

        Map<String, String> params = new HashMap<String, String>();
        return createUrl(App.getCtx(), uri, params);
    }

    // 附加用户名、ticket和设备ID参数后生成完整URL
    private static String createUrl(Context context, String uri, Map<String, String> params) {
        Prefs preferences = Prefs.getInstance(context);

        // The stored server URL is used as is, so any separator before icare must come from it.
        final String serverUrl = preferences.getServerUrl() + "icare";
        String userName = preferences.getUserName();
        String ticket = preferences.getTicket();
        // Without both a user name and a ticket, no URL is built and the caller gets null.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(ticket)) {
            Logger.e("userName or ticket is null.");
            return null;
        }
        params.put("user_name", userName);
        params.put("ticket", ticket);
        params.put("udid", Logger.getDeviceId(context));

        return createUrl(serverUrl, uri, params);
    }

    private static String createUrl(String url, String uri, Map<String, String> params) {
        try {
            StringBuilder buffer = new StringBuilder(512);
            buffer.append(url);
            // Adds the slash between base and path only when uri lacks one, so a base ending in
            // icare plus file/user gives icare/file/user.
            if (!uri.startsWith("/")) {
                buffer.append('/');
            }
            buffer.append(uri);
            // HashMap iteration order is unspecified, so user_name, ticket and udid may appear in
            // any order. Only values are URL-encoded, and keys go in raw.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                buffer.append('&');
                buffer.append(key);
                buffer.append('=');
                buffer.append(URLEncoder.encode(val, "UTF-8"));
            }
            return buffer.toString();
        } catch (IOException e) {
            Logger.e(e);
        }
        return null;
    }

}
