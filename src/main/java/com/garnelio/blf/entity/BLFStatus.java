/*
 * Models presence states; each constant carries a priority for ranking and a status value that
 * getBLFStatus maps back to a constant. getStatus asks the BLF manager for each given number's
 * state and keeps the highest-priority one, wrapped with its account id.
 */
package com.garnelio.blf.entity;

import android.content.Context;

import com.garnelio.blf.BLFManager;

import java.util.List;

public enum BLFStatus {
	/**
	 * Both arguments come from STATUS, so the priorities are OFFLINE 0, ONLINE_IDLE 1,
	 * ONLINE_RINGING_OUTGOING 2, and ONLINE_BUSY and ONLINE_RINGING_INCOMING both 4, which tie in
	 * getStatus.
	 */
	OFFLINE(BLFStatus.STATUS.OFFLINE,    BLFStatus.STATUS.OFFLINE), 
    ONLINE_BUSY(BLFStatus.STATUS.ONLINE_RINGING_INCOMING, BLFStatus.STATUS.ONLINE_BUSY), 
    ONLINE_IDLE(BLFStatus.STATUS.ONLINE_BUSY, BLFStatus.STATUS.ONLINE_IDLE),
    ONLINE_RINGING_OUTGOING(BLFStatus.STATUS.ONLINE_IDLE, BLFStatus.STATUS.ONLINE_RINGING_OUTGOING),
    ONLINE_RINGING_INCOMING(BLFStatus.STATUS.ONLINE_RINGING_INCOMING, BLFStatus.STATUS.ONLINE_RINGING_INCOMING);
    
    private int mPriority;   // 优先级
    
    private int mStatusValue;  // 状态值
    
    private BLFStatus(int priority, int value) {
    	this.mPriority      = priority;
    	this.mStatusValue = value;
    }
    
    private BLFStatus(BLFStatus status) {
    	this.mPriority      = status.getPriority();
    	this.mStatusValue = status.getStatusValue();
    }
    
    public int getPriority() {
    	return this.mPriority;
    }
    
    /**
     * Enum constants are shared single instances, so this changes the priority every holder of the
     * constant sees.
     */
    public void setPriority(int priority) {
    	this.mPriority = priority;
    }
    
    public int getStatusValue() {
    	return this.mStatusValue;
    }
    
    public void setStatusValue(int value) {
    	this.mStatusValue = value;
    }
    
    /**
     * 通过值获取对应的状态
     */
    public static BLFStatus getBLFStatus(int value) {
    	// Any value outside 0 to 4 yields OFFLINE, never null.
    	switch(value) {
	    	case STATUS.OFFLINE:return OFFLINE;
	    	case STATUS.ONLINE_BUSY:return ONLINE_BUSY;
	    	case STATUS.ONLINE_IDLE:return ONLINE_IDLE;
	    	case STATUS.ONLINE_RINGING_OUTGOING:return ONLINE_RINGING_OUTGOING;
	    	case STATUS.ONLINE_RINGING_INCOMING:return ONLINE_RINGING_INCOMING;
	    	default: return OFFLINE;
    	}
    }
    
    // 通过长号和短号获取最高优对先级的状态
    public static BLFStatusAccount getStatus(Context ctx, List<String> numbers) {
    	// The seed is OFFLINE with account id -1; OFFLINE's priority 0 is the lowest, so any
    	// looked-up status replaces it, and -1 survives only for a null or empty list.
    	BLFStatusAccount tempStatus = new BLFStatusAccount(OFFLINE, -1);
    	if(numbers!=null) {
    		for(String number : numbers) {
    		    BLFStatusAccount currentStatus = BLFManager.instance(ctx).getStatus(number);
    			// Using >= lets a later number win ties: if two numbers both report priority 4,
    			// the second one is returned.
    			if(currentStatus.getPriority() >= tempStatus.getPriority()) {
    				tempStatus = currentStatus;
    			}
    		}
    		return tempStatus;
    	} else {
    		return tempStatus;
    	}
    } 
    
    /**
     * 常用状态对应的值
     *
     */
    public interface STATUS {
    	int OFFLINE                    = 0;
    	int ONLINE_BUSY                = 1;
    	int ONLINE_IDLE                = 2;
    	int ONLINE_RINGING_OUTGOING    = 3;
    	int ONLINE_RINGING_INCOMING    = 4;
    }
}
