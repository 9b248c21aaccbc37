/*
 * Stores and reads six user-chosen UI colors (default, icon, title bar, navigation bar, received
 * and sent message backgrounds) as preference ints, each under its own key. Each getter returns
 * the saved int and otherwise falls back to the color that the matching attribute of the context's
 * theme resolves to. The remove methods and clearColorSetting drop saved values so the theme color
 * applies again. A separate static flag records whether runtime recoloring is wanted.
 */
package com.garnelio.settings.uicontroller;

import android.content.Context;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class ColorsController {
	
	/**
	 * Static and held only in memory, so it starts as true each time the class is loaded in a new
	 * process and is never written to preferences here.
	 */
	private static boolean mSmbDoRecoloringInRuntime = true;
	
    /**
     * Each key is shared by one getter and one remove method, and clearColorSetting lists all six;
     * a key added here must be added to all three places or a full reset will leave it behind.
     */
    private static String KEY_DEFAULT_COLOR = "default_color";
    private static String KEY_ICON_COLOR = "icon_color";
    private static String KEY_IN_MESSAGE_COLOR = "in_message_color";
    private static String KEY_OUT_MESSAGE_COLOR = "out_message_color";
    private static String KEY_TITLE_BAR_COLOR = "title_bar_color";
    private static String KEY_NAVIGATION_BAR_COLOR = "navigation_bar_color";
    
    public static void removeDefaultColor(Context context){
    	SharePreferenceUtil.removeSettingInt(context, KEY_DEFAULT_COLOR);
    }
    
    public static void removeIconColor(Context context){
    	SharePreferenceUtil.removeSettingInt(context, KEY_ICON_COLOR);
    }
    
    public static void removeTitleBarColor(Context context){
    	SharePreferenceUtil.removeSettingInt(context, KEY_TITLE_BAR_COLOR);
    }
    
    public static void removeNavigationBarColor(Context context){
    	SharePreferenceUtil.removeSettingInt(context, KEY_NAVIGATION_BAR_COLOR);
    }
    
    public static void removeMessageRecieveBgColor(Context context){
    	SharePreferenceUtil.removeSettingInt(context, KEY_IN_MESSAGE_COLOR);
    }

    public static void removeMessageSendBgColor(Context context){
    	SharePreferenceUtil.removeSettingInt(context, KEY_OUT_MESSAGE_COLOR);
    }

    /**
     * Removes all six keys in one call, after which every getter below returns its theme color;
     * this method does not itself call SettingUiObserverController, so open screens are not told
     * about the reset.
     */
    public static void clearColorSetting(Context context){
    	List<String> settings = new ArrayList<String>();
    	settings.add(KEY_DEFAULT_COLOR);
    	settings.add(KEY_ICON_COLOR);
    	settings.add(KEY_IN_MESSAGE_COLOR);
    	settings.add(KEY_NAVIGATION_BAR_COLOR);
    	settings.add(KEY_OUT_MESSAGE_COLOR);
    	settings.add(KEY_TITLE_BAR_COLOR);
    	SharePreferenceUtil.removeSetting(context, settings);
    }
    
    /**
     * 设置运行时是否需要重新着色
     * */
    public static void setRecoloringNeeded(boolean needed) {
		mSmbDoRecoloringInRuntime = needed;
	}
    
    /**
     * Only reports the flag; none of the color getters in this class consult it.
     */
    public static boolean isRecoloringNeeded() {
		return mSmbDoRecoloringInRuntime;
	}
    
    
    /**
     * 通过getThemeAttrResourceId获取当前主题下对应属性的颜色
     * */
    
    public static int getDefaultDefaultColor(Context context){
    	// Resolves the theme attribute to a color resource id through ColorDrawableUtils, then
    	// loads that resource, so the result depends on the theme carried by the given context.
    	return context.getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(context,R.attr.default_color));
    }
    
    public static int getDefaultIconColor(Context context){
    	return context.getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(context,R.attr.icon_color));
    }
    
    public static int getDefaultTopBarBgColor(Context context){
    	// Top bar and title bar name the same color, read from the titlebar_color attribute.
    	return context.getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(context,R.attr.titlebar_color));
    }
    
    public static int getDefaultBottomBarBgColor(Context context){
    	// Bottom bar and navigation bar name the same color, read from the navigationbar_color
    	// attribute.
    	return context.getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(context,R.attr.navigationbar_color));
    }
    
    public static int getDefaultMessageRecieveBgColor(Context context){
    	return context.getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(context,R.attr.recievemessagebg_color));
    }

    public static int getDefaultMessageSendBgColor(Context context){
    	return context.getResources().getColor(ColorDrawableUtils.getThemeAttrResourceId(context,R.attr.sendmessagebg_color));
    }
    
    /**
     * 优先从首选项获取保存的颜色，没有时取当前主题下的默认颜色
     * */
    public static int getDefaultColor(Context context) {
		// Java evaluates arguments first, so the theme default is resolved on every call, even
		// when a saved color exists and is returned instead.
		return SharePreferenceUtil.getSettingInt(context,KEY_DEFAULT_COLOR,getDefaultDefaultColor(context));
	}
    
    public static int getIconColor(Context context){
    	return SharePreferenceUtil.getSettingInt(context,KEY_ICON_COLOR,getDefaultIconColor(context));
    }
    
    /**
     * Pairs with removeTitleBarColor through KEY_TITLE_BAR_COLOR.
     */
    public static int getTopBarBgColor(Context context){
    	return SharePreferenceUtil.getSettingInt(context,KEY_TITLE_BAR_COLOR, getDefaultTopBarBgColor(context));
    }
    
    /**
     * Pairs with removeNavigationBarColor through KEY_NAVIGATION_BAR_COLOR.
     */
    public static int getBottomBgColor(Context context){
    	return SharePreferenceUtil.getSettingInt(context,KEY_NAVIGATION_BAR_COLOR, getDefaultBottomBarBgColor(context));
    }
    
    public static int getMessageRecieveBgColor(Context context){
    	return SharePreferenceUtil.getSettingInt(context,KEY_IN_MESSAGE_COLOR,getDefaultMessageRecieveBgColor(context));
    }

    public static int getMessageSendBgColor(Context context){
    	return SharePreferenceUtil.getSettingInt(context, KEY_OUT_MESSAGE_COLOR,getDefaultMessageSendBgColor(context));
    }

}
