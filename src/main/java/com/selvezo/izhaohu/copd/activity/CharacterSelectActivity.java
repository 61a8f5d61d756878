/*
 * Reads a list of roles, shows them in a three-column grid and returns the tapped one. Both the
 * incoming and the result extras nest a Bundle under KEY_COPD_USER_ROLES, and that Bundle holds
 * the payload under the same key.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.adapter.CharacterAdapter;
import com.selvezo.izhaohu.copd.base.BaseRecyclerAdapter;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.Prefs;

import java.util.List;

/**
 * Picks one of the roles it is given. The result Intent has no component: MainActivity
 * re-broadcasts it as it is.
 */
public class CharacterSelectActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character_select);
        setTitle(R.string.select_character);
        // Callers must send this bundle; without it the next line has nothing to read from.
        Bundle bundle = getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
        // Unchecked cast: the bundle must hold a serializable List of UserDetailInfo.
        List<UserDetailInfo> roles = (List<UserDetailInfo>) bundle.getSerializable(Prefs.KEY_COPD_USER_ROLES);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        CharacterAdapter adapter = new CharacterAdapter(this, roles).setEvaluateType(CharacterAdapter.EVALUATE_TYPE_0);
        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, RecyclerView.ViewHolder holder, Object data) {
                Bundle result = new Bundle();
                result.putSerializable(Prefs.KEY_COPD_USER_ROLES, (UserDetailInfo) data);
                Intent intent = new Intent();
                intent.putExtra(Prefs.KEY_COPD_USER_ROLES, result);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
