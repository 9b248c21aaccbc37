/*
 * Builds LDAP search filters from keyword templates and runs subtree searches with the connection,
 * base DN, limits and templates read from LDAPManager.instance, then turns the returned entries
 * into LDAPContact lists. The name and number templates hold a '%' placeholder. getNameFiler and
 * getNumberFilter replace it with the escaped keyword wrapped in wildcards, and getUserFilter ORs
 * the two results. Each synchronous search runs on the calling thread. Each ...Asyc variant runs
 * the same steps in an AsyncTask and passes the list, with the caller's original text, to an
 * OnSearchListener on the main thread. Across the search methods, a null list means LDAPManager
 * had no connection, and an empty list is returned without contacting the server when no usable
 * filter can be built.
 */
package com.garnelio.ldap;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garnelio.common.Log;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods and keeps no state beyond the log tag, so every call reads the current
 * settings from LDAPManager and a settings change affects the next search.
 */
public class LDAPSearchUtil {
    private final static String TAG = "LDAPSearchUtil" ;
    /**
     * Callback for the asynchronous searches, invoked from onPostExecute on the main thread.
     * result is null when there was no connection and otherwise a possibly empty list. keyword is
     * the text given to the search call as passed in, before wildcard stripping, or null for
     * searchAllEntitiesAsyc.
     */
    public interface OnSearchListener{
        void onSearchReturn(List<LDAPContact> result, String keyword);
    }

    /**
     * Uses LDAPManager's getMaxHit as the size limit, read on the calling thread before the task
     * starts.
     */
    public static void searchByNameOrNumberAsyc(Context context,OnSearchListener mOnSearchListener,String keyword){
        searchByNameOrNumberAsyc(context,mOnSearchListener,keyword, LDAPManager.instance(context).getMaxHit());
    }

    /**
     * Returns the OR of the name and number filters when both templates yield one, whichever
     * exists when only one does, and null when neither does, which callers turn into an empty
     * result. For example, templates '(cn=%)' and '(telephoneNumber=%)' with keyword 'ann' give
     * '(|(cn=*ann*)(telephoneNumber=*ann*))'.
     */
    private static Filter getUserFilter(LDAPManager mLdapManager,String keyword){
        Filter nameFilter = getNameFiler(mLdapManager,keyword);
        Filter numberFilter = getNumberFilter(mLdapManager,keyword);
        Filter mFilter = null;
        if (nameFilter != null || numberFilter != null){
            // The outer check guarantees at least one filter is non-null, so reaching the else-if
            // branch means nameFilter is set.
            if (nameFilter == null && numberFilter != null)
                mFilter = numberFilter;
            else if (numberFilter == null)
                mFilter = nameFilter;
            else{
                mFilter = Filter.createORFilter(nameFilter,numberFilter);
            }

        }
        return mFilter;
    }

    /**
     * Fills the template from LDAPManager.getNameFilter; every '%' is replaced, so a template may
     * use the keyword more than once. keyword must not be null, because the stripping loops call
     * methods on it.
     */
    private static Filter getNameFiler(LDAPManager mLdapManager,String keyword){
        Filter mFilter = null;
        String filterText = mLdapManager.getNameFilter();
        // strip leading and trailing wildcards, the filter adds its own
        while (keyword.startsWith("*")&& keyword.length() > 1)
            keyword = keyword.substring(1,keyword.length());
        // The length guard keeps a lone '*': '**ann*' becomes 'ann', while '**' shrinks to '*' and
        // stops there.
        while (keyword.endsWith("*")&& keyword.length() > 1)
            keyword = keyword.substring(0,keyword.length() - 1);
        // A bare '*' or an empty keyword turns the placeholder into a lone '*', a presence match,
        // so '(cn=%)' becomes '(cn=*)' and matches every entry that has the attribute. Otherwise
        // encodeValue escapes filter metacharacters, so an inner asterisk as in 'a*b' is matched
        // literally rather than as a wildcard.
        if (keyword.equals("*") || keyword.equals(""))
            filterText = filterText.replace("%","*");
        else
            filterText = filterText.replace("%","*" + Filter.encodeValue(keyword) + "*");
        Log.d(TAG, "name filter="+filterText);

        // A blank filled template yields null, so getUserFilter falls back to the number filter
        // alone.
        if (!filterText.trim().equals("")){
            try {
                mFilter = Filter.create(filterText);
            } catch (LDAPException e) {
                // A template that does not parse is only printed and yields null, the same as a
                // blank one.
                e.printStackTrace();
            }
        }
        return mFilter;
    }

    /**
     * Same steps as getNameFiler but filled from LDAPManager.getNumberFilter, so a number matches
     * as a substring: '(telephoneNumber=%)' with '555' gives '(telephoneNumber=*555*)'.
     */
    private static Filter getNumberFilter(LDAPManager mLdapManager,String keyword){
        Filter mFilter = null;
        String filterText = mLdapManager.getNumberFilter();
        // strip leading and trailing wildcards, the filter adds its own
        while (keyword.startsWith("*")&& keyword.length() > 1)
            keyword = keyword.substring(1,keyword.length());
        while (keyword.endsWith("*")&& keyword.length() > 1)
            keyword = keyword.substring(0,keyword.length() - 1);
        if (keyword.equals("*") || keyword.equals(""))
            filterText = filterText.replace("%","*");
        else
            filterText = filterText.replace("%","*" + Filter.encodeValue(keyword) + "*");
        Log.d(TAG, ""+filterText);
        if (!filterText.trim().equals("")){
            try {
                mFilter = Filter.create(filterText);
            } catch (LDAPException e) {
                e.printStackTrace();
            }
        }
        return mFilter;
    }

    /**
     * Runs the combined name-or-number search on a background thread. As AsyncTask requires, the
     * task is created and executed on the main thread. Each call starts its own task, and the
     * keyword handed back to the listener identifies which call a result belongs to.
     */
    public static void searchByNameOrNumberAsyc(final Context context,
                                                final OnSearchListener mOnSearchListener,
                                                final String keyword,
                                                final int maxcount){
        AsyncTask<String,Void,List<LDAPContact>> task = new AsyncTask<String, Void, List<LDAPContact>>() {
            @Override
            protected List<LDAPContact> doInBackground(String... params) {
                // mystr is the keyword passed to execute. The filter is built from it, while
                // contact conversion uses the captured keyword; both hold the caller's unstripped
                // text.
                String mystr = params[0];
                LDAPManager ldapManager = LDAPManager.instance(context);
                LDAPConnection ldapConnection = ldapManager.getLDAPConnection();
                // Without a connection the task returns null, which reaches the listener
                // unchanged.
                if (ldapConnection != null){
                    final Filter mFilter = getUserFilter(ldapManager,mystr);
                    // With no usable filter no request is sent, and the listener gets an empty
                    // list rather than null.
                    if (mFilter == null){
                        return new ArrayList<LDAPContact>();
                    }
                    // Subtree scope covers the base DN entry and everything beneath it.
                    SearchRequest searchRequest = new SearchRequest(
                            ldapManager.getLDAPBaseDN(),
                            SearchScope.SUB,
                            mFilter
                    );


                    // maxcount caps how many entries the server returns, and in LDAP a limit of 0
                    // requests no limit. The time limit, in seconds, also comes from LDAPManager.
                    searchRequest.setSizeLimit(maxcount);
                    searchRequest.setTimeLimitSeconds(ldapManager.getTimeout());

                    SearchResult result ;
                    try {
                        // The search throws LDAPSearchException for any non-success result,
                        // including when more than maxcount entries match or the time limit
                        // passes.
                        result = ldapConnection.search(searchRequest);
                        return getLDAPContacts(result.getSearchEntries(),context, keyword);
                    } catch (LDAPSearchException e) {
                        e.printStackTrace();
                        // The exception carries the entries received before the search ended, so
                        // exceeding a limit still gives the listener those partial hits instead of
                        // nothing.
                        return getLDAPContacts(e.getSearchEntries(),context, keyword);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<LDAPContact> result) {
                super.onPostExecute(result);
                // onPostExecute runs on the main thread, and a null listener simply drops the
                // result.
                if (mOnSearchListener != null){
                    mOnSearchListener.onSearchReturn(result, keyword);
                }
            }
        };
        // The keyword is the task's single parameter and arrives in doInBackground as params[0].
        task.execute(keyword);
    }


    /**
     * Default-limit form of the name-only search, reading getMaxHit on the calling thread.
     */
    public static void searchByNameAsyc(Context context,OnSearchListener mOnSearchListener,String name){
        searchByNameAsyc(context,mOnSearchListener,name,LDAPManager.instance(context).getMaxHit());
    }

    /**
     * Name-only counterpart of searchByNameOrNumberAsyc, with the same connection check, limits
     * and partial-result handling, but only the name template is used.
     */
    public static void searchByNameAsyc(final Context context,
                                        final OnSearchListener mOnSearchListener,
                                        final String name,
                                        final int maxcount){
        AsyncTask<String,Void,List<LDAPContact>> task = new AsyncTask<String, Void, List<LDAPContact>>() {
            @Override
            protected List<LDAPContact> doInBackground(String... params) {

                String mystr = params[0];
                LDAPManager mLdapManager = LDAPManager.instance(context);
                LDAPConnection ldapConnection = mLdapManager.getLDAPConnection();
                if (ldapConnection == null){
                    return null;
                }else{
                    // A blank or unparseable name template gives an empty list, with no fallback
                    // to the number template.
                    Filter mFilter = getNameFiler(mLdapManager,mystr);
                    if (mFilter == null){
                        return new ArrayList<LDAPContact>();
                    }
                    SearchRequest searchRequest = new SearchRequest(
                            mLdapManager.getLDAPBaseDN(),
                            SearchScope.SUB,
                            mFilter
                    );
                    searchRequest.setSizeLimit(maxcount);
                    searchRequest.setTimeLimitSeconds(mLdapManager.getTimeout());
                    SearchResult result;
                    try {
                        result = ldapConnection.search(searchRequest);
                        // Contacts are built with the unstripped name, the same text the listener
                        // receives.
                        return getLDAPContacts(result.getSearchEntries(),context, name);
                    } catch (LDAPSearchException e) {
                        e.printStackTrace();
                        return getLDAPContacts(e.getSearchEntries(),context, name);
                    }
                }
            }

            @Override
            protected void onPostExecute(List<LDAPContact> result) {
                super.onPostExecute(result);
                if (mOnSearchListener != null){
                    mOnSearchListener.onSearchReturn(result, name);
                }
            }
        };
        task.execute(name);
    }

    /**
     * Default-limit form of the number-only search, reading getMaxHit on the calling thread.
     */
    public static void searchByNumberAsyc(Context context, OnSearchListener mOnSearchListener, String number) {
        searchByNumberAsyc(context,mOnSearchListener,number,LDAPManager.instance(context).getMaxHit());
    }

    /**
     * Number-only counterpart that matches the number as a wildcard substring, unlike
     * searchByNumberAccurate.
     */
    public static void searchByNumberAsyc(final Context context,
                                          final OnSearchListener mOnSearchListener,
                                          final String number,final int maxcount){
        AsyncTask<String,Void,List<LDAPContact>> task = new AsyncTask<String, Void, List<LDAPContact>>() {
            @Override
            protected List<LDAPContact> doInBackground(String... params) {

                String mystr = params[0];

                LDAPManager mLdapManager = LDAPManager.instance(context);
                LDAPConnection ldapConnection = mLdapManager.getLDAPConnection();
                if (ldapConnection == null){
                    return null;
                }else{
                    // number must be non-null here, because getNumberFilter strips wildcards from
                    // it before filling the template.
                    Filter mFilter = getNumberFilter(mLdapManager,mystr);
                    if (mFilter == null){
                        return new ArrayList<LDAPContact>();
                    }
                    SearchRequest searchRequest = new SearchRequest(
                            mLdapManager.getLDAPBaseDN(),
                            SearchScope.SUB,
                            mFilter
                    );
                    searchRequest.setSizeLimit(maxcount);
                    searchRequest.setTimeLimitSeconds(mLdapManager.getTimeout());
                    SearchResult result;
                    try {
                        result = ldapConnection.search(searchRequest);
                        return getLDAPContacts(result.getSearchEntries(),context, number);
                    } catch (LDAPSearchException e) {
                        e.printStackTrace();
                        return getLDAPContacts(e.getSearchEntries(),context, number);
                    }
                }
            }

            @Override
            protected void onPostExecute(List<LDAPContact> result) {
                super.onPostExecute(result);
                if (mOnSearchListener != null){
                    mOnSearchListener.onSearchReturn(result, number);
                }
            }
        };
        task.execute(number);
    }

    /**
     * Synchronous form of the combined search; it blocks until the server answers or the time
     * limit passes, so callers run it off the main thread.
     */
    public static List<LDAPContact> searchByNameOrNumber(Context context,String keyword){
        return searchByNameOrNumber(context,keyword,LDAPManager.instance(context).getMaxHit());
    }

    /**
     * Returns null with no connection, an empty list when neither template gives a filter, and
     * otherwise the contacts from the entries matched or partially received.
     */
    public static List<LDAPContact> searchByNameOrNumber(
            Context context,String keyword,int maxcount){
        Log.i(TAG,"start search from server");
        LDAPManager mLdapManager = LDAPManager.instance(context);
        LDAPConnection ldapConnection = mLdapManager.getLDAPConnection();
        if (ldapConnection == null){
            Log.i(TAG,"ldapConnection null");
            return null;
        }else{
            Filter mFilter = null;
            mFilter = getUserFilter(mLdapManager,keyword);
            if (mFilter == null){
                Log.i(TAG,"filter null");
                return new ArrayList<LDAPContact>();
            }
            SearchRequest searchRequest = new SearchRequest(
                    mLdapManager.getLDAPBaseDN(),
                    SearchScope.SUB,
                    mFilter
            );
            searchRequest.setSizeLimit(maxcount);
            searchRequest.setTimeLimitSeconds(mLdapManager.getTimeout());
            SearchResult result;
            try {
                result = ldapConnection.search(searchRequest);
                return getLDAPContacts(result.getSearchEntries(),context, keyword);
            } catch (LDAPSearchException e) {
                e.printStackTrace();
                return getLDAPContacts(e.getSearchEntries(),context, keyword);
            }
        }
    }

    public static List<LDAPContact> searchByName(Context context,String name){
        return searchByName(context,name,LDAPManager.instance(context).getMaxHit());
    }

    /**
     * Name-only synchronous search with the same null and empty-list rules as
     * searchByNameOrNumber.
     */
    public static List<LDAPContact> searchByName(
            Context context,String name,int maxcount){
        LDAPManager mLdapManager = LDAPManager.instance(context);
        LDAPConnection ldapConnection = mLdapManager.getLDAPConnection();
        if (ldapConnection == null){
            return null;
        }else{
            Filter mFilter = null;
            mFilter = getNameFiler(mLdapManager,name);
            if (mFilter == null){
                return new ArrayList<LDAPContact>();
            }
            SearchRequest searchRequest = new SearchRequest(
                    mLdapManager.getLDAPBaseDN(),
                    SearchScope.SUB,
                    mFilter
            );
            searchRequest.setSizeLimit(maxcount);
            searchRequest.setTimeLimitSeconds(mLdapManager.getTimeout());
            SearchResult result;
            try {
                result = ldapConnection.search(searchRequest);
                return getLDAPContacts(result.getSearchEntries(),context, name);
            } catch (LDAPSearchException e) {
                e.printStackTrace();
                return getLDAPContacts(e.getSearchEntries(),context, name);
            }
        }
    }


    public static List<LDAPContact> searchByNumberAccurate(Context context,String number){
        return searchByNumberAccurate(context,number,LDAPManager.instance(context).getMaxHit());
    }
    /**
     * Exact-match lookup: the escaped number replaces '%' with no wildcards added and none
     * stripped, so '(telephoneNumber=%)' with '5551234' gives '(telephoneNumber=5551234)' and
     * matches only that value.
     */
    public static List<LDAPContact> searchByNumberAccurate(
            Context context,String number,int maxcount){

        LDAPManager mLdapManager = LDAPManager.instance(context);
        LDAPConnection ldapConnection = mLdapManager.getLDAPConnection();
        Filter mFilter = null;
        // The connection is checked first, so with no connection an empty number still returns
        // null rather than an empty list.
        if (ldapConnection == null){
            return null;
        }else{
            String filterText = mLdapManager.getNumberFilter();
            // isEmpty also covers null, so unlike the wildcard searches a null number returns an
            // empty list instead of throwing.
            if(TextUtils.isEmpty(number)){
                return new ArrayList<LDAPContact>();
            }
            // encodeValue escapes any '*' in the number, so it is matched literally, never as a
            // wildcard.
            filterText = filterText.replace("%",Filter.encodeValue(number));
            Log.d(TAG, "" + filterText);
            SearchRequest searchRequest;
            // The filter is built here rather than through the helpers, and a blank or unparseable
            // template leaves mFilter null.
            if (!filterText.trim().equals("")){
                try {
                    mFilter = Filter.create(filterText);
                } catch (LDAPException e) {
                    e.printStackTrace();
                }
            }
            if (mFilter == null){
                return new ArrayList<LDAPContact>();
            }
            searchRequest = new SearchRequest(
                    mLdapManager.getLDAPBaseDN(),
                    SearchScope.SUB,
                    mFilter
            );
            searchRequest.setSizeLimit(maxcount);
            searchRequest.setTimeLimitSeconds(mLdapManager.getTimeout());
            SearchResult result;
            try {
                result = ldapConnection.search(searchRequest);
                return getLDAPContacts(result.getSearchEntries(),context, number);
            } catch (LDAPSearchException e) {
                e.printStackTrace();
                return getLDAPContacts(e.getSearchEntries(),context, number);
            }
        }
    }

    public static List<LDAPContact> searchByNumber(Context context,String number){
        return searchByNumber(context,number,LDAPManager.instance(context).getMaxHit());
    }
    /**
     * Substring number search built by getNumberFilter; it has the same null and empty-list rules
     * as searchByNameOrNumber.
     */
    public static List<LDAPContact> searchByNumber(
            Context context,String number,int maxcount){

        LDAPManager mLdapManager = LDAPManager.instance(context);
        LDAPConnection ldapConnection = mLdapManager.getLDAPConnection();

        if (ldapConnection == null){
            return null;
        }else{

            Filter mFilter = getNumberFilter(mLdapManager,number);
            if (mFilter == null){
                return new ArrayList<LDAPContact>();
            }
            SearchRequest searchRequest = new SearchRequest(
                    mLdapManager.getLDAPBaseDN(),
                    SearchScope.SUB,
                    mFilter
            );
            searchRequest.setSizeLimit(maxcount);
            searchRequest.setTimeLimitSeconds(mLdapManager.getTimeout());
            SearchResult result;
            try {
                result = ldapConnection.search(searchRequest);
                return getLDAPContacts(result.getSearchEntries(),context, number);
            } catch (LDAPSearchException e) {
                e.printStackTrace();
                return getLDAPContacts(e.getSearchEntries(),context, number);
            }
        }
    }



    /**
     * Lists directory entries without a keyword in a background task. It ignores LDAPManager's
     * getMaxHit and getTimeout and uses fixed limits of 100 entries and 10 seconds, and the
     * listener receives null as the keyword.
     */
    public static void searchAllEntitiesAsyc(Context context,OnSearchListener mOnSearchListener) {
        AsyncTask<String, Void, List<LDAPContact>> task = new AsyncTask<String, Void, List<LDAPContact>>() {

            @Override
            protected List<LDAPContact> doInBackground(String... params) {
                LDAPManager mLdapManager = LDAPManager.instance(context);
                LDAPConnection ldapConnection = mLdapManager.getLDAPConnection();

                if (ldapConnection != null) {
                    List< Filter> filters = new ArrayList<>();
                    // An AND filter with no components, written '(&)', is true for every entry, so
                    // this matches everything under the base DN.
                    Filter mFilter = Filter.createANDFilter(filters);
                    if (mFilter == null) {
                        return new ArrayList<LDAPContact>();
                    }
                    SearchRequest searchRequest = new SearchRequest(
                            mLdapManager.getLDAPBaseDN(),
                            SearchScope.SUB,
                            mFilter
                    );
                    // Beyond 100 entries the search ends in an LDAPSearchException, and the catch
                    // below still returns the entries received up to that point.
                    searchRequest.setSizeLimit(100);
                    searchRequest.setTimeLimitSeconds(10);
                    SearchResult result;
                    try {
                        result = ldapConnection.search(searchRequest);
                        // Contacts are built with a null keyword, since there is no search text.
                        return getLDAPContacts(result.getSearchEntries(), context, null);
                    } catch (LDAPSearchException e) {
                        e.printStackTrace();
                        return getLDAPContacts(e.getSearchEntries(), context, null);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<LDAPContact> result) {
                super.onPostExecute(result);
                if (mOnSearchListener != null) {
                    mOnSearchListener.onSearchReturn(result, null);
                }
            }
        };
        // doInBackground never reads params, so the empty string has no effect.
        task.execute("");
    }

    /**
     * get all entities
     */
    public static List<LDAPContact> searchAllEntities(Context context){
        // Synchronous form of searchAllEntitiesAsyc with the same 100-entry limit but a 1-second
        // time limit, so a slow server ends the search early and only the entries received by then
        // are returned.
        LDAPManager mLdapManager = LDAPManager.instance(context);
        LDAPConnection ldapConnection = mLdapManager.getLDAPConnection();
        if (ldapConnection != null){
            List<Filter> filters = new ArrayList<>();
            Filter mFilter = Filter.createANDFilter(filters);
            if (mFilter == null){
                return new ArrayList<LDAPContact>();
            }
            SearchRequest searchRequest = new SearchRequest(
                    mLdapManager.getLDAPBaseDN(),
                    SearchScope.SUB,
                    mFilter
            );
            searchRequest.setSizeLimit(100);
            searchRequest.setTimeLimitSeconds(1);
            SearchResult result;
            try {
                result = ldapConnection.search(searchRequest);
                return getLDAPContacts(result.getSearchEntries(),context,null);
            } catch (LDAPSearchException e) {
                e.printStackTrace();
                return getLDAPContacts(e.getSearchEntries(),context,null);
            }
        }
        return null;
    }

    /**
     * Builds an LDAPContact from each entry with the context and keyword, and keeps only those
     * whose getContactNumber is non-null, so entries without a number never reach callers. A null
     * entry list yields an empty list.
     */
    private static List<LDAPContact> getLDAPContacts(List<SearchResultEntry> entities, Context context,String keyword){
        List<LDAPContact> mContacts = new ArrayList<>();
        if (entities != null){
            Log.d(TAG,"getLDAPContacts entities size:"+entities.size());
            for (SearchResultEntry entity:entities){
                LDAPContact contact = new LDAPContact(entity,context,keyword);
                if (contact.getContactNumber() != null){
                    mContacts.add(contact);
                }
            }
        }
        // This count can be lower than the entry count logged above, by the number of entries
        // dropped for having no contact number.
        Log.d(TAG,"LDAPContacts size:"+mContacts.size());
        return mContacts;
    }
}
