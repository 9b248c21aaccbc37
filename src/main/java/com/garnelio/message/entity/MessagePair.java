/*
 * Keeps two parallel lists, account ids and group strings, and converts each to and from
 * comma-separated text. add and remove keep the two lists in step by index, while setAccounts and
 * setGroups replace one list on its own. An account id of -1 is replaced by the default account
 * from AccountManager when a context is available.
 */
package com.garnelio.message.entity;

import android.content.Context;

import com.garnelio.account.AccountManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessagePair implements Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * When filled through add, entry i here belongs to entry i of mGroups.
     */
    public List<Integer> mAccountIDs = new ArrayList<>();
    public List<String> mGroups = new ArrayList<>();


    public MessagePair(Context context){}

    public void setAccounts(Context context,String accounts){
        mAccountIDs.clear();
        // Tokens that are not integers are skipped: "3,x,-1" gives 3 and then the default account.
        String[] strs = accounts.split(",");
        for (String str:strs){
            try{
                int accountId = Integer.parseInt(str);
                if (accountId == -1){
                    accountId = getDefaultAccount(context);
                }
                mAccountIDs.add(accountId);
            }catch (NumberFormatException e){}
        }
    }
    public void setGroups(String groups){
        mGroups.clear();
        String[] strs = groups.split(",");
        for (String str : strs){
            // Empty tokens are dropped: "a,,b" gives a and b.
            if (!str.isEmpty()) {
                mGroups.add(str);
            }
        }
    }

    public String getGroup(){
        StringBuffer sb = new StringBuffer();
        if (mGroups.size()!=0){
            for (String str:mGroups){
                sb.append(str).append(',');
            }
            // Cuts the trailing comma: a and b build "a,b,", returned as "a,b".
            return sb.substring(0,sb.length()-1);
        }
        return "";
    }
    public String getAccounts(){
        StringBuffer sb = new StringBuffer();
        if (mAccountIDs.size()!=0){
            for (Integer str:mAccountIDs){
                sb.append(String.valueOf(str)).append(',');
            }
            return sb.substring(0,sb.length()-1);
        }
        return "";
    }
    public void clear(){
        mGroups.clear();
        mAccountIDs.clear();
    }
    public void add(Context context, String group, int accountId) {
        // A null or empty group adds nothing to either list, keeping their lengths equal.
        if (group != null && !group.isEmpty()){
            mGroups.add( group);
            if (accountId == -1){
                accountId = getDefaultAccount(context);
            }
            mAccountIDs.add(accountId);
        }
    }
    public void remove(String group) {
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).equals(group)) {
                mGroups.remove(i);
                // remove with an int removes by index, not by Integer value, so the account at the
                // same position goes; i-- rechecks the slot the next element shifts into.
                mAccountIDs.remove(i);
                i--;
            }
        }
    }

    public int getDefaultAccount(Context context){
        // Stays -1 without a context; otherwise AccountManager is asked, with -1 passed as its
        // second argument.
        int result = -1;
        if (context != null){
            result  = AccountManager.instance().getDefaultAccountID(context,result);
        }
        return result;
    }

}
