/*
 * Lets the user pick the stable or exacerbation stage for an assessment of themself or another
 * person, then opens QuestionActivity. Position 0 requests question type 2 and position 1 requests
 * type 3, both tagged with CMD_GET_COPD. The field type keeps the last choice so that onMessage
 * can pass it on. The role bundle from the intent goes forward together with the question list.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.CopdSubInfo;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.view.ButtonGroup;
import com.selvezo.izhaohu.copd.view.LoadingDialog;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.io.Serializable;
import java.util.List;

public class EvaluateStageActivity extends HeaderActivity {
    /**
     * A private field of the same name hides the inherited loading, so show and dismiss here act
     * on this dialog, created at the end of onCreate.
     */
    private LoadingDialog loading;
    /**
     * Stays -1 until a stage is checked, then becomes 2 or 3; onMessage forwards whatever value it
     * holds when the reply comes in.
     */
    private int type = -1;
    /**
     * Adding the class name makes this screen's command tag distinct, so onMessage handles only
     * replies to its own request.
     */
    private String CMD_GET_COPD = "CMD_GET_COPD" + getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_start);
        Bundle bundle = getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
        TextView title = findViewById(R.id.toolbar_title);
        // The intent must carry the KEY_COPD_USER_ROLES bundle; KEY_IS_USER chooses "您" or "他" as
        // the first word of the title.
        title.setText((bundle.getBoolean(Prefs.KEY_IS_USER) ? "您" : "他") + getString(R.string.evaluate_stage));

        ButtonGroup buttonGroup = findViewById(R.id.buttonGroup);
        buttonGroup.setText("稳定期", "加重期");
        setTitle(getString(R.string.start_evaluate2));
        buttonGroup.setOnCheckChangeListener(new ButtonGroup.OnCheckChangeListener() {
            @Override
            public void onCheckChanged(int position) {
                Bundle bundle = getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
                // No request is sent unless the intent carries the role bundle.
                if (bundle != null) {
                    UserDetailInfo userDetailInfo = (UserDetailInfo) bundle.getSerializable(Prefs.KEY_COPD_USER_ROLES);
                    if (position == 0) {
                        loading.show();
                        TJProtocol.getInstance(App.getCtx()).getCopd(2, CMD_GET_COPD);
                        type = 2;

                    } else if (position == 1) {
                        loading.show();
                        TJProtocol.getInstance(App.getCtx()).getCopd(3, CMD_GET_COPD);
                        type = 3;

                    }
                }
            }
        });
        loading = new LoadingDialog(this);
    }

    @Override
    public void onMessage(ResponseInfo responseInfo) {
        super.onMessage(responseInfo);
        if (responseInfo.getCode() == 0) {
            if (CMD_GET_COPD.equals(responseInfo.getCmd())) {
                loading.dismiss();
                startEvluate(type, responseInfo.getCopdSubInfos());
            }
        } else {
            loading.dismiss();
            Toast(responseInfo.getError());
        }
    }

    private void startEvluate(int type, List<CopdSubInfo> infoList) {
        // An empty or missing question list shows a toast and the screen stays open.
        if (infoList == null || infoList.size() == 0) {
            Toast("暂无评估选择项");
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable(Prefs.KEY_COPD_INFO, (Serializable) infoList);
            bundle.putInt(Prefs.KEY_COPD_INFO_TYPE, type);
            // The flag and the role object are copied from the incoming bundle, so
            // QuestionActivity gets the same person as this screen.
            bundle.putBoolean(Prefs.KEY_IS_USER, getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES).getBoolean(Prefs.KEY_IS_USER));
            bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES).getSerializable(Prefs.KEY_COPD_USER_ROLES));
            Intent intent = new Intent(this, QuestionActivity.class);
            intent.putExtra(Prefs.KEY_COPD_INFO, bundle);
            startActivity(intent);
        }
    }
}
