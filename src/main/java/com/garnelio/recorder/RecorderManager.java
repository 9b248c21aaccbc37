/*
 * Records call audio through the native startAudioRecord and stopAudioRecord into .ogg files under
 * GSWave/record, and keeps one database row per call. The row is keyed by the line's start
 * timestamp, and each further recording of the same call adds its file path to that row.
 * startRecord and stopRecord share isRecoding, mCallRecordStamp, mCallRecordCount, mCurrentPath
 * and mCurrentRecorderEntity, so a startRecord must be followed by stopRecord for the same call
 * before recording again. deleteRecord and removeWrongFile do their work on new threads.
 */
package com.garnelio.recorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.garnelio.account.AccountManager;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.recorder.db.RecordDao;
import com.garnelio.recorder.db.RecorderDBHelper;
import com.garnelio.recorder.db.RecorderEntity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class RecorderManager {
	/**
	 * Set only when the native start returns 0 or more; cleared in stopRecord.
	 */
	private boolean isRecoding = false;
	private int mRecodingLine = -1;
	private static RecorderManager mRecoderManager = null;
	private String mCurrentPath = null;
	/**
	 * Zero for a call's first recording, then one higher for each later recording of that call; it
	 * appears in the file name.
	 */
	private int mCallRecordCount = 0;
	/**
	 * -1 until the first recording; afterwards it is the start timestamp of the call that
	 * mCurrentRecorderEntity belongs to.
	 */
	private long mCallRecordStamp = -1;
	private RecorderEntity mCurrentRecorderEntity = null;
	
	public static RecorderManager getInstance(){
		if(mRecoderManager == null){
			mRecoderManager = new RecorderManager();
		}
		return mRecoderManager;
	}
	
	private RecorderManager(){

	}
	
	static{
		System.loadLibrary("record");
	}
	
	public static  String getRecordDir(){
		// Returned with a trailing slash, so a file name can be appended directly; the directory
		// is created if it is missing.
		String dir = getExternalStorageDirectory() + "/GSWave/record/";
		File file = new File(dir);
		if(!file.exists() && !file.isDirectory()){
			file.mkdirs();
		}
		return dir;
	}
	
	@SuppressWarnings("deprecation")
	private static String getExternalStorageDirectory() {
		 return Environment.getExternalStorageDirectory().getPath();
	}
	
	private String createRecordName(long timeStamp, int count){
        Date date=new Date();
        String str="";
        try {
            // kk gives hours 01–24. For timestamp T and count 2 the name is
            // "<kkmmss>_<yyyyMMdd>_T_2.ogg"; if formatting throws, str stays "" and the name
            // starts with T.
            SimpleDateFormat sdf = new SimpleDateFormat("kkmmss_yyyyMMdd_");  
            str = sdf.format(date);
        } catch (IllegalArgumentException e) {
        }

        return str+timeStamp+"_"+count+".ogg";
    }
	
	public boolean isRecording(){
		return isRecoding;
	}
	
	public void deleteRecord(final Context context, final RecorderEntity entity){
		// The delete runs on its own thread, and errors are only printed, so the caller never
		// learns whether the row was removed.
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				RecorderDBHelper dbhelp = new RecorderDBHelper(context);
				try {  
					SQLiteDatabase db = dbhelp.getWritableDatabase();  
					RecordDao dao = new RecordDao(db);
					dao.deleteRecorder(context, entity);  
				} catch (Exception e) {
					e.printStackTrace();  
				}finally{  
				   if(dbhelp != null){  
					   dbhelp.close();  
				   }  
				}
			}
		};
		thread.start();
	}
	
	/**
	 * 判断是否正在录制此线路
	 */
	public boolean isRecording(int lineId) {
		// A line counts as recorded only while it is in state 4 and belongs to the same call (same
		// start timestamp) as the current recording.
		if(isRecoding){
			LineObj line = LineStatusBase.instance().getLineObj(lineId);
			if(line.getState() == 4 && line.mStartTimestamp == mCallRecordStamp){
				return true;
			}
		}
		return false;
	}
	
	public void startRecord(Context context, int lineId){
		// Callers must check isRecording() or call stopRecord first, because a second start
		// throws.
		if(isRecoding){
			throw new RuntimeException("Recording!!");
		}
		LineObj line = LineStatusBase.instance().getLineObj(lineId);
		// Lines in any other state are ignored without a message.
		if(line.getState() == 4){
			// A new call resets the count and inserts a row; another recording of the same call
			// appends its path to the current row. The name takes the count as set here.
			boolean newCall = line.mStartTimestamp != mCallRecordStamp;
			if(newCall){
				mCallRecordStamp = line.mStartTimestamp;
				mCallRecordCount = 0;
			} else {
				mCallRecordCount++;
			}
			String fileName = createRecordName(line.mStartTimestamp, mCallRecordCount);	
			fileName = getRecordDir()+ fileName;
			
			// The row is written before the native start, so its path list already holds the file
			// even if the start fails.
			if(newCall){
				insertNewRecord(context, line, fileName);
			} else {
				updateRecord(context, fileName);
			}
			mCurrentPath = fileName;
			
			Log.d("sss", "fileName:"+fileName);
			// The native start reports success as a return value of 0 or more.
			int ret = startAudioRecord(fileName);
			if(ret >= 0){
				isRecoding = true;
			}
		}
	
	}

	
	private void updateRecord(Context context, String path){
		// Requires mCurrentRecorderEntity from an earlier insertNewRecord for the same call; the
		// path is added in memory, then the whole row is written.
		mCurrentRecorderEntity.addPaths(path);
		RecorderDBHelper dbhelp = new RecorderDBHelper(context);
		try {  
			SQLiteDatabase db = dbhelp.getWritableDatabase();  
			RecordDao dao = new RecordDao(db);
			dao.updateRecorder(mCurrentRecorderEntity);
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
		   if(dbhelp != null){  
			   dbhelp.close();  
		   }  
		}
	}
	
	private void insertNewRecord(Context context, LineObj line, String path){
		RecorderEntity entity = new RecorderEntity();
		// format gets a long, so it is read as epoch milliseconds; every recording of a call
		// shares this yyyyMMddkkmmss name.
		SimpleDateFormat  sdf = new SimpleDateFormat("yyyyMMddkkmmss");  
        String filename  = sdf.format(mCallRecordStamp);
		entity.setFilename(filename);
		entity.setmAccountSip(AccountManager.instance().getAccountByAccountID(line.mAccount).getSipUserID());
		entity.setmCallNumber(line.mCallerNumber);
		// Always 0 here, because a row is inserted only for a new call, right after the count is
		// reset.
		entity.setmCallSort(mCallRecordCount);
		entity.setmCallStamp(String.valueOf(mCallRecordStamp));	
		entity.addPaths(path);
		entity.setDuration(0);
		
		RecorderDBHelper dbhelp = new RecorderDBHelper(context);
		try {  
			SQLiteDatabase db = dbhelp.getWritableDatabase();  
			RecordDao dao = new RecordDao(db);
			dao.insertRecorder(entity);
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
		   if(dbhelp != null){  
			   dbhelp.close();  
		   }  
		}	
		
		// Kept as the current row even if the insert threw, so later updates reuse this object.
		mCurrentRecorderEntity = entity;
	}
	
	public void stopRecord(Context context, int lineId){
		Log.d("sss", "stopRecord");
		LineObj line = LineStatusBase.instance().getLineObj(lineId);
		// A stop for a line whose call differs from the recorded call does nothing.
		if(line.mStartTimestamp == mCallRecordStamp){
			if(isRecoding ){
				stopAudioRecord();
				// Duration bookkeeping is skipped when there is no current row or its id is -1;
				// the recording still stops.
				if(mCurrentRecorderEntity !=null && mCurrentRecorderEntity.getId()!=-1){
					int duration = RecorderUtil.getDuration(mCurrentPath);
					
					// Total duration adds up across recordings; Extra1 keeps each length in order,
					// e.g. lengths 12000 and 3400 give Duration 15400 and Extra1 "12000;3400".
					mCurrentRecorderEntity.setDuration(mCurrentRecorderEntity.getDuration()+duration);
					String durations = mCurrentRecorderEntity.getExtra1();
					if(durations == null || durations.isEmpty()){
						durations = String.valueOf(duration);
					} else {
						durations += ";"+duration; 
					}
					mCurrentRecorderEntity.setExtra1(durations);
					RecorderDBHelper dbhelp = new RecorderDBHelper(context);
					try {  
						SQLiteDatabase db = dbhelp.getWritableDatabase();  
						RecordDao dao = new RecordDao(db);
						dao.updateRecorder(mCurrentRecorderEntity);
					} catch (Exception e) {
						e.printStackTrace();  
					}finally{  
					   if(dbhelp != null){  
						   dbhelp.close();  
					   }  
					}
				}
				// Clearing these lets the next startRecord proceed without throwing.
				mCurrentPath = null;
				isRecoding = false;
			}
		}
		
	}
	
	private void deleteFile(File file){
		if (file != null && file.exists()) {
			if (file.isDirectory()) {

			    // Children are removed before their directory because File.delete does not remove
			    // a non-empty directory.
			    File[] files = file.listFiles();

			    for (File file_1 : files) {

			          deleteFile(file_1);

			    }

			    file.delete();

			} else {

			    file.delete();

			}

		}
	}
	
	/**
	 * Deletes every entry in the record dir whose absolute path is in no row; if the query fails,
	 * nothing is deleted.
	 */
	public void removeWrongFile(final Context context){
		Thread thread = new Thread(){
			@Override
			public void run() {
				String dir = getRecordDir();
				File file = new File(dir);
				if(file.exists()){			
					File[] files = file.listFiles();
					// listFiles returns null when the directory cannot be listed.
					if(files==null){
						return;
					}
					RecorderDBHelper dbhelper = new RecorderDBHelper(context);
					List<String> filelist = new ArrayList<String>();
					try{
						SQLiteDatabase db = dbhelper.getReadableDatabase();
						RecordDao dao = new RecordDao(db);
						List<RecorderEntity> entity = dao.queryRecorder();
						Log.d("sss", "entity.size="+entity.size());
						for(RecorderEntity entity1 : entity){
							filelist.addAll(entity1.getPaths());
						}
						
					} catch(Exception ex){
						ex.printStackTrace();
						return;
					} finally {
						if(dbhelper != null){
							dbhelper.close();
						}
					}
					for(File file1 : files){
						if(file1.isDirectory()){
							deleteFile(file1);
						} 
						// A file is kept only when its absolute path string equals a stored path
						// exactly; stored paths are built from getRecordDir().
						String path = file1.getAbsolutePath();
						if(!filelist.contains(path)){
							
							Log.d("sss", "remove filepath="+path);
							deleteFile(file1);
						}
					}
					
				}
			
			}
		};
		thread.start();
		
	}
	
	/**
	 * 开始录音
	 * @param name 文件名
	 * 
	 * @return 大于等于0表示开始录音成功
	 */
	private native int startAudioRecord(String name);
	
	/**
	 * 停止录音
	 */
	private native void stopAudioRecord();
}
