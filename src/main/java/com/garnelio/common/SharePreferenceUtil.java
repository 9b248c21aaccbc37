/*
 * Reads and writes app values in two Android SharedPreferences stores. The first is a private file
 * named by DEFAULT_SHAREPREFERENCE, used by the plain getString/getInt/getBoolean family and the
 * typed helpers built on it. The second is the app-wide default store from PreferenceManager, used
 * by the getSetting/setSetting family and most is... switches. Writes go through an Editor and
 * commit(), so they are persisted synchronously before the method returns. Most methods accept a
 * null Context: writes then do nothing and reads return the caller's default. Sets are flattened
 * into one string joined with the separator @#$% and split back into a set on read.
 */
package com.garnelio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garnelio.settings.ui.BLFFragment;
import com.garnelio.settings.ui.BLFFragment.BlfInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the app's shared preferences
 */
public class SharePreferenceUtil {
	/**
	 * Mode returned by getDNDMode when nothing is stored or the context is null.
	 */
	private static final int PREFERENCE_VALUE_MODE_1 = 1;
	/**
	 * The string values of these keys are what is persisted. Changing a value orphans data already
	 * saved under the old key, while renaming a constant changes nothing on disk.
	 */
	private static final String PREFERENCE_KEY_MODE = "dnd_mode";
	private static final String PREFERENCE_KEY_DND_STARTTIME = "dnd_start_time";
	private static final String PREFERENCE_KEY_DND_ENDTIME = "dnd_end_time";
	private static final String DEFAULT_SHAREPREFERENCE = "default_sharepreference";
	private static final String KEY_SETTINGS_BLF = "blf_switch";
	private static final String KEY_SETTINGS_USE_IPV6 = "use_ipv6";
	private static final String KEY_SETTINGS_USE_RANDOM_PORT = "use_random_port";
	private static final String KEY_DIAL_EDIT = "dial_edit_settings";
	
	/**
	 * Public so other classes can address the same entries directly. The encoder mode and IP talk
	 * keys are read and written here through the private store.
	 */
	public static final String PREFERENCE_KEY_ENCODER_MODE = "encoder_mode";
	public static final String PREFERENCE_KEY_INPUT_GAIN = "output_gain";
	public static final String PREFERENCE_KEY_OUTPUT_GAIN = "re_output_gain";
	private static final String KEY_DEFAULTACCOUNT_NOTIFY = "notification_always";
	private static final String KEY_REPORT_BUGS = "report_bugs";
	private static final String KEY_USE_THIS_WIFI_ONLY = "use_save_wifi_only";
	private static final String KEY_RING_VIBRATOR = "ring_vibrator";
	
	public static final String KEY_SYSLOG = "enable_syslog";
	
	public static final String PREFERENCE_KEY_IPTALK_NAME = "iptalk_name";
	public static final String PREFERENCE_KEY_IPTALK_EMAIL = "iptalk_email";
	public static final String PREFERENCE_KEY_IPTALK_SWITCH = "iptalk_switch";
	public static final String PREFERENCE_KEY_IPTALK_Account = "iptalk_account";
	
	/**
	 * Falls back to 1 when the key was never written or the context is null.
	 */
	public static int getEncoderMode(Context context) {
		return getInt(context, PREFERENCE_KEY_ENCODER_MODE, 1);
	}
	
	public static void setEncoderMode(Context context,int value) {
		setInt(context, PREFERENCE_KEY_ENCODER_MODE, value);
	}

	public static int getDNDMode(Context context) {
		return getInt(context, PREFERENCE_KEY_MODE, PREFERENCE_VALUE_MODE_1);
	}
	
	/**
	 * Times are kept as free text. The getter only supplies "00:00" when the value is missing and
	 * does not check the format.
	 */
	public static String getDNDStartTime(Context context) {
		return getString(context, PREFERENCE_KEY_DND_STARTTIME, "00:00");
	}
	
	public static String getDNDEndTime(Context context) {
		return getString(context, PREFERENCE_KEY_DND_ENDTIME, "00:00");
	}
	
	public static void setDNDMode(Context context,int value) {
		setInt(context, PREFERENCE_KEY_MODE, value);
	}
	
	public static void setDNDStartTime(Context context,String value) {
		setString(context, PREFERENCE_KEY_DND_STARTTIME, value);
	}
	
	public static void setDNDEndTime(Context context,String value) {
		setString(context, PREFERENCE_KEY_DND_ENDTIME, value);
	}

	/**
	 * Opens the private named file, which MODE_PRIVATE limits to this app. The context must be
	 * non-null here because there is no guard.
	 */
	public static SharedPreferences getDefaultSharePreference(Context context) {
		SharedPreferences sp = context.getSharedPreferences(DEFAULT_SHAREPREFERENCE,Context.MODE_PRIVATE);	
		return sp;
	}
	
	/**
	 * This is the default store that preference screens use, so keys such as use_ipv6 live here
	 * and not in the private file.
	 */
	public static SharedPreferences getSettingsSharePreference(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);	
		return sp;
	}
	public static boolean isUseIpv6(Context context,boolean value) {
		return getSettingBoolean(context, KEY_SETTINGS_USE_IPV6, value);
	}
	public static boolean isUseRandomPort(Context context,boolean value) {
		return getSettingBoolean(context, KEY_SETTINGS_USE_RANDOM_PORT, value);
	}	
	
	/**
	 * The last argument is returned both for a null context and for a missing key. A non-boolean
	 * stored under the same key makes SharedPreferences throw ClassCastException.
	 */
	public static boolean getSettingBoolean(Context context,String name,boolean value) {
		if(context != null) {
			SharedPreferences sp = getSettingsSharePreference(context);
			return sp.getBoolean(name,value);
		}
		
		return value;
	}
	
	public static String getSettingString(Context context,String name,String value) {
		if(context != null) {
			SharedPreferences sp = getSettingsSharePreference(context);
			return sp.getString(name,value);
		}
		return value;
	}

	public static int getSettingInt(Context context ,String name, int def) {
		if(context != null) {
			SharedPreferences sp = getSettingsSharePreference(context);
			return sp.getInt(name, def);
		}
		return def;
	}
	
	/**
	 * commit() writes synchronously and returns a success flag, which is discarded here.
	 */
	public static void setSettingInt(Context context ,String name, int value) {
		if(context != null) {
			SharedPreferences sp = getSettingsSharePreference(context);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt(name, value);
			ed.commit();
		}
	}
	
	/**
	 * Removal does not depend on the stored type, so this behaves exactly like removeSetting for
	 * any key.
	 */
	public static void removeSettingInt(Context context ,String name) {
		if(context != null) {
			SharedPreferences sp = getSettingsSharePreference(context);
			SharedPreferences.Editor ed = sp.edit();
			ed.remove(name);
			ed.commit();
		}
	}
	
	public static void removeSetting(Context context ,String KeyName) {
		if(context != null) {
			SharedPreferences sp = getSettingsSharePreference(context);
			SharedPreferences.Editor ed = sp.edit();
			ed.remove(KeyName);
			ed.commit();
		}
	}
	
	/**
	 * All removals share one Editor and are committed once, so the keys disappear together. A null
	 * or empty list is ignored.
	 */
	public static void removeSetting(Context context ,List<String> keys) {
		if(context == null || keys == null || keys.isEmpty()) {
			return;
		}
		SharedPreferences sp = getSettingsSharePreference(context);
		SharedPreferences.Editor ed = sp.edit();
		for (String key : keys) {
			ed.remove(key);
		}
		ed.commit();
	}
	
	public static void setSettingString(Context context,String name,String value){
		if(context != null) {
			SharedPreferences sp = getSettingsSharePreference(context);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString(name, value);
			ed.commit();
		}
	}

	/* Manage Others */

	public static void setString(Context context,String name,String value){
		// Writes to the private store. A key of the same name read through getSettingString is a
		// different entry in the other store.
		if(context != null) {
			SharedPreferences sp = getDefaultSharePreference(context);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString(name, value);
			ed.commit();
		}
	}
	
	/**
	 * Each entry becomes a putString inside a single commit. A null value acts as a removal of
	 * that key, because the Editor treats a null string that way.
	 */
	public static void setStrings(Context context,Map<String,String> map){
		if(context == null || map == null) {
			return;
		}
		SharedPreferences sp = getDefaultSharePreference(context);
		SharedPreferences.Editor ed = sp.edit();
		for (Map.Entry<String, String> e : map.entrySet()) {
			ed.putString(e.getKey(), e.getValue());
		}
		ed.commit();
	}
	
	public static void removeString(Context context ,List<String> keys) {
		if(context == null || keys == null || keys.isEmpty()) {
			return;
		}
		SharedPreferences sp = getDefaultSharePreference(context);
		SharedPreferences.Editor ed = sp.edit();
		for (String key : keys) {
			ed.remove(key);
		}
		ed.commit();
	}
	
	/**
	 * Unlike removeInt, a null or empty key is ignored rather than passed to the Editor.
	 */
	public static void removeString(Context context ,String key) {
		if(context == null || key == null || key.isEmpty()) {
			return;
		}
		SharedPreferences sp = getDefaultSharePreference(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove(key);
		ed.commit();
	}
	
	public static void removeString(Context context ,String[] keys) {
		if(context == null || keys == null || keys.length <= 0) {
			return;
		}
		SharedPreferences sp = getDefaultSharePreference(context);
		SharedPreferences.Editor ed = sp.edit();
		for (String key : keys) {
			ed.remove(key);
		}
		ed.commit();
	}
	
	public static void setBoolean(Context context,String name,boolean value) {
		if(context != null) {
			SharedPreferences sp = getDefaultSharePreference(context);
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean(name, value);
			ed.commit();
		}
	}
	
	/**
	 * Map values must be non-null, since each Boolean is unboxed for putBoolean. An empty map is
	 * ignored.
	 */
	public static void setBoolean(Context context,Map<String, Boolean> map) {
		if(context == null || map == null || map.isEmpty()) {
			return;
		}
		SharedPreferences sp = getDefaultSharePreference(context);
		SharedPreferences.Editor ed = sp.edit();
		for (Map.Entry<String, Boolean> e : map.entrySet()) {
			ed.putBoolean(e.getKey(), e.getValue());
		}
		ed.commit();
	}
	
	/**
	 * The set is stored as a single string built by Utils.join with @#$% between items.
	 * getStringSet turns it back into a set.
	 */
	public static void setStringSet(Context context,String name,Set<String> value) {
		if(context != null) {
			String ss = Utils.join(value, "@#$%");
			setString(context,name,ss);
		}
	}
	
	/**
	 * Always written under the fixed key blf_numbers, with each BlfInfo turned into text by
	 * Utils.join. getBLFMembersWithAccount reads it back.
	 */
	public static void setBlfMembers(Context context,Set<BlfInfo> value){
		if(context != null) {
			String ss = Utils.join(value, "@#$%");
			setString(context,"blf_numbers",ss);
		}
	}
	
	/**
	 * Returns defValue only for a null context or an empty stored string. Otherwise defValue is
	 * replaced by a new LinkedHashSet that keeps stored order, with each piece parsed by
	 * BlfInfo.fromString.
	 */
	public static Set<BlfInfo> getBLFMembersWithAccount(Context context,Set<BlfInfo> defValue){
		if(context != null) {
			String ss = getString(context,"blf_numbers","");
			if(TextUtils.isEmpty(ss)) {
				return defValue;
			}else {
				// The separator is given in regex-escaped form, matching the literal @#$% used
				// when writing.
				Set<String> set = Utils.parserSet(ss, "\\@\\#\\$\\%");
				defValue = new LinkedHashSet<BlfInfo>();
				for (String s : set) {
					defValue.add(new BLFFragment.BlfInfo().fromString(context, s));
				}
			}
		}
		return defValue;
	}
	
	/**
	 * An empty stored string counts as absent, so an empty set saved by setStringSet reads back as
	 * defValue.
	 */
	public static Set<String> getStringSet(Context context,String name,Set<String> defValue) {
		if(context != null) {
			String ss = getString(context,name,"");
			if(TextUtils.isEmpty(ss)) {
				return defValue;
			}else {
				return Utils.parserSet(ss, "\\@\\#\\$\\%");
			}
		}
		return defValue;
	}
	
	public static String getString(Context context,String name,String defValue){
		if(context != null) {
			SharedPreferences sp = getDefaultSharePreference(context);
			return sp.getString(name, defValue);
		}
		
		return defValue;
	}
	
	public static boolean getBoolean(Context context,String name,boolean defValue) {
		if(context != null) {
			 SharedPreferences sp = getDefaultSharePreference(context);
			return sp.getBoolean(name, defValue);
		}
		return defValue;
	}
	
	public static void setInt(Context context ,String name, int value) {
		if(context != null) {
		    SharedPreferences sp = getDefaultSharePreference(context);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt(name, value);
			ed.commit();
		}
	}
	
	public static int getInt(Context context ,String name, int defValue) {
		if(context != null) {
		    SharedPreferences sp = getDefaultSharePreference(context);
		    return sp.getInt(name, defValue);
		}
		return defValue;
	}
	
	public static void removeInt(Context context ,String key) {
		if(context != null) {
			SharedPreferences sp = getDefaultSharePreference(context);
			SharedPreferences.Editor ed = sp.edit();
			ed.remove(key);
			ed.commit();
		}
	}
	
	/**
	 * Read from the settings store, unlike the BLF member list, which lives in the private store.
	 */
	public static boolean isBlfEnabled(Context context,boolean value) {
		return getSettingBoolean(context, KEY_SETTINGS_BLF, value);
	}
	
	/**
	 * Passing null as the default makes a null result mean no context or nothing stored, and then
	 * the caller's value is returned. Otherwise only each entry's number is kept, so entries
	 * sharing a number collapse into one.
	 */
	public static Set<String> getBLFMembers(Context context,Set<String> value){
		Set<BlfInfo> set = getBLFMembersWithAccount(context, null);
		if(set != null){
			Set<String> members = new LinkedHashSet<String>();
			for (BlfInfo item : set) {
				members.add(item.number);
			}
			return members;
		}
		return value;
	}
	
	/**
	 * A missing key counts as true and is written as true at once, so later reads find an explicit
	 * value. When the key exists, it is read with true only as a fallback.
	 */
	public static boolean isDefaultAccountNotify(Context context){
		if(context != null) {
			SharedPreferences sp = getSettingsSharePreference(context);
			if(!sp.contains(KEY_DEFAULTACCOUNT_NOTIFY)) {
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean(KEY_DEFAULTACCOUNT_NOTIFY, true);
				ed.commit();
				return true;
			}
			return getSettingBoolean(context,KEY_DEFAULTACCOUNT_NOTIFY,true); 
		}
		return true;
	}
	
    /**
     * Read from the private store, not the settings store, under keypad_settings with a default of
     * 0.
     */
    public static int getkeypadMode(Context context) {
		return getInt(context, "keypad_settings", 0);
	}
    
    public static boolean isRingVibrator(Context context) {
    	if(context != null) {
			SharedPreferences sp = getSettingsSharePreference(context);
			if(!sp.contains(KEY_RING_VIBRATOR)) {
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean(KEY_RING_VIBRATOR, true);
				ed.commit();
				return true;
			}
			return getSettingBoolean(context,KEY_RING_VIBRATOR,true); 
		}
    	return true;
	}
    
    /**
     * Defaults to false, but init seeds this key with true when it is absent. The result therefore
     * depends on whether init has run first.
     */
    public static boolean isReportBugs(Context context) {
    	if(context != null) {
			return getSettingBoolean(context,KEY_REPORT_BUGS,false); 
		}
    	return false;
	}
    
    /**
     * Seeds missing ring_vibrator and report_bugs entries with true in one commit and leaves
     * existing values alone. The context must be non-null. It has to run before isReportBugs for
     * that switch to default to on.
     */
    public static void init(Context context) {
    	SharedPreferences sp = getSettingsSharePreference(context);
		if(!sp.contains(KEY_RING_VIBRATOR) || !sp.contains(KEY_REPORT_BUGS)) {
			SharedPreferences.Editor ed = sp.edit();
			if(!sp.contains(KEY_RING_VIBRATOR)){
				ed.putBoolean(KEY_RING_VIBRATOR, true);
			}
			if(!sp.contains(KEY_REPORT_BUGS)){
				ed.putBoolean(KEY_REPORT_BUGS, true);
			}
			ed.commit();
		}
    }
    
    /**
     * The SSID comes from the private store, while the use-only switch below comes from the
     * settings store.
     */
    public static String getSaveWifiSSID(Context context) {
    	if(context != null) {
			return getString(context,"wifi_ssid",""); 
		}
    	return "";
	}
    
    public static boolean isUseSaveWifiOnly(Context context) {
    	if(context != null) {
			return getSettingBoolean(context,KEY_USE_THIS_WIFI_ONLY,false); 
		}
    	return false;
	}
    
    /**
     * A null context yields false, while a missing key yields true.
     */
    public static boolean isDialEdit(Context context) {
    	if(context != null) {
			return getSettingBoolean(context,KEY_DIAL_EDIT,true); 
		}
    	return false;
	}
    
    public static String getIPTalkName(Context context){
    	return getString(context, PREFERENCE_KEY_IPTALK_NAME, "");
    }
    
    public static void setIPTalkName(Context context,String value){
    	setString(context, PREFERENCE_KEY_IPTALK_NAME, value);
    }
    
	public static String getIPTalkEmail(Context context){ 		
		return getString(context,PREFERENCE_KEY_IPTALK_EMAIL,""); 
	}   
    
	public static void setIPTalkEmail(Context context,String value){ 
		setString(context,PREFERENCE_KEY_IPTALK_EMAIL,value); 
	}
	
	/**
	 * Defaults to on and lives in the private store, not the settings store.
	 */
	public static boolean iSIPTalkSwitch(Context context) {
		return getBoolean(context,PREFERENCE_KEY_IPTALK_SWITCH,true); 
	}
	
	public static void setIPTalkSwitch(Context context,boolean value) {
		setBoolean(context,PREFERENCE_KEY_IPTALK_SWITCH,value); 
	}
	
	/**
	 * Returns -1 when the key is absent or the context is null.
	 */
	public static int getIPTalkAccount(Context context) {
		return getInt(context,PREFERENCE_KEY_IPTALK_Account,-1); 
	}
	
	public static void setIPTalkAccount(Context context,int value) {
		setInt(context,PREFERENCE_KEY_IPTALK_Account,value); 
	}
}
