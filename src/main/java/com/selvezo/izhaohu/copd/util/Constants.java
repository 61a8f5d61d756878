/*
 * Holds the app's shared constants: intent request codes, extra and JSON parameter keys, task
 * status and tab codes, file-type and message-type numbers, and enums that map display names or
 * one-letter codes to numeric indexes. Every field declared in an interface is implicitly public,
 * static and final, and the nested enums and interfaces are implicitly static, so callers reach
 * them as Constants.X or through an implementing class. The enum lookups scan values() one by one.
 * Weekday, Skill and StaffType return null when nothing matches, while ResidentMode throws.
 */
package com.selvezo.izhaohu.copd.util;

public interface Constants {

    public static final String TAG = "ecare";

    public static final String FRAGMENT_TAG_ACCOUNT = "acct";

    public static final int MESSAGE_TYPE_NURSE = 4;

    public static final String BLUETOOTH_DEVICE_NAME = "device_name";

    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 3;
    public static final int REQUEST_ENABLE_BT = 4;

    // JSON Param name
    public static final String PARAM_TAG_NO = "tagNo";
    public static final String PARAM_ON_DUTY = "on_duty";

    // Intent extra name for pass parameter between activities
    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String TRANSFER_TASK = "transfer_task";
    public static final String TRANSFER_WORKER = "transfer_worker";
    public static final String EXTRA_TASK = "task";
    public static final String EXTRA_ASSIGNED_TASK = "assigned_task";
    public static final String EXTRA_UNASSIGNED_TASK = "unassigned_task";
    public static final String EXTRA_TASK_ASSIGNED = "task_assigned";
    public static final String EXTRA_TASK_HISTORY = "task_history";
    public static final String EXTRA_TASK_ONGOING = "task_ongoing";
    public static final String EXTRA_TASK_UNASSIGNED = "task_unassigned";
    public static final String EXTRA_NIGHT_INFO = "night_info";
    public static final String EXTRA_SERVICE_INFO = "service_info";
    public static final String EXTRA_SENIOR = "senior";
    public static final String EXTRA_RED_FLAG = "red_flag";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_ALARM = "alarm";

    // Task status
    public static final int STATUS_NEW = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_ACKNOWOLEDGE = 10;

    public static final int STATUS_COMPLETE = 100;
    public static final int STATUS_EXPIRED = 200;
    public static final int STATUS_CANCLLED = 300;
    public static final int STATUS_ERROR = 400;
    public static final int STATUS_SETTLED = 500;
    public static final int STATUS_RESCHEDULE = 600;

    // Task type
    public static final String SEFL_TASK_MARK = "自创";

    // Tab index
    public static final int TAB_TASK = 1;
    public static final int TAB_ONGOING = 2;
    public static final int TAB_MORE = 3;
    public static final int TAB_VITAL = 4;
    public static final int TAB_SALARY = 5;

    /**
     * TYPE_TASK_ONGOING, TYPE_TASK_UNASSIGNED and TYPE_TASK_ASSIGNED all hold 2, so only
     * TYPE_TASK_HISTORY can be told apart from the others by value.
     */
    public static final int TYPE_TASK_HISTORY = 3;
    public static final int TYPE_TASK_ONGOING = 2;
    public static final int TYPE_TASK_UNASSIGNED = 2;
    public static final int TYPE_TASK_ASSIGNED = 2;

    // Binary file type
    public interface BinaryFileType {
        int USER_ICON = 0;
        int WORKER_ICON = 1;
        int SENIOR_ICON = 2;
        int DOMAIN_ICON = 3;
        int FLOOR_PICTURE = 4;
        int MEAL_PICTURE = 5;
        int EXERCISE_PICTURE = 6;
        int NURSE_ICON = 7;
        int CERTIFICATE_ICON = 8;
        int IDENTITY_PICA_ICON = 9;
        int IDENTITY_PICB_ICON = 10;
        int CERTIFICATE_PIC_ICON = 11;
    }

    // Intent action
    public static final String ACTION_NEW_DATA = "new_data";

    /**
     * The values of this group (0 to 2) overlap with TYPE_FALL and TYPE_INCONTINENCE (1 and 2), so
     * an int holding one of them needs its group known from context.
     */
    public static final int TYPE_CALL = 0;
    public static final int TYPE_ACCEPT = 1;
    public static final int TYPE_NOT_ACCEPT = 2;

    public static final int TYPE_FALL = 1;
    public static final int TYPE_INCONTINENCE = 2;

    public interface MessageReadStatus {
        int STATUS_MSG_UNREAD = 0;
        int STATUS_MSG_READED = 1;
    }

    /**
     * These codes start at 100, with TYPE_MISS_CALL at 110 and TYPE_VERIFY at 200, so they don't
     * collide with the small codes above.
     */
    public static final int TYPE_LEAVE_BED = 100;
    public static final int TYPE_MOTION = 101;
    public static final int TYPE_GATE = 102;
    public static final int TYPE_HEALTH = 103;
    public static final int TYPE_FRIDGE = 104;
    public static final int TYPE_FIREDOOR = 105;
    public static final int TYPE_WHEELCHAIR = 106;
    public static final int TYPE_DOOR = 107;
    public static final int TYPE_TEMPERATURE = 108;
    // 未接来电
    public static final int TYPE_MISS_CALL = 110;
    public static final int TYPE_VERIFY = 200;


    /**
     * Numbers days Monday-first from 1 to 7, each with a display name, so index 0 or 8 has no
     * match.
     */
    public enum Weekday {
        MON("星期一", 1),
        TUE("星期二", 2),
        WED("星期三", 3),
        THU("星期四", 4),
        FRI("星期五", 5),
        SAT("星期六", 6),
        SUN("星期日", 7);

        private String name;
        private int index;

        Weekday(String name, int index) {
            this.name = name;
            this.index = index;
        }

        /**
         * Scans the seven constants in order: getName(3) yields WED's name and getName(0) yields
         * null.
         */
        public static String getName(int index) {
            for (Weekday w : values()) {
                if (w.getIndex() == index) return w.name;
            }
            return null;
        }

        public String getName() {
            return name;
        }

        /**
         * Enum constants are single shared instances, so setName or setIndex changes the value
         * seen by every user and by later getName(int) and fromValue lookups for the rest of the
         * process.
         */
        public void setName(String name) {
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * type is unboxed in the == comparison, so a null argument throws NullPointerException.
         * fromValue(7) returns SUN, and an unmatched value returns null.
         */
        public static Weekday fromValue(Integer type) {
            for (Weekday weekday : values()) {
                if (weekday.index == type) {
                    return weekday;
                }
            }
            return null;
        }

    }

    /**
     * Seven levels indexed 1 to 7, following the same lookup and mutation rules as Weekday:
     * getName(5) returns LEVEL_5's name, fromValue(8) returns null, and fromValue(null) throws
     * NullPointerException.
     */
    public enum Skill {

        LEVEL_1("一星级", 1),
        LEVEL_2("二星级", 2),
        LEVEL_3("三星级", 3),
        LEVEL_4("四星级", 4),
        LEVEL_5("五星级", 5),
        LEVEL_6("六星级", 6),
        LEVEL_7("七星级", 7);

        private String name;
        private int index;

        Skill(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public static String getName(int index) {
            for (Skill s : values()) {
                if (s.getIndex() == index) return s.name;
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public static Skill fromValue(Integer type) {
            for (Skill skill : values()) {
                if (skill.index == type) {
                    return skill;
                }
            }
            return null;
        }

        /**
         * Same names and values as the outer Constants.BinaryFileType, reached here as
         * Skill.BinaryFileType. The two are separate types, so a change to one leaves the other
         * untouched.
         */
        public interface BinaryFileType {
            int USER_ICON = 0;
            int WORKER_ICON = 1;
            int SENIOR_ICON = 2;
            int DOMAIN_ICON = 3;
            int FLOOR_PICTURE = 4;
            int MEAL_PICTURE = 5;
            int EXERCISE_PICTURE = 6;
            int NURSE_ICON = 7;
            int CERTIFICATE_ICON = 8;
            int IDENTITY_PICA_ICON = 9;
            int IDENTITY_PICB_ICON = 10;
            int CERTIFICATE_PIC_ICON = 11;
        }
    }

    // Define staff types
    public enum StaffType {
        /**
         * Each constant is tied to one letter code, and the letters are distinct across all
         * eleven, so a lookup by code finds at most one.
         */
        NURSE_MANAGER("M"), NURSE_MANAGER_B("B"), NURSE("S"), THERAPIST("T"), CARE_STAFF("N"), E_CARE_STAFF("E"),
        PSYCHOLOGICAL_COUNSELOR("P"), COOKER("K"), CLEANER("C"), DESK_CLERK("D"), OTHER("O");
        private String value;

        StaffType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching ignores case, so "m" and "M" both give NURSE_MANAGER. A null or unknown code
         * returns null because equalsIgnoreCase(null) is false.
         */
        public static StaffType fromValue(String value) {
            for (StaffType staffType : StaffType.values()) {
                if (staffType.getValue().equalsIgnoreCase(value)) {
                    return staffType;
                }
            }
            return null;
        }
    }

    // Define resident modes
    public enum ResidentMode {
        ORG, HOME, DAYCARE, ALL;

        /**
         * Maps by declaration position: 0 ORG, 1 HOME, 2 DAYCARE, 3 ALL. Reordering or inserting
         * constants changes what stored ordinals mean, and any other int, such as 4 or -1, throws
         * IllegalArgumentException.
         */
        public static ResidentMode fromValue(int ordinal) {
            for (ResidentMode mode : ResidentMode.values()) {
                if (mode.ordinal() == ordinal) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Invalid ResidentMode ordinal: " + ordinal);
        }
    }

}
