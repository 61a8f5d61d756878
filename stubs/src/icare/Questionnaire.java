/*
 * Stand-in for the app's server (not the real server): the COPD questionnaires, read from
 * copd.json beside this class, and their scoring.
 */
package icare;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.selvezo.izhaohu.copd.json.CopdAnswerInfo;
import com.selvezo.izhaohu.copd.json.CopdSubInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Types 0 (undiagnosed), 1 (diagnosed), 2 (stable stage) and 3 (exacerbation). The score is the
 * sum of the chosen options' "score"; an option with "bands" is scored by the number typed for it
 * (the score of the last band whose lower bound is not above it). Type 0 gives result type 1 at
 * or above its "cutoff", else 2; type 1 takes the result type from its "bands" over the total;
 * types 2 and 3 give 3.
 */
final class Questionnaire {
    private final Gson gson = new Gson();
    private final Map<Integer, JsonObject> types = new HashMap<>();

    Questionnaire() throws IOException {
        InputStream in = Questionnaire.class.getResourceAsStream("copd.json");
        if (in == null) {
            throw new IOException("copd.json not found beside " + Questionnaire.class.getName());
        }
        try {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement type : data.getAsJsonArray("types")) {
                types.put(type.getAsJsonObject().get("type").getAsInt(), type.getAsJsonObject());
            }
        } finally {
            in.close();
        }
    }

    /** The questions of one type, as the app reads them; empty for an unknown type. */
    ArrayList<CopdSubInfo> questions(int type) {
        JsonObject t = types.get(type);
        if (t == null) {
            return new ArrayList<>();
        }
        return gson.fromJson(t.get("questions"), new TypeToken<ArrayList<CopdSubInfo>>() { }.getType());
    }

    /** A scored set of answers: each answer completed with its question's and option's names. */
    static final class Result {
        int score;
        int resultType;
        final List<CopdAnswerInfo> answers = new ArrayList<>();
    }

    Result score(int type, List<CopdAnswerInfo> sent) {
        JsonObject t = types.get(type);
        if (t == null) {
            throw new Store.Refused(1, "没有该类型的问卷");
        }
        if (sent == null || sent.isEmpty()) {
            throw new Store.Refused(1, "没有收到答案");
        }
        JsonArray questions = t.getAsJsonArray("questions");
        Result result = new Result();
        for (CopdAnswerInfo answer : sent) {
            JsonObject question = null;
            int order = 0;
            for (int i = 0; i < questions.size() && question == null; i++) {
                if (questions.get(i).getAsJsonObject().get("id").getAsString().equals(answer.getSubId())) {
                    question = questions.get(i).getAsJsonObject();
                    order = i + 1;
                }
            }
            JsonObject option = null;
            if (question != null) {
                for (JsonElement o : question.getAsJsonArray("copdOptInfos")) {
                    if (o.getAsJsonObject().get("id").getAsString().equals(answer.getOptId())) {
                        option = o.getAsJsonObject();
                    }
                }
            }
            if (option == null) {
                throw new Store.Refused(1, "答案与问卷不符");
            }
            String memo = answer.getOptMemo() == null ? "" : answer.getOptMemo().trim();
            if (option.has("bands")) {
                double value;
                try {
                    value = Double.parseDouble(memo);
                } catch (NumberFormatException e) {
                    throw new Store.Refused(1, "请填写正确的数字：" + question.get("name").getAsString());
                }
                result.score += band(option.getAsJsonArray("bands"), value);
            } else if (option.has("score")) {
                result.score += option.get("score").getAsInt();
            }
            CopdAnswerInfo stored = new CopdAnswerInfo();
            stored.setSubId(answer.getSubId());
            stored.setType(String.valueOf(type));
            stored.setOptId(answer.getOptId());
            stored.setOptMemo(memo);
            stored.setSubName(question.get("name").getAsString());
            stored.setOptName(option.get("name").getAsString());
            stored.setOrderId(order);
            result.answers.add(stored);
        }
        if (type == 0) {
            result.resultType = result.score >= t.get("cutoff").getAsInt() ? 1 : 2;
        } else if (type == 1) {
            result.resultType = band(t.getAsJsonArray("bands"), result.score);
        } else {
            result.resultType = 3;
        }
        return result;
    }

    /** bands: [lower bound, value] pairs in rising order; the value of the last bound <= x. */
    private static int band(JsonArray bands, double x) {
        int value = bands.get(0).getAsJsonArray().get(1).getAsInt();
        for (JsonElement b : bands) {
            if (b.getAsJsonArray().get(0).getAsDouble() <= x) {
                value = b.getAsJsonArray().get(1).getAsInt();
            }
        }
        return value;
    }
}
