/*
 * Runs the evaluation flows end to end on Robolectric: each test logs in a new account, moves
 * through the details screens and the QuestionActivity questionnaires, and checks the screens,
 * toasts and result dialog shown. ask reads back what the server at server.url() recorded, using
 * the user name and ticket the app stored in prefs. question and quiz build questionnaires from
 * JSON, so a single rule can be tested with a few options. answer turns short step strings into
 * taps and typed text. sent turns the newest mark's answers into one sorted string, so the order
 * of taps never changes it.
 */
package com.selvezo.izhaohu.copd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.AppTestBase;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.json.CopdAnswerInfo;
import com.selvezo.izhaohu.copd.json.CopdSubInfo;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The xhdpi qualifier gives a display density of 2, and drag multiplies by that density to turn
 * ruler ticks into pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EvaluateTest extends AppTestBase {


    /** Lays out what the test left pending while its application still exists. */
    @After
    public void settle() {
        idle(100);
    }

    /**
     * Covers the self path: the details are saved on the server and cached in prefs, and two
     * rounds of evaluation each lead back to the same main screen.
     */
    @Test
    public void evaluateMyselfThroughDetailsThenStraight() throws Exception {
        // Each test logs in with a phone number no other test uses, so its marks and members start
        // empty.
        MainActivity main = login("13800000601");
        // A null relation skips the relation picker in details, because an evaluation of yourself
        // needs no relation.
        Activity start = details(evaluate(main, R.id.evaluate_self), "张三", 70, 175, "13912345678", null);
        assertEquals("您是否已确诊慢阻肺？", text(start, R.id.toolbar_title));
        UserDetailInfo own = ask("GET_USER_DETAIL", "{}").getUserDetailInfo();
        // Weight and height come back as floats, so they print as 70.0 and 175.0. Joining
        // everything into one string checks all four fields in one assertion.
        assertEquals("13912345678 张三 70.0 175.0", own.getPhone() + " " + own.getUserName() + " " + own.getWeight() + " " + own.getHeight());
        UserDetailInfo kept = (UserDetailInfo) prefs().getObject(Prefs.KEY_SAVE_USER_DETAIL_INFO);
        assertEquals("13912345678 张三", kept.getPhone() + " " + kept.getUserName());
        // 确定 on the score brings back this main screen and ends the ones above it: after each
        // evaluation, 为自己评估 opens exactly one start screen.
        for (int i = 0; i < 2; i++) {
            // R.id.second opens the questionnaire whose options are numbered 51xx to 54xx, as the
            // later sent() checks show.
            QuestionActivity q = quiz(start, R.id.second);
            // Four steps: tap option 0, type 45, tap option 0, type 0. Each step then presses the
            // page's button.
            answer(q, "0", "=45", "0", "=0");
            result().findViewById(R.id.confirm).performClick();
            // assertSame checks that the existing main instance comes back, not a new one.
            assertSame(main, next(q));
            assertTrue(start.isDestroyed() && q.isDestroyed());
            start = evaluate(main, R.id.evaluate_self);
            assertEquals(EvaluateStartActivity.class, start.getClass());
            // The idle lets any extra start run, so the null below proves that only one screen
            // opened.
            idle(100);
            assertNull(next(main));
        }
    }

    /**
     * Covers adding a family member through the details flow. The member is then listed, evaluated
     * from the list, and the list's add button reopens the details flow.
     */
    @Test
    public void evaluateSomeoneElseAddsThenListsMembers() throws Exception {
        MainActivity main = login("13800000602");
        // A non-null relation makes details go through the relation picker as well.
        Activity start = details(evaluate(main, R.id.evaluate_other), "李四", 60, 165, "13912345679", "父母");
        assertEquals("他是否已确诊慢阻肺？", text(start, R.id.toolbar_title));
        UserDetailInfo member = ask("GET_USER_ROLE", "{}").getDetailInfos().get(0);
        assertEquals("李四", member.getUserName());
        // A member carries a non-zero relyn. HomeTest's own record is saved with relyn 0.
        assertTrue(member.getRelyn() != 0);
        Activity list = evaluate(main, R.id.evaluate_other);
        // The list fills from a server reply, so the test waits until row 0 is bound.
        await(() -> row(list, R.id.recyclerView, 0) != null);
        assertEquals("李四", ((TextView) row(list, R.id.recyclerView, 0).findViewById(R.id.title)).getText().toString());
        row(list, R.id.recyclerView, 0).findViewById(R.id.root).performClick();
        Activity again = next(list);
        assertEquals("他是否已确诊慢阻肺？", text(again, R.id.toolbar_title));
        answer(quiz(again, R.id.second), "0", "=45", "0", "=0");
        assertEquals("李四", text(result(), R.id.name));
        // The mark just made is stored under the member's name, not the account's.
        assertEquals("李四", ask("GET_COPD_MARK", "{}").getCopdMarkInfos().get(0).getName());
        // The list's right header button starts the details flow again at SelectSexActivity.
        click(list, R.id.right_container);
        assertEquals(SelectSexActivity.class, next(list).getClass());
    }

    /**
     * Checks the score and message text for both questionnaires, that 确定 returns to main and
     * finishes the questionnaire, and that EvaluateFinishActivity leads to main.
     */
    @Test
    public void questionnairesScoreAndReturnToMain() throws Exception {
        login("13800000603");
        // Starting EvaluateStartActivity with a role intent skips the details flow.
        Activity start = start(EvaluateStartActivity.class, role("王五"));
        QuestionActivity q = quiz(start, R.id.first);
        // Step "0=12" taps option 0 and then types 12 into that page's first text field. The other
        // steps are single taps or single fields.
        answer(q, "0", "=25", "=30", "3", "0=12", "0", "1", "0");
        Dialog dialog = result();
        assertEquals("王五 25分 建议尽速入院检查\n确诊后定期填答我们的已确诊评估", text(dialog, R.id.name) + " " + text(dialog, R.id.score) + " " + text(dialog, R.id.message));
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(MainActivity.class, next(q).getClass());
        // The questionnaire finishes when it hands over to main.
        assertTrue(q.isFinishing());

        // Here "01" taps options 0 and 1 of the third question, so both 5301 and 5302 are sent.
        answer(q = quiz(start(EvaluateStartActivity.class, role("王五")), R.id.second), "1", "=45", "01", "=1");
        assertEquals("8分 请依医生指示用药，并维持良好生活习惯", text(result(), R.id.score) + " " + text(result(), R.id.message));
        // Each text field is sent as its option id, a colon and the typed memo, e.g. 5201:45 and
        // 5401:1.
        assertEquals("5102,5201:45,5301,5302,5401:1", sent());

        // An empty intent is enough for the finish screen, whose only button leads to main.
        Activity finish = start(EvaluateFinishActivity.class, new Intent());
        click(finish, R.id.i_konw);
        assertEquals(MainActivity.class, next(finish).getClass());
    }

    /** Type 0: the jump, back, q5's years, q7's hidden option, disabled button, progress, Text refusal. */
    @Test
    public void undiagnosedRulesShapeTheAnswersSent() throws Exception {
        login("13800000604");
        QuestionActivity q = quiz(start(EvaluateStartActivity.class, role("赵六")), R.id.first);
        // The button stays disabled until an option is picked, and the progress bar already shows
        // 12 on the first page.
        assertFalse(page(q).findViewById(R.id.next).isEnabled());
        assertEquals(12, progress(q));
        tap(q, 0);
        assertTrue(page(q).findViewById(R.id.next).isEnabled());
        // The first "" presses on with option 0 picked and moves to a count page. The second ""
        // presses with that field empty, which is refused with a toast.
        answer(q, "", "");
        assertEquals("请输入支数", toastText());
        // Back removes the top page fragment, so page() again sees the first question and the
        // progress stays at 12.
        q.onBackPressed();
        idle(100);
        assertEquals("您目前是否吸烟？", text(page(q), R.id.toolbar_title));
        assertEquals(12, progress(q));
        // Option 2 jumps past the count page straight to the age page, and the progress goes from
        // 12 to 33.
        answer(q, "2");
        assertEquals("您的年龄", text(page(q), R.id.toolbar_title));
        assertEquals(33, progress(q));
        // The second "0" reaches the dust page with its years field empty, which is refused.
        answer(q, "0", "0");
        assertEquals("请输入您的粉尘史年数", toastText());
        // "=3" fills the years field and is sent as 502:3.
        answer(q, "=3", "1");
        RecyclerView options = page(q).findViewById(R.id.recyclerView);
        // Only three rows are bound here, so one option of this question is left out.
        assertEquals(3, options.getAdapter().getItemCount());
        answer(q, "1", "1");
        result();
        // The sent answers hold no option of the skipped count page.
        assertEquals("103,401,501,502:3,602,702,802", sent());
    }

    /** Stages 2 and 3: flag 1 skips the next question, flag 2 commits early, progress counts answers. */
    @Test
    public void stageRulesSkipAndCommitEarly() throws Exception {
        // Runs both stage questionnaires of EvaluateStageActivity against the flag rules.
        login("13800000605");
        Activity stage = start(EvaluateStageActivity.class, role("孙七"));
        QuestionActivity q = quiz(stage, R.id.first);
        // Option 1 of the first question carries flag 1, so the second question is skipped. The
        // sent answers below hold no 22xx id.
        answer(q, "1");
        assertEquals("呼吸对您日常活动的影响", text(page(q), R.id.toolbar_title));
        // "02" taps options 0 and 2 of the last question and is sent as 2401 and 2403.
        answer(q, "2", "02");
        result();
        assertEquals("2102,2303,2401,2403", sent());

        q = quiz(stage, R.id.second);
        answer(q, "1");
        // One of two questions answered gives 50.
        assertEquals(50, progress(q));
        answer(q, "=8");
        // Option 1 carries flag 2: the button turns into 提交 and the progress jumps to 100 before
        // the button is pressed.
        tap(q, 1);
        assertEquals("提交", text(page(q), R.id.next));
        assertEquals(100, progress(q));
        // An empty step just presses 提交. The result dialog then appears without the rest of the
        // questionnaire.
        answer(q, "");
        result();
        assertEquals("3102,3201:8,3302", sent());
    }

    /** Flag 1 on the second-to-last question: its second option skips the last one and commits. */
    @Test
    public void flagOneSkipPastTheLastQuestionCommits() throws Exception {
        login("13800000609");
        // The replace puts "flag":1 right after question 51's id, so only that question gets the
        // flag.
        QuestionActivity q = quiz("钱一", question(51, "Radio", 5101, 5102).replace("{\"id\":51,", "{\"id\":51,\"flag\":1,")
                + "," + question(53, "CheckBox", 5301, 5302));
        // Option 1 (5102) skips question 53. Since 53 is the last question, the answers are
        // committed with 5102 alone.
        answer(q, "1");
        result();
        assertEquals("5102", sent());
    }

    /** Every choice of every multi-choice question, and every field of a Text question, is sent. */
    @Test
    public void answerSlotsKeepEveryChoiceAndField() throws Exception {
        login("13800000606");
        // Questions are given in the order 53, 51, 52. Because sent() sorts, the order of
        // answering does not show in the result.
        QuestionActivity q = quiz("周八", question(53, "CheckBox", 5301, 5303) + "," + question(51, "CheckBox", 5101, 5102)
                + "," + question(52, "Text", 5201, 5201));
        // Passing 5201 twice gives question 52 two text rows with the same id, so "=20|60" fills
        // both and both memos are sent.
        answer(q, "01", "01", "=20|60");
        result();
        assertEquals("5101,5102,5201:20,5201:60,5301,5303", sent());
    }

    /** A tap rebinds every row to another holder; each field then shows and keeps its own row's text. */
    @Test
    public void textFieldsKeepTheirOwnRowsWhenRebound() throws Exception {
        login("13800000608");
        // Six text rows; the last one reuses id 5101, and every row is named after its id.
        QuestionActivity q = quiz("郑十", question(51, "Text", 5101, 5102, 5103, 5104, 5105, 5101));
        // The leading "|" leaves row 0 empty. The refusal names that row as 5101, and rows 1 to 5
        // keep 2 to 6.
        answer(q, "=|2|3|4|5|6");
        assertEquals("请输入5101数", toastText());
        // The tap rebinds the rows. Row 0 must still show an empty field and not another row's
        // text.
        tap(q, 5);
        assertEquals("", text(row(page(q), 0), R.id.editext));
        answer(q, "=1");
        result();
        // Both 5101 rows are sent, each with its own memo: 1 and 6.
        assertEquals("5101:1,5101:6,5102:2,5103:3,5104:4,5105:5", sent());
    }

    /**
     * Checks the history list, empty and then with one mark, and the detail screen that merges
     * several picked options into one row.
     */
    @Test
    public void historyListsMarksAndDetailMergesAnswers() throws Exception {
        MainActivity main = login("13800000607");
        click(main, R.id.history);
        EvaluateHistoryActivity empty = next(main);
        await(() -> ((RecyclerView) empty.findViewById(R.id.recyclerView)).getAdapter() != null);
        // With no marks, the switcher shows child 0.
        assertEquals(0, ((ViewSwitcher) empty.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        QuestionActivity q = quiz(start(EvaluateStartActivity.class, role("吴九")), R.id.second);
        // "13" taps options 1 and 3, and the detail row below shows them joined with 、.
        answer(q, "0", "=45", "13", "=2");
        result().findViewById(R.id.confirm).performClick();
        main = next(q);
        click(main, R.id.history);
        EvaluateHistoryActivity history = next(main);
        await(() -> row(history, R.id.recyclerView, 0) != null);
        // The history row shows the account's phone number in its name field.
        assertEquals("13800000607", ((TextView) row(history, R.id.recyclerView, 0).findViewById(R.id.name)).getText().toString());
        row(history, R.id.recyclerView, 0).findViewById(R.id.root).performClick();
        EvaluateDetailActivity detail = next(history);
        // Waiting for row 3 waits until all four answer rows are bound.
        await(() -> row(detail, R.id.recyclerView, 3) != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View row = row(detail, R.id.recyclerView, i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + "=" + ((TextView) row.findViewById(R.id.value)).getText());
        }
        assertEquals("[1: 您的呼吸困难程度=仅在剧烈活动时气短, 2: 最近一次肺功能检查：FEV1占预计值的百分比=45百分, "
                + "3: 您近期有以下哪些症状？=咳痰、喘息, 4: 过去一年急性加重了几次？=2次]", rows.toString());

        // Rows follow the question order as numbers: the second question comes before the tenth.
        ResponseInfo reply = new ResponseInfo(0);
        // The detail screen takes any GET_COPDANSWER ResponseInfo posted on EventBus as its data.
        reply.setCmd(TJProtocol.GET_COPDANSWER);
        reply.setCopdAnswerInfos(new ArrayList<CopdAnswerInfo>());
        // Posting order 10 before 2 tells the sorts apart: as strings "10" comes before "2", as
        // numbers 2 comes first.
        for (int order : new int[]{10, 2}) {
            CopdAnswerInfo a = new CopdAnswerInfo();
            a.setSubId(String.valueOf(order));
            a.setOrderId(order);
            a.setSubName("第" + order + "题");
            reply.getCopdAnswerInfos().add(a);
        }
        // The post runs on the test thread, which is Robolectric's main looper, so the detail
        // screen can rebuild before the next assertion.
        EventBus.getDefault().post(reply);
        assertEquals("1: 第2题", text(row(detail, R.id.recyclerView, 0), R.id.title));
    }

    /**
     * Registers and logs in through the screens. Both login screens of that flow hear the login
     * reply and open the main screen, which is one screen.
     */
    private MainActivity login(String phone) throws Exception {
        // The base helper registers the account and logs it in.
        MainActivity main = registerAndLogin(phone, "secret");
        // idle(0) runs the pending tasks, so the second login reply is handled before next(main)
        // is called.
        idle(0);
        next(main);
        return main;
    }

    // ---- the details flow and the evaluate page

    private static Activity evaluate(MainActivity main, int button) throws Exception {
        ((ViewGroup) main.findViewById(R.id.radio_group)).getChildAt(1).performClick();
        // awaitNext waits for the screen the click starts and returns it.
        click(main, button);
        return awaitNext(main);
    }

    /** Fills the four details screens, checking each refusal, and returns the screen they open. */
    private static Activity details(Activity sex, String name, int kg, int cm, String phone, String relation) throws Exception {
        // Pressing next before a sex is picked gives the sex_is_error toast.
        click(sex, R.id.next);
        assertEquals(App.getCtx().getString(R.string.sex_is_error), toastText());
        click(sex, R.id.first);
        type(sex, R.id.et_name, name);
        // Age is always typed as 66.
        type(sex, R.id.et_age, "66");
        click(sex, R.id.next);
        Activity weight = next(sex);
        // The ruler starts at 60 kg, so 70 kg takes 10 ticks.
        drag(weight, kg - 60);
        assertEquals(kg + "KG", text(weight, R.id.result));
        click(weight, R.id.next);
        Activity height = next(weight);
        // Height starts at 165 cm, so 175 cm takes 10 ticks.
        drag(height, cm - 165);
        if (kg == 70 && cm == 175) {
            // 70 / 1.75² = 22.86, which shows as BMI:22.9. Only this pair is checked.
            assertEquals("BMI:22.9", text(height, R.id.bmi));
        }
        click(height, R.id.next);
        Activity details = next(height);
        // Next without a phone is refused with a toast.
        click(details, R.id.next);
        assertEquals("请编辑联系方式", toastText());
        click(details, R.id.user_phone_layout);
        ShadowActivity shadow = shadowOf(details);
        // The phone is typed on a screen started for a result. Robolectric does not hand that
        // result back by itself, so the intent that was asked for is kept for receiveResult.
        Intent asked = shadow.peekNextStartedActivityForResult().intent;
        Activity input = next(details);
        type(input, R.id.et_number, phone);
        click(input, R.id.save);
        // Gives details the result code and intent that the input screen set when saved.
        shadow.receiveResult(asked, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        click(details, R.id.next);
        assertEquals(App.getCtx().getString(R.string.level_is_error), toastText());
        // Level row 4 is picked in the picker dialog.
        pick(details, R.id.user_level_layout, 4);
        if (relation != null) {
            click(details, R.id.next);
            assertEquals(App.getCtx().getString(R.string.relation_is_error), toastText());
            pick(details, R.id.user_relation_layout, 2);
        }
        click(details, R.id.next);
        // The last next opens the evaluate start screen, which is returned.
        return awaitNext(details);
    }

    /** Drags the ruler by whole ticks to the left, raising its value. */
    private static void drag(Activity activity, int ticks) {
        // The ruler is dragged from x=300 to the left. For example, 10 ticks at density 2 moves it
        // 200 px, to x=100.
        View ruler = activity.findViewById(R.id.rulerView);
        float x = 300, to = x - ticks * 10 * activity.getResources().getDisplayMetrics().density;
        // One down, one move and one up event, all at y=10, form a single drag.
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
    }

    private static void pick(Activity activity, int layout, int position) {
        click(activity, layout);
        // The picker is the latest dialog. Its content's first child is a ListView.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ListView list = (ListView) content.getChildAt(0);
        // getView(position, null, list) builds a new row for that position, and its layout's click
        // listener picks that entry.
        list.getAdapter().getView(position, null, list).findViewById(R.id.layout).performClick();
        idle(0);
    }

    // ---- questionnaires

    private static Intent role(String name) {
        // A role intent carries a UserDetailInfo holding only a name, with KEY_IS_USER set to
        // true.
        UserDetailInfo info = new UserDetailInfo();
        info.setUserName(name);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Prefs.KEY_IS_USER, true);
        bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, info);
        return new Intent().putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
    }

    private static String question(int id, String type, int... options) {
        // For example, question(51, "Radio", 5101, 5102) gives
        // {"id":51,"name":"51","copdOptInfos":[{"id":5101,"subId":51,"name":"5101","type":"Radio"},{"id":5102,...}]}.
        StringBuilder json = new StringBuilder("{\"id\":" + id + ",\"name\":\"" + id + "\",\"copdOptInfos\":[");
        for (int i = 0; i < options.length; i++) {
            int option = options[i];
            // Every option gets the question's type, is named after its own id, and points back to
            // its question through subId.
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(option).append(",\"subId\":").append(id)
                    .append(",\"name\":\"").append(option).append("\",\"type\":\"").append(type).append("\"}");
        }
        return json.append("]}").toString();
    }

    /** Opens the questions given as json, as a type-1 questionnaire for the person named. */
    private static QuestionActivity quiz(String name, String questions) {
        Intent intent = role(name);
        Bundle bundle = intent.getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
        // Type 1 runs the questions under the rules the flag tests rely on.
        bundle.putInt(Prefs.KEY_COPD_INFO_TYPE, 1);
        // Gson needs the TypeToken to keep the generic element type when it builds an
        // ArrayList<CopdSubInfo>.
        bundle.putSerializable(Prefs.KEY_COPD_INFO, new Gson().<ArrayList<CopdSubInfo>>fromJson("[" + questions + "]",
                new TypeToken<ArrayList<CopdSubInfo>>() { }.getType()));
        // The bundle is taken out of role's intent and put into a new one under KEY_COPD_INFO, the
        // key QuestionActivity reads.
        return start(QuestionActivity.class, new Intent().putExtra(Prefs.KEY_COPD_INFO, bundle));
    }

    /**
     * Clicks a questionnaire button on a start or stage screen and returns the QuestionActivity it
     * opens.
     */
    private static QuestionActivity quiz(Activity start, int button) throws Exception {
        click(start, button);
        return awaitNext(start);
    }

    /** The page on top: each question is a fragment added over the last. */
    private static View page(QuestionActivity q) {
        // The last fragment in the manager's list is taken as the page on top.
        List<Fragment> pages = q.getSupportFragmentManager().getFragments();
        return pages.get(pages.size() - 1).getView();
    }

    private static int progress(QuestionActivity q) {
        return ((ProgressBar) q.findViewById(R.id.progress)).getProgress();
    }

    private static void tap(QuestionActivity q, int position) {
        // The idle before the tap lets the rows lay out, and the idle after lets the tap's
        // rebinding run.
        idle(100);
        row(page(q), position).performClick();
        idle(100);
    }

    /**
     * Answers one question per step, then presses its button: each digit taps that option, and
     * the text after "=" fills the text fields in order, split by "|".
     */
    private static void answer(QuestionActivity q, String... steps) {
        for (String step : steps) {
            // The -1 limit keeps empty parts: "=" splits into two empty parts, so it fills one
            // empty field. "" gives a single empty part and only presses the button.
            String[] parts = step.split("=", -1);
            for (char c : parts[0].toCharArray()) {
                // Each char is one position, so only options 0 to 9 can be tapped.
                tap(q, c - '0');
            }
            if (parts.length > 1) {
                // split drops trailing empty parts but keeps leading ones. "=|2" fills row 0 with
                // "" and row 1 with "2".
                String[] fields = parts[1].split("\\|");
                for (int i = 0; i < fields.length; i++) {
                    ((EditText) row(page(q), i).findViewById(R.id.editext)).setText(fields[i]);
                }
            }
            // page(q) is looked up again, because the taps can change the page on top.
            page(q).findViewById(R.id.next).performClick();
            idle(100);
        }
    }

    /**
     * Waits for the score dialog and returns it.
     */
    private static Dialog result() throws Exception {
        // The dialog must be showing and contain R.id.score. That way an older picker dialog never
        // counts as the result.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.score) != null);
        return ShadowDialog.getLatestDialog();
    }

    // ---- views and the stand-in

    private static View row(Activity activity, int list, int position) {
        // Lets pending layout run first, so bound holders can be found.
        idle(100);
        return row(activity.findViewById(list), position);
    }

    private static View row(View root, int position) {
        // Accepts either the list itself or a view that contains one with the id recyclerView.
        RecyclerView list = root instanceof RecyclerView ? (RecyclerView) root : (RecyclerView) root.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Returns null while the position has no bound holder, which the await calls depend on.
        return holder == null ? null : holder.itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** What the stand-in received for the newest mark, one "optId[:memo]" per answer, sorted. */
    private String sent() throws Exception {
        // The first mark in the GET_COPD_MARK reply is taken as the newest.
        int mark = ask("GET_COPD_MARK", "{}").getCopdMarkInfos().get(0).getId();
        List<String> answers = new ArrayList<>();
        for (CopdAnswerInfo a : ask("GET_COPDANSWER", "{\"parameter\":{\"markId\":" + mark + "}}").getCopdAnswerInfos()) {
            // The memo is appended only when it is not empty, e.g. 5201:45 next to a plain 5301.
            answers.add(a.getOptId() + (a.getOptMemo().isEmpty() ? "" : ":" + a.getOptMemo()));
        }
        // Sorting makes the result independent of the order of the server's reply.
        Collections.sort(answers);
        return String.join(",", answers);
    }

    /** Calls the stand-in directly with the app's session. */
    private ResponseInfo ask(String cmd, String payload) throws Exception {
        // Posts straight to the icare/ihome endpoint, bypassing the app's own client.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "icare/ihome").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The ticket and payload are URL-encoded as UTF-8. The user name is sent as stored.
            out.write(("cmd=" + cmd + "&user_name=" + prefs().getUserName() + "&ticket=" + URLEncoder.encode(prefs().getTicket(), "UTF-8")
                    + "&payload=" + URLEncoder.encode(payload, "UTF-8")).getBytes("UTF-8"));
        }
        // The JSON reply is read into the same ResponseInfo type the app uses.
        return new Gson().fromJson(new InputStreamReader(c.getInputStream(), "UTF-8"), ResponseInfo.class);
    }
}
