/*
 * Wraps a Retrofit client for the app's server and turns each request method into an asynchronous
 * call whose outcome arrives as a ResponseInfo posted on the default EventBus. One instance, built
 * through getInstance, owns the OkHttp client, the generated WebService and the application
 * context. Most request methods start from createBasicParams, which adds the stored user name,
 * ticket and device id, then put extra values into a Request that GSON turns into a single
 * "payload" field. getAuthCode, checkAuthCode, checkUser and registerUser send blank identity
 * fields instead, and auth sends plain login form fields. Every callback tags its event with a cmd
 * string so subscribers can tell answers apart, and it turns non-200 replies and transport
 * failures into a ResponseInfo carrying a localized error text.
 */
package com.selvezo.izhaohu.copd.ws;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.selvezo.common.util.Logger;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.json.Request;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.util.LogUtil;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Protocol with Retrofit2.
 */
public final class TJProtocol {
    /**
     * These strings serve as the "cmd" field of requests and as the tag set on ResponseInfo
     * events, so subscribers match an event's cmd against them to find the answer they want.
     */
    public static final String FORGET_PASSWORD = "FORGET_PASSWORD";
    public static final String GET_AUTH_CODE = "GET_AUTH_CODE";
    public static final String CHECK_AUTH_CODE = "CHECK_AUTH_CODE";
    public static final String REGISTER_USER = "REGISTER_USER";
    public static final String AUTH = "AUTH";
    public static final String CHECK_USER = "CHECK_USER";
    public static String GET_USER_INFO = "GET_USER_INFO";
    public static String GET_USER_DETAIL = "GET_USER_DETAIL";
    public static String SAVE_USER_DETAIL = "SAVE_USER_DETAIL";
    public static String GET_USER_ROLE = "GET_USER_ROLE";
    public static String GET_HEALTH = "GET_HEALTH";
    public static String SAVE_COPDHEALTH = "SAVE_COPDHEALTH";
    public static String FIND_HEALTH_BYTYPE = "FIND_HEALTH_BYTYPE";
    public static String SAVE_COPDANSWER = "SAVE_COPDANSWER";
    public static String GET_COPD = "GET_COPD";
    public static String GET_COPD_MARK = "GET_COPD_MARK";
    public static String GET_COPDANSWER = "GET_COPDANSWER";

    public static final String GET_APP_VERSION = "GET_APP_VERSION";
    /**
     * Used only to serialize the Request payloads built in this class; the Retrofit converter
     * below is made by GsonConverterFactory.create() with its own default Gson, so this date
     * pattern does not affect how responses are parsed.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ssZ").create();
    /**
     * Lazily created singleton; getInstance fills it and onDestroy clears it.
     */
    private static TJProtocol instance;
    /**
     * Retrofit-generated implementation of WebService; each request method below calls one of its
     * methods and enqueues the returned Call.
     */
    public WebService apiService;
    /**
     * Application context, used for Prefs lookups, the device id and the error strings read inside
     * callbacks; keeping the application context rather than the caller's means the singleton does
     * not hold on to an Activity.
     */
    private Context context;
    private Retrofit retrofit;

    /**
     * The server URL is read from Prefs only here, so a changed URL reaches requests only after
     * onDestroy and a later getInstance build a fresh client.
     */
    private TJProtocol(Context context) {
        this.context = context.getApplicationContext();
        // Sends each OkHttp log line to LogUtil at error level under the RetrofitLog tag.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                LogUtil.e("RetrofitLog", String.format("retrofitBack = %s", message));
            }
        });
        // Tests the installed app's FLAG_DEBUGGABLE bit: debuggable builds log full request and
        // response bodies, others log nothing.
        boolean debuggable = (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        logging.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        // Connect, read and write timeouts are each 30 seconds. OkHttp runs application
        // interceptors in the order they were added, so UrlInterceptor handles the request before
        // the logger sees it, and the logged request includes whatever UrlInterceptor changed.
        OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new UrlInterceptor()).addInterceptor(logging).build();
        // Retrofit's baseUrl throws if the stored URL is null, cannot be parsed, or has a path
        // that does not end in a slash, so Prefs must hold a usable server URL before the first
        // getInstance.
        this.retrofit = new Retrofit.Builder().baseUrl(Prefs.getInstance(context).getServerUrl())
                .addConverterFactory(GsonConverterFactory.create()).client(httpClient).build();
        // create returns a dynamic proxy, which requires WebService to be an interface; every
        // method's HTTP details come from its annotations there.
        apiService = retrofit.create(WebService.class);
    }

    /**
     * Synchronized so two threads calling at once cannot each build a client. Only the first
     * caller's context matters; later context arguments are ignored while an instance exists.
     */
    public static synchronized TJProtocol getInstance(Context context) {
        if (instance == null) {
            instance = new TJProtocol(context);
        }
        return instance;
    }

    /**
     * Builds the identity fields for signed-in requests. With a stored ticket it returns cmd,
     * user_name, ticket and udid; with a null ticket it broadcasts the logout action and returns
     * an empty map. Callers do not test for the empty map, so their request is still enqueued with
     * only the payload they add, or with no fields at all.
     */
    public Map<String, String> createBasicParams(String cmd) {
        String user_name = Prefs.getInstance(context).getUserName();
        String ticket = Prefs.getInstance(context).getTicket();
        Map<String, String> options = new HashMap();
        // Only the ticket decides the logout path; the user name is read but not checked.
        if (ticket == null) {
            Intent intent = new Intent();
            intent.setAction("com.selvezo.copd.receiver.LOGOUT");
            // setPackage restricts delivery to receivers inside this app's own package, so other
            // installed apps do not get the logout action.
            intent.setPackage(App.getCtx().getPackageName());
            App.getCtx().sendBroadcast(intent);
            return options;
        }
        options.put("cmd", cmd);
        options.put("user_name", user_name);
        options.put("ticket", ticket);
        options.put("udid", Logger.getDeviceId(context));
        return options;
    }

    /**
     * Sends cmd GET_APP_VERSION but tags the resulting event with the caller's cmd, so the caller
     * picks the tag its subscriber filters on. Like every createBasicParams user, it depends on a
     * stored ticket.
     */
    public void getAppVersion(String appName, final String cmd) {

        Map<String, String> options = createBasicParams(GET_APP_VERSION);

        Request request = new Request();
        request.setParameter("appName", appName);
        // The Request becomes a JSON string and travels as one "payload" field next to the
        // identity fields, not as separate form fields.
        options.put("payload", GSON.toJson(request));

        // enqueue returns at once and the callback fires later, so callers learn the result only
        // by subscribing to ResponseInfo events and matching the cmd.
        apiService.getAppVersion(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                // Only status 200 counts as success. A 201 or 204 reply takes the else branch and
                // is reported as an error, while a 200 reply passes its parsed body to
                // subscribers.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    // setCmd overwrites any cmd the server put in the body, so the event carries
                    // the caller's tag. Any result the server reports inside the body is left for
                    // subscribers to read.
                    responseInfo.setCmd(cmd);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    // Non-200 replies are reported as a new ResponseInfo(1) carrying the
                    // error_request_data string, so subscribers handle one event type for both
                    // outcomes.
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(cmd);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                // Network errors, timeouts and body conversion failures all end here and are
                // reported the same way as a non-200 reply, so subscribers cannot tell these cases
                // apart from the event.
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(cmd);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    public void getAuthCode(String phone, final String cmd) {
        // Blank user_name, ticket and udid are put in directly instead of calling
        // createBasicParams, which would broadcast logout when no ticket is stored yet. The
        // caller's cmd is both the request cmd and the event tag.
        Map<String, String> options = new HashMap<>();
        options.put("cmd", cmd);
        options.put("user_name", "");
        options.put("ticket", "");
        options.put("udid", "");
        Request request = new Request();
        // The phone number goes out under the payload key username.
        request.setParameter("username", phone);
        options.put("payload", GSON.toJson(request));
        apiService.getAuthCode(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(cmd);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(cmd);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(cmd);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    /**
     * The request always sends CHECK_AUTH_CODE as its cmd. The cmd argument only tags the events,
     * success and error alike.
     */
    public void checkAuthCode(String vc, String phone, final String cmd) {
        // Builds the same blank identity fields as getAuthCode, so it works without a stored
        // ticket.
        Map<String, String> options = new HashMap<>();
        options.put("cmd", CHECK_AUTH_CODE);
        options.put("user_name", "");
        options.put("ticket", "");
        options.put("udid", "");
        Request request = new Request();
        // vercode carries the code and username carries the phone, the same key getAuthCode used
        // for that number.
        request.setParameter("vercode", vc);
        request.setParameter("username", phone);
        options.put("payload", GSON.toJson(request));
        apiService.checkAuthCode(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                // The HTTP check only separates 200 from other outcomes; whether the code was
                // accepted is read from the body by subscribers.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(cmd);
                    EventBus.getDefault().post(responseInfo);

                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(cmd);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(cmd);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    /**
     * Login sends plain form fields rather than a JSON payload, and it has no cmd field. Success
     * and error events alike are tagged AUTH.
     */
    public void auth(String username, String pwd) {
        // Every field goes into the map directly. The device id is included here even though no
        // ticket exists yet, and because createBasicParams is not used, this call never triggers
        // the logout broadcast.
        Map<String, String> options = new HashMap<>();
        options.put("type", String.valueOf(2));
        options.put("login_as", String.valueOf(5));
        options.put("udid", Logger.getDeviceId(context));
        options.put("manufacturer", Build.MANUFACTURER);
        options.put("model", Build.MODEL);
        options.put("app_type", String.valueOf(5));
        // The API level is sent as text; for example, SDK_INT 30 becomes "30".
        options.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        options.put("app_version", Prefs.getVersionName(context));
        options.put("user_name", username);
        options.put("pwd", pwd);
        apiService.login(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                // A 200 body is posted whatever login outcome it reports, so subscribers must
                // inspect it to know whether the credentials were accepted.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(AUTH);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(AUTH);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(AUTH);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    public void checkUser(String phone, final int useId) {
        // Uses blank identity fields like getAuthCode and the fixed CHECK_USER constant both as
        // request cmd and as event tag.
        Map<String, String> options = new HashMap<>();
        options.put("cmd", CHECK_USER);
        options.put("user_name", "");
        options.put("ticket", "");
        options.put("udid", "");
        Request request = new Request();
        request.setParameter("username", phone);
        // useId travels in the payload next to the phone, which goes under the key username.
        request.setParameter("useId", useId);
        options.put("payload", GSON.toJson(request));
        apiService.checkUser(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(CHECK_USER);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(CHECK_USER);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(CHECK_USER);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    public void registerUser(String username, String vercode, String password, final String cmd) {
        // Identity fields are blank as in getAuthCode. The caller's cmd is both the request cmd
        // and the event tag, and the payload carries username, vercode, password and a type of 0.
        Map<String, String> options = new HashMap<>();
        options.put("cmd", cmd);
        options.put("user_name", "");
        options.put("ticket", "");
        options.put("udid", "");
        Request request = new Request();
        request.setParameter("username", username);
        request.setParameter("vercode", vercode);
        request.setParameter("password", password);
        request.setParameter("type", 0);
        options.put("payload", GSON.toJson(request));
        apiService.registerUser(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                // Subscribers get the server's body for a 200 reply and must read it to learn
                // whether registration succeeded.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(cmd);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(cmd);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(cmd);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    public void getUserInfo() {
        // Sends only the identity fields from createBasicParams, with no payload entry, and tags
        // the reply with the GET_USER_INFO constant.
        Map<String, String> options = createBasicParams(GET_USER_INFO);
        apiService.getUserInfo(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(TJProtocol.GET_USER_INFO);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(TJProtocol.GET_USER_INFO);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(TJProtocol.GET_USER_INFO);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);

            }
        });
    }

    public void getUserDetailInfo(final String cmd) {
        // Like getUserInfo it sends only identity fields, but the request cmd is fixed to
        // GET_USER_DETAIL while the event tag comes from the caller, letting different subscribers
        // use different tags.
        Map<String, String> options = createBasicParams(GET_USER_DETAIL);
        apiService.getUserDetailInfo(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(cmd);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(cmd);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(cmd);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);

            }
        });
    }

    public void saveUserDetailInfo(int relyn, int userId, String education, String gender, String phone,
                                   String idCard, float weight, String tel, String userName, String age, float height, String relationShip, final String cmd) {
        // Twelve profile values go into one payload. relyn and userId are ints and weight and
        // height are floats, while the rest, age included, are strings. The request cmd is fixed
        // to SAVE_USER_DETAIL and only the event tag comes from cmd.
        Map<String, String> options = createBasicParams(SAVE_USER_DETAIL);
        Request request = new Request();
        request.setParameter("relyn", relyn);
        request.setParameter("userId", userId);
        request.setParameter("education", education);
        request.setParameter("gender", gender);
        request.setParameter("phone", phone);
        request.setParameter("idCard", idCard);
        request.setParameter("weight", weight);
        request.setParameter("tel", tel);
        request.setParameter("userName", userName);
        request.setParameter("age", age);
        request.setParameter("height", height);
        request.setParameter("relationShip", relationShip);
        options.put("payload", GSON.toJson(request));
        apiService.saveUserDetailInfo(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(cmd);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(cmd);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(cmd);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    //获取用户身份
    public void getUserRole(final String cmd) {
        // Request cmd is GET_USER_ROLE with no payload; the caller's cmd tags the event.
        Map<String, String> options = createBasicParams(GET_USER_ROLE);
        apiService.getCopd(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(cmd);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(cmd);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(cmd);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    //健康管理
    public void getCopdHealth(int userId) {
        // userId is the only payload field. With the fixed GET_HEALTH tag, any subscriber
        // filtering on it receives the reply to every caller's request, whichever userId was asked
        // for.
        Map<String, String> options = createBasicParams(GET_HEALTH);
        Request request = new Request();
        request.setParameter("userId", userId);
        options.put("payload", GSON.toJson(request));
        apiService.getCopdHealth(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(TJProtocol.GET_HEALTH);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(TJProtocol.GET_HEALTH);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(TJProtocol.GET_HEALTH);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    //保存用户慢阻肺健康管理
    public void saveCopdHealth(String listHealth, int userId) {
        // listHealth is taken as one String and placed in the payload as given, next to userId;
        // the reply is tagged SAVE_COPDHEALTH.
        Map<String, String> options = createBasicParams(SAVE_COPDHEALTH);
        Request request = new Request();
        request.setParameter("listHealth", listHealth);
        request.setParameter("userId", userId);
        options.put("payload", GSON.toJson(request));
        apiService.saveCopdHealth(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(TJProtocol.SAVE_COPDHEALTH);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(TJProtocol.SAVE_COPDHEALTH);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(TJProtocol.SAVE_COPDHEALTH);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    //获取用户类型相关的项目
    public void findHealthByType(String type, String time, int userId) {
        // type and time are strings passed through unparsed, and nothing here checks their format.
        // The reply carries the fixed FIND_HEALTH_BYTYPE tag, so concurrent calls with different
        // types produce events that share one tag.
        Map<String, String> options = createBasicParams(FIND_HEALTH_BYTYPE);
        Request request = new Request();
        request.setParameter("type", type);
        request.setParameter("time", time);
        request.setParameter("userId", userId);
        options.put("payload", GSON.toJson(request));
        apiService.findHealthByType(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(TJProtocol.FIND_HEALTH_BYTYPE);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(TJProtocol.FIND_HEALTH_BYTYPE);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(TJProtocol.FIND_HEALTH_BYTYPE);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    //获取不同身份copd的题目
    public void getCopd(int type, final String cmd) {
        // type is an int here, unlike the String type sent by findHealthByType. The request cmd is
        // GET_COPD, while the event tag is the caller's cmd.
        Map<String, String> options = createBasicParams(GET_COPD);
        Request request = new Request();
        request.setParameter("type", type);
        options.put("payload", GSON.toJson(request));
        apiService.getCopd(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(cmd);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(cmd);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(cmd);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    //保存题目信息
    public void saveCopdAnswer(String copd, int userId, int type) {
        // The answers string goes under the payload key listCopd, together with userId and type;
        // the reply is tagged with the fixed SAVE_COPDANSWER.
        Map<String, String> options = createBasicParams(SAVE_COPDANSWER);
        Request request = new Request();
        request.setParameter("listCopd", copd);
        request.setParameter("userId", userId);
        request.setParameter("type", type);
        options.put("payload", GSON.toJson(request));
        apiService.saveCopdAnswer(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(TJProtocol.SAVE_COPDANSWER);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(TJProtocol.SAVE_COPDANSWER);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(TJProtocol.SAVE_COPDANSWER);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    //查询copd的等级
    public void getCopdMark() {
        // Sends identity fields only, with no payload, and tags the reply GET_COPD_MARK.
        Map<String, String> options = createBasicParams(GET_COPD_MARK);
        apiService.getCopdMark(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(TJProtocol.GET_COPD_MARK);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(TJProtocol.GET_COPD_MARK);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(TJProtocol.GET_COPD_MARK);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }

    //获取题目答案
    public void getCopdAnswer(int markId) {
        // markId is the only payload field. The request cmd and the event tag are both
        // GET_COPDANSWER.
        Map<String, String> options = createBasicParams(GET_COPDANSWER);
        Request request = new Request();
        request.setParameter("markId", markId);
        options.put("payload", GSON.toJson(request));
        apiService.getCopdMark(options).enqueue(new Callback<ResponseInfo>() {
            @Override
            public void onResponse(Call<ResponseInfo> call, Response<ResponseInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseInfo responseInfo = response.body();
                    responseInfo.setCmd(TJProtocol.GET_COPDANSWER);
                    EventBus.getDefault().post(responseInfo);
                } else {
                    ResponseInfo responseInfo = new ResponseInfo(1);
                    responseInfo.setCmd(TJProtocol.GET_COPDANSWER);
                    responseInfo.setError(context.getString(R.string.error_request_data));
                    EventBus.getDefault().post(responseInfo);
                }
            }

            @Override
            public void onFailure(Call<ResponseInfo> call, Throwable t) {
                ResponseInfo responseInfo = new ResponseInfo(1);
                responseInfo.setCmd(TJProtocol.GET_COPDANSWER);
                responseInfo.setError(context.getString(R.string.error_request_data));
                EventBus.getDefault().post(responseInfo);
            }
        });
    }


    /**
     * Clears the singleton so the next getInstance builds a new client and rereads the server URL
     * from Prefs. Objects still holding this instance keep working, and calls already enqueued
     * still post their events, because their callbacks refer to this instance's context.
     */
    public void onDestroy() {
        instance = null;
    }

}
