/*
 * Appends time-stamped log lines to one file on external storage when the enable_syslog preference
 * is on, and passes every line to Log.d regardless. init must run first, because it stores the
 * context that writeToFile reads the preference with. init also deletes any existing file, so each
 * init starts an empty log. Each write creates the folder if needed, then opens the file, appends
 * to it and closes it.
 */
package com.garnelio.settings.provision;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogToFile {

    private static Context mContext;

    /**
     * Folder plus file name form the single log path that both init and writeToFile use.
     */
    private static final String LOG_FILE_PATH = Environment.getExternalStorageDirectory() + "/GSWave/Logs";
    private static final String LOG_FILE_NAME = "gswave.log";

    /**
     * Millisecond time stamp put before each line; Locale.US keeps the digits and separators
     * fixed, for example 12:00:05.250 after the date.
     */
    private static SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
            Locale.US);

    public static void init(Context context) {
        mContext = context;
        File logFile = new File(LOG_FILE_PATH + "/" + LOG_FILE_NAME);
        if (logFile.exists()) {
            logFile.delete();
        }
    }

    public static void writeToFile(String tag, String msg) {
        Log.d(tag, msg);
        if (SharePreferenceUtil.getBoolean(mContext, "enable_syslog", false)) {
            String content = mTimeFormat.format(new Date()) + " " + tag + " " + msg + "\n";
            // When both tag and message are empty, a bare newline is written in place of a
            // time-stamped line.
            if (TextUtils.isEmpty(tag) && TextUtils.isEmpty(msg)) {
                content = "\n";
            }
            File folderFile = new File(LOG_FILE_PATH);
            if (!folderFile.exists()) {
                folderFile.mkdirs();
            }
            BufferedWriter bw = null;
            try {
                // Append mode keeps earlier lines, and write errors are only printed, never
                // thrown.
                bw = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(LOG_FILE_PATH + "/" + LOG_FILE_NAME, true)));
                bw.write(content);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bw != null) {
                        bw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
