/*
 * Fills TextViews with a contact's primary phone number, querying it off the calling thread and
 * caching results by contact id. loadPhone records the latest request per view, then either paints
 * at once from the cache or queues the request for a single worker thread, starting it on first
 * use and waking it afterwards. The worker polls the queue, runs the query and posts the request
 * to mHandler, which stores the number and calls refreshViews on the handler's thread. The queue
 * is shared with the worker under its own lock, while both caches are read and written by the
 * loadPhone caller and the handler.
 */
package com.garnelio.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garnelio.contacts.db.ContactsDao;

import java.util.Hashtable;
import java.util.LinkedList;

public class ContactPhoneLoader {
    private Context mContext;
    private LinkedList<LoadInfo> mLoadInfoList;
    private Hashtable<Long, String> mCache;
    /**
     * Maps each view to the last request made for it, so a late result for an older request still
     * paints the view's current contact.
     */
    private Hashtable<TextView, LoadInfo> mViewCache;
    /**
     * Volatile so the worker loop sees stop() without taking a lock.
     */
    private volatile boolean mStop = false;

    public static final int MESSAGE_SET_NUMBER = 0;

    public ContactPhoneLoader(Context context) {
        mContext = context;
        mLoadInfoList = new LinkedList<LoadInfo>();
        mCache = new Hashtable<Long, String>();
        mViewCache = new Hashtable<TextView, LoadInfo>();
    }

    private Thread mLoadThread = new Thread() {

        @Override
        public void run() {
            while (!mStop) {
                LoadInfo info;
                synchronized (mLoadInfoList) {
                    info = mLoadInfoList.poll();
                }
                if (info != null) {
                    loadPhoneNumberFromDb(info);
                } else {
                    try {
                        // Locks the thread object itself, the same monitor that loadPhone and stop
                        // notify; checking emptiness and mStop while holding it means a notify
                        // sent after the poll above cannot slip in before wait().
                        synchronized (this) {
                            boolean empty;
                            synchronized (mLoadInfoList) {
                                empty = mLoadInfoList.isEmpty();
                            }
                            if (empty && !mStop) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    public void loadPhone(TextView showView, Long id) {
        showView.setText("");
        // views is null here, so refreshViews changes only the text.
        LoadInfo loadInfo = new LoadInfo(id, showView, null);
        // Replaces any earlier request for this view before the cache check, so both the refresh
        // below and any result still queued for an older request resolve to this one.
        mViewCache.put(showView, loadInfo);

        // A cached "" also counts as a hit, so a contact known to have no number is not queried
        // again.
        if (mCache.get(id) != null) {
            refreshViews(loadInfo);
        } else {
            synchronized (mLoadInfoList) {
                mLoadInfoList.addLast(loadInfo);
            }

            // A thread can be started only once, so later requests only wake it.
            if (mLoadThread.getState() == Thread.State.NEW) {
                mLoadThread.start();
            } else {
                synchronized (mLoadThread) {
                    mLoadThread.notify();
                }
            }
        }
    }

    public void loadPhone(TextView showView, Long id, View[] views) {
        showView.setText("");
        // The extra views are made visible when a number is found and gone when it is empty.
        LoadInfo loadInfo = new LoadInfo(id, showView, views);
        mViewCache.put(showView, loadInfo);

        if (mCache.get(id) != null) {
            refreshViews(loadInfo);
        } else {
            synchronized (mLoadInfoList) {
                mLoadInfoList.addLast(loadInfo);
            }

            if (mLoadThread.getState() == Thread.State.NEW) {
                mLoadThread.start();
            } else {
                synchronized (mLoadThread) {
                    mLoadThread.notify();
                }
            }
        }
    }

    public void clear() {
        synchronized (mLoadInfoList) {
            mLoadInfoList.clear();
        }
        // Emptying the number cache makes the next loadPhone for any id query again; mViewCache is
        // kept.
        mCache.clear();
    }

    /**
     * Sets the flag, drops pending requests and wakes a waiting worker so its loop ends; a query
     * already running still posts its result.
     */
    public void stop() {
        mStop = true;
        clear();
        synchronized (mLoadThread) {
            mLoadThread.notify();
        }
    }

    private class LoadInfo {
        private String showNumber;
        private Long contactId;
        private TextView showView;
        private View[] views;

        private LoadInfo(Long id, TextView showView, View[] views) {
            this.contactId = id;
            this.showView = showView;
            this.views = views;
        }
    }

    private void loadPhoneNumberFromDb(LoadInfo loadInfo) {
        if (loadInfo != null) {
            // Ids of zero or below skip the query, leaving showNumber null so the view ends up
            // blank.
            if (loadInfo.contactId > 0) {
                String phoneNumber = ContactsDao.getPlainPrimaryNumber(mContext, loadInfo.contactId);
                loadInfo.showNumber = phoneNumber;
            }
        }

        Message mesage = new Message();
        mesage.what = MESSAGE_SET_NUMBER;
        mesage.obj = loadInfo;
        // Moves the result to mHandler's thread, where the caches and views are changed.
        mHandler.sendMessage(mesage);
    }

    /**
     * The no-argument Handler runs handleMessage on the looper of the thread that constructs this
     * loader.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SET_NUMBER:
                    LoadInfo loadInfo = (LoadInfo) msg.obj;
                    if (loadInfo != null) {
                        // A missing number is stored as "" so later loadPhone calls for this id
                        // hit the cache instead of queuing again.
                        mCache.put(loadInfo.contactId, loadInfo.showNumber == null ? "" : loadInfo.showNumber);
                        refreshViews(loadInfo);
                    }

                    break;
            }
        }

    };

    private void refreshViews(LoadInfo loadInfo) {
        // The view may have been rebound to another contact; use its latest request
        loadInfo = mViewCache.get(loadInfo.showView);

        TextView textView = loadInfo.showView;
        // Example: a view asks for id 5, then is rebound to id 9 before 5's result arrives; the
        // lookup above yields the id 9 request, and if 9 is not cached yet phone is null and the
        // view stays blank until 9's own result comes.
        String phone = mCache.get(loadInfo.contactId);

        if (!TextUtils.isEmpty(phone)) {
            textView.setText(phone);
            showView(loadInfo.views, true);
        } else {
            textView.setText("");
            showView(loadInfo.views, false);
        }
    }

    /**
     * Does nothing when views is null.
     */
    private void showView(View[] views, boolean isShow) {
        if (views != null) {
            for (View showView : views) {
                showView.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        }
    }
}
