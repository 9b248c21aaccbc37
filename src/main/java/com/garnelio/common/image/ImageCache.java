package com.garnelio.common.image;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.LruCache;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Images by URL: decoded bitmaps in a memory LruCache, downloaded files in a disk directory kept
 * under a size limit. One cache lives in a retained fragment, so it outlives its activity's
 * recreation.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;
    private final long mDiskCacheSize;

    public static class ImageCacheParams {
        private int memCacheSize = 5 * 1024;
        private long diskCacheSize = 10 * 1024 * 1024;
        private File diskCacheDir;

        /**
         * The disk cache is a directory of that name in the external cache when storage is
         * mounted, else in the internal one.
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            File cacheDir = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheDir = context.getExternalCacheDir();
            }
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            diskCacheDir = new File(cacheDir, diskCacheDirectoryName);
        }

        /**
         * Memory cache size as a share of the heap the app may use, e.g. 0.25f for a quarter.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        mDiskCacheDir = params.diskCacheDir;
        mDiskCacheSize = params.diskCacheSize;
    }

    /**
     * The cache kept by the fragment manager's retained fragment, made on first use.
     */
    static ImageCache findOrCreateCache(FragmentManager fm, ImageCacheParams params) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        if (fragment.mCache == null) {
            fragment.mCache = new ImageCache(params);
        }
        return fragment.mCache;
    }

    Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    void addBitmapToMemCache(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
    }

    /**
     * Where the downloaded file of that URL is or goes; its name is the URL's MD5.
     */
    File getDiskCacheFile(String url) {
        mDiskCacheDir.mkdirs();
        return new File(mDiskCacheDir, hashKey(url));
    }

    /**
     * Deletes the least recently written files until the directory fits its size limit.
     */
    synchronized void flush() {
        File[] files = mDiskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > mDiskCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    /**
     * Drops the decoded bitmaps; the files stay for the next use.
     */
    void close() {
        mMemoryCache.evictAll();
        flush();
    }

    private static String hashKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(url.hashCode());
        }
    }

    public static class RetainFragment extends Fragment {
        private ImageCache mCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
