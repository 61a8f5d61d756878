/*
 * Lists the past assessments. Each onResume shows the loading dialog and requests the marks.
 * onMessage passes a successful GET_COPD_MARK reply to refresh. refresh switches the ViewSwitcher
 * between the empty view and the list and builds the adapter only once. Tapping a row packs that
 * record under KEY_COPD_HISTORY and opens EvaluateDetailActivity, which reads it back with the
 * same key.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ViewSwitcher;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.adapter.EvaluateHistoryAdapter;
import com.selvezo.izhaohu.copd.base.BaseRecyclerAdapter;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.CopdMarkInfo;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.io.Serializable;
import java.util.List;

/**
 * 评估历史
 */
public class EvaluateHistoryActivity extends HeaderActivity {

    private EvaluateHistoryAdapter adapter;
    private ViewSwitcher viewSwitcher;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.evaluate_history));
        setContentView(R.layout.activity_evaluate_history);
        viewSwitcher = findViewById(R.id.viewSwitcher);
    }

    private void refresh(List<CopdMarkInfo> infoList) {
        if (infoList != null && infoList.size() != 0) {
            // Child 1 (the list) shows when there is at least one record; child 0 shows for a null
            // or empty reply.
            viewSwitcher.setDisplayedChild(1);
        } else {
            viewSwitcher.setDisplayedChild(0);
        }
        if (adapter == null) {
            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            // The adapter is built on the first reply even when it has no rows, so later replies
            // always go through notifyDataSetChanged.
            adapter = new EvaluateHistoryAdapter(this, infoList);
            recyclerView.setAdapter(adapter);
            adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener() {
                @Override
                public void onClick(int position, RecyclerView.ViewHolder holder, Object data) {
                    Intent intent = new Intent(App.getCtx(), EvaluateDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The detail screen casts this value back to CopdMarkInfo, so the adapter's
                    // row data must be CopdMarkInfo objects.
                    bundle.putSerializable(Prefs.KEY_COPD_HISTORY, (Serializable) data);
                    intent.putExtra(Prefs.KEY_COPD_HISTORY, bundle);
                    startActivity(intent);
                }
            });
        } else {
            adapter.notifyDataSetChanged(infoList);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request repeats on every resume, so coming back from the detail screen reloads the
        // list.
        loading.show();
        TJProtocol.getInstance(this).getCopdMark();
    }

    @Override
    public void onMessage(final ResponseInfo responseInfo) {
        super.onMessage(responseInfo);
        if (responseInfo.getCode() == 0) {
            // On success the dialog is dismissed only for GET_COPD_MARK; other successful commands
            // leave it on screen.
            if (TJProtocol.GET_COPD_MARK.equals(responseInfo.getCmd())) {
                loading.dismiss();
                refresh(responseInfo.getCopdMarkInfos());
            }
        } else {
            loading.dismiss();
            Toast(responseInfo.getError());
        }
    }
}
