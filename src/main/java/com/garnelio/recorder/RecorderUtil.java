/*
 * Static helpers for recording files. writeToFile copies a stream into a timestamp-named .ogg file
 * under GSWave on external storage. channelIsBusy reads the audio mode, durationToTime formats
 * milliseconds as [h:]mm:ss, and getDuration measures an audio file with MediaPlayer.
 * RecorderManager uses getDuration for the length of each recording when it stops.
 */
package com.garnelio.recorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class RecorderUtil
{

    private static String FileName;
    /**
     * Computed once when the class loads from getSDCardPath, so later changes in the storage state
     * are not picked up.
     */
    private static String recorderDir = getSDCardPath() + "GSWave";
    public static final String CALLRECORDFILESUFFIX=".ogg";

    /**
     * 读取流，写入文件
     *
     */
    public static boolean writeToFile(InputStream in)
    {
        creatDir(recorderDir);
        // FileName is static and is overwritten on every call; the name is 14 digits of local time
        // plus ".ogg".
        FileName = getCurrentTime() + CALLRECORDFILESUFFIX;
        File file = new File(recorderDir, FileName);
        FileOutputStream fout = null;
        try
        {
            fout = new FileOutputStream(file);
            int len;
            byte[] buf = new byte[1024];
            // Copies in 1 KB chunks until read returns -1; the input stream is not closed here, so
            // the caller still owns it.
            while ((len = in.read(buf)) != -1)
            {
                fout.write(buf, 0, len);
            }
            /** write to file end **/
            return true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            if (fout != null)
            {
                try
                {
                    fout.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 录音功能，判断通道是否被占用
     */
    public static boolean channelIsBusy(Context context)
    {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int aduioMode = mAudioManager.getMode();
        // 通话状态 AudioManager.MODE_IN_COMMUNICATION; 铃音状态 AudioManager.MODE_RINGTONE;
        // 通话状态 AudioManager.MODE_IN_CALL;
        boolean isInCalling = aduioMode == AudioManager.MODE_IN_CALL
                || aduioMode == AudioManager.MODE_IN_COMMUNICATION
                || aduioMode == AudioManager.MODE_RINGTONE;
        if (isInCalling)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * 判断SD卡是否存在
     */
    private static boolean sdCardIsExit()
    {

        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static String getSDCardPath()
    {
        if (sdCardIsExit())
        {
            // Ends with the path separator so "GSWave" can be appended directly; null when storage
            // is not mounted.
            return Environment.getExternalStorageDirectory().toString()
                    + File.separator;
        }
        else
        {
            return null;
        }
    }

    private static String creatDir(String dirPath)
    {
        File file = new File(dirPath);
        if (!file.exists())
        {
            file.mkdirs();
        }
        return dirPath;
    }

    private static CharSequence getCurrentTime()
    {
        // Removing the dashes from "yyyy-MM-dd-HH-mm-ss" leaves a 14-digit string of local time.
        return DateFormat.format("yyyy-MM-dd-HH-mm-ss", new Date()).toString().replace("-", "");
    }

    public static String durationToTime(int duration)
    {
        StringBuffer time = new StringBuffer();
        // Milliseconds are cut down to whole seconds. For example, 3725000 gives h=1, m=2, s=5 and
        // "1:02:05", and 59000 gives "00:59" because the hour part is left out when it is zero.
        int dur = duration / 1000;
        int h = dur / 3600;// hour
        int m = dur % 3600 / 60;// minute
        int s = dur - h * 3600 - m * 60;// second

        if (h > 0)
        {
            time.append(h + ":");
        }
        if (m >= 10)
        {
            time.append(m + ":");
        }
        else
        {
            time.append("0" + m + ":");
        }
        if (s == 0)
        {
            s = 1;
        }
        if (s >= 10)
        {
            time.append(s);
        }
        else
        {
            time.append("0" + s);
        }

        return time.toString();
    }

    public static int getDuration(String audioname)
    {
        // Returns MediaPlayer's duration in milliseconds, or -1 on any failure; in both cases the
        // stream is closed and the player is released in finally.
        MediaPlayer mMediaPlayer = new MediaPlayer();
        FileInputStream fis = null;
        try
        {
            File file = new File(audioname);
            fis = new FileInputStream(file);
            mMediaPlayer.setDataSource(fis.getFD());
            mMediaPlayer.prepare();
            return mMediaPlayer.getDuration();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            mMediaPlayer.release();
        }
    }
}
