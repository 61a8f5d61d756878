/*
 * Asks whether the person is undiagnosed or diagnosed, fetches question type 0 or 1, and opens
 * QuestionActivity with the questions. Each type has its own command tag, GET_COPD followed by the
 * type, so onMessage can tell which type a reply belongs to without storing the choice. The role
 * bundle from the intent sets the title in onCreate and is forwarded with the questions.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.CopdSubInfo;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.view.ButtonGroup;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.util.ArrayList;

public class EvaluateStartActivity extends HeaderActivity {

    /**
     * These values go to getCopd as the question type and to QuestionActivity as
     * KEY_COPD_INFO_TYPE; the stage screen uses 2 and 3 instead.
     */
    public static final int Evaluate_TYPE_0 = 0;
    public static final int Evaluate_TYPE_1 = 1;
    /**
     * String concatenation adds the digit to the command name, which gives a separate tag for each
     * type.
     */
    public static final String CMD_TYPE_0 = TJProtocol.GET_COPD + Evaluate_TYPE_0;
    public static final String CMD_TYPE_1 = TJProtocol.GET_COPD + Evaluate_TYPE_1;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_start);
        setTitle(getString(R.string.start_evaluate2));
        // Declared final so the check listener can read it.
        final Bundle bundle = getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText((bundle.getBoolean(Prefs.KEY_IS_USER) ? "您" : "他") + getString(R.string.evaluate_start));
        ButtonGroup buttonGroup = findViewById(R.id.buttonGroup);
        buttonGroup.setText("未确诊", "已确诊");
        buttonGroup.setOnCheckChangeListener(new ButtonGroup.OnCheckChangeListener() {
            @Override
            public void onCheckChanged(final int position) {
                // Position 0 checks the bundle before sending, while position 1 sends its request
                // without checking.
                if (position == 0) {
                    if (bundle != null) {
                        UserDetailInfo userDetailInfo = (UserDetailInfo) bundle.getSerializable(Prefs.KEY_COPD_USER_ROLES);
                        loading.show();
                        TJProtocol.getInstance(App.getCtx()).getCopd(Evaluate_TYPE_0, CMD_TYPE_0);
                    }
                } else if (position == 1) {
                    loading.show();
                    TJProtocol.getInstance(App.getCtx()).getCopd(Evaluate_TYPE_1, CMD_TYPE_1);
                }
            }
        });
    }

    @Override
    public void onMessage(ResponseInfo responseInfo) {
        super.onMessage(responseInfo);
        if (responseInfo.getCode() == 0) {
            // Any successful reply dismisses the dialog before the command is matched.
            loading.dismiss();
            if (CMD_TYPE_0.equals(responseInfo.getCmd())) {
                // The cast requires the reply's list to be an ArrayList, which is then stored as a
                // Serializable as it is.
                ArrayList<CopdSubInfo> infos = (ArrayList<CopdSubInfo>) responseInfo.getCopdSubInfos();
                if (infos == null || infos.size() == 0) {
                    Toast("暂无评估选择项");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(Prefs.KEY_COPD_INFO, infos);
                    bundle.putInt(Prefs.KEY_COPD_INFO_TYPE, Evaluate_TYPE_0);
                    // Both the flag and the role object are read again from the intent and
                    // forwarded, so QuestionActivity sees the same person.
                    bundle.putBoolean(Prefs.KEY_IS_USER, getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES).getBoolean(Prefs.KEY_IS_USER));
                    bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES).getSerializable(Prefs.KEY_COPD_USER_ROLES));
                    Intent intent = new Intent(this, QuestionActivity.class);
                    intent.putExtra(Prefs.KEY_COPD_INFO, bundle);
                    startActivity(intent);
                }
            } else if (CMD_TYPE_1.equals(responseInfo.getCmd())) {
                ArrayList<CopdSubInfo> infos = (ArrayList<CopdSubInfo>) responseInfo.getCopdSubInfos();
                if (infos == null || infos.size() == 0) {
                    Toast("暂无评估选择项");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(Prefs.KEY_COPD_INFO, infos);
                    bundle.putInt(Prefs.KEY_COPD_INFO_TYPE, Evaluate_TYPE_1);
                    bundle.putBoolean(Prefs.KEY_IS_USER, getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES).getBoolean(Prefs.KEY_IS_USER));
                    bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES).getSerializable(Prefs.KEY_COPD_USER_ROLES));
                    Intent intent = new Intent(this, QuestionActivity.class);
                    intent.putExtra(Prefs.KEY_COPD_INFO, bundle);
                    startActivity(intent);
                }
            }
        } else {
            loading.dismiss();
            Toast(responseInfo.getError());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null clears every pending callback and message on this Handler.
        handler.removeCallbacksAndMessages(null);
    }
}
