/*
 * Keeps call, conference and transfer state in public static fields that any class reads and
 * assigns directly; values persist for the life of the process unless some code resets them.
 */
package com.garnelio.phone.manager;

import com.garnelio.phone.base.LineObj;

public class StateCache {
    public static LineObj CURRENT_LINE = null;

    /**
     * 会议态
     */
    public static boolean START_CONFERENCE;

    public static boolean ISCONFERENCEATTACH;

    /**
     * When true, PhoneService.addCallLineToWindow does not add its floating overlay.
     */
    public static boolean ISCALLSHOW;

    public static boolean ISTRANSFER;

    public static boolean ISTRANSFER_SPLIT;

    public static boolean IS_INCALL_TEMP_ACTIVITY_SHOW;

    public static LineObj mCheckedLine = null;

    public static boolean mDotransfer = false;

    public static boolean mOnCreatApplication = false;

    public static final String CHANGE_TEMP_ACTIVITY_SHOW_STATTE = "change_temp_activity_show_state";
}
