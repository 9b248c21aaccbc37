/*
 * Routes outgoing calls and conference joins for the phone app. Public entry points check a
 * number, may normalize it, cut it to 32 characters and run it through the dial plan. They then
 * open the dialer in HomeActivity, place a call at once through PhoneEventHandler, or hand lines
 * and numbers to PhoneJNI for a conference. Account ids are resolved first: -1, ids out of range,
 * and accounts that are not written or not active fall back to the default account. Conference
 * helpers share seat and member state held by ConferenceManager, set line conference flags and
 * StateCache.START_CONFERENCE, and store the current ConferenceEntity through ConferenceDao.
 */
package com.garnelio.phone.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.Log;
import com.garnelio.common.PhoneNumberUtils;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.base.DialPlan;
import com.garnelio.phone.base.DialPlanStateValue;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.conference.ConferenceManager;
import com.garnelio.phone.conference.db.ConferenceDao;
import com.garnelio.phone.conference.entity.ConferenceEntity;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.event.LineStatusBinder;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;
import com.garnelio.phone.ui.CallActivity;
import com.garnelio.settings.CallSettings;
import com.garnelio.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class DialUtils {
    private static final String TAG = "DialUtils";

    /**
     * Only the literal strings "-1" and "-2" count as unknown-number markers, and every dialing
     * path refuses them; null or any other string returns false.
     */
    public static boolean isUnknownNumber(String num) {
        if ("-1".equals(num) || "-2".equals(num)) return true;
        return false;
    }

    /**
     * Shows the in-use toast and returns true while PhoneAudioManager reports the phone busy, so
     * each dialing and conference path can stop early with one call.
     */
    private static boolean checkSystemPhoneInuse(Context mContext) {
        boolean result = false;
        if (PhoneAudioManager.instance().phoneIsInUse()) {
            com.garnelio.common.Toast.makeText(mContext,
                    R.string.local_call_inuse, 0)
                    .show();
            result = true;
        }
        return result;
    }

    /**
     * Dial
     */
    public static void callFromAction(Context context, String number) {
    	// Passes account -1 so later steps pick the default account, with the DND message flag on,
    	// video off and number filtering on.
    	call(context, number, -1, true, false, true);
    }
    
    /**
     * Despite its name, this is the general dial path: it checks and shortens the number, asks the
     * dial plan, and either dials at once or opens the dialer. It returns whether a call or a
     * dialer launch was started.
     */
    public static boolean callVoiceMail(Context context, String number, int accountid,
                                        boolean showdndmsg,boolean isVideo,boolean handleFilter){
        boolean result = false;
        if(TextUtils.isEmpty(number) || isUnknownNumber(number)){
            Toast.makeText(context, R.string.invalid_number,
                    0).show();
            return false;
        }
        // With filtering on, the number is normalized before anything else, and the empty check
        // below catches a result that has become empty.
        if(handleFilter){
            number = PhoneNumberUtils
                    .normalizeNumberF(number);
            Log.i((new StringBuilder("call phoneNumber")).append(
                    "\uFF0D\uFF0D:").append(number).toString());
        }
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, R.string.invalid_number,
                    0).show();
            return false;
        }
        // A 40-character input keeps only its first 32 characters, so the dial plan and everything
        // after it see at most 32.
        if (number.length() > 32) {
            number = number.substring(0, 32);
        }
        String dialplanNumber = isDialPlanCanDialout(context,
                number, accountid);
        Log.i((new StringBuilder("call numberDialPlanResult:"))
                .append(dialplanNumber).toString());
        // A non-empty dial plan result is dialed at once: as an IP call when Utils.isIP accepts
        // it, otherwise as a normal direct call. A null result (no match, or the plan wants more
        // digits) falls back to opening the dialer with the shortened number.
        if (!TextUtils.isEmpty(dialplanNumber)) {
            if (Utils.isIP(dialplanNumber)) {
                result = directIPCall(context, dialplanNumber,
                        accountid,isVideo);
            } else {
                result = directDial(context, dialplanNumber,
                        accountid,isVideo);
            }
        } else {
            result = call(context, number, accountid, showdndmsg,isVideo);
        }
        return result;
    }

    /**
     * While StateCache.mDotransfer is set, this only brings CallActivity to the front and returns
     * false. Otherwise the dial-edit preference decides: if it is set, the dialer opens with the
     * raw number; if not, the full dial-plan path in callVoiceMail runs.
     */
    public static boolean call(Context context, String number, int accountid,
                               boolean showDndmsg,boolean isVideo, boolean handleFilter) {
        boolean result = false;
        Log.i((new StringBuilder("call phoneNumber")).append(":").append(
                number).toString());
        if(StateCache.mDotransfer){
            Intent it = new Intent(context, CallActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }else{
            if (SharePreferenceUtil.isDialEdit(context)) {
                result = call(context, number, accountid, showDndmsg, isVideo);
            }else{
                result = callVoiceMail(context, number, accountid, showDndmsg,isVideo, handleFilter);
            }
        }
        return result;
    }

    /**
     * Returns the string to dial directly, or null. States 1 and 2 give the DTMF-replaced string
     * when the plan produced one, or else the number itself. State 0 shows the need-more-digits
     * toast and gives null, as does any other state or a null check result.
     */
    private static String isDialPlanCanDialout(Context context,
                                               String number, int accountid) {
        String result = null;
        DialPlanStateValue value;
        if (TextUtils.isEmpty(number))
            return result;
        // Ids below 0 or above 6 are swapped for the default account before the check, and the
        // pound-dial setting of that account is passed with the number and its length.
        if (0 > accountid || accountid > 6)
            accountid = AccountManager.instance().getDefaultAccountID(
                    context, -1);
        value = DialPlan
                .instance()
                .dialPlanCheck(
                        accountid,
                        number,
                        number.length(),
                        CallSettings.instance().isEnablePoundDial(accountid));
        if (value != null) {
            switch (value.mState) {
                case 2:
                case 1:
                    if (!TextUtils.isEmpty(value.mDtmfReplaced)) {
                        result = value.mDtmfReplaced;
                        Log.d("CallLog",
                                (new StringBuilder(
                                        "--------DialPlan replace-string-->>"))
                                        .append(value.mDtmfReplaced).toString());
                    } else {
                        result = number;
                    }
                    break;
                case 0:
                    Toast.makeText(context, R.string.dialplan_neadmore,
                            0).show();
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Opens the dialer in HomeActivity with the number.
     */
    private static boolean call(Context mContext, String number, int accountid,
                                boolean showDndmsg,boolean isVideo) {
        boolean result = false;

        // HomeActivity reads the extras dial, needdialplan, dialnumber, accountid and isVideo to
        // fill its dialer; needdialplan carries the showDndmsg flag.
        if (isUnknownNumber(number) || checkSystemPhoneInuse(mContext)) {
            return false;
        }
        Log.d(TAG, (new StringBuilder("call"))
                .append("=============================edit").toString());
        Intent intent = new Intent(mContext, HomeActivity.class);
        intent.putExtra("dial", true);
        intent.putExtra("needdialplan", showDndmsg);
        intent.putExtra("dialnumber", number);
        intent.putExtra("accountid", accountid);
        intent.putExtra("isVideo", isVideo);
        // NEW_TASK lets the launch work when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        result = true;
        return result;
    }

    /**
     * Places a call at once through PhoneEventHandler. The checks run in order: unknown marker, at
     * least one idle line, phone not in use, then account fallback. A failed check returns false,
     * with a toast for busy lines or for a bad account.
     */
    private static boolean directDialSend(Context mContext, String mNumber, int accountid,boolean isVideo,boolean isPaging) {

        boolean result = false;
        if (isUnknownNumber(mNumber)) {
            return false;
        }
        Log.i((new StringBuilder("----accountId-")).append(accountid)
                .toString());
        if (LineStatusBase.instance().getIdleLineCount() <= 0) {
            Toast.makeText(mContext, R.string.all_lines_busy,
                    0).show();
            return false;
        }
        if (checkSystemPhoneInuse(mContext)) {
            return false;
        }
        // Only ids 0..5 are looked up. An account that was never written or is inactive is
        // replaced with the default, and an id outside 0..5 stays as it is and is rejected below.
        if (accountid >= 0 && accountid < 6) {
            Account account = AccountManager.instance()
                    .getAccountByAccountID(accountid);
            if (!account.getAccountWritten() || !account.getActive()) {
                accountid = AccountManager.instance().getDefaultAccountID(
                        mContext, -1);
                Log.i((new StringBuilder("----accountId--"))
                        .append(accountid).toString());
            }
        }
        if (!TextUtils.isEmpty(mNumber) && accountid >= 0 && accountid < 6) {
            // The connected call is put on hold before the new call starts.
            LineStatusBinder.instance().holdConnectedLine();
            String callString = mNumber;
            // A number like 192*168*0*1#5060 is dialed as an IP address
            if (callString != null && callString.contains("*")) {
                callString = callString.replace("*",
                        ".").replace("#",
                        ":");
                // When the rewritten string is not an IP address, the original number, still
                // holding its '*' and '#', is dialed as a normal call.
                if (Utils.isIP(callString)) {
                    result = directIPCall(mContext, callString, accountid,isVideo);
                    return result;
                }
            }
            // isPaging picks event 12 instead of 11, and the number is sent unchanged.
            PhoneEventHandler.handleEvent(isPaging ? 12 :
                    11, accountid, mNumber,isVideo, false, "");
            result = true;
        } else {
            Log.i(TAG, (new StringBuilder(
                    "not available accountid:"))
                    .append(accountid).append(" or number empty :")
                    .append(mNumber).toString());
            Toast.makeText(mContext, R.string.check_account_toast,
                    0).show();
        }
        return result;
    }

    /**
     * A missing NVRAM value under key "22012" gives an empty array, so deleteFilterChar then
     * removes nothing.
     */
    public static char[] getFilterSet(){
        String filterString = Settings.getNvram("22012");
        if(filterString == null)
            filterString = "";
        char[] filterArray = filterString.toCharArray();
        return filterArray;
    }

    /**
     * Rebuilds the number one character at a time. Decimal digits are always kept, and any other
     * character is dropped only if it is in the filter set. For example, with filter set "-*",
     * "555-12*3" becomes "555123". "*72-100" becomes "*72100" when call features are on for
     * argument 0, because its first three characters are in the code list.
     */
    public static String deleteFilterChar(String number){
        Log.d(TAG,"deleteFilterChar begain :" + number);
        StringBuilder builder = new StringBuilder();
        int length = number.length();
        char[] mFilterArray = getFilterSet();
        for (int i =0;i<length;i++){
            char c = number.charAt(i);
            int result = Character.digit(c, 10);
            if (result == -1) {
                boolean isfilter = false;
                for (char filter : mFilterArray){
                    if (c != filter)
                        continue;
                    // Keep '*' when the number starts with a call feature code
                    if(filter == '*' && CallSettings.instance().isEnableCallFeature(0)
                            && number.startsWith("*")
                            && number.length() >=3
                            && "*01*02*16*17*18*19*67*82*83*84*30*31*70*71*72*73*74*90*91*92*93*47".contains(number.substring(0, 3))){
                        isfilter = false;
                        break;
                    }
                    isfilter = true;
                    break;
                }
                if(!isfilter){
                    builder.append(c);
                }
            } else {
                // Appends the digit's value instead of the character, so any Unicode decimal digit
                // becomes ASCII; for example, a fullwidth '５' turns into '5'.
                builder.append(result);
            }
        }

        Log.d(TAG,"deleteFilterChar result :" + builder.toString());
        return builder.toString();
    }

    /**
     * Direct dial without paging.
     */
    public static boolean directDial(Context mContext, String number,
                                     int accountid,boolean isVideo) {
        return directDial(mContext, number, accountid,isVideo, false);
    }

    public static boolean directDial(Context mContext, String number,
                                     int accountid,boolean isVideo,boolean isPaging) {

        // -1 selects the default account; any other id is checked in directDialSend.
        if (accountid == -1) {
            accountid = AccountManager.instance().getDefaultAccountID(
                    mContext, -1);
        }
        return directDialSend(mContext, number, accountid, isVideo, isPaging);
    }

    /**
     * Starts an IP call by sending event 13 with the number. Account fallback works as in
     * directDialSend, and the result is false only when no id in 0..5 remains. Idle lines and the
     * phone-in-use state are not checked here.
     */
    public static boolean directIPCall(Context mContext, String number,
                                       int accountid,boolean is_vid) {
        boolean result = true;
        if (accountid == -1) {
            accountid = AccountManager.instance().getDefaultAccountID(mContext,
                    -1);
        }
        if (accountid >= 0 && accountid < 6) {
            Account account = AccountManager.instance()
                    .getAccountByAccountID(accountid);
            if (!account.getAccountWritten() || !account.getActive()) {
                accountid = AccountManager.instance().getDefaultAccountID(
                        mContext, -1);
                Log.i((new StringBuilder("----accountId--"))
                        .append(accountid).toString());
            }
        }
        if (accountid >= 0 && accountid < 6)
            PhoneEventHandler.handleEvent(13, accountid,
                    number,is_vid, "");
        else {
            result = false;
        }
        return result;
    }

    /**
     * Builds a new ConferenceEntity with the members, the current time and a default name when
     * none is given, and makes it the current conference. Then it sends a copy of the member list
     * to addConf with automatic seats, database saving and new-conference mode. It returns false
     * when the phone is in use or the list is null or empty.
     */
    public static boolean startConference(Context mContext,
                                          List<MemberEntity> members, String conferenceName,
                                          boolean checkDialplan) {
        boolean result = false;
        if (checkSystemPhoneInuse(mContext)) {
            return result;
        }
        if (members == null || members.isEmpty()) {
            return result;
        }
        ConferenceEntity mConferenceEntity = new ConferenceEntity();
        mConferenceEntity.setMembers(members);
        mConferenceEntity.setStartTime(System.currentTimeMillis());
        if (TextUtils.isEmpty(conferenceName)) {
            conferenceName = mContext.getResources().getString(
                    R.string.confrence_defaultname);
        }
        mConferenceEntity.setConferenceName(conferenceName);
        ConferenceManager.instance().setCurrentConference(mConferenceEntity);
        List<MemberEntity> numberList = new ArrayList<MemberEntity>();
        numberList.addAll(mConferenceEntity.getMembers());
        result = addConf(mContext, numberList, -1, true, true,checkDialplan);
        return result;
    }

    /**
     * Moves one existing call line into the conference and returns true only when it joins. Lines
     * in state 7 or 0 are refused. On success it syncs mute, sets START_CONFERENCE, holds
     * connected lines outside the conference, and tells PhoneJNI conf_add_line with the line id.
     */
    public static boolean addConf(Context mContext, LineObj line) {
        boolean result = false;
        if (checkSystemPhoneInuse(mContext)) {
            return false;
        }
        if (line.getState() == 7
                || line.getState() == 0) {
            return result;
        }
        // -1 means the line has no seat yet. Such a line gets one through autoAddSeat and is also
        // recorded below as a new conference member.
        int seat = line.getConferenceSeatID();
        boolean autoAdd = false;
        if (seat == -1) {
            autoAdd = true;
            seat = ConferenceManager.instance().autoAddSeat(
                    new MemberEntity(line));
            Log.i(TAG, (new StringBuilder("autoAddSeat seat:"))
                    .append(seat).toString());
        }
        Log.i(TAG, (new StringBuilder("seat:")).append(seat)
                .toString());
        // A line already in the conference is not added again, and a failed auto seat (-1) also
        // ends here with false.
        if (seat != -1 && !line.isInConference()) {
            line.setInConference(true);
            if (autoAdd) {
                // With an auto seat, the line keeps the seat returned by popSeat, not the value
                // from autoAddSeat.
                line.setConferenceSeatID(ConferenceManager.instance().popSeat(
                        new MemberEntity(line)));
            }
            ConferenceEntity conferenceEntity = ConferenceManager.instance()
                    .getCurrentConference();
            // When no conference is current, one named from new_conf is created and registered, so
            // the member add below always has an entity.
            if (conferenceEntity == null) {
                conferenceEntity = new ConferenceEntity();
                conferenceEntity.setConferenceName(mContext
                        .getString(R.string.new_conf));
                ConferenceManager.instance().setCurrentConference(
                        conferenceEntity);
                conferenceEntity.setStartTime(System.currentTimeMillis());
            }
            ConferenceManager.instance().addMemberLine(line);
            if (autoAdd) {
                conferenceEntity.addMember(new MemberEntity(line
                        .getCallerName(), line.getCallerNumber(), line
                        .getAccountNumber()));
                // A conference with an id above 0 is already stored and gets updated; otherwise it
                // is inserted.
                if (conferenceEntity.getId() > 0) {
                    ConferenceDao.updateConference(mContext, conferenceEntity);
                } else {
                    ConferenceDao.insertConference(mContext, conferenceEntity);
                }
            }
            synMuteStatus(line);
            StateCache.START_CONFERENCE = true;
            LineStatusBinder.instance().holdNotInConferenceConnectedLine();
            LineStatusBinder.instance().cofAddInConferenceOnHoldLine(line);
            result = true;
            android.util.Log.d("hhp", "handleGuiEventconf_add_line =====");
            PhoneJNI.instance().handleGuiEvent(
                    "conf_add_line", line.getLineId());
        }
        return result;
    }

    /**
     * Both addConf methods call this right after addMemberLine, so a member count of 1 means this
     * line is the first member.
     */
    private static void synMuteStatus(LineObj line) {
        android.util.Log.d("hhp", "getConferenceMember : "+ConferenceManager.instance().getConferenceMember());
        // The first member hands its mute state to the conference; later members are unmuted
        if(ConferenceManager.instance().getConferenceMember() == 1){
            ConferenceManager.instance().setMuteStatus(line.isOnMute());
            line.setOnMute(false);
        }else if(line.isOnMute()) {
            // A later muted line is unmuted in audio as well as in its flag, so it is not silent
            // in the conference.
            PhoneAudioManager.instance().setMuteCallX(false, line);
            line.setOnMute(false);
        }
    }

    /**
     * Adds members either as existing lines or as new outgoing calls. A member with account -1, or
     * with an unwritten or inactive account, gets the default account, and this forces a database
     * save. Any resolved id outside 0..5 returns false with a toast, even if earlier members were
     * already added. Members with empty numbers are skipped.
     */
    public static boolean addConf(Context mContext,
                                  List<MemberEntity> members, int seat, boolean addToDatabase,
                                  boolean isNewConference, boolean checkDialPlan) {
        boolean result = false;
        if (checkSystemPhoneInuse(mContext)) {
            return result;
        }
        if (members == null || members.isEmpty()) {
            Log.i(TAG, "members empty");
            return result;
        }
        boolean firstMember = true;
        List<MemberEntity> newMemberList = new ArrayList<MemberEntity>();
        LineStatusBinder.instance().cofAddInConferenceOnHoldLine(null);
        int count = 0;
        // The idle line count is read once and caps the new calls. For example, with 2 idle lines
        // and 3 members without lines, the third member's seat is given back and no call is made
        // for it.
        int idleCount = LineStatusBase.instance().getIdleLineCount();

        for (MemberEntity item : members) {
            String number = item.getNumber();
            int accountId = item.getAccountId();
            if (accountId == -1) {
                accountId = AccountManager.instance().getDefaultAccountID(
                        mContext, -1);
                item.setAccountId(accountId);
                addToDatabase = true;
            } else {
                Account account = AccountManager.instance()
                        .getAccountByAccountID(accountId);
                if (!account.getAccountWritten() || !account.getActive()) {
                    accountId = AccountManager.instance().getDefaultAccountID(
                            mContext, -1);
                    item.setAccountId(accountId);
                    addToDatabase = true;
                }
            }
            if (accountId < 0 || accountId >= 6) {
                Toast.makeText(mContext, R.string.check_account_toast,
                        0).show();
                return false;
            }
            if (!TextUtils.isEmpty(number)) {
                // A given seat goes to the first member that gets a seat. After that the seat is
                // reset to -1, so later members are seated automatically.
                if (seat != -1) {
                    Log.i((new StringBuilder("add to seat:"))
                            .append(seat).toString());
                    seat = ConferenceManager.instance().addSeat(seat);
                    Log.i((new StringBuilder("add to seat:"))
                            .append(seat).toString());
                } else {
                    seat = ConferenceManager.instance().autoAddSeat(item);
                    Log.i((new StringBuilder("autoAddSeat:"))
                            .append(seat).toString());
                }
                if (seat > -1) {
                    LineObj line = item.getLineObj();
                    if (line != null) {
                        // Only lines in state 5 or 4 join directly; a line in any other state
                        // gives its seat back and its member is skipped.
                        if (line.getState() == 5 || line.getState() == 4) {
                            line.setInConference(true);
                            line.setConferenceSeatID(ConferenceManager
                                    .instance().popSeat(new MemberEntity(line)));
                            ConferenceManager.instance().addMemberLine(line);
                            synMuteStatus(line);
                            newMemberList.add(item);
                            // Connected lines outside the conference are held only once, when the
                            // first member joins.
                            if (firstMember) {
                                firstMember = false;
                                LineStatusBinder.instance()
                                        .holdNotInConferenceConnectedLine();
                            }
                            PhoneJNI.instance()
                                    .handleGuiEvent(
                                            "conf_add_line",
                                            line.getLineId());
                        } else {
                            ConferenceManager.instance().removeUsedSeat(seat);
                            seat = -1;
                            continue;
                        }
                    } else {
                        if (count < idleCount) {
                            newMemberList.add(item);
                            if (firstMember) {
                                firstMember = false;
                                LineStatusBinder.instance()
                                        .holdNotInConferenceConnectedLine();
                            }
                            // A member without a line is dialed into the conference by PhoneJNI
                            // with its account id and number.
                            PhoneJNI.instance()
                                    .handleGuiEvent(
                                            "conf_add_user",
                                            item.getAccountId(), number);

                            count++;
                        }else{
                            ConferenceManager.instance().removeUsedSeat(seat);
                        }
                    }
                    result = true;
                    seat = -1;
                }
            }
        }

        // A stored conference (id above 0) that is not new gets the added members appended and is
        // updated. Otherwise its members are replaced by the ones added in this call, and it is
        // inserted with a new start time. Nothing is saved when there is no current conference.
        if (addToDatabase) {
            ConferenceEntity mConferenceEntity = ConferenceManager.instance()
                    .getCurrentConference();
            if (mConferenceEntity != null) {
                if (!isNewConference && mConferenceEntity.getId() > 0) {
                    ConferenceManager.instance().getCurrentConference()
                            .addMember(newMemberList);
                    ConferenceDao.updateConference(mContext, mConferenceEntity);
                } else {
                    mConferenceEntity.setMembers(newMemberList);
                    mConferenceEntity.setStartTime(System.currentTimeMillis());
                    ConferenceDao.insertConference(mContext, mConferenceEntity);
                }

            }
        }

        // The flag is set even when no member was added.
        StateCache.START_CONFERENCE = true;
        return result;
    }

    public static boolean isPad(Activity activity) {
        TelephonyManager telephonyManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, meaning the device has no telephony
        // radio.
        return telephonyManager.getPhoneType() == 0;
    }

    /**
     * Sends ACTION_CALL with a tel: URI. On API 19 and below, and on 20 to 22, it names the system
     * component that handles the call; from API 23 on, the system resolves it. It returns false
     * only when no activity is found.
     */
    public static boolean callUseLocalPhone(Context context, String phoneNumber) {
        boolean isSuccess = false;
        Intent it = new Intent(Intent.ACTION_CALL, getCallUri(phoneNumber));
        if (Build.VERSION.SDK_INT <= 19) {
            it.setClassName("com.android.phone",
                    "com.android.phone.OutgoingCallBroadcaster");
        } else if (Build.VERSION.SDK_INT < 23) {
            it.setClassName("com.android.server.telecom",
                    "com.android.server.telecom.CallActivity");
        }
        try {
            context.startActivity(it);
            isSuccess = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Uri.fromParts encodes the number as the scheme-specific part, so characters such as '#' are
     * not read as a fragment.
     */
    private static Uri getCallUri(String phoneNumber) {
        return Uri.fromParts(
                "tel", phoneNumber, null);
    }

}
