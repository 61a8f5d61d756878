/*
 * OkHttp interceptor that logs each outgoing request URL through LogUtil.e, passes the request on
 * unchanged, and returns a response rebuilt from the original with the same body.
 */
package com.selvezo.izhaohu.copd.ws;

import com.selvezo.izhaohu.copd.util.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UrlInterceptor implements Interceptor {
    final String TAG = getClass().getName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        LogUtil.e(TAG, "拦截到URL : " + url);
        Response response = chain.proceed(request);
        return response.newBuilder().body(response.body()).build();
    }
}
