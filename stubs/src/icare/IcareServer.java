/*
 * Stand-in for the app's "icare" server (not the real server): answers the app's calls from
 * in-memory state, with the app's own json classes, on 127.0.0.1.
 */
package icare;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvezo.izhaohu.copd.json.CopdAnswerInfo;
import com.selvezo.izhaohu.copd.json.Request;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.json.UserInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paths, under the server URL: icare/auth (login), icare/ihome (cmd calls), icare/ecare
 * (GET_APP_VERSION), icare/file/user (portrait: GET downloads, multipart POST uploads),
 * icare/app/download?version=N (the APK) and iweb/api/feedBack/crash (feedback).
 * APKs are the files named &lt;appName&gt;_&lt;versionCode&gt;.apk in the folder given at start.
 * Run: java icare.IcareServer [port, default 8080] [APK folder].
 */
public final class IcareServer {
    private static final Pattern APK = Pattern.compile("(.+)_(\\d+)\\.apk");

    private final Gson gson = new Gson();
    private final Store store = new Store();
    private final Questionnaire questionnaire = new Questionnaire();
    private final File apkDir;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private IcareServer(int port, File apkDir) throws IOException {
        this.apkDir = apkDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/icare/auth", new Handler() {
            @Override
            void handle(HttpExchange ex, byte[] body) throws IOException {
                auth(ex, form(new String(body, StandardCharsets.UTF_8)));
            }
        });
        Handler calls = new Handler() {
            @Override
            void handle(HttpExchange ex, byte[] body) throws IOException {
                call(ex, form(new String(body, StandardCharsets.UTF_8)));
            }
        };
        http.createContext("/icare/ihome", calls);
        http.createContext("/icare/ecare", calls);
        http.createContext("/icare/file/user", new Handler() {
            @Override
            void handle(HttpExchange ex, byte[] body) throws IOException {
                if ("POST".equals(ex.getRequestMethod())) {
                    upload(ex, body);
                } else {
                    portrait(ex);
                }
            }
        });
        http.createContext("/icare/app/download", new Handler() {
            @Override
            void handle(HttpExchange ex, byte[] body) throws IOException {
                apk(ex);
            }
        });
        http.createContext("/iweb/api/feedBack", new Handler() {
            @Override
            void handle(HttpExchange ex, byte[] body) throws IOException {
                store.addFeedback(form(new String(body, StandardCharsets.UTF_8)));
                reply(ex, new ResponseInfo(0));
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        IcareServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("icare stand-in listening on " + server.url()
                + (server.apkDir != null ? ", APKs from " + server.apkDir.getAbsolutePath() : ""));
    }

    /** Starts on 127.0.0.1 at port (0: any free port) with no APKs. */
    public static IcareServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts on 127.0.0.1 at port (0: any free port), offering the APKs in apkDir (may be null). */
    public static IcareServer start(int port, File apkDir) throws IOException {
        return new IcareServer(port, apkDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server URL as the app stores it, with the trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code made for the phone (also printed on the console), or null. */
    public String codeFor(String phone) {
        return store.codeFor(phone);
    }

    /** The feedback reports received, each its form fields plus "time". */
    public List<Map<String, String>> feedback() {
        return store.feedback();
    }

    // ---- calls

    private void auth(HttpExchange ex, Map<String, String> form) throws IOException {
        ResponseInfo resp;
        try {
            Store.Account a = store.login(form.get("user_name"), form.get("pwd"));
            resp = new ResponseInfo(0);
            resp.setTicket(a.ticket);
            resp.setAccountId(a.id);
            resp.setUser(user(a));
        } catch (Store.Refused e) {
            resp = refused(e);
        }
        System.out.println("[auth] " + form.get("user_name") + " -> " + resp.getCode());
        reply(ex, resp);
    }

    private void call(HttpExchange ex, Map<String, String> form) throws IOException {
        String cmd = form.get("cmd");
        ResponseInfo resp;
        try {
            Request req = form.get("payload") == null ? null : gson.fromJson(form.get("payload"), Request.class);
            resp = answer(cmd, form, req == null ? new Request() : req);
        } catch (Store.Refused e) {
            resp = refused(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = new ResponseInfo(1);
            resp.setError("请求数据有误");
        }
        resp.setCmd(cmd);
        System.out.println("[" + cmd + "] " + form.get("user_name") + " -> " + resp.getCode()
                + (resp.getError() != null ? " " + resp.getError() : ""));
        reply(ex, resp);
    }

    private ResponseInfo answer(String cmd, Map<String, String> form, Request req) {
        ResponseInfo resp = new ResponseInfo(0);
        String phone = text(req, "username");
        // Calls sent before login.
        if ("CHECK_USER".equals(cmd)) {
            store.checkUser(phone, number(req, "useId"));
            return resp;
        } else if ("GET_AUTH_CODE".equals(cmd)) {
            store.newCode(phone);
            return resp;
        } else if ("CHECK_AUTH_CODE".equals(cmd)) {
            store.checkCode(phone, text(req, "vercode"));
            return resp;
        } else if ("REGISTER_USER".equals(cmd)) {
            store.register(phone, text(req, "vercode"), text(req, "password"));
            return resp;
        } else if ("FORGET_PASSWORD".equals(cmd)) {
            store.resetPassword(phone, text(req, "vercode"), text(req, "password"));
            return resp;
        }
        Store.Account a = store.session(form.get("user_name"), form.get("ticket"));
        if ("GET_USER_INFO".equals(cmd)) {
            resp.setAccountId(a.id);
            resp.setUser(user(a));
        } else if ("GET_USER_DETAIL".equals(cmd)) {
            resp.setUserDetailInfo(a.own);
            resp.setTime(a.saves);
        } else if ("SAVE_USER_DETAIL".equals(cmd)) {
            UserDetailInfo sent = new UserDetailInfo();
            sent.setUserName(text(req, "userName"));
            sent.setAge(text(req, "age"));
            sent.setGender(text(req, "gender"));
            sent.setEducation(text(req, "education"));
            sent.setPhone(text(req, "phone"));
            sent.setIdCard(text(req, "idCard"));
            sent.setTel(text(req, "tel"));
            sent.setWeight(decimal(req, "weight"));
            sent.setHeight(decimal(req, "height"));
            resp.setUserDetailInfo(store.saveDetail(a, number(req, "relyn"), number(req, "userId"), sent));
        } else if ("GET_USER_ROLE".equals(cmd)) {
            resp.setDetailInfos(store.roles(a));
        } else if ("GET_COPD".equals(cmd)) {
            resp.setCopdSubInfos(questionnaire.questions(number(req, "type")));
        } else if ("SAVE_COPDANSWER".equals(cmd)) {
            int person = store.person(a, number(req, "userId"));
            List<CopdAnswerInfo> sent = gson.fromJson(text(req, "listCopd"),
                    new TypeToken<List<CopdAnswerInfo>>() { }.getType());
            Questionnaire.Result result = questionnaire.score(number(req, "type"), sent);
            resp.setMarkResult(store.saveMark(a, person, result).getResult());
            resp.setResultType(result.resultType);
        } else if ("GET_COPD_MARK".equals(cmd)) {
            resp.setCopdMarkInfos(store.marks(a));
        } else if ("GET_COPDANSWER".equals(cmd)) {
            resp.setCopdAnswerInfos(store.answers(a, number(req, "markId")));
        } else if ("SAVE_COPDHEALTH".equals(cmd)) {
            Map<String, String> values = gson.fromJson(text(req, "listHealth"),
                    new TypeToken<Map<String, String>>() { }.getType());
            store.saveReadings(store.person(a, number(req, "userId")), values);
        } else if ("GET_HEALTH".equals(cmd)) {
            resp.setHealthRecords(store.readings(store.person(a, number(req, "userId")), null, null));
        } else if ("FIND_HEALTH_BYTYPE".equals(cmd)) {
            resp.setHealthRecords(store.readings(store.person(a, number(req, "userId")),
                    text(req, "type"), text(req, "time")));
        } else if ("GET_APP_VERSION".equals(cmd)) {
            File file = latestApk(text(req, "appName"));
            resp.setVersion(file == null ? 0 : version(file));
        } else {
            throw new Store.Refused(1, "不支持的请求：" + cmd);
        }
        return resp;
    }

    private UserInfo user(Store.Account a) {
        UserInfo user = new UserInfo();
        user.setId(a.id);
        user.setName(a.phone);
        user.setGender(a.own != null && a.own.getGender() != null ? a.own.getGender() : "");
        return user;
    }

    private static ResponseInfo refused(Store.Refused e) {
        ResponseInfo resp = new ResponseInfo(e.code);
        resp.setError(e.getMessage());
        return resp;
    }

    private static String text(Request req, String key) {
        Object value = req.getParameter(key);
        return value == null ? null : value instanceof Double && (Double) value % 1 == 0
                ? String.valueOf(((Double) value).longValue()) : value.toString();
    }

    private static int number(Request req, String key) {
        Object value = req.getParameter(key);
        if (value == null) {
            throw new Store.Refused(1, "缺少参数：" + key);
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    private static float decimal(Request req, String key) {
        Object value = req.getParameter(key);
        return value == null ? 0 : value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
    }

    // ---- files

    /** Answers the stored portrait of ?id= to a live session; 404 when there is none. */
    private void portrait(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        try {
            store.session(query.get("user_name"), query.get("ticket"));
        } catch (Store.Refused e) {
            send(ex, 403, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] image = null;
        try {
            image = store.portrait(Integer.parseInt(query.get("id")));
        } catch (NumberFormatException e) {
            // No such id: answered as missing below.
        }
        if (image == null) {
            send(ex, 404, "text/plain; charset=utf-8", "没有头像".getBytes(StandardCharsets.UTF_8));
        } else {
            String type = image.length > 1 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8 ? "image/jpeg"
                    : image.length > 1 && image[0] == (byte) 0x89 && image[1] == 'P' ? "image/png"
                    : "application/octet-stream";
            send(ex, 200, type, image);
        }
    }

    /** Multipart form: part "0" is the image, field "id" the person it belongs to. */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        ResponseInfo resp;
        if (parts.get("0") == null || parts.get("0").length == 0 || parts.get("id") == null) {
            resp = new ResponseInfo(1);
            resp.setError("没有收到图片");
        } else {
            int id = Integer.parseInt(new String(parts.get("id"), StandardCharsets.UTF_8).trim());
            store.putPortrait(id, parts.get("0"));
            System.out.println("[头像] id " + id + ", " + parts.get("0").length + " 字节");
            resp = new ResponseInfo(0);
        }
        byte[] json = gson.toJson(resp).getBytes(StandardCharsets.UTF_8);
        send(ex, resp.getCode() == 0 ? 200 : 400, "application/json; charset=utf-8", json);
    }

    /** The APK of ?version=N, or the newest one when no version is asked for; 404 when none. */
    private void apk(HttpExchange ex) throws IOException {
        String asked = form(ex.getRequestURI().getRawQuery()).get("version");
        File file = null;
        File[] files = apkDir == null ? null : apkDir.listFiles();
        if (asked == null) {
            file = latestApk(null);
        } else if (files != null) {
            for (File f : files) {
                Matcher m = APK.matcher(f.getName());
                if (f.isFile() && m.matches() && m.group(2).equals(asked.trim())) {
                    file = f;
                }
            }
        }
        if (file == null) {
            send(ex, 404, "text/plain; charset=utf-8", "没有该版本".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        OutputStream out = ex.getResponseBody();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** The highest-version APK of that app name (any name when null), or null. */
    private File latestApk(String appName) {
        File[] files = apkDir == null ? null : apkDir.listFiles();
        File best = null;
        if (files != null) {
            for (File f : files) {
                Matcher m = APK.matcher(f.getName());
                if (f.isFile() && m.matches() && (appName == null || m.group(1).equals(appName))
                        && (best == null || version(f) > version(best))) {
                    best = f;
                }
            }
        }
        return best;
    }

    private static int version(File apk) {
        Matcher m = APK.matcher(apk.getName());
        return m.matches() ? Integer.parseInt(m.group(2)) : 0;
    }

    // ---- HTTP plumbing

    /** Reads the request body, then hands it on; a failure answers 500 and is printed. */
    private abstract static class Handler implements HttpHandler {
        abstract void handle(HttpExchange ex, byte[] body) throws IOException;

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                handle(ex, body.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        }
    }

    private void reply(HttpExchange ex, ResponseInfo resp) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(resp).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Decodes "a=1&amp;b=2" (a form body or a query); null gives an empty map. */
    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    /** The parts of a multipart/form-data body by name; empty when the boundary is missing. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return parts;
        }
        // A CRLF in front makes the first delimiter look like all the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?i)content-disposition:[^\r\n]*?[;\\s]name=\"([^\"]*)\"");
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(data, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + blank.length);
            if (next < 0) {
                break;
            }
            Matcher m = name.matcher(new String(data, start, headersEnd - start, StandardCharsets.UTF_8));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(data, headersEnd + blank.length, next));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
