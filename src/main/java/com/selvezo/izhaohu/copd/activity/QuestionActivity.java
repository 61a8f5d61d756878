/*
 * Runs a questionnaire. It reads the question list, evaluation type and user details from the
 * Intent bundle, sets the title by type and adds the first QuestionFragment at index 0 with the
 * total count. Fragments report answers through saveCopdAnswerInfo and removeCopdAnswerInfo, keyed
 * by question index, and read getCurrentProgress to drive setQuestionProgress. saveAllAnswer sends
 * the stored answers as JSON through TJProtocol.saveCopdAnswer. The reply opens a non-cancelable
 * result dialog whose confirm button returns to MainActivity.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.dialog.DialogBuilder;
import com.selvezo.izhaohu.copd.fragment.QuestionFragment;
import com.selvezo.izhaohu.copd.json.CopdAnswerInfo;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.ToastUtil;
import com.selvezo.izhaohu.copd.ws.TJProtocol;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionActivity extends HeaderActivity {
    /**
     * Answers keyed by question index, so answering the same question again replaces the earlier
     * answer. The first save or remove creates the map.
     */
    private Map<Integer, CopdAnswerInfo> copdAnswerInfoMaps;
    /**
     * Scratch list rebuilt from the map on every saveAllAnswer; this list is what gets serialized.
     */
    private List<CopdAnswerInfo> copdAnswerInfos;
    /**
     * When true, the save sends user id 0 instead of the id in userDetailInfo.
     */
    public boolean isUser;
    private UserDetailInfo userDetailInfo;
    /**
     * Compared with EvaluateStartActivity's constants to pick the title, and sent unchanged with
     * the answers.
     */
    private int type;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        progressBar = findViewById(R.id.progress);
        Bundle bundleExtra = getIntent().getBundleExtra(Prefs.KEY_COPD_INFO);
        // Without this bundle the screen stays empty, with no fragment added and no title change.
        if (bundleExtra != null) {
            isUser = bundleExtra.getBoolean(Prefs.KEY_IS_USER);
            userDetailInfo = (UserDetailInfo) bundleExtra.getSerializable(Prefs.KEY_COPD_USER_ROLES);
            type = bundleExtra.getInt(Prefs.KEY_COPD_INFO_TYPE);
            // Any other type keeps the default title.
            if (type == EvaluateStartActivity.Evaluate_TYPE_0) {
                setTitle(getString(R.string.question_type_4));
            } else if (type == EvaluateStartActivity.Evaluate_TYPE_1) {
                setTitle(getString(R.string.question_type_5));
            }
            // The same key names both the outer bundle and the question list inside it.
            ArrayList questionInfos = (ArrayList) bundleExtra.getSerializable(Prefs.KEY_COPD_INFO);
            if (questionInfos != null) {
                QuestionFragment questionFragment = new QuestionFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(Prefs.KEY_COPD_INFO_INDEX, 0);
                bundle.putInt(Prefs.KEY_COPD_INFO_TYPE, type);
                bundle.putInt(Prefs.KEY_COPD_INFO_TOTAL, questionInfos.size());
                bundle.putSerializable(Prefs.KEY_COPD_INFO, questionInfos);
                questionFragment.setArguments(bundle);
                // Added without addToBackStack, so the first question is not itself a back-stack
                // entry.
                getSupportFragmentManager().beginTransaction().add(R.id.container, questionFragment).commit();
            }
        }
    }

    @Override
    public void onMessage(final ResponseInfo resp) {
        super.onMessage(resp);
        if (resp.getCode() == 0) {
            if (TJProtocol.SAVE_COPDANSWER.equals(resp.getCmd())) {
                loading.dismiss();
                final DialogBuilder builder = new DialogBuilder(this).setCancelable(false);
                View contentView = View.inflate(this, R.layout.item_evalueate_result, null);
                String info = "评分结果不错哦\n请继续保持";
                // The result type picks the message. Type 1 has its own text, 2 and any unlisted
                // value keep the default, 3 clears the text, and 4 through 7 share one text.
                switch (resp.getResultType()) {
                    case 1:
                        info = "建议尽速入院检查\n确诊后定期填答我们的已确诊评估";
                        break;
                    case 2:
                        info = "评分结果不错哦\n请继续保持";
                        break;
                    case 3:
                        info = "";
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        info = "请依医生指示用药，并维持良好生活习惯";
                        break;
                }
                ((TextView) contentView.findViewById(R.id.message)).setText(info);
                ((TextView) contentView.findViewById(R.id.score)).setText(resp.getMarkResult());
                ((TextView) contentView.findViewById(R.id.name)).setText(userDetailInfo.getUserName());
                contentView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm is the only way out of the non-cancelable dialog. It leads to
                        // MainActivity and closes this screen, and finish also pops the fragments.
                        builder.dismiss();
                        startActivity(new Intent(App.getCtx(), MainActivity.class));
                        finish();
                    }
                });
                builder.setContentView(contentView).show(0.875d, Gravity.CENTER);
            }
        } else {
            loading.dismiss();
            ToastUtil.showToast(QuestionActivity.this, resp.getError());
        }
    }

    public void saveAllAnswer() {
        // Does nothing, and never shows loading, until at least one answer was stored and user
        // details arrived.
        if (userDetailInfo == null || copdAnswerInfoMaps == null) {
            return;
        }
        loading.show();
        copdAnswerInfos.clear();
        // HashMap order is not tied to question index. Null answers are left out of what is sent.
        for (Map.Entry<Integer, CopdAnswerInfo> entry : copdAnswerInfoMaps.entrySet()) {
            if (entry.getValue() != null) {
                copdAnswerInfos.add(entry.getValue());
            }
        }
        // The current user is sent as id 0; anyone else is sent with the id from userDetailInfo.
        TJProtocol.getInstance(App.getCtx()).saveCopdAnswer(new Gson().toJson(copdAnswerInfos), isUser ? 0 : userDetailInfo.getId(), type);
    }

    /**
     * Also creates the list that saveAllAnswer fills, so at least one call here must come before a
     * save. A stored null keeps its key but is neither counted nor sent.
     */
    public void saveCopdAnswerInfo(int questionIndex, CopdAnswerInfo copdAnswerInfo) {
        if (copdAnswerInfoMaps == null) {
            copdAnswerInfoMaps = new HashMap<>();
        }
        if (copdAnswerInfos == null) {
            copdAnswerInfos = new ArrayList<>();
        }
        copdAnswerInfoMaps.put(questionIndex, copdAnswerInfo);
    }

    public int getCurrentProgress() {
        // Counts keys with a non-null answer. For example, 5 entries with one null give 4, and
        // before any answer the result is 0.
        return copdAnswerInfoMaps == null ? 0 : copdAnswerInfoMaps.size() - Collections.frequency(copdAnswerInfoMaps.values(), null);
    }

    public void removeCopdAnswerInfo(int questionIndex) {
        if (copdAnswerInfoMaps == null) {
            copdAnswerInfoMaps = new HashMap<>();
        }
        // Removing an index that was never stored does nothing.
        copdAnswerInfoMaps.remove(questionIndex);
    }

    public void setQuestionProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void finish() {
        // Pops every back-stack entry first, so no stacked fragments remain when the activity
        // closes.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With one or no back-stack entry the activity handles back itself. Otherwise
        // popBackStack(null, 0) pops only the top entry, which returns to the previous question.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            super.onBackPressed();
        } else {
            fragmentManager.popBackStack(null, 0);
        }
    }

    @Override
    public void onGoBack(View v) {
        // The header's back control follows the same rule as the device back key.
        onBackPressed();
    }
}
