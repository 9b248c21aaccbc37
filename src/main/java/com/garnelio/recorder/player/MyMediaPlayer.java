/*
 * Extends MediaPlayer to play one recording split over several part files as a single track.
 * setDataSource(list) reads the per-part durations, loads part 0 and installs a completion hook
 * that moves on to the next part. The seek bar turns an overall position into a part and an
 * offset. While playing, a poll thread adds the earlier parts' durations to the current position
 * and pushes the result to the seek bar and, through the Handler, to the time label.
 * setCurrentPlaying must come before setDataSource and setSeekBar, since both read the record from
 * it.
 */
package com.garnelio.recorder.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garnelio.common.Log;
import com.garnelio.recorder.RecorderUtil;

import java.io.IOException;
import java.util.ArrayList;

public class MyMediaPlayer extends MediaPlayer {

	/**
	 * Volatile because caller threads write it while the poll thread's loop reads it.
	 */
	private volatile boolean mPolling = false;

	private CurrentPlaying mCurrentPlaying;
	public ArrayList<String> mPaths;
	private TextView mTextView;
	private SeekBar mSeekBar;
	private boolean isPause = false;
	/**
	 * Index into mPaths of the part that is currently loaded.
	 */
	private int mCurrentSeek = 0;

	/**
	 * Per-part lengths, indexed like mPaths.
	 */
	private int mDurations[];
	private MyThread mSeekThread;

	public boolean isPause() {
		return isPause;
	}

	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the player,
	 * not on the poll thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_TIME_CHANGE) {
				mTextView.setText((String) msg.obj + "/");
			}
		};
	};

	public void setCurrentPlaying(CurrentPlaying cp) {
		mCurrentPlaying = cp;
	}

	public CurrentPlaying getCurrentPlaying() {
		return mCurrentPlaying;
	}

	/**
	 * Switches to part seek with a synchronous prepare. Failures are only printed, and
	 * mCurrentSeek then keeps the old index. reset() clears mPolling, which ends the poll thread.
	 */
	private void setCurrentSeek(int seek) {
		try {
			this.reset();
			this.mCurrentPlaying.setCurrentPath(mPaths.get(seek));
			Log.i("path = " + mPaths.get(seek));
			this.setDataSource(mPaths.get(seek));
			this.prepare();
			this.mCurrentSeek = seek;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * extra1 "3000;1500" gives [3000,1500]. Without extra1, the record's whole duration counts as
	 * one part. A piece that is not a number throws NumberFormatException.
	 */
	public void setDataSource(ArrayList<String> paths) {
		mPaths = paths;
		String[] temp = null;
		if (mCurrentPlaying.getRecord().getExtra1() != null) {
			temp = mCurrentPlaying.getRecord().getExtra1().split(";");
		}
		if (temp != null) {
			mDurations = new int[temp.length];
			for (int i = 0; i < temp.length; i++) {
				mDurations[i] = Integer.parseInt(temp[i]);
			}
		} else {
			mDurations = new int[1];
			mDurations[0] = mCurrentPlaying.getRecord().getDuration();
		}
		setCurrentSeek(0);
		// Calls super so the internal hook is registered with the player, while the overridden
		// setter below only stores the caller's listener for this hook to notify.
		super.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				MyMediaPlayer.this.onCompletion();
				// Not the last part: advance and keep playing. Last part, or a next part that can't
				// be opened: notify, then rewind to part 0 for the next start.
				if (mCurrentSeek < mPaths.size() - 1) {
					int next = mCurrentSeek + 1;
					setCurrentSeek(next);
					if (mCurrentSeek == next) {
						start();
						return;
					}
				}
				if (listener != null) {
					listener.onCompletion(MyMediaPlayer.this);
				}
				isPause = false;
				if (mCurrentSeek != 0) {
					setCurrentSeek(0);
				}
			}
		});
	}

	private OnCompletionListener listener;

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		this.listener = listener;
	}

	public void setSeekBar(SeekBar seekBar) {
		// The maximum is the record's total duration, the same scale as the summed positions the
		// poll thread reports.
		seekBar.setMax(mCurrentPlaying.getRecord().getDuration());
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Only drags by the user seek; the poll thread's setProgress calls leave track false.
			boolean track = false;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				track = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				track = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int seek,
					boolean flag) {
				try {
					if (track) {
						int count = 0;
						boolean restart = false;
						// find the part file holding the position and the offset inside it
						for (int i = 0; i < mPaths.size(); i++) {
							count += mDurations[i];
							// With durations [3000,1500] and seek 4000, i=1 matches the range
							// [3000,4500] with offset 4000-4500+1500 = 1000.
							if (seek <= count && seek >= count - mDurations[i]) {
								int temp = seek - count + mDurations[i];
								if (i != mCurrentSeek) {
									// Loading another part resets the player, so playback resumes
									// only if it was playing before the switch.
									restart = isPlaying();
									setCurrentSeek(i);
								}
								count = temp;
								break;
							}
						}
						seekTo(count);
						if (restart) {
							start();
						}
					}
				} catch (IllegalStateException e) {
				}
			}
		});
		mSeekBar = seekBar;
	}

	public SeekBar getSeekBar() {
		return mSeekBar;
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
		if (textView != null) {
			Log.i("CurrentTime is not NULL");
			// Sets the label's starting text before any playback.
			textView.setText("00:00/");
		}
	}

	public TextView getTextView() {
		return mTextView;
	}

	private static final int MSG_TIME_CHANGE = 0;

	/**
	 * Wakes every 100 ms while mPolling is set and skips the update when nothing is playing. A
	 * message is sent only when the formatted time text changes.
	 */
	private class MyThread extends Thread {

		@Override
		public void run() {
			String time = null;
			while (mPolling) {
				try {
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (isPlaying() == false) {
						continue;
					}
					int position = getCurrentPosition();
					// With durations [3000,1500], 200 ms into part 1 gives 3200.
					for (int i = 0; i < mCurrentSeek; i++) {
						position += mDurations[i];
					}
					// mPolling is checked again so the bar and label stop updating once pause,
					// stop or reset has cleared it during this pass.
					if (mSeekBar != null && mPolling == true) {
						mSeekBar.setProgress(position);
					}
					if (mTextView != null && mPolling == true) {
						String temp = RecorderUtil.durationToTime(position);
						if (time == null || !(time.equals(temp))) {
							time = temp;
							Message msg = Message.obtain();
							msg.what = MSG_TIME_CHANGE;
							msg.obj = time;
							handler.sendMessage(msg);
						}
					}
				} catch (IllegalStateException e) {
				}
			}
		}
	}

	@Override
	public void start() throws IllegalStateException {
		super.start();
		// Clearing the flag and joining the old thread first keeps at most one poll thread
		// running; the join can wait for one 100 ms sleep.
		mPolling = false;
		if (mSeekThread != null) {
			try {
				mSeekThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mPolling = true;
		mSeekThread = new MyThread();
		mSeekThread.start();
		isPause = false;
	}

	@Override
	public void pause() throws IllegalStateException {
		// Clearing mPolling ends the poll thread; start creates a new one.
		super.pause();
		mPolling = false;
		isPause = true;
	}

	@Override
	public void stop() throws IllegalStateException {
		super.stop();
		mPolling = false;
	}

	public void setFlag(boolean b) {
		mPolling = b;
	}

	/**
	 * Runs at the end of every part. The bar is reset only after the last part, and the label
	 * shows the record's total duration.
	 */
	public void onCompletion() {
		setFlag(false);
		if (mCurrentSeek == mPaths.size() - 1) {
			if (mSeekBar != null) {
				mSeekBar.setProgress(0);
			}
		}
		if (mTextView != null
				&& (mCurrentPlaying != null)
				&& (mCurrentPlaying.getRecord() != null)) {
			int duration = mCurrentPlaying.getRecord().getDuration();
			String temp = RecorderUtil.durationToTime(duration);
			mTextView.setText(temp + "/");
		}
	}

	@Override
	public void release() {
		super.release();
		mPolling = false;
	}

	@Override
	public void reset() {
		// Clearing mPolling here ends the poll thread whenever setCurrentSeek loads another part.
		super.reset();
		mPolling = false;
	}
}
