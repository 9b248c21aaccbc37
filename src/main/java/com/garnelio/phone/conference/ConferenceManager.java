/*
 * Tracks a single in-progress conference: its LineObj members, the ConferenceEntity being shown
 * and saved, the mute and hold-lock flags, and which numbered seat each member holds. A lazily
 * created singleton from instance() keeps all of this state. The seat methods share three
 * structures: mUsedSeats for taken ids, mPreuseSeats as a queue of seats reserved but not yet
 * taken, and mSpecifiedLocation for seats remembered per member. autoAddSeat reserves a seat,
 * popSeat later takes it off the queue, and removeUsedSeat or clearUsedSeat release it. The member
 * line list drives the state queries, the hold lock and the shared start time, which resets when
 * the last line leaves.
 */
package com.garnelio.phone.conference;

import android.os.SystemClock;

import com.garnelio.common.Log;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.conference.db.ConferenceDao;
import com.garnelio.phone.conference.entity.ConferenceEntity;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.conference.ui.ConferenceView;
import com.garnelio.phone.conference.ui.MemberView;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.manager.StateCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConferenceManager {

    /**
     * autoAddSeat only hands out ids 1 to MAX_SEATS-1, giving 5 seats, and isConfrenceFull reports
     * full once 5 are used.
     */
    public static final int MAX_SEATS = 6;

    private List<LineObj> mLineObjs = new ArrayList<LineObj>();
    private static ConferenceManager mInstance;
    private ConferenceEntity mCurrentConference;
    private ConferenceView mConferenceView;
    private boolean mIsMute;
    /**
     * Keyed by seat id, this holds the tags of members whose call ended, so autoAddSeat can give a
     * returning member the same seat. It is cleared when the conference is set to null.
     */
    private Map<Integer, MemberView.MemberViewTag> mEndMemberMap = new HashMap<Integer, MemberView.MemberViewTag>();
    /**
     * Seats remembered per member, oldest first; getLocation reads the first entry and
     * removeLocation, used by popSeat, takes it off.
     */
    private Map<MemberEntity, List<Integer>> mSpecifiedLocation = new HashMap<MemberEntity, List<Integer>>();
    private static final String TAG = "ConferenceManager";
    /**
     * holdConfrence and unHoldConfrence set the lock, and checkHoldLock releases it only once
     * every line reaches the state that mHoldConfernce asks for.
     */
    private boolean mHoldLock = false;
    private boolean mHoldConfernce = false;
    /**
     * Static; 0 means no start is recorded. It is set when the first member is added and reset
     * when the list empties.
     */
    private static long mStartTime = 0;
    /**
     * Seats in the order they were reserved, waiting for popSeat. Ids reserved from mEndMemberMap
     * are queued without entering mUsedSeats.
     */
    private LinkedList<Integer> mPreuseSeats = new LinkedList<Integer>();
    private Set<Integer> mUsedSeats = new HashSet<Integer>();
    
    private ConferenceManager(){
        
    }
    
    public void addEndMemberList(MemberView.MemberViewTag mvt){
        mEndMemberMap.put(mvt.seatId, mvt);
    }
    
    public void rmEndMemberList(int id){
        mEndMemberMap.remove(id);
    }
    
    public Map<Integer, MemberView.MemberViewTag> getEndMemberList(){
        return mEndMemberMap;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ConferenceManager instance() {
        if (mInstance == null) {
            mInstance = new ConferenceManager();
        }

        return mInstance;
    }

    public boolean isHaveCallingLine() {
        // True as soon as any line is in a state other than 4 or 5; an empty list gives false.
        for (LineObj lo : ConferenceManager.instance().getMemberLines()) {
            if (lo.getState() != 4
                    && lo.getState() != 5) {
                return true;
            }
        }
        return false;

    }
    
    public boolean isHaveConnectLine(){
        for (LineObj lo : ConferenceManager.instance().getMemberLines()) {
            if (lo.getState() == 4) {
                return true;
            }
        }
        return false;
    }

    public boolean isHaveActiveLine() {
        // Any line in state 4 or 5 is enough; an empty list gives false.
        for (LineObj lo : ConferenceManager.instance().getMemberLines()) {
            if (lo.getState() == 4
                    || lo.getState() == 5) {
                return true;
            }
        }
        return false;
    }

    // true only when all member lines are connected, or all are held
    public boolean isCanHoldorUnhold() {
        boolean isConnected = false;
        boolean isHeldByme = false;

        // Mixed states fail. For states [4, 4] the result is true; for [4, 5] the second line sees
        // isConnected and returns false. Any other state, or an empty list, also returns false.
        if (!isNoLine()) {
            for (LineObj lo : ConferenceManager.instance().getMemberLines()) {
                if (lo.getState() == 4) {
                    if (isHeldByme) {
                        return false;
                    }
                    isConnected = true;
                } else if (lo.getState() == 5) {
                    if (isConnected) {
                        return false;
                    }
                    isHeldByme = true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean isHoldLock() {
        return mHoldLock;
    }

    public void lockHold() {
        this.mHoldLock = true;
    }

    public void unLockHold() {
        this.mHoldLock = false;
    }

    public void holdConfrence() {
        this.mHoldLock = true;
        this.mHoldConfernce = true;
    }

    public void unHoldConfrence() {
        this.mHoldLock = true;
        this.mHoldConfernce = false;
    }

    public void checkHoldLock() {
        // With no lines, both loops end at once and the lock is released. Otherwise a single line
        // not yet in the target state, 5 when holding and 4 when unholding, keeps the lock.
        if (mHoldLock) {
            if (mHoldConfernce) {
                for (LineObj lo : mLineObjs) {
                    if (lo.getState() != 5) {
                        return;
                    }
                }
            } else {
                for (LineObj lo : mLineObjs) {
                    if (lo.getState() != 4) {
                        return;
                    }
                }
            }
            mHoldLock = false;
        }
    }

    public void checkUpdatebase(MemberEntity newMemberEntity,
                                MemberEntity oldMemberEntity) {
        // Replaces the old member with the new one in the current entity. The entity is written to
        // the database only when it has a positive id and the view can supply a Context; otherwise
        // the change stays in memory.
        if (mCurrentConference != null
                && mCurrentConference.getMembers() != null) {
            mCurrentConference.removeMember(oldMemberEntity);
            mCurrentConference.addMember(newMemberEntity);
            if (mCurrentConference.getId() > 0) {
                if (mConferenceView != null && mConferenceView.getContext() != null) {
                    ConferenceDao.updateConference(mConferenceView.getContext(), mCurrentConference);
                    Log.i("checkUpdatebase  --------------------------------------");
                }

            }
        }
    }

    /*
     * Seat method
     */
    public int getAvailableSeat() {
        // Counts only entries in mUsedSeats, so seats reserved through mEndMemberMap in
        // autoAddSeat are not subtracted.
        return LineStatusBase.MAX_CONFRANCE_LINE_COUNT - mUsedSeats.size();
    }
    
    public int getAvailableSeat(int used){
        return LineStatusBase.MAX_CONFRANCE_LINE_COUNT - used;
    }

    public void setMute(boolean mute, LineObj line) {
        this.mIsMute = mute;
        // Unlike setMuteStatus, this also applies the mute to the given line through
        // PhoneAudioManager.
        PhoneAudioManager.instance().setMuteCallX(mute, line);
    }

    public void setMuteStatus(boolean status) {
        this.mIsMute = status;
    }

    public boolean isMute() {
        return mIsMute;
    }

    public ConferenceEntity getCurrentConference() {
        return mCurrentConference;
    }

    public void removeMember(MemberEntity me) {
        if (mCurrentConference != null) {
            mCurrentConference.removeMember(me);
        }
    }

    public void setConferenceName(String name) {
        if (mCurrentConference != null) {
            mCurrentConference.setConferenceName(name);
        }
    }

    public String getConferenceName() {
        String name = "";
        if (mCurrentConference != null) {
            name = mCurrentConference.getConferenceName();
        }
        return name;
    }

    public List<LineObj> getMemberLines() {
        return mLineObjs;
    }

    public List<String> getMemberLineNumbers() {
        List<String> numbers = new ArrayList<String>();
        for (LineObj lo : mLineObjs) {
            // Only lines whose seat id is currently in mUsedSeats are listed; a line whose seat
            // was never registered is left out.
            if (mUsedSeats.contains(lo.getConferenceSeatID()) ) {
                numbers.add(lo.getCallerNumber());
            }
        }
        return numbers;
    }

    public List<MemberEntity> getMemberNumbers() {
        if (mCurrentConference != null) {
            return mCurrentConference.getMembers();
        }
        // With no conference, a new empty list is returned.
        return new ArrayList<MemberEntity>();
    }

    public int getConferenceMember() {
        return mLineObjs.size();
    }

    public LineObj getMemberLine() {
        if (mLineObjs != null && mLineObjs.size() > 0) {
            Log.i("---" + String.valueOf(mLineObjs.get(0)));
            return mLineObjs.get(0);
        }
        Log.i("--null---");
        return null;
    }

    public void setCurrentConference(ConferenceEntity mCurrentConference) {
        // Clearing the conference also resets mute and forgets ended members; setting a new
        // conference keeps both.
        if (mCurrentConference == null) {
            mIsMute = false;
            mEndMemberMap.clear();
        }
        this.mCurrentConference = mCurrentConference;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public boolean isNoLine() {
        return mLineObjs.size() == 0;
    }

    public void removeMember(LineObj line) {
        mLineObjs.remove(line);
        // When the last line leaves, the start time resets. The entity and the seats are cleared
        // only when neither StateCache.ISCALLSHOW nor StateCache.ISCONFERENCEATTACH is set.
        if (mLineObjs.isEmpty()) {
            mStartTime = 0;
            if (!StateCache.ISCALLSHOW && !StateCache.ISCONFERENCEATTACH) {
                Log.i("set conference null");
                setCurrentConference(null);
                clearUsedSeat();
            }
        } else {
            // If the removed line was the current one, CURRENT_LINE moves to the first remaining
            // member.
            if (StateCache.CURRENT_LINE == line) {
                StateCache.CURRENT_LINE = getMemberLine();
            }
        }
    }

    public boolean isConferenceMember(LineObj lineobj) {
        boolean isExist = false;
        // The scan stops at the same object (found) or at another line with the same caller number
        // and account (not found). When not found, the line is appended and counted as a member if
        // the conference's member list contains a MemberEntity built from it. A line already found
        // by identity is not appended again.
        for (LineObj line : mLineObjs) {
            if (line == lineobj) {
                isExist = true;
                break;
            }
            if (line.getCallerNumber().equals(lineobj.getCallerNumber())
                    && line.getAccountNumber() == lineobj.getAccountNumber()) {
                isExist = false;
                break;
            }
        }
        if (!isExist) {
            if (mCurrentConference != null
                    && mCurrentConference.getMembers() != null) {
                if (mCurrentConference.getMembers().contains(
                        new MemberEntity(lineobj))) {
                    isExist = true;
                    mLineObjs.add(lineobj);
                }
            }
        }
        // The first positive answer starts the conference clock if nothing has set it yet.
        if (isExist && mStartTime == 0) {
            mStartTime = SystemClock.elapsedRealtime();
        }
        return isExist;
    }

    public boolean addMemberLine(LineObj lineobj) {
        // contains relies on LineObj.equals, which LineObj does not override, so only the same
        // object counts as a duplicate.
        if (!mLineObjs.contains(lineobj)) {
            if (mStartTime == 0) {
                mStartTime = SystemClock.elapsedRealtime();
            }
            mLineObjs.add(lineobj);
            return true;
        }
        return false;
    }

    public ConferenceView getConferenceView() {
        return mConferenceView;
    }

    public void setConferenceView(ConferenceView view) {
        this.mConferenceView = view;
    }

    public void updateView(LineObj lineobj) {
        if (mConferenceView != null) {
            mConferenceView.handleMessage(lineobj.getState(),
                    lineobj.getMessageType(), lineobj);
        }
    }

    public boolean isConfrenceFull() {
        // With MAX_SEATS at 6, full means 5 or more seats in mUsedSeats.
        return mUsedSeats.size() >= MAX_SEATS - 1;
    }
    
    public boolean isConfrenceFull(int used) {
        return MAX_SEATS - 1 <= used;
    }

    public int autoAddSeat(MemberEntity member) {
        // reuse the seat of a member that ended before
        for (Map.Entry<Integer, MemberView.MemberViewTag> e : mEndMemberMap.entrySet()) {
            if (member != null && member.equals(e.getValue().memberEntity)) {
                rmEndMemberList(e.getKey());
                if (mCurrentConference != null) {
                    mCurrentConference.removeMember(member);
                }
                Log.i("autoAddSeat seat from EndMemberMap add:" + String.valueOf(e.getKey()));
                mPreuseSeats.addLast(e.getKey());
                putLocation(member, e.getKey());
                return e.getKey();
            }
        }

        // Next, the member's first remembered seat is tried; if addSeat finds it taken, the scan
        // below runs instead.
        Integer seatid = getLocation(member);
        if (seatid != null) {
            int seat = addSeat(seatid);
            if (seat != -1) {
                Log.i("autoAddSeat:" + seat);
                return seat;
            }
        }
        // Takes the lowest free id from 1 to 5, so seat 0 is never chosen. With 1 and 2 used it
        // returns 3; with all five used it returns -1.
        for (int i = 1; i < MAX_SEATS; i++) {
            if (mUsedSeats.add(i)) {
                Log.i("autoAddSeat usedSeats add:" + i);
                mPreuseSeats.addLast(i);
                return i;
            }
        }
        return -1;
    }

    private void putLocation(MemberEntity member, Integer seatId) {
        List<Integer> seatlist = mSpecifiedLocation.get(member);
        if (seatlist == null) {
            seatlist = new ArrayList<Integer>();
            mSpecifiedLocation.put(member, seatlist);
        }
        seatlist.add(seatId);
    }

    private Integer getLocation(MemberEntity member) {
        List<Integer> seatlist = mSpecifiedLocation.get(member);
        return seatlist != null && seatlist.size() > 0 ? seatlist.get(0) : null;
    }

    private Integer removeLocation(MemberEntity member) {
        List<Integer> seatlist = mSpecifiedLocation.get(member);
        return seatlist != null && seatlist.size() > 0 ? seatlist.remove(0) : null;
    }

    public int addSeat(int seatid) {
        // Set.add returns false when the id is already taken, which makes the result -1 and leaves
        // the queue unchanged.
        if (mUsedSeats.add(seatid)) {
            mPreuseSeats.addLast(seatid);
        } else {
            seatid = -1;
        }
        return seatid;
    }

    public int popSeat(MemberEntity member) {
        // With an empty queue, nothing is taken, not even the member's remembered seat.
        if (mPreuseSeats.isEmpty()) {
            return -1;
        } else {
            // The member's first remembered seat is removed whether or not it is queued. With
            // queue [2, 4] and remembered [4], 4 is returned and the queue becomes [2]; with
            // remembered [3], the head 2 is returned instead. mUsedSeats is not changed here.
            Integer seatid = removeLocation(member);
            if (seatid != null) {
                for (int i = 0; i < mPreuseSeats.size(); i++) {
                    Integer seat = mPreuseSeats.get(i);
                    if (seat.equals(seatid)) {
                        Log.d("sss", "" + seat);
                        return mPreuseSeats.remove(i);
                    }
                }
            }
            return mPreuseSeats.removeFirst();
        }
    }

    public void putSeat(MemberEntity member, int seatid) {
        putLocation(member, seatid);
    }

    public boolean removeUsedSeat(int seat) {
        Log.i(TAG, "removeUsedSeat:" + seat);
        mPreuseSeats.remove(new Integer(seat));// by value, not by index
        // Returns true only when the seat was in mUsedSeats; the int is boxed, so
        // Set.remove(Object) is the method called.
        return mUsedSeats.remove(seat);
    }

    public void clearUsedSeat() {
        Log.i(TAG, "clearUsedSeat");
        // mSpecifiedLocation and mEndMemberMap are left alone, so remembered seats and
        // ended-member tags outlast this reset.
        mUsedSeats.clear();
        mPreuseSeats.clear();
    }
    
}
