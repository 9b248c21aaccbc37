/*
 * Holds one dial plan result: the engine's key bits, the number to dial, and one of the four
 * states declared here.
 */
package com.garnelio.phone.base;

public class DialPlanStateValue {
    public static final int STATE_DP_MATCH_ERROR         = -1;
    public static final int STATE_DP_PARTIAL_MATCH      = 0;
    public static final int STATE_DP_ENTER_MORE_MATCH     = 1;
    public static final int STATE_DP_PM_SUCCESS_MATCH     = 2;

    public int mKey;
    public String mDtmfReplaced;

    public int mState;

    /**
     * mState stays 0, which is PARTIAL_MATCH, until DialPlan.dialPlanCheck sets it from mKey.
     */
    public DialPlanStateValue(int key, String number){
        mKey = key;
        mDtmfReplaced = number;
    }
    public DialPlanStateValue(int state){
        mState = state;
    }
}
