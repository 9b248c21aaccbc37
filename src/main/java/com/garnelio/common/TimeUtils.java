/*
 * Turns call durations and timestamps into display strings. convertDuration formats a count of
 * seconds as mm:ss with an hour prefix when needed. formatDate decides, relative to now, whether
 * to show a date and whether to include the year, builds the date pattern from the system
 * date-format setting through getDateFormatStringForSetting, and appends a time from getTimeFormat
 * in 12- or 24-hour style. Chinese locales take their date patterns from string resources instead
 * of building them.
 */
package com.garnelio.common;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.cynonex.wave.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
	
	public static final int SECONDS_PER_HOUR = 60 * 60;
	
	/**
	 * Takes whole seconds. Minutes and seconds come from formatting the instant that many seconds
	 * after the epoch, so they roll over every hour, and the hours are prefixed separately.
	 * Example: 3725 gives hours 1 and 02:05, so 1:02:05. 59 gives 00:59 with no hour part. 360000
	 * gives hours 0 and 00:00.
	 */
	public static String convertDuration(long duration){
		Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(duration * 1000);
		// hours wrap around at 100
		long hours = duration / SECONDS_PER_HOUR % 100;
		SimpleDateFormat sdf;
		String logTime;
		sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
		// a duration is not a wall-clock time, so no zone offset applies
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		logTime = sdf.format(calendar.getTime());
		if (hours != 0) {
			logTime = hours + ":" + logTime;
		}
		
		return logTime;
	}

	/**
	 * Builds a date pattern by comparing where M, d and y first occur in the system setting value.
	 * The separator is "-" if today's locale short date contains one, otherwise "/". A null value,
	 * or one lacking any of the three letters, falls back to year-month-day. Without needYear,
	 * only the order of month and day is kept. Example: dd/MM/yyyy gives d 0, M 3, y 6, so the
	 * result is dd/MM/yyyy, or dd/MM without the year.
	 */
	private static String getDateFormatStringForSetting(Context context, String value,boolean isZH,boolean needYear) {
		String ret;
		
		String dataStr = DateFormat.getDateFormat(context).format(new Date());
		android.util.Log.i("dataStr",":"+dataStr);
		String format;
		
		if(!needYear) {
			if(dataStr.indexOf("-") != -1) {
				format = "%s-%s";
			}else {
				format = "%s/%s";
			}
		}else {
			if(dataStr.indexOf("-") != -1) {
				format = "%s-%s-%s";
			}else {
				format = "%s/%s/%s";
			}
		}

		int index_m;
		int index_d;
		int index_y;

		 if(value!=null)
         {
			 index_m = value.indexOf('M');
			 index_d = value.indexOf('d');
			 index_y = value.indexOf('y');
         }
        else
        {
        	if(isZH) {
        		if(!needYear){
            		ret = context.getString(R.string.dateformat_md);      		
            	}else {
            		ret = context.getString(R.string.dateformat_ymd);      		
            	}
        	}else {
        		if(!needYear){
            		ret = String.format(format,"MM","dd");  		
            	}else {
            		ret = String.format(format, "yyyy", "MM", "dd");
            	}
        	}
		 		 
			 return ret;         
         }

		// A missing letter means the order cannot be judged, so the year-month-day default
		// applies.
		if(index_m<0||index_d<0||index_y<0)
		{
        	if(isZH){
        		if(!needYear) {
        			ret = context.getString(R.string.dateformat_md);
        		}else {
        			ret = context.getString(R.string.dateformat_ymd);
        		}
        		
        	}else {
        		if(!needYear) {
        			ret = String.format(format,"MM","dd"); //"MM-dd";
        		}else {	
        			ret = String.format(format, "yyyy", "MM", "dd");//"yyyy-MM-dd"; 
        		}
        	}
			return ret;
		}

		// Year comes first, and the order of month and day decides the rest.
		if(index_y<index_m&&index_y<index_d)
		{
			if(index_m<index_d)//y m d
			{
				if(isZH){
					if(!needYear) {
						ret = context.getString(R.string.dateformat_md);
					}else {
						ret = context.getString(R.string.dateformat_ymd);
					}
				}else {
					if(!needYear) {
						ret = String.format(format,"MM","dd");//"MM-dd";
					}else {
						ret = String.format(format, "yyyy", "MM", "dd");//"yyyy-MM-dd"; 
					}
				}
			}			
			else//y d m
			{
				if(isZH){
					if(!needYear) {
						ret = context.getString(R.string.dateformat_dm);
					}else {
						ret = context.getString(R.string.dateformat_ydm);
					}
				}else {
					if(!needYear) {
						ret = String.format(format, "dd", "MM");//"dd-MM";
					}else {
						ret = String.format(format, "yyyy", "dd", "MM");//"yyyy-dd-MM";
					}
				}
			}	
			return ret;
		}		
		
		// Month comes before day, with the year either last or between them.
		if(index_m<index_d)
		{
			if(index_d<index_y)// m d y
			{
				if(isZH){
					if(!needYear) {
						ret = context.getString(R.string.dateformat_md);
					}else {
						ret = context.getString(R.string.dateformat_mdy);
					}
				}else {
					if(!needYear) {
						ret = String.format(format,"MM","dd");//"MM-dd";
					}else {
						ret = String.format(format, "MM", "dd", "yyyy");//"MM-dd-yyyy"; 
					}
				}
			}
			else//m y d
			{
				if(isZH){
					if(!needYear) {
						ret = context.getString(R.string.dateformat_md);
					}else {
						ret = context.getString(R.string.dateformat_myd);
					}
				}else {
					if(!needYear) {
						ret = String.format(format, "MM", "dd");//"MM-dd";
					}else {
						ret = String.format(format, "MM", "yyyy", "dd");//"MM-yyyy-dd";
					}
				}
			}	
			return ret;		
		}		
		
		// At this point day precedes month, so a month before the year means day-month-year.
		if(index_m<index_y)
		{
			if(isZH){
				if(!needYear) {
					ret = context.getString(R.string.dateformat_dm); 
				}else {
					ret = context.getString(R.string.dateformat_dmy); 
				}
			}else {
				if(!needYear) {
					ret = String.format(format, "dd", "MM");//"dd-MM";
				}else {
					ret = String.format(format,"dd", "MM", "yyyy"); //"dd-MM-yyyy";
				}
			}
			return ret;
		}
		
		// Only one order is left: day, then year, then month.
		if(isZH){
			if(!needYear) {
				ret = context.getString(R.string.dateformat_dm);
			}else {
				ret = context.getString(R.string.dateformat_dym);
			}
		}else {
			if(!needYear) {
				ret = String.format(format, "dd", "MM");//"dd-MM";
			}else {
				ret = String.format(format,"dd", "yyyy", "MM");//"dd-yyyy-MM"; // d y m
			}
		}
		return ret;
	}
	
	/**
	 * needDate is true when the target is not on today's calendar date, and needYear only when it
	 * falls in another year. For a time today, the result is a single space followed by the time.
	 * If the built pattern makes SimpleDateFormat throw, the date part stays 00-00-00.
	 */
	public static String formatDate(Context context,long timeMillis) {
		Date targetDate = new Date(timeMillis);
		Date nowDate = new Date(System.currentTimeMillis());
		
		ContentResolver cv = context.getContentResolver();
		boolean needYear = false;
        boolean needDate = false;
        if (targetDate.getYear() != nowDate.getYear()) {
            // Different year, show year
            needYear = true;
        }

        if (targetDate.getYear() != nowDate.getYear()) {
            // Different year, show year
            needDate = true;
        } else if (targetDate.getMonth() != nowDate.getMonth() || targetDate.getDate() != nowDate.getDate()) {
            // Not today, show date
            needDate = true;
        } else {
            // Today didn't show date
            needDate = false;
            needYear = false;
        }
        
        String dateStr = "";
        if(needDate) {
        	boolean isZH = "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
        	String defaultValue = Settings.System.getString(cv, Settings.System.DATE_FORMAT);
        	defaultValue = getDateFormatStringForSetting(context,defaultValue,isZH,needYear);
        	// Fallback kept when the pattern is rejected below.
        	dateStr = "00-00-00";
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(defaultValue,context.getResources().getConfiguration().locale);
				dateStr = sdf.format(targetDate);
			}catch(Exception e) {
				e.printStackTrace();
			}
        }
        
        
        java.text.DateFormat tFormat = getTimeFormat(context);
        String timeStr = tFormat.format(timeMillis);
        return new StringBuilder(dateStr).append(" ").append(timeStr).toString();
	}
	
	/**
	 * A null context gives HH:mm in the default locale. Otherwise the device's 24-hour setting
	 * picks HH:mm or h:mm a in the configuration locale. A new formatter is created on every call.
	 */
	public static java.text.DateFormat getTimeFormat(Context context) {
		final java.text.DateFormat tFormat;
		if (context == null) {
			tFormat = new SimpleDateFormat("HH:mm");
		} else {
			if (DateFormat.is24HourFormat(context)) {
				tFormat = new SimpleDateFormat("HH:mm",context.getResources().getConfiguration().locale);
			} else {
				tFormat = new SimpleDateFormat("h:mm a",context.getResources().getConfiguration().locale);
			}
		}
		return tFormat;
	}

}
