/*
 * Loads bitmaps for ImageViews off the main thread and hands them back on it. loadImage cancels
 * the view's previous task, answers at once from the memory cache on a hit, and otherwise queues a
 * LoadTask on a shared pool. Each task waits while work is paused, then calls fetch, which tries
 * the disk file, then downloads into that file. It stores the bitmap in memory and posts it to the
 * main thread, where the image is set only if the task is still the one mapped to its view.
 * Without addImageCache every load goes straight to the network and nothing is kept.
 */
package com.garnelio.common.image;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.garnelio.common.HttpNetUtils;
import com.garnelio.common.Log;
import com.garnelio.common.NetWorkStatusHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http(s) URLs into ImageViews on worker threads: memory cache first, then the
 * disk cache, then the network. Only the last load asked for an ImageView may set its image.
 */
public class ImageFetcher {
    private static final String TAG = "ImageFetcher";
    /**
     * The pool is static, so every ImageFetcher shares these two threads, and flush and close jobs
     * wait in the same queue as loads.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only in loadImage and in the runnable posted to the main looper, so on the
     * main thread; the weak keys let a discarded view drop out.
     */
    private final Map<ImageView, LoadTask> mTasks = new WeakHashMap<ImageView, LoadTask>();
    private final Object mPauseWorkLock = new Object();
    private ImageCache mImageCache;
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Volatile because worker threads read it while the main thread sets it.
     */
    private volatile boolean mExitTasksEarly = false;
    /**
     * Read and written only while holding mPauseWorkLock.
     */
    private boolean mPauseWork = false;

    /**
     * Images are scaled down to about imageSize on each side; 0 keeps their size.
     */
    public ImageFetcher(Context context, int imageSize) {
        // The application context is only used for the network check, so the fetcher never holds
        // on to an activity.
        mContext = context.getApplicationContext();
        setImageSize(imageSize, imageSize);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.findOrCreateCache(fragmentManager, cacheParams);
    }

    /**
     * Size of the images loaded from now on; 0 or less keeps their size.
     */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    /**
     * While true, queued loads end without loading and finished ones set no image.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpausing wakes any waiting tasks, so they can see the exit flag and end.
        setPauseWork(false);
    }

    /**
     * While true, loads wait before they start.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // Every waiting task wakes and checks its loop condition again.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void flushCache() {
        // Copied to a local for the runnable; the disk work then runs on a pool thread, not the
        // caller's.
        final ImageCache cache = mImageCache;
        if (cache != null) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    cache.flush();
                }
            });
        }
    }

    public void closeCache() {
        final ImageCache cache = mImageCache;
        if (cache != null) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    cache.close();
                }
            });
        }
    }

    /**
     * Call on the main thread. A null URL loads nothing.
     */
    public void loadImage(String url, ImageView imageView) {
        // Flagging the old task makes it skip fetching if it has not started; if it is already
        // fetching, its result is dropped because the map no longer points at it.
        LoadTask previous = mTasks.remove(imageView);
        if (previous != null) {
            previous.mCancelled = true;
        }
        if (url == null) {
            return;
        }
        // A memory hit is set on the calling thread, with no task.
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // The size is captured now, so a later setImageSize does not change loads already queued.
        LoadTask task = new LoadTask(url, imageView, mImageWidth, mImageHeight);
        mTasks.put(imageView, task);
        EXECUTOR.execute(task);
    }

    private class LoadTask implements Runnable {
        private final String mUrl;
        private final WeakReference<ImageView> mImageView;
        private final int mWidth;
        private final int mHeight;
        /**
         * Set on the main thread, read on the worker.
         */
        private volatile boolean mCancelled = false;

        LoadTask(String url, ImageView imageView, int width, int height) {
            mUrl = url;
            mImageView = new WeakReference<ImageView>(imageView);
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void run() {
            // An interrupt ends the task without posting, so its map entry stays until the next
            // loadImage for that view.
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !mCancelled) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            Bitmap bitmap = null;
            // When exiting, cancelled or the view is gone, bitmap stays null, but the post below
            // still runs and removes the current task's entry.
            if (!mExitTasksEarly && !mCancelled && mImageView.get() != null) {
                bitmap = fetch(mUrl, mWidth, mHeight);
            }
            // Cached even if it is never shown, so the next request for this URL is a memory hit.
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToMemCache(mUrl, bitmap);
            }
            final Bitmap result = bitmap;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = mImageView.get();
                    // Identity check: a newer loadImage for this view has replaced or removed this
                    // task.
                    if (imageView == null || mTasks.get(imageView) != LoadTask.this) {
                        return;
                    }
                    mTasks.remove(imageView);
                    // Checked again here because exiting may have begun while the fetch ran.
                    if (result != null && !mExitTasksEarly) {
                        imageView.setImageBitmap(result);
                    }
                }
            });
        }
    }

    private Bitmap fetch(String url, int width, int height) {
        File file = mImageCache != null ? mImageCache.getDiskCacheFile(url) : null;
        if (file != null && file.exists()) {
            Bitmap bitmap = decode(file, null, width, height);
            if (bitmap != null) {
                return bitmap;
            }
            // A file that does not decode is deleted and downloaded again.
            file.delete();
        }
        if (!NetWorkStatusHelper.isNetAvailable(mContext)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!HttpNetUtils.download(url, out)) {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + url, e);
            return null;
        }
        byte[] data = out.toByteArray();
        if (file != null) {
            // The file gets its cache name only by the rename after the write.
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(temp)) {
                fos.write(data);
            } catch (IOException e) {
                Log.e(TAG, "cache write failed: " + file, e);
                temp.delete();
            }
            temp.renameTo(file);
        }
        // Decodes the downloaded bytes, so the result does not depend on the file write
        // succeeding.
        return decode(null, data, width, height);
    }

    /**
     * Decodes the file, or the bytes when file is null, halving the size while both sides stay
     * at least the wanted ones.
     */
    private static Bitmap decode(File file, byte[] data, int width, int height) {
        // Example: a 1000x800 image wanted at 200x200 takes sample 2 (500, 400 fit), then 4 (250,
        // 200 fit); 8 gives 125 < 200, so it decodes at 250x200.
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            // The bounds-only pass reads outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            decode(file, data, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width
                    && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
        }
        return decode(file, data, options);
    }

    private static Bitmap decode(File file, byte[] data, BitmapFactory.Options options) {
        if (file != null) {
            return BitmapFactory.decodeFile(file.getPath(), options);
        }
        // With no file, data must be non-null.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
