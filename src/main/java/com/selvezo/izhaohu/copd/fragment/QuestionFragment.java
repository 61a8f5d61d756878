/*
 * One page of a questionnaire hosted by QuestionActivity. onCreate reads the shared question list,
 * this page's index, the evaluation type and the total inherited from the previous page. The type
 * of the first option picks a Text, Radio or CheckBox page. The next button validates the input
 * and stores answers in the activity under integer slots: the index slot for the main answer,
 * Integer.MAX_VALUE minus the option id for per-option answers, and Integer.MAX_VALUE >> 1 for
 * question 5's memo. It then pushes a new instance for the following index, or calls saveAllAnswer
 * at the end. Progress is derived from the activity's count and the remaining questions, and is
 * rolled back when the page's view is destroyed.
 */
package com.selvezo.izhaohu.copd.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.activity.EvaluateStartActivity;
import com.selvezo.izhaohu.copd.activity.QuestionActivity;
import com.selvezo.izhaohu.copd.adapter.EvaluateAdapter;
import com.selvezo.izhaohu.copd.base.BaseFragment;
import com.selvezo.izhaohu.copd.base.BaseRecyclerAdapter;
import com.selvezo.izhaohu.copd.json.CopdAnswerInfo;
import com.selvezo.izhaohu.copd.json.CopdOptInfo;
import com.selvezo.izhaohu.copd.json.CopdSubInfo;
import com.selvezo.izhaohu.copd.util.ArithTool;
import com.selvezo.izhaohu.copd.util.LogUtil;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 问题界面
 */
public class QuestionFragment extends BaseFragment<CopdOptInfo> implements View.OnClickListener {

    private RecyclerView recyclerView;
    private ArrayList<CopdSubInfo> copdSubInfos;
    private TextView title, next;
    /**
     * Position of this page's question in copdSubInfos.
     */
    private int index;
    private EvaluateAdapter adapter;
    private List<CopdOptInfo> copdOptInfos;
    private String itemType;
    private int type;
    private boolean isSpecail5, isSpecail7;
    /**
     * Taken from the question. Flag 1 enables skip logic in changePage. Flag 2 can switch the
     * button to commit when the next question is the last one.
     */
    private int flag;
    /**
     * totalProgress is currentProgress plus the questions left. preTotalProgress is the previous
     * page's total, restored in reset.
     */
    private int currentProgress, totalProgress, preTotalProgress;
    /**
     * Set only by the flag-2 click branch. It makes changePage commit instead of opening another
     * page.
     */
    private boolean isCommit;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            copdSubInfos = (ArrayList<CopdSubInfo>) bundle.getSerializable(Prefs.KEY_COPD_INFO);
            index = bundle.getInt(Prefs.KEY_COPD_INFO_INDEX);
            type = bundle.getInt(Prefs.KEY_COPD_INFO_TYPE);
            preTotalProgress = bundle.getInt(Prefs.KEY_COPD_INFO_TOTAL);
            // This must run before updateProgress, which reads totalProgress.
            initQuestionNum();
            updateProgress();
        }
    }

    private void initQuestionNum() {
        QuestionActivity activity = (QuestionActivity) getActivity();
        if (activity != null) {
            currentProgress = activity.getCurrentProgress();
            // For example, 10 questions, index 3 and activity progress 3 give resultNum 7 and
            // totalProgress 10.
            int resultNum = copdSubInfos.size() - index;
            totalProgress = currentProgress + resultNum;
            LogUtil.e("QUESTION", String.format("resultNum = %s ; index = %s ", resultNum, index));
        }
    }

    private void updateProgress() {
        if (copdSubInfos != null && copdSubInfos.size() > 0 && totalProgress > 0) {
            // This counts the current page as done. With current 3 and total 10, (3+1)/10 × 100
            // gives 40, truncated to an int.
            int progress = (int) (ArithTool.div(currentProgress + 1, totalProgress) * 100);
            LogUtil.e("QUESTION", String.format("currentProgress = %s ; progress = %s ; totalProgress = %s", currentProgress, progress, totalProgress));
            ((QuestionActivity) context).setQuestionProgress(progress);
        } else {
            ((QuestionActivity) context).setQuestionProgress(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        reset();
    }

    private void reset() {
        QuestionActivity activity = (QuestionActivity) context;
        // This page's stored answer is removed only when the activity's progress exceeds the total
        // this page was given.
        if (activity.getCurrentProgress() > preTotalProgress) {
            activity.removeCopdAnswerInfo(index);
        }
        // These lines undo this page's counters so the bar matches the page being returned to.
        currentProgress--;
        totalProgress = preTotalProgress;
        updateProgress();
    }

    @Override
    public View getDisplayView() {
        return LayoutInflater.from(context).inflate(R.layout.item_copd_normal, null, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        title = view.findViewById(R.id.toolbar_title);
        next = view.findViewById(R.id.next);
        next.setOnClickListener(this);
        // Setup runs only when index is within the list.
        if (copdSubInfos != null && copdSubInfos.size() > index) {
            // The last question labels the button as commit.
            if (index == copdSubInfos.size() - 1) {
                next.setText(R.string.commit);
            } else {
                next.setText(R.string.next);
            }
            copdOptInfos = copdSubInfos.get(index).getCopdOptInfos();
            // The first option's type decides the input kind for the whole page, so the option
            // list must not be empty.
            itemType = copdOptInfos.get(0).getType();
            flag = copdSubInfos.get(index).getFlag();// 根据flag判断是否有下一页
            // Choice pages start with the button disabled until something is picked. Other types,
            // such as Text, start enabled.
            if ("CheckBox".equals(itemType)) {
                title.setText(String.format("%s(多选)", copdSubInfos.get(index).getName()));
                next.setBackgroundResource(R.drawable.gray_dark_solid_round_25);
                next.setEnabled(false);
            } else if ("Radio".equals(itemType)) {
                title.setText(copdSubInfos.get(index).getName());
                next.setBackgroundResource(R.drawable.gray_dark_solid_round_25);
                next.setEnabled(false);
            } else {
                title.setText(copdSubInfos.get(index).getName());
                next.setBackgroundResource(R.drawable.login_btn_pressed_bg);
                next.setEnabled(true);
            }
            // Question id 5 with three options shows only the first and third. The hidden middle
            // option carries the dust-years memo in checkSpecail.
            if (copdSubInfos.get(index).getId() == 5) {
                isSpecail5 = true;
                if (copdOptInfos.size() == 3) {
                    List<CopdOptInfo> infos = new ArrayList<>();
                    infos.add(copdOptInfos.get(0));
                    infos.add(copdOptInfos.get(2));
                    adapter = new EvaluateAdapter(getContext(), infos);
                }
            } else if (copdSubInfos.get(index).getId() == 7) {
                isSpecail7 = true;
                List<CopdOptInfo> infos = new ArrayList<>();
                for (int i = 0; i < copdOptInfos.size(); i++) {
                    if (i != 0) {
                        infos.add(copdOptInfos.get(i));
                    }
                }
                adapter = new EvaluateAdapter(getContext(), infos);
            } else if (copdSubInfos.get(index).getFlag() == 1) {
                flag = 1;
                adapter = new EvaluateAdapter(getContext(), copdOptInfos);
            } else {
                adapter = new EvaluateAdapter(getContext(), copdOptInfos);
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            adapter.setItemType(itemType);
            adapter.setSpecail(isSpecail5);
            adapter.setFlag(flag);
            recyclerView.setAdapter(adapter);
            adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener() {
                // This field shadows the fragment's currentProgress. It keeps the progress from
                // before the jump to commit, and -1 means nothing has been saved yet.
                private int currentProgress = -1;
                @Override
                public void onClick(int position, RecyclerView.ViewHolder holder, Object obj) {
                    // The button stays enabled only while at least one choice is selected.
                    if ("CheckBox".equals(itemType) || "Radio".equals(itemType)) {
                        if (adapter.getChooseList().size() == 0) {
                            next.setBackgroundResource(R.drawable.gray_dark_solid_round_25);
                            next.setEnabled(false);
                        } else {
                            next.setBackgroundResource(R.drawable.login_btn_pressed_bg);
                            next.setEnabled(true);
                        }
                    }
                    if (flag == 2) {
                        // This applies only when the next question is the last one. Position 1
                        // relabels the button to commit and sets progress to totalProgress - 1, so
                        // a total of 10 shows 100. Position 0 restores the saved value. The
                        // !isCommit check stops repeated taps from overwriting the saved progress.
                        if (index + 1 == copdSubInfos.size() - 1) {
                            if (position == 0) {
                                next.setText(R.string.next);
                                isCommit = false;
                                if(currentProgress >= 0) {
                                    QuestionFragment.this.currentProgress = currentProgress;
                                    updateProgress();
                                }
                            } else if (position == 1 && !isCommit) {
                                next.setText(R.string.commit);
                                isCommit = true;
                                currentProgress = QuestionFragment.this.currentProgress;
                                QuestionFragment.this.currentProgress = totalProgress - 1;
                                updateProgress();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            // The keyboard is hidden before validation toasts are shown.
            hideSoft(v);
            if ("Text".equals(itemType)) {
                checText(adapter.getEditTextMap());
            } else {
                ArrayList<String> chooseList = adapter.getChooseList();
                if (chooseList == null || chooseList.size() == 0) {
                    ToastUtil.showToast(context, "您还没有选择答案");
                    return;
                }
                if ("Radio".equals(itemType)) {
                    checkRadio(chooseList);
                } else if ("CheckBox".equals(itemType)) {
                    checkCheckBox(chooseList);
                }
            }
        }
    }

    // 检查文本数据
    private void checText(Map<Integer, String> editTextMap) {
        saveCopdAnswerText(editTextMap);
    }

    // 检查单选数据
    private void checkRadio(ArrayList<String> chooseList) {
        // chooseList holds adapter positions as strings. A radio page uses only the first one.
        int choose = Integer.parseInt(chooseList.get(0));
        // false means question 5's dust-years check failed, so the page stays put.
        boolean save = saveCopdAnswerRadio(choose);
        if (!save) {
            return;
        }
        // If the first question's last option is chosen, the flow jumps to index 3 and skips 1 and
        // 2. For example, with 4 options, choosing position 3 calls changePage(3). With 3 or fewer
        // questions, nothing happens.
        if (type == EvaluateStartActivity.Evaluate_TYPE_0 && index < 5) { // 仅type为0的前五题有跳转
            if (index == 0) {
                if (choose == adapter.getItemCount() - 1) {
                    if (copdSubInfos.size() > 3) {
                        changePage(3);
                    }
                } else {
                    change();
                }
            } else {
                change();
            }
        } else {
            change();
        }
    }

    private boolean saveCopdAnswerRadio(int choose) {
        QuestionActivity activity = (QuestionActivity) context;
        if (activity != null) {
            if (isSpecail5) { // 特殊处理id为5的题目
                // The memo slot is cleared first, so choosing another option drops an earlier
                // dust-years answer.
                activity.saveCopdAnswerInfo(Integer.MAX_VALUE >> 1, null);
                // Displayed option 0 is the one that requires the dust-years text.
                if (choose == 0) {
                    if (checkSpecail(activity)) return false;
                }
            }

            CopdAnswerInfo answerInfo = new CopdAnswerInfo();
            answerInfo.setSubId(String.valueOf(copdSubInfos.get(index).getId()));
            answerInfo.setType(String.valueOf(type));
            // The adapter position is mapped to the id through the adapter's own items, so
            // filtered lists for ids 5 and 7 resolve to the right option.
            answerInfo.setOptId(String.valueOf(adapter.getItem(choose).getId()));
            answerInfo.setOptMemo("");
            activity.saveCopdAnswerInfo(index, answerInfo);

            return true;
        }
        // Without a host activity nothing is stored, but success is still reported.
        return true;
    }

    /**
     * Returns true to block the save when text field 0 is empty. Otherwise it stores the first
     * option at the index slot and the hidden middle option with the memo at the Integer.MAX_VALUE
     * >> 1 slot, then returns false.
     */
    private boolean checkSpecail(QuestionActivity activity) {
        String dust = "";
        for (Map.Entry<Integer, String> info : adapter.getEditTextMap().entrySet()) {
            if (info.getKey() == 0) {
                dust = info.getValue();
                break;
            }
        }
        if (TextUtils.isEmpty(dust)) {
            ToastUtil.showToast(context, "请输入您的粉尘史年数");
            return true;
        }

        CopdAnswerInfo answerInfo = new CopdAnswerInfo();
        answerInfo.setSubId(String.valueOf(copdSubInfos.get(index).getId()));
        answerInfo.setType(String.valueOf(type));
        answerInfo.setOptId(String.valueOf(copdSubInfos.get(index).getCopdOptInfos().get(0).getId()));
        answerInfo.setOptMemo("");
        activity.saveCopdAnswerInfo(index, answerInfo);


        answerInfo = new CopdAnswerInfo();
        answerInfo.setSubId(String.valueOf(copdSubInfos.get(index).getId()));
        answerInfo.setType(String.valueOf(type));
        // This reads the full option list because the adapter does not show index 1.
        answerInfo.setOptId(String.valueOf(copdOptInfos.get(1).getId()));
        answerInfo.setOptMemo(dust);
        activity.saveCopdAnswerInfo(Integer.MAX_VALUE >> 1, answerInfo);
        return false;
    }


    // 保存多选数据
    private void saveCopdAnswerCheckBox(List<String> chooseList) {
        QuestionActivity activity = (QuestionActivity) context;
        if (activity != null) {
            // Multi-choice answers use slots Integer.MAX_VALUE - option id, one per option. All of
            // this question's slots are cleared so that deselected options do not linger.
            for (int i = 0; i < adapter.getItemCount(); i++) { // 先移除本题对应的答案，再重新添加
                activity.saveCopdAnswerInfo(Integer.MAX_VALUE - adapter.getItem(i).getId(), null);
            }
            // Each selected position becomes its own answer, keyed by its option id.
            for (int i = 0; i < chooseList.size(); i++) {
                CopdAnswerInfo answerInfo = new CopdAnswerInfo();
                answerInfo.setSubId(String.valueOf(copdSubInfos.get(index).getId()));
                answerInfo.setType(String.valueOf(type));
                answerInfo.setOptId(String.valueOf(adapter.getItem(Integer.parseInt(chooseList.get(i))).getId()));
                answerInfo.setOptMemo("");
                activity.saveCopdAnswerInfo(Integer.MAX_VALUE - adapter.getItem(Integer.parseInt(chooseList.get(i))).getId(), answerInfo);
            }

        }
    }

    // 保存EditText的数据
    private void saveCopdAnswerText(Map<Integer, String> editTextMap) {
        // Any empty field shows a toast naming its option and aborts before anything is saved.
        boolean isCheck = false;
        for (Map.Entry<Integer, String> info : editTextMap.entrySet()) {
            if (info.getValue() == null || TextUtils.isEmpty(info.getValue())) {
                ToastUtil.showToast(context, "请输入" + adapter.getItem(info.getKey()).getName() + "数");
                isCheck = true;
                break;
            }
        }
        if (isCheck) {
            return;
        }
        QuestionActivity activity = (QuestionActivity) context;
        if (activity != null) {
            for (Map.Entry<Integer, String> info : editTextMap.entrySet()) {
                CopdAnswerInfo answerInfo = new CopdAnswerInfo();
                answerInfo.setSubId(String.valueOf(copdSubInfos.get(index).getId()));
                answerInfo.setType(String.valueOf(type));
                answerInfo.setOptId(String.valueOf(adapter.getItem(info.getKey()).getId()));
                answerInfo.setOptMemo(info.getValue());
                // The first text field takes this question's index slot, each other one its option's.
                activity.saveCopdAnswerInfo(info.getKey() == 0 ? index : Integer.MAX_VALUE - adapter.getItem(info.getKey()).getId(), answerInfo);
            }
        }
        // Advancing happens only after every field has been stored.
        change();
    }

    // 检查多选数据
    private void checkCheckBox(ArrayList<String> chooseList) {
        saveCopdAnswerCheckBox(chooseList);
        change();
    }

    /**
     * Moves to the next index, or commits when this is the last question.
     */
    private void change() {
        if (index + 1 < copdSubInfos.size()) {
            changePage(index + 1);
        } else {
            commit();
        }
    }

    private void commit() {
        QuestionActivity activity = (QuestionActivity) context;
        if (activity != null) {
            activity.saveAllAnswer();
        }
    }

    private void changePage(int i) {
        if (i < copdSubInfos.size()) {
            // For question id 7, choosing only the last displayed option overwrites this
            // question's index slot with displayed option 0. With 4 displayed options, position 3
            // (greater than 2) triggers this.
            if (isSpecail7) {
                ArrayList<String> chooseList = adapter.getChooseList();
                if (chooseList.size() == 1 && (Integer.parseInt(chooseList.get(0))) > adapter.getItemCount() - 2) {
                    saveCopdAnswerRadio(0);
                }
            } else if (flag == 1) {
                ArrayList<String> chooseList = adapter.getChooseList();
                if (chooseList.size() == 1) {
                    // For example, from index 2, choosing position 1 goes to index 4. Any other
                    // single choice rewrites the index slot with displayed option 0.
                    if (Integer.parseInt(chooseList.get(0)) == 1) { // 选第二项时跳过下一题
                        i++;
                    } else {
                        saveCopdAnswerRadio(0);
                    }
                }
            }
            // isCommit is set only by the flag-2 branch. It, or a flag-1 skip past the last
            // question, ends the questionnaire instead of opening the next page.
            if (isCommit || i == copdSubInfos.size()) {
                commit();
            } else {
                next(i);
            }
        }
    }

    private void next(int i) {
        // The next page is added on top rather than replacing this one, and it is named by its
        // index on the back stack. Popping it runs its reset, and totalProgress becomes its
        // preTotalProgress.
        QuestionFragment fragment = new QuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(Prefs.KEY_COPD_INFO_INDEX, i);
        bundle.putInt(Prefs.KEY_COPD_INFO_TYPE, type);
        bundle.putInt(Prefs.KEY_COPD_INFO_TOTAL, totalProgress);
        bundle.putSerializable(Prefs.KEY_COPD_INFO, copdSubInfos);
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().add(R.id.container, fragment).addToBackStack(String.valueOf(i)).commit();
    }


    private void hideSoft(View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
