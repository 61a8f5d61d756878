/*
 * Stand-in for the app's server (not the real server): its in-memory state, lost on stop.
 */
package icare;

import com.selvezo.izhaohu.copd.json.CopdAnswerInfo;
import com.selvezo.izhaohu.copd.json.CopdMarkInfo;
import com.selvezo.izhaohu.copd.json.HealthRecord;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts (by phone), SMS codes, sessions, people records, marks, readings, portraits and
 * feedback. Accounts and people records take their ids from one counter, so an account id never
 * names a record. Every method is synchronized: the server answers on several threads.
 */
final class Store {
    static final String[] READING_TYPES = {"bo", "hb", "bg", "bt", "cc"};

    /** A refused call: the reply carries this code and the message as its error. */
    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Account {
        int id;
        String phone;
        String pwd;
        String ticket;
        /** The account's own record (relyn 0, userId = id), null until first saved. */
        UserDetailInfo own;
        /** How often the own record was saved. */
        int saves;
    }

    private static final class Mark {
        int accountId;
        CopdMarkInfo info = new CopdMarkInfo();
        List<CopdAnswerInfo> answers;
    }

    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private int nextMarkId = 1;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    /** Family members' records by id; relyn is the owning account's id. */
    private final Map<Integer, UserDetailInfo> family = new LinkedHashMap<>();
    private final List<Mark> marks = new ArrayList<>();
    /** Readings by person: the account id for the user, the record id for a family member. */
    private final Map<Integer, List<HealthRecord>> readings = new HashMap<>();
    private final Map<Integer, byte[]> portraits = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- accounts and sessions

    synchronized void checkUser(String phone, int useId) {
        if (useId == 0 && accounts.containsKey(phone)) {
            throw new Refused(1, "该手机号已注册");
        }
        if (useId == 1 && !accounts.containsKey(phone)) {
            throw new Refused(1, "该手机号尚未注册");
        }
    }

    /** Makes a new 6-digit code for the phone and prints it: the stand-in for the SMS. */
    synchronized String newCode(String phone) {
        if (phone == null || phone.isEmpty()) {
            throw new Refused(1, "请输入手机号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[短信] 发给 " + phone + " 的验证码：" + code);
        return code;
    }

    synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    synchronized void checkCode(String phone, String code) {
        if (code == null || !code.equals(codes.get(phone))) {
            throw new Refused(1, "验证码错误");
        }
    }

    synchronized void register(String phone, String code, String pwd) {
        checkCode(phone, code);
        checkUser(phone, 0);
        Account a = new Account();
        a.id = nextId++;
        a.phone = phone;
        a.pwd = pwd;
        accounts.put(phone, a);
        codes.remove(phone);
    }

    synchronized void resetPassword(String phone, String code, String pwd) {
        checkCode(phone, code);
        checkUser(phone, 1);
        accounts.get(phone).pwd = pwd;
        codes.remove(phone);
    }

    /** Checks phone and password hash and opens a new session, ending the account's old one. */
    synchronized Account login(String phone, String pwd) {
        Account a = accounts.get(phone);
        if (a == null) {
            throw new Refused(1, "该手机号尚未注册");
        }
        if (pwd == null || !pwd.equalsIgnoreCase(a.pwd)) {
            throw new Refused(1, "密码错误");
        }
        a.ticket = UUID.randomUUID().toString().replace("-", "");
        return a;
    }

    /** The account of a live session; code 3 otherwise. */
    synchronized Account session(String userName, String ticket) {
        Account a = userName == null ? null : accounts.get(userName);
        if (a == null || a.ticket == null || !a.ticket.equals(ticket)) {
            throw new Refused(3, "登录已失效，请重新登录");
        }
        return a;
    }

    // ---- people records

    /**
     * relyn 0 with the account's id (or its own record's id) saves the own record; relyn 0 with a
     * family record's id updates that record; relyn = the account's id with userId 0 adds a
     * family member. Fields that were not sent (null, or 0 for weight and height) are kept.
     */
    synchronized UserDetailInfo saveDetail(Account a, int relyn, int userId, UserDetailInfo sent) {
        UserDetailInfo target;
        if (relyn == 0 && (userId == a.id || (a.own != null && userId == a.own.getId()))) {
            if (a.own == null) {
                a.own = new UserDetailInfo();
                a.own.setId(nextId++);
                a.own.setUserId(a.id);
            }
            target = a.own;
            a.saves++;
        } else if (relyn == 0 && family.containsKey(userId) && family.get(userId).getRelyn() == a.id) {
            target = family.get(userId);
        } else if (relyn == a.id && userId == 0) {
            target = new UserDetailInfo();
            target.setId(nextId++);
            target.setRelyn(a.id);
            family.put(target.getId(), target);
        } else {
            throw new Refused(1, "未找到该成员");
        }
        if (sent.getUserName() != null) target.setUserName(sent.getUserName());
        if (sent.getAge() != null) target.setAge(sent.getAge());
        if (sent.getGender() != null) target.setGender(sent.getGender());
        if (sent.getEducation() != null) target.setEducation(sent.getEducation());
        if (sent.getPhone() != null) target.setPhone(sent.getPhone());
        if (sent.getIdCard() != null) target.setIdCard(sent.getIdCard());
        if (sent.getTel() != null) target.setTel(sent.getTel());
        if (sent.getWeight() != 0) target.setWeight(sent.getWeight());
        if (sent.getHeight() != 0) target.setHeight(sent.getHeight());
        return target;
    }

    /** The own record first (once saved), then the family members in the order added. */
    synchronized List<UserDetailInfo> roles(Account a) {
        List<UserDetailInfo> list = new ArrayList<>();
        if (a.own != null) {
            list.add(a.own);
        }
        for (UserDetailInfo r : family.values()) {
            if (r.getRelyn() == a.id) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * The person a call names: 0, the account id or the own record's id stand for the user
     * (answered as the account id); a family record's id for that member.
     */
    synchronized int person(Account a, int id) {
        if (id == 0 || id == a.id || (a.own != null && id == a.own.getId())) {
            return a.id;
        }
        if (family.containsKey(id) && family.get(id).getRelyn() == a.id) {
            return id;
        }
        throw new Refused(1, "未找到该成员");
    }

    private String name(Account a, int person) {
        UserDetailInfo r = person == a.id ? a.own : family.get(person);
        return r != null && r.getUserName() != null && !r.getUserName().isEmpty() ? r.getUserName() : a.phone;
    }

    // ---- marks

    synchronized CopdMarkInfo saveMark(Account a, int person, Questionnaire.Result result) {
        Mark m = new Mark();
        m.accountId = a.id;
        m.answers = result.answers;
        m.info.setId(nextMarkId++);
        m.info.setName(name(a, person));
        m.info.setResult(result.score + "分");
        m.info.setResultType(result.resultType);
        m.info.setCreationTime(now());
        marks.add(m);
        return m.info;
    }

    /** The account's marks, newest first. */
    synchronized List<CopdMarkInfo> marks(Account a) {
        List<CopdMarkInfo> list = new ArrayList<>();
        for (Mark m : marks) {
            if (m.accountId == a.id) {
                list.add(0, m.info);
            }
        }
        return list;
    }

    synchronized List<CopdAnswerInfo> answers(Account a, int markId) {
        for (Mark m : marks) {
            if (m.accountId == a.id && m.info.getId() == markId) {
                return m.answers;
            }
        }
        throw new Refused(1, "未找到该评估记录");
    }

    // ---- readings

    /** Stores each reading type that was sent, as sent (ten times the value), stamped now. */
    synchronized void saveReadings(int person, Map<String, String> values) {
        List<HealthRecord> list = readings.get(person);
        if (list == null) {
            list = new ArrayList<>();
            readings.put(person, list);
        }
        String date = now();
        for (String type : READING_TYPES) {
            if (values.get(type) != null) {
                HealthRecord r = new HealthRecord();
                r.setType(type);
                r.setDate(date);
                r.setData(values.get(type));
                list.add(r);
            }
        }
    }

    /**
     * A person's readings, oldest first; with a type and a month ("yyyyMM") only those, and null
     * when there are none.
     */
    synchronized List<HealthRecord> readings(int person, String type, String month) {
        List<HealthRecord> list = new ArrayList<>();
        List<HealthRecord> all = readings.get(person);
        if (all != null) {
            for (HealthRecord r : all) {
                if (type == null || (type.equals(r.getType()) && month.length() == 6
                        && r.getDate().startsWith(month.substring(0, 4) + "-" + month.substring(4)))) {
                    list.add(r);
                }
            }
        }
        return type != null && list.isEmpty() ? null : list;
    }

    // ---- portraits and feedback

    synchronized void putPortrait(int id, byte[] image) {
        portraits.put(id, image);
    }

    synchronized byte[] portrait(int id) {
        return portraits.get(id);
    }

    synchronized void addFeedback(Map<String, String> report) {
        report.put("time", now());
        feedback.add(report);
        System.out.println("[反馈] " + report);
    }

    synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }
}
