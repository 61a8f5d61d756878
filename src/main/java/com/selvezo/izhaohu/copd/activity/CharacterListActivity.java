/*
 * Lists previously evaluated people from the getUserRole reply and fetches them again on every
 * onResume. A tap sends the chosen UserDetailInfo, with KEY_IS_USER false, to
 * EvaluateStartActivity. The right-title button forwards this screen's own extras to
 * SelectSexActivity. onMessage filters the reply before replacing the adapter's list.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.adapter.CharacterAdapter;
import com.selvezo.izhaohu.copd.base.BaseRecyclerAdapter;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * The people the user has evaluated before (not the user's own record). A tap evaluates that
 * person again; "添加" starts the details flow for a new one.
 */
public class CharacterListActivity extends HeaderActivity {

    /**
     * Built as the constant plus the class name. The same string tags the request and filters the
     * reply, so only this screen's replies match.
     */
    private final String CMD_GET_USER_ROLE = TJProtocol.GET_USER_ROLE + getClass().getName();
    private CharacterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character_list);
        setTitle(R.string.choose_evaluate_target);
        ((TextView) findViewById(R.id.right_title)).setText(R.string.add);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with a null list, shown as empty until the first reply arrives.
        adapter = new CharacterAdapter(this, null).setEvaluateType(CharacterAdapter.EVALUATE_TYPE_1);
        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, RecyclerView.ViewHolder holder, Object data) {
                // A fresh bundle per tap. The cast relies on the adapter handing back its
                // UserDetailInfo items as data.
                Bundle bundle = new Bundle();
                bundle.putBoolean(Prefs.KEY_IS_USER, false);
                bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, (UserDetailInfo) data);
                Intent intent = new Intent(App.getCtx(), EvaluateStartActivity.class);
                intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
                // This screen stays on the stack, so coming back runs onResume and a fresh fetch.
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every return, so a person added through the details flow shows up.
        loading.show();
        TJProtocol.getInstance(App.getCtx()).getUserRole(CMD_GET_USER_ROLE);
    }

    @Override
    public void onRightClick(View v) {
        Intent intent = new Intent(App.getCtx(), SelectSexActivity.class);
        // Copies all of this screen's extras, so the details flow receives whatever this list was
        // opened with.
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    @Override
    public void onMessage(ResponseInfo info) {
        super.onMessage(info);
        if (!CMD_GET_USER_ROLE.equals(info.getCmd())) {
            return;
        }
        loading.dismiss();
        // On error the list keeps its previous contents.
        if (info.getCode() != 0) {
            Toast(info.getError());
            return;
        }
        // relyn 0 is the user's own record.
        List<UserDetailInfo> others = new ArrayList<>();
        // A null list from the server gives an empty others list, which clears the adapter.
        if (info.getDetailInfos() != null) {
            for (UserDetailInfo detailInfo : info.getDetailInfos()) {
                if (detailInfo.getRelyn() != 0) {
                    others.add(detailInfo);
                }
            }
        }
        adapter.notifyDataSetChanged(others);
    }
}
