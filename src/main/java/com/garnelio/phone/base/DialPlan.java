/*
 * Checks dialed numbers against a per-account dial rule evaluated by a native engine, and rewrites
 * accepted numbers with the account's dial plan prefix. instance() lazily creates the singleton
 * and writes a default rule for any of the six account slots whose rule is empty. dialPlanCheck
 * strips filter characters and loads the account's rule into the engine only when it is flagged as
 * changed. It then runs the engine and turns the key bits of the result into a DialPlanStateValue
 * state. onDialRuleChange sets that flag, so the next check reloads the rule.
 */
package com.garnelio.phone.base;

import android.text.TextUtils;

import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.Log;
import com.garnelio.phone.manager.DialUtils;
import com.garnelio.settings.CallSettings;

public class DialPlan {
    static {
        // Runs once when the class is first loaded; both native methods below depend on this
        // library.
        System.loadLibrary("dial_plan");
    }

    private static DialPlan          mInstance = null;
    // per account: whether the dial rule has to be reloaded into the native engine
    private boolean[] mDialRuleChange = new boolean[] {
            true, true, true, true, true, true   
    };
    /**
     * Star-code table kept as one concatenated string.
     */
    public  static final String STAR_CODE = "*01*02*16*17*18*19*67*82*83*84*30*31*70*71*72*73*74*90*91*92*93*47";
    private DialPlan() {
    }

    /**
     * The default-rule fill happens only on the call that creates the instance, and it covers
     * slots 0 to 5.
     */
    public static DialPlan instance() {
        if (mInstance == null) {
            mInstance = new DialPlan();
            for(int i = 0; i<6;i++){
                String dialrule = CallSettings.instance().getDialRule(i);
                if(TextUtils.isEmpty(dialrule)){
                    CallSettings.instance().setDialRuleDefault(i);
                }
            }
        }
        return mInstance;
    }
    
    /**
     * IDs outside 0 to 5 are ignored.
     */
    public void onDialRuleChange(int orderID){
        if((orderID >= 0) && (orderID < 6)){
            mDialRuleChange[orderID] = true;
        }
        
    }
    
    /**
     * With the dial plan enabled, keeps only digits, *, #, +, A to D in either case, '.' and ':';
     * for example "(555) 12-3" becomes "555123". With it disabled, the number comes back as a new
     * String with the same text. Null gives an empty string.
     */
    public String handleEnterNumber(int dialpayAccountId, String output) {
        if (output == null) {
            return "";
        }
        String result = output;
        if (CallSettings.instance().isEnableDialPlan(dialpayAccountId)) {
            
            int length = output.length();
            char[] out  = new char[length];
            char   c;
            int j = 0;
            for(int i = 0; i < length; i++) {
                c = output.charAt(i);

                 if (c >= '0' && c <= '9' || c == '*' || c == '#'
                        || c == '+' || c >= 'A' && c <= 'D' || c >= 'a' && c <= 'd'
                        || c == '.' || c == ':') {
                      out[j++] = c;
                 }
            }
            result = new String(out, 0, j);
           
           
        } else {
            result = new String(output);
        }
  
        return result;
    }
    public DialPlanStateValue dialPlanCheck(int dialpayAccountId,
                                String number, int length, boolean usePound) {
      Log.i("usePound:"+usePound);  
      Log.i("number:"+number);
      // The caller's length is replaced by the length after filtering, so the passed value only
      // counts when the number is empty.
      if(!TextUtils.isEmpty(number)){
          number = DialUtils.deleteFilterChar(number);
          Log.i("deleteFilterChar number:"+number);
          length = number.length();
      }
      
      // A disabled dial plan or an empty number skips the engine and returns ENTER_MORE_MATCH,
      // carrying the number as given.
      if(CallSettings.instance().isEnableDialPlan(dialpayAccountId) && !TextUtils.isEmpty(number)) {
          int type = 0;
          boolean isHaveStarCode = false;
          // The rule is reloaded only if it is flagged; the result of the load is not checked
          // here.
          loadEngines(dialpayAccountId);
          
          type = starCodeType(number);
          DialPlanStateValue dp;
          // For a star-code number (type 1), a four-character code ending in # is checked whole,
          // and a longer one has its first three characters split off so that only the rest is
          // checked.
          if (type == 1 && length == 4 && number.endsWith("#")) {
              dp = (DialPlanStateValue)dialPlanEngine(dialpayAccountId,number,length,usePound);
              
          } else if(type == 1) {
              String[] strCodesArray = getNormalNumber(number);
              dp = (DialPlanStateValue)dialPlanEngine(dialpayAccountId,strCodesArray[1],strCodesArray[1].length(),usePound);
              isHaveStarCode = true;
          } else {
              dp = (DialPlanStateValue)dialPlanEngine(dialpayAccountId,number,length,usePound);
              
          }
          // A null engine result is passed back as null, which the voicemail screen treats as not
          // dialable.
          if(dp == null) {
              return null;
          }
          
          com.garnelio.common.Log.i("CallLog", "DialPlan  dtmf->" + 
                                number + "--len->" + length + "--state->"
                                            + dp.mKey + "---replace->" + dp.mDtmfReplaced);
          // Key bits: 0x10 or 2 mean an error unless 8 is also set; after that, 1 means a full
          // match, 4 means more digits may follow, and anything else is a partial match. For
          // example, a key of 5 is a full match, 0x12 is an error, and 0x0A is partial because bit
          // 8 overrides bit 2.
          if( ((dp.mKey & 0x10) != 0x10 && (dp.mKey & 2) != 2) || (dp.mKey & 8) == 8)
          {
            if( (dp.mKey & 1) == 1) {
                dp.mState = DialPlanStateValue.STATE_DP_PM_SUCCESS_MATCH;
                dp.mDtmfReplaced = addPrefix(dp.mDtmfReplaced,number,dialpayAccountId,isHaveStarCode);

            } else  if( (dp.mKey & 4) == 4) {
                dp.mState = DialPlanStateValue.STATE_DP_ENTER_MORE_MATCH;
                dp.mDtmfReplaced = addPrefix(dp.mDtmfReplaced,number,dialpayAccountId,isHaveStarCode);
            } else {
                dp.mState = DialPlanStateValue.STATE_DP_PARTIAL_MATCH;
            }
          }  else {
              dp.mState = DialPlanStateValue.STATE_DP_MATCH_ERROR;
          }
          return dp;

      } else {
          DialPlanStateValue dp = new DialPlanStateValue(DialPlanStateValue.STATE_DP_ENTER_MORE_MATCH);
          dp.mDtmfReplaced = number;
          return dp;
      }
    }
    
    /**
     * Builds the number to dial from the dialed number when the engine's replacement is empty, and
     * from the replacement otherwise. Type 0 is returned without a prefix. A type-1 star code
     * keeps its three-character code in front of the account's dial plan prefix. Other types get
     * just the prefix, unless a star code was split off earlier. The result is trimmed.
     */
    private String addPrefix(String dtmfReplace, String dtmf,int dialpayAccountId, boolean isHaveStarCode){
        String strCode = "";
        String number = "";
        int type = starCodeType(dtmf);
        if(type == 0 || type == 1) {
            String[] strCodesArray = getNormalNumber(dtmf);
            strCode = strCodesArray[0];
            number = strCodesArray[1];
            
        }
        String returnStr = "";
        if(dtmfReplace.equals("")) {
            if(type == 0) {
                returnStr = dtmf;
            } else if(type == 1) {
                returnStr =  strCode + CallSettings.instance().getDialplanPrefix(dialpayAccountId) + number;
            } else {
                returnStr = CallSettings.instance().getDialplanPrefix(dialpayAccountId) + dtmf;
            }
        } else {
            int replaceType = starCodeType(dtmfReplace);
            if(replaceType == 0) {
                returnStr = dtmfReplace;
            } else if(replaceType == 1) {
                returnStr =  strCode + CallSettings.instance().getDialplanPrefix(dialpayAccountId) + dtmfReplace;

            } else {
                if(isHaveStarCode) {
                    returnStr =  strCode + CallSettings.instance().getDialplanPrefix(dialpayAccountId) + dtmfReplace;
                } else {
                    returnStr = CallSettings.instance().getDialplanPrefix(dialpayAccountId) + dtmfReplace; 
                }
            }
        }
        
        return returnStr.trim();
        
    }
    
    /**
     * Gives -1 for every number, which dialPlanCheck and addPrefix handle as an ordinary number
     * that gets the dial plan prefix.
     */
    private int starCodeType(String dtmf) {
        return -1;
    }
    
    
    /**
     * Splits after three characters: "*7212345" gives {"*72", "12345"}, and a number of three or
     * fewer characters gives {dtmf, ""}.
     */
    private String[] getNormalNumber(String dtmf) {
        String[] starCodeAndNumber = {dtmf,""};
        if(dtmf.length() > 3) {
            starCodeAndNumber[0] = dtmf.substring(0,3);
            starCodeAndNumber[1] = dtmf.substring(3);
        }
        return starCodeAndNumber;
        
    }

    private native Object dialPlanEngine(int linphoneAccountId,
                                         String number,
                                         int length,
                                         boolean usePound);
    
    /**
     * Returns -1 for an ID outside 0 to 5, a missing or unwritten account, or an unchanged rule.
     * It returns 1 when the native load succeeds, and 0 when the load fails, after storing a
     * fallback rule.
     */
    public int loadEngines(int orderID){
        if((orderID < 0) || (orderID >= 6)){
            return -1;
        }
        Account account
            = AccountManager.instance().getAccountByAccountID(orderID);
        if ((account == null) || !account.getAccountWritten()){
            return -1;
        }
        
        if(!mDialRuleChange[orderID]){
            return -1;// no need to reload rule file
        }
        
        // The flag is cleared before loading, so a failed load is not retried until
        // onDialRuleChange flags the account again.
        mDialRuleChange[orderID] = false;
        boolean usePound = CallSettings.instance().isEnablePoundDial(orderID);
        String dialRule = CallSettings.instance().getDialRule(orderID);
        int ret = loadEnginesNative(orderID, usePound, dialRule);
        if (ret != 1){
            CallSettings.instance().setDialRule(
              orderID, "{ x+ | \\+x+ | *x+ | *xx*x+ }");
            return 0;
        }
        return 1;
    }
    private native int loadEnginesNative(int accountId, boolean usePound, String strAccountID);
    
}
