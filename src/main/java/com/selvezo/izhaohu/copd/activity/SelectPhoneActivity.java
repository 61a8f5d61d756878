/*
 * Collects a contact phone, an education level and, for non-users, a relation, then saves them
 * with the stored user detail through TJProtocol. Once the matching reply arrives, it moves on to
 * EvaluateStartActivity. The phone comes back from InputPhoneActivity through onActivityResult,
 * while education and relation come from list dialogs, built on first use, whose callbacks set the
 * chosen fields. onClick checks phone, then education, then relation, merges them into the Prefs
 * object and sends the request tagged with CMD. onMessage reacts only to successful replies
 * carrying that tag.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.adapter.ItemAddContentAdapter;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.dialog.AddDialogBuilder;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.util.Arrays;
import java.util.List;

public class SelectPhoneActivity extends HeaderActivity implements View.OnClickListener {

    /**
     * Extra key under which the returned phone number is read in onActivityResult.
     */
    public static final String PHONE = "PHONE";
    private TextView phone;
    private Bundle bundle;
    /**
     * -1 means no education has been chosen yet, and saving rejects it; any other value indexes
     * educations.
     */
    private int educationIndex = -1;
    private ItemAddContentAdapter eduAdapter;
    private AddDialogBuilder dialogEducation;
    private AddDialogBuilder dialogRelation;
    private boolean isUser;
    /**
     * Request tag joining the save command with this class name, so onMessage can pick out the
     * reply to its own request.
     */
    private String CMD = TJProtocol.SAVE_USER_DETAIL + getClass().getName();
    private TextView level;
    private List<String> educations;
    private List<String> relations;
    private ItemAddContentAdapter relationAdapter;
    private String relation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_phone);
        bundle = getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
        // Views and click listeners are wired only when a roles bundle exists. Without it, phone
        // and level stay null and onClick is never reached.
        if (bundle != null) {
            isUser = bundle.getBoolean(Prefs.KEY_IS_USER);
            phone = findViewById(R.id.user_phone);
            level = findViewById(R.id.user_level);

            findViewById(R.id.next).setOnClickListener(this);
            findViewById(R.id.user_phone_layout).setOnClickListener(this);
            findViewById(R.id.user_level_layout).setOnClickListener(this);
            findViewById(R.id.user_relation_layout).setOnClickListener(this);
            // The relation row is shown only to non-users, matching the relation check in onClick.
            if (!isUser) {
                findViewById(R.id.user_relation_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.user_relation_layout).setVisibility(View.GONE);
            }
        }

        setTitle("基本资料");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next:
                // Each failed check shows a toast and breaks out of the switch, so nothing is
                // saved until all three checks pass.
                if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                    Toast("请编辑联系方式");
                    break;
                }
                if (educationIndex == -1) {
                    Toast(getString(R.string.level_is_error));
                    break;
                }
                if (!isUser && TextUtils.isEmpty(relation)) {
                    Toast(getString(R.string.relation_is_error));
                    break;
                }
                UserDetailInfo userDetailInfo = (UserDetailInfo) Prefs.getInstance(App.getCtx())
                        .getObject(Prefs.KEY_SAVE_USER_DETAIL_INFO);
                if (userDetailInfo == null) {
                    userDetailInfo = new UserDetailInfo();
                }
                // educations is non-null here because educationIndex can only leave -1 through the
                // dialog that creates the list.
                userDetailInfo.setEducation(educations.get(educationIndex));
                userDetailInfo.setPhone(phone.getText().toString().trim());
                Prefs.getInstance(App.getCtx()).putObject(Prefs.KEY_SAVE_USER_DETAIL_INFO, userDetailInfo);
                // Stored id, used only when the bundle carries no serialized detail.
                int userId = Prefs.getInstance(App.getCtx()).getInt("KEY_USER_ID", 0);
                if (bundle != null) {
                    // When serialized detail is present, it supplies the ids: a user sends 0 and
                    // its own userId, while a non-user sends the detail's userId and its id.
                    UserDetailInfo ud = (UserDetailInfo) bundle.getSerializable(Prefs.KEY_COPD_USER_ROLES);
                    if (ud != null) {
                        TJProtocol.getInstance(App.getCtx()).saveUserDetailInfo(
                                isUser ? 0 : ud.getUserId(), isUser ? ud.getUserId() : ud.getId(),
                                userDetailInfo.getEducation(), userDetailInfo.getGender(),
                                userDetailInfo.getPhone(), userDetailInfo.getIdCard(),
                                userDetailInfo.getWeight(), userDetailInfo.getTel(),
                                userDetailInfo.getUserName(), userDetailInfo.getAge(),
                                userDetailInfo.getHeight(), relation, CMD);
                    } else {
                        // Without serialized detail, the stored id goes in the first slot for a
                        // non-user and the second for a user, with 0 in the other slot.
                        TJProtocol.getInstance(App.getCtx()).saveUserDetailInfo(
                                isUser ? 0 : userId, isUser ? userId : 0,
                                userDetailInfo.getEducation(), userDetailInfo.getGender(),
                                userDetailInfo.getPhone(), userDetailInfo.getIdCard(),
                                userDetailInfo.getWeight(), userDetailInfo.getTel(),
                                userDetailInfo.getUserName(), userDetailInfo.getAge(),
                                userDetailInfo.getHeight(), relation, CMD);
                    }
                    // The loading indicator stays up until onMessage handles a reply.
                    loading.show();
                }
                break;
            case R.id.user_level_layout:
                showEducationDialog();
                break;
            case R.id.user_phone_layout:
                // Request code 1 ties this launch to the matching case in onActivityResult.
                startActivityForResult(new Intent(App.getCtx(), InputPhoneActivity.class), 1);
                break;
            case R.id.user_relation_layout:
                showRelationDialog();
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled phone input leaves the current phone text unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    phone.setText(data.getStringExtra(PHONE));
                    break;
            }
        }
    }

    private void showEducationDialog() {
        // The list, adapter and dialog are built once, and later taps reopen the same dialog.
        if (dialogEducation == null) {
            educations = Arrays.asList(getApplicationContext().
                    getResources().getStringArray(R.array.levels));
            eduAdapter = new ItemAddContentAdapter(this, educations,
                    new ItemAddContentAdapter.ChoiceCallback() {
                        @Override
                        public void setServiceContent(int position) {
                            educationIndex = position;
                            level.setText(educations.get(position));
                            dialogEducation.dismiss();
                        }
                    });
            dialogEducation = new AddDialogBuilder(this, educations, eduAdapter);
        }
        // The isShowing check stops a second show call when the row is tapped while the dialog is
        // open.
        if (!dialogEducation.isShowing()) {
            dialogEducation.show();
        }
    }

    private void showRelationDialog() {
        if (dialogRelation == null) {
            relations = Arrays.asList(getApplicationContext().
                    getResources().getStringArray(R.array.relations));
            relationAdapter = new ItemAddContentAdapter(this, relations,
                    new ItemAddContentAdapter.ChoiceCallback() {
                        @Override
                        public void setServiceContent(int position) {
                            // The chosen string itself, not its index, is kept in relation for
                            // validation and for the request.
                            TextView textView = findViewById(R.id.user_relation);
                            textView.setText(relations.get(position));
                            relation = relations.get(position);
                            dialogRelation.dismiss();
                        }
                    });
            dialogRelation = new AddDialogBuilder(this, relations, relationAdapter);
        }
        if (!dialogRelation.isShowing()) {
            dialogRelation.show();
        }
    }

    @Override
    public void onMessage(ResponseInfo info) {
        super.onMessage(info);
        // Successful replies for other commands are ignored. Any failure, whatever its command,
        // dismisses the loading indicator and shows the error.
        if (info.getCode() == 0) {
            if (CMD.equals(info.getCmd())) {
                loading.dismiss();
                Bundle bundle = getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
                // When no serialized detail came in, a new bundle is built from the reply: a Relyn
                // of 0 marks the person as the user, and the returned detail becomes the roles
                // object for the next screen.
                if (bundle == null || bundle.getSerializable(Prefs.KEY_COPD_USER_ROLES) == null) {
                    bundle = new Bundle();
                    bundle.putBoolean(Prefs.KEY_IS_USER, info.getUserDetailInfo().getRelyn() == 0);
                    bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, info.getUserDetailInfo());
                }

                Intent intent = new Intent(SelectPhoneActivity.this, EvaluateStartActivity.class);
                intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
                startActivity(intent);
                // This screen closes once the evaluation screen has been started.
                finish();
            }
            return;
        }
        loading.dismiss();
        Toast(info.getError());
    }
}
