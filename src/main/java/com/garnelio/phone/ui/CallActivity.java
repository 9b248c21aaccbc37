/*
 * Runs the in-call screen. It decides which per-state view fills the main container (ringing,
 * early media, calling, ring-back, talking, video or conference) and keeps a side list of the
 * other active lines. Line state changes arrive as Messages on the CallEventListener handler
 * registered with LineStatusBinder. These go to processUpdateCurrentView for the displayed line or
 * to processUpdateOtherView for any other line, and then the line list and proximity handling are
 * refreshed. updateView(state, line) is the central switch: it swaps views, records the shown line
 * in mCurrentLine and StateCache.CURRENT_LINE, and schedules a delayed finish when no line is
 * left. Transfer flows share one mDialogView whose common dismiss listener resets transfer flags
 * and may bring back a line that rang meanwhile.
 */
package com.garnelio.phone.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.PhonePowerManager;
import com.garnelio.SlidingBaseActivity;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.CommonUtils;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.conference.ConferenceManager;
import com.garnelio.phone.conference.entity.ConferenceEntity;
import com.garnelio.phone.conference.entity.MemberEntity;
import com.garnelio.phone.conference.ui.ConferenceView;
import com.garnelio.phone.event.LineStatusBinder;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;
import com.garnelio.phone.manager.PhoneService;
import com.garnelio.phone.manager.StateCache;
import com.garnelio.settings.uicontroller.ColorsController;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is also the item-click listener for the side line list, and the proximity sensor
 * listener when PhonePowerManager reports no proximity support of its own.
 */
public class CallActivity extends SlidingBaseActivity implements AdapterView.OnItemClickListener, SensorEventListener {

	/**
	 * True while the normal and conference lists together hold fewer than
	 * LineStatusBase.MAX_LINE_COUNT lines; when true, LineAdapter appends one extra "add new call"
	 * row.
	 */
	private boolean mAddCallVisible = true;
	private LineAdapter mLineAdapter;
	/**
	 * Non-conference lines shown as rows; updateLineStatusView inserts new ones at index 0 so the
	 * newest appears first. It is changed under synchronized(getClass()) in changeConference and
	 * updateLineStatusView.
	 */
	private volatile List<LineObj> mCurrentActiveLines;
	/**
	 * Conference member lines; if this list holds anything, they are shown together as a single
	 * conference row at position 0.
	 */
	private List<LineObj> mConfrenceActiveLines;
	private ListView mLinesView;
	private LinearLayout mMainView;
	/**
	 * The view currently placed in mMainView. Its getViewType() drives routing in
	 * processUpdateCurrentView and in checkProximityAcquire, and it stays null until updateView or
	 * updateConfernceView places a view.
	 */
	private CallBaseViewInterface mCurrentBasicView;
	private VideoInviteDialog mVideoInviteDialog;
	/**
	 * Line whose view is shown; updateView mirrors it into StateCache.CURRENT_LINE and into the
	 * intent's "line" extra.
	 */
	private LineObj mCurrentLine;
	private PhonePowerManager mPhonePowerManager;
	private AlertDialog mDialogView;
	private SensorManager mSensorManager;
	private View mBlurredView, mDarkView;
	private static final String TAG = "CallActivity";
	/**
	 * Message id posted on mListener 500 ms after no line is left to show; updateView removes it
	 * on entry, so a line event arriving within that window cancels the finish.
	 */
	private static final int DELAY_FINISH_VIEW = 200200;
	public static final String RESUME_ACTION = "com.base.module.phone.ui.CallActivity.resume";
	private CallEventListener mListener = new CallEventListener();
	/**
	 * Taken from the launching intent's "start_empty_conf" extra; when true, onCreate opens a
	 * conference view even before any line is in it.
	 */
	private boolean mStart_empty_conf = false;
	/**
	 * Handled by CallEventListener: it drops the current conference, its view and its seats in
	 * ConferenceManager, then switches to another line.
	 */
	public static final int FINISH_CONFRENCE_VIEW = 200201;
	/* Repeats the new ring toast while the line keeps ringing */
	public static final int NEW_RING_SHOWTOAST = 200202;

	/**
	 * Main-thread handler that drives the repeating ring toast; loadLineIconImageDrawable also
	 * uses it to hand worker-built drawables back to the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW_RING_SHOWTOAST:
				LineObj line = (LineObj) msg.obj;
				showNewRingToast(msg.arg1, line);
				break;
			}
		}
	};

	private void showToast(int resid) {
		Toast.makeText(this, resid, 0).show();
	}

	private void showToast(String resid) {
		Toast.makeText(this, resid, 0).show();
	}

	/**
	 * Toasts the formatted string with the caller name, then reposts itself every 300 ms while
	 * line.isRinging(). The chain ends when the line stops ringing or when NEW_RING_SHOWTOAST is
	 * removed (onStop, onDestroy, a new RingingView, the transfer dismiss listener). Callers that
	 * start a chain remove pending messages first so that two chains do not toast at double the
	 * rate.
	 */
	private void showNewRingToast(int resid, LineObj line) {
		if (line != null && line.isRinging()) {
			showToast(getString(resid, line.getCallerName()));
			Message msg = Message.obtain(mHandler, NEW_RING_SHOWTOAST, line);
			msg.arg1 = resid;
			mHandler.sendMessageDelayed(msg, 300);
		}
	}

	/**
	 * The window flags let the call screen show over the keyguard, turn the screen on and keep it
	 * on for the life of the activity. The listener is registered before any view is chosen so
	 * that updateView can post delayed finishes through it.
	 */
	@Override
	protected void onCreate(Bundle bd) {
		Log.i(TAG, "onCreate " + this);
		super.onCreate(bd);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LineStatusBinder.instance().addEventHandler(mListener);
		setLeftPanel(R.layout.calllinesview);
		setContentView(R.layout.callmain);
		mMainView = (LinearLayout) findViewById(R.id.mainview);
		mBlurredView = findViewById(R.id.blurred_bg);
		mDarkView = findViewById(R.id.viewdark);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mPhonePowerManager = PhonePowerManager.instance(getApplicationContext());
		mStart_empty_conf = getIntent().getBooleanExtra("start_empty_conf", false);
		// Empty-conference start: the conference view is built first, and the side list is then
		// filled around whatever line is active.
		if (mStart_empty_conf) {
			updateConfernceView();
			LineObj line = LineStatusBase.instance().getActiveLine();
			initLinesView(line);
		} else {
			LineStatusBinder.instance().postMessage();
			// The "state" extra is read only when the line id is in 0..5. Any other id leaves
			// state at -1, so updateView falls back to the line's live state; for example line=9
			// ignores a passed state of 4.
			int lineID = getIntent().getIntExtra("line", -1);
			int state = -1;
			if (lineID > -1 && lineID < 6) {
				state = getIntent().getIntExtra("state", -1);
			}
			// With no line in the intent, the line last recorded as current is shown again.
			if (lineID == -1 && StateCache.CURRENT_LINE != null) {
				lineID = StateCache.CURRENT_LINE.getLineId();
				Log.i(TAG, "lineID:" + lineID);
			}
			LineObj line = LineStatusBase.instance().getLineObj(lineID);
			// A missing or inactive requested line is replaced by the active line; if that is null
			// too, updateView schedules the delayed finish.
			if (line == null || !line.isActive()) {
				line = LineStatusBase.instance().getActiveLine();
			}
			updateView(state, line);
			initLinesView(line);
			// Removes the launch extras from the intent, so later reads of it do not see the
			// launch values.
			clearExtra();
		}
	}

	@Override
	public void onOrientationChange(int requestedOrientation) {
		super.onOrientationChange(requestedOrientation);
		if (mCurrentBasicView != null) {
			mCurrentBasicView.onOrientationChange(requestedOrientation);
		}
	}

	/**
	 * Removes only the three extras this activity reads on launch; other extras stay on the
	 * intent.
	 */
	private void clearExtra() {
		getIntent().removeExtra("start_empty_conf");
		getIntent().removeExtra("state");
		getIntent().removeExtra("line");
	}

	/**
	 * Does nothing while a conference view is already shown. Otherwise it creates a conference
	 * entity named with new_conf when none exists, builds and registers a fresh ConferenceView in
	 * ConferenceManager, shows it, and makes the conference's member line current.
	 */
	private void updateConfernceView() {
		if (mCurrentBasicView == null
				|| (mCurrentBasicView.getViewType() != CallBaseViewInterface.ViewType.CONFERENCE_VIEW)) {
			if (ConferenceManager.instance().getCurrentConference() == null) {
				ConferenceEntity entity = new ConferenceEntity();
				entity.setConferenceName(getResources().getString(R.string.new_conf));
				ConferenceManager.instance().setCurrentConference(entity);
			}
			ConferenceView conferenceView = new ConferenceView(this, mListener);
			mCurrentBasicView = conferenceView;
			ConferenceManager.instance().setConferenceView(conferenceView);
			setMainView(conferenceView);
			if (ConferenceManager.instance().getCurrentConference() != null) {
				mCurrentLine = ConferenceManager.instance().getMemberLine();
				StateCache.CURRENT_LINE = mCurrentLine;
			}
		}
	}
	/**
	 * Set by finish() so that onDestroy does not repeat the conference cleanup that finish already
	 * did.
	 */
	private boolean mResetConferenceViewFinish = false;

	/**
	 * The current view may consume Back. Otherwise, on API 23 and later, when PhoneService is
	 * ready, wants to add its floating call line and overlay permission is missing, the permission
	 * is requested with code 100101; onActivityResult calls onBackPressed again once it is
	 * granted.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		if (mCurrentBasicView != null && mCurrentBasicView.onBackPressed()) {
			Log.i(TAG + " onBackPressed in conferenceview1");
		} else {
			Log.i(TAG + " onBackPressed in conferenceview");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (PhoneService.isReady() == true && !Settings.canDrawOverlays(this)
						&& PhoneService.instance().isNeedAddCallLineToWindow()) {
					showOverlayDialog(100101);
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * setIntent makes later getIntent calls read the new extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent " + this);
		super.onNewIntent(intent);
		CommonUtils.updateLanguage(this);
		setIntent(intent);
		boolean start_empty_conf = getIntent().getBooleanExtra("start_empty_conf", false);
		if (start_empty_conf) {
			updateConfernceView();
			initLinesView(mCurrentLine);
		} else {
			int lineID = getIntent().getIntExtra("line", -1);
			if (lineID != -1) {
				Log.i("onNewIntent lineId:" + lineID);
				LineObj line = LineStatusBase.instance().getLineObj(lineID);
				int state = getIntent().getIntExtra("state", -1);
				// While a transfer dialog is showing, a ringing line does not replace the view.
				// Its state goes through mListener.handleMessage as a synthesized Message
				// (what=state, arg1=message type, arg2=line id), and the line is kept in
				// mCurrentRingingLine for the dialog's dismiss listener.
				if (line.isRinging() && mDialogView != null && mDialogView.isShowing()) {
					Message message = Message.obtain();
					message.what = state;
					message.arg1 = line.getMessageType();
					message.arg2 = lineID;
					mListener.handleMessage(message);
					mCurrentRingingLine = line;

				} else {
					// Otherwise the requested line is shown and its row is added or updated.
					updateView(state, line);
					updateLineStatusView(line);
				}
			}
		}
		clearExtra();
	}

	/**
	 * The view is detached from any previous parent first, because a View can have only one parent
	 * and addView would throw. This matters because ConferenceManager keeps one ConferenceView
	 * that is placed again and again. Proximity is re-evaluated because its rules depend on the
	 * view type.
	 */
	private void setMainView(View view) {
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		if (viewGroup != null) {
			viewGroup.removeView(view);
		}
		mMainView.removeAllViews();
		mMainView.addView(view);
		checkProximityAcquire();
	}

	private void initLinesView(LineObj line) {
		mCurrentActiveLines = new ArrayList<LineObj>();
		mConfrenceActiveLines = new ArrayList<LineObj>();
		mLineAdapter = new LineAdapter(this);
		mLinesView = (ListView) findViewById(R.id.linesview);
		mLinesView.setOnItemClickListener(this);
		mLinesView.setAdapter(mLineAdapter);
		if (line != null) {
			for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
				if (i != line.getLineId()) {
					LineObj obj = LineStatusBase.instance().getLineObj(i);
					Log.i(TAG, "line-:state:" + line.getState());
					if (obj.getState() != 0 && obj.getState() != 7) {
						if (obj.isInConference()) {
							mConfrenceActiveLines.add(obj);
							Log.i(TAG, "line-:InConference");
						} else {
							mCurrentActiveLines.add(obj);
							Log.i(TAG, "line-:not InConference");
						}
					}
				}
			}
			updateLineStatusView(line);
		}
	}

	/**
	 * The dialog has only a settings button and cannot be cancelled, so the user can leave it only
	 * by going to settings. The code is reused as the request code that onActivityResult matches.
	 */
	private void showOverlayDialog(final int code) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.prompt)
				.setMessage(getString(R.string.promt_overlay_permission))
				.setPositiveButton(R.string.to_setting, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestOverlayPermission(code);
					}
				}).create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Opens the system overlay-permission screen for this package, and the result comes back under
	 * the given code.
	 */
	private void requestOverlayPermission(int code) {
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, code);
	}

	/**
	 * The row tag chooses the action. A null tag is the add-call row, which goes home via
	 * CallView.onHome after the overlay check (code 100100). The string "in_confrence" is the
	 * conference row. An Integer tag is a line id. Utils.isFastDoubleClick filters rapid repeat
	 * taps.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!Utils.isFastDoubleClick()) {
			Object tag = view.getTag();
			if (tag == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(this)) {
						showOverlayDialog(100100);
					} else {
						CallView.onHome(this);
					}
				} else {
					CallView.onHome(this);
				}
			} else if ("in_confrence".equals(tag.toString())) {
				// The conference view registered in ConferenceManager is reused if present, so its
				// state survives switching between rows.
				if (mCurrentBasicView == null
						|| (mCurrentBasicView.getViewType() != CallBaseViewInterface.ViewType.CONFERENCE_VIEW)) {
					ConferenceView conferenceView = ConferenceManager.instance().getConferenceView();
					if (conferenceView != null) {
						setMainView(conferenceView);
						mCurrentBasicView = conferenceView;
					} else {
						ConferenceView newConferenceView = new ConferenceView(this, mListener);
						mCurrentBasicView = newConferenceView;
						ConferenceManager.instance().setConferenceView(newConferenceView);
						setMainView(newConferenceView);
					}
				}
				mCurrentLine = ConferenceManager.instance().getMemberLine();
				StateCache.CURRENT_LINE = mCurrentLine;
				mLineAdapter.notifyDataSetChanged();
			} else {
				// Line rows switch only when the tapped line differs from the current one; tapping
				// the shown line does nothing.
				Integer lineId = (Integer) view.getTag();
				if (lineId != null && (mCurrentLine == null || lineId.intValue() != mCurrentLine.getLineId())) {
					LineObj line = LineStatusBase.instance().getLineObj(lineId);
					updateView(line);
					mLineAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Moves lines that are in a conference with mState 3 from the normal list to the conference
	 * list. The i-- makes up for remove() shifting later items left, so none is skipped. Example:
	 * with [A, B] both qualifying, A is removed at i=0, i drops to -1 and then returns to 0, and
	 * B, now at index 0, is checked.
	 */
	public void changeConference() {
		synchronized (getClass()) {
			for (int i = 0; i < mCurrentActiveLines.size(); i++) {
				LineObj line = mCurrentActiveLines.get(i);
				if (line.isInConference() && line.mState == 3) {
					mCurrentActiveLines.remove(line);
					mConfrenceActiveLines.add(line);
					i--;
				}
			}
			// Add-call row visibility is recomputed from the combined list sizes, the same rule
			// used in updateLineStatusView.
			if (mCurrentActiveLines.size() + mConfrenceActiveLines.size() < LineStatusBase.MAX_LINE_COUNT) {
				mAddCallVisible = true;
			} else {
				mAddCallVisible = false;
			}
			// Then the conference view is shown, reusing the one registered in ConferenceManager
			// when it exists, and its member line becomes current.
			if (mCurrentBasicView == null
					|| (mCurrentBasicView.getViewType() != CallBaseViewInterface.ViewType.CONFERENCE_VIEW)) {
				ConferenceView conferenceView = ConferenceManager.instance().getConferenceView();
				if (conferenceView != null) {
					setMainView(conferenceView);
					mCurrentBasicView = conferenceView;
				} else {
					ConferenceView newConferenceView = new ConferenceView(this, mListener);
					mCurrentBasicView = newConferenceView;
					ConferenceManager.instance().setConferenceView(newConferenceView);
					setMainView(newConferenceView);
				}
			}
			mCurrentLine = ConferenceManager.instance().getMemberLine();
			StateCache.CURRENT_LINE = mCurrentLine;
			mLineAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps both lists in step with one line. A normal-list line that joined a conference moves to
	 * the conference list. States 0 and 7 drop a line from whichever list holds it. A line in
	 * neither list is added in any other state. A conference-list line is removed only on 0 or 7.
	 * A null line changes nothing.
	 */
	public void updateLineStatusView(LineObj lineObj) {
		if (lineObj != null) {
			synchronized (getClass()) {
				if (mCurrentActiveLines.contains(lineObj)) {
					if (lineObj.isInConference()) {
						mCurrentActiveLines.remove(lineObj);
						mConfrenceActiveLines.add(lineObj);
					} else {
						switch (lineObj.getState()) {
						case 0:
						case 7:
							mCurrentActiveLines.remove(lineObj);
							break;
						default:
							break;
						}
					}
				} else if (mConfrenceActiveLines.contains(lineObj)) {
					switch (lineObj.getState()) {
					case 0:
					case 7:
						mConfrenceActiveLines.remove(lineObj);
						break;
					default:
						break;
					}
				} else {
					switch (lineObj.getState()) {
					case 0:
					case 7:
						break;
					default:
						if (lineObj.isInConference()) {
							mConfrenceActiveLines.add(lineObj);
						} else {
							mCurrentActiveLines.add(0, lineObj);
						}
						break;
					}

				}
				// The row count afterwards decides whether the add-call row appears: it shows only
				// while the listed lines number fewer than MAX_LINE_COUNT.
				if (mCurrentActiveLines.size() + mConfrenceActiveLines.size() < LineStatusBase.MAX_LINE_COUNT) {
					mAddCallVisible = true;
				} else {
					mAddCallVisible = false;
				}
				mLineAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Row order: if any conference line exists, position 0 is the conference row; the normal lines
	 * follow, and the add-call row comes last when mAddCallVisible is set.
	 */
	private class LineAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public LineAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Example: two normal lines, a conference present and add-call visible give 2+1+1 = 4
			// rows: conference at 0, lines at 1 and 2, add-call at 3.
			return (mAddCallVisible ? (mCurrentActiveLines.size() + 1) : mCurrentActiveLines.size())
					+ (isAnyLineInConfrence() ? 1 : 0);
		}

		@Override
		public LineObj getItem(int position) {
			if (isAnyLineInConfrence()) {
				if (position > 0 && position - 1 < mCurrentActiveLines.size()) {
					return mCurrentActiveLines.get(position - 1);
				}
			} else {
				if (position < mCurrentActiveLines.size()) {
					return mCurrentActiveLines.get(position);
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = mLayoutInflater.inflate(R.layout.calllineitem, null);

			}
			ImageView lineIconView = (ImageView) view.findViewById(R.id.lineicon);
			recycleDrawble(lineIconView.getDrawable());
			int defaultColor = ColorsController.getDefaultColor(mContext);
			TextView callerView = (TextView) view.findViewById(R.id.linecaller);
			callerView.setTextColor(ColorDrawableUtils.getSelectedColorStateList(mContext, defaultColor, Color.WHITE));
			if (isAnyLineInConfrence() && position == 0) {
				// The conference row shows the holding icon if any conference line is in state 5,
				// and the talking icon otherwise; it is selected while the conference view is
				// shown.
				if (isConfrenceHold()) {
					loadLineIconImageDrawable(lineIconView, R.drawable.audio_call_line_holding, defaultColor);
				} else {
					loadLineIconImageDrawable(lineIconView, R.drawable.audio_call_line_talking, defaultColor);
				}
				callerView.setText(R.string.conference);
				view.setTag("in_confrence");
				if (mCurrentBasicView != null
						&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.CONFERENCE_VIEW) {
					callerView.setSelected(true);
					lineIconView.setSelected(true);
				} else {
					callerView.setSelected(false);
					lineIconView.setSelected(false);
				}
			} else {
				LineObj lineObj = getItem(position);
				if (lineObj != null) {
					callerView.setText(lineObj.getCallerName());
					// States 2 and 14 get the ringing icon. States 3, 8 and 12 get the calling
					// icon, except a line that failed while ringing (ringing icon) and state 8
					// reached from state 4 or 5 (talking icon). State 4 gets talking and state 5
					// holding. Other states load no new icon.
					switch (lineObj.getState()) {
					case 2:
					case 14:
						if (!lineObj.isInConference()) {
							loadLineIconImageDrawable(lineIconView, R.drawable.audio_call_line_ringing, defaultColor);
						}
						break;
					case 3:
					case 8:
					case 12:
						if (!lineObj.isInConference()) {
							if (lineObj.isFialInRinging()) {
								loadLineIconImageDrawable(lineIconView, R.drawable.audio_call_line_ringing,
										defaultColor);
								break;
							}
							// a failed call that came from talking or holding keeps the talking icon
							if ((lineObj.getPreState() == 4 || lineObj.getPreState() == 5)
									&& lineObj.getState() == 8) {
								loadLineIconImageDrawable(lineIconView, R.drawable.audio_call_line_talking,
										defaultColor);
							} else {
								loadLineIconImageDrawable(lineIconView, R.drawable.audio_call_line_calling,
										defaultColor);
							}
						}
						break;
					case 4:
						if (!lineObj.isInConference()) {
							loadLineIconImageDrawable(lineIconView, R.drawable.audio_call_line_talking, defaultColor);
						}
						break;
					case 5:
						if (!lineObj.isInConference()) {
							loadLineIconImageDrawable(lineIconView, R.drawable.audio_call_line_holding, defaultColor);
						}
						break;
					}
					// A line row is highlighted only when it is the current line, is not in a
					// conference, and the conference view is not shown.
					if (mCurrentLine != null && mCurrentLine.getLineId() == lineObj.getLineId()
							&& !lineObj.isInConference()
							&& mCurrentBasicView.getViewType() != CallBaseViewInterface.ViewType.CONFERENCE_VIEW) {
						callerView.setSelected(true);
						lineIconView.setSelected(true);
					} else {
						callerView.setSelected(false);
						lineIconView.setSelected(false);
					}
					view.setTag(lineObj.getLineId());
				} else {
					// The add-call row uses its own pressed-state text colour and an
					// alpha-changing icon, and its null tag tells onItemClick to go home.
					callerView.setText(R.string.addnewcall);
					callerView.setTextColor(ColorDrawableUtils.getPressededColorStateListAlpha(CallActivity.this,
							Color.WHITE));
					loadLineIconImageDrawable(lineIconView, R.drawable.audio_call_line_add_call, defaultColor, true);
					callerView.setSelected(false);
					lineIconView.setSelected(false);
					view.setTag(null);
				}
			}
			return view;
		}

	}

	/**
	 * Only the bitmap inside a BitmapDrawable is recycled; any other Drawable type is left
	 * untouched.
	 */
	private void recycleDrawble(Drawable drawable) {
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * changeAlpha selects a pressed-state drawable with changed alpha, used for the add-call row;
	 * otherwise the drawable has a selected state tinted with defaultColor.
	 */
	private Drawable loadDrawable(int resid, int defaultColor, boolean changeAlpha) {
		return changeAlpha ? ColorDrawableUtils.getPressedStateListDrawableChangeAlpha(this, resid)
				: ColorDrawableUtils.getSelectedStateListDrawable(this, resid, resid, defaultColor);
	}

	private void loadLineIconImageDrawable(final ImageView lineIconView, final int resid, final int defaultColor) {
		loadLineIconImageDrawable(lineIconView, resid, defaultColor, false);
	}

	/**
	 * The drawable is built on a ThreadManager worker and then posted to mHandler, because
	 * setImageDrawable must run on the UI thread.
	 */
	private void loadLineIconImageDrawable(final ImageView lineIconView, final int resid, final int defaultColor,
			final boolean changeAlpha) {
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable lineIconViewDrawable = loadDrawable(resid, defaultColor, changeAlpha);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						lineIconView.setImageDrawable(lineIconViewDrawable);
					}
				});
			}
		}, true);
	}

	private boolean isAnyLineInConfrence() {
		return mConfrenceActiveLines.size() > 0;
	}

	/**
	 * Scans every line slot rather than mConfrenceActiveLines, and returns true as soon as any
	 * line in a conference is in state 5.
	 */
	private boolean isConfrenceHold() {
		boolean confrenceHold = false;
		for (int i = 0; i < LineStatusBase.MAX_LINE_COUNT; i++) {
			LineObj lineObj = LineStatusBase.instance().getLineObj(i);
			if (lineObj.isInConference() && lineObj.getState() == 5) {
				confrenceHold = true;
				break;
			}
		}
		return confrenceHold;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart " + this);
	}

	/**
	 * ACTION_CLOSE_SYSTEM_DIALOGS asks the system to close open system dialogs, such as the
	 * notification shade, that would cover the call screen.
	 */
	private void showScreenOnTop() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(intent);
	}

	/**
	 * An incoming line that rang while another view or the transfer dialog was showing. onResume,
	 * the dismiss listeners and processUpdateOtherView use it to switch to that line or to keep
	 * toasting about it.
	 */
	private LineObj mCurrentRingingLine;

	/**
	 * Events still arrive while paused, so processUpdateOtherView can set mCurrentRingingLine in
	 * the background. Here such a line, if still in state 2 and no conference is being started, is
	 * toasted over a showing transfer dialog; otherwise it is shown, unless the ringing alert
	 * dialog is already up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume " + this);
		PhoneAudioManager.instance().requestAudioFocus(null);
		if (mCurrentBasicView != null) {
			mCurrentBasicView.onResume();
		}
		showScreenOnTop();
		if (mCurrentRingingLine != null && mCurrentRingingLine.getState() == 2 &&
				!StateCache.START_CONFERENCE) {
			if (mDialogView != null &&
					mDialogView.isShowing()) {
				showNewRingToast(R.string.new_ring, mCurrentRingingLine);
			} else if (mRingingAlertDialog == null || !mRingingAlertDialog.isShowing()) {
				updateView(mCurrentRingingLine);
				updateLineStatusView(mCurrentRingingLine);
				mHandler.removeMessages(NEW_RING_SHOWTOAST);
			}
		} else if (mDialogView != null && mDialogView.isShowing()) {
			LineObj line = LineStatusBase.instance().getOtherRingingLine(mCurrentLine);
			if (line != null) {
				showNewRingToast(R.string.new_ring, line);
			}
		}
		// A ring toasted over the transfer dialog stays for the dialog's dismiss listener.
		if (mDialogView == null || !mDialogView.isShowing()
				|| mCurrentRingingLine == null || mCurrentRingingLine.getState() != 2) {
			mCurrentRingingLine = null;
		}
		// ISCALLSHOW stays true between onResume and onPause. The floating call line is removed
		// while this screen is visible, and onDestroy adds it back.
		StateCache.ISCALLSHOW = true;
		if (PhoneService.isReady()) {
			PhoneService.instance().removeCallLineFromWindow();
		}
		checkProximityAcquire();
		sendBroadcast(new Intent(RESUME_ACTION));
		BaseCallView.freshBluetoothView(this);
		setOrientationEnable();
	}

	/**
	 * Proximity is taken when it is not held and the view is neither ringing, video nor a
	 * conference with no lines. It is released when it is held and the view is one of those. flag
	 * means the conference view is shown. With no view, nothing changes. When the power manager
	 * lacks proximity support, this activity registers for the sensor itself and dims the screen
	 * through mDarkView.
	 */
	private void checkProximityAcquire() {
		boolean flag = false;
		if (mCurrentBasicView != null) {
			flag = mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.CONFERENCE_VIEW;
		}
		if (!mPhonePowerManager.isCurrentProximityAcquire()
				&& mCurrentBasicView != null
				&& mCurrentBasicView.getViewType() != CallBaseViewInterface.ViewType.RINGING_VIEW
				&& mCurrentBasicView.getViewType() != CallBaseViewInterface.ViewType.VIDEO_VIEW
				&& !(flag && ConferenceManager.instance().isNoLine())) {
			mPhonePowerManager.updateProximityAcquire();
			if (!mPhonePowerManager.isProximitySuport()) {
				mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
						SensorManager.SENSOR_DELAY_UI);
			}
		} else if (mPhonePowerManager.isCurrentProximityAcquire()
				&& mCurrentBasicView != null
				&& (mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.RINGING_VIEW
						|| mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.VIDEO_VIEW
						|| (flag && ConferenceManager.instance().isNoLine()))) {
			mPhonePowerManager.updateProximityRelaesed();
			if (!mPhonePowerManager.isProximitySuport()) {
				mSensorManager.unregisterListener(this);
			}
		}
	}

	/**
	 * Releases proximity regardless of the view type; used when leaving the screen, in
	 * onUserLeaveHint and onDestroy.
	 */
	private void updateProximityRelaesed() {
		if (mPhonePowerManager.isCurrentProximityAcquire()) {
			mPhonePowerManager.updateProximityRelaesed();
			if (!mPhonePowerManager.isProximitySuport()) {
				mSensorManager.unregisterListener(this);
			}
		}
	}

	/**
	 * Clears the remembered ring, so only rings that arrive while paused are acted on by the next
	 * onResume.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		Log.i(TAG, "onPause " + this);
		mCurrentRingingLine = null;
		if (mCurrentBasicView != null) {
			mCurrentBasicView.onPause();
		}
		StateCache.ISCALLSHOW = false;
		setOrientationDisable();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		updateProximityRelaesed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop " + this);
		// Stops the ring toast chain so it does not keep toasting while the screen is hidden.
		mHandler.removeMessages(NEW_RING_SHOWTOAST);
	}

	/**
	 * Unregisters the listener first, so no state events reach a finishing activity. The
	 * ConferenceView is detached from ConferenceManager, and when no conference line remains the
	 * conference and its used seats are dropped too.
	 */
	@SuppressLint("NewApi")
	@Override
	public void finish() {
		LineStatusBinder.instance().removeEventHandler(mListener);
		Log.i(TAG, "finish " + this);
		ConferenceManager.instance().setConferenceView(null);
		if (ConferenceManager.instance().isNoLine()) {
			ConferenceManager.instance().setCurrentConference(null);
			ConferenceManager.instance().clearUsedSeat();
		}
		mResetConferenceViewFinish = true;
		super.finish();
	}

	/**
	 * Releases proximity and, if the second attended-transfer step is still open, sends event 34
	 * as that dialog's split button does. Dialogs are dismissed, and the floating call line is
	 * re-added where overlays are allowed. mListener is nulled, so any later delayFinishView
	 * finishes directly.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy " + this);
		updateProximityRelaesed();
		if (mIsOnNextTransferStep) {
			PhoneEventHandler.handleEvent(34);
		}
		removeDialogView();
		if (mRingingAlertDialog != null && mRingingAlertDialog.isShowing()) {
			mRingingAlertDialog.dismiss();
			mRingingAlertDialog = null;
		}
		if (PhoneService.isReady()) {
			Log.i(TAG + " onBackPressed in conferenceview");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.canDrawOverlays(this)) {
					PhoneService.instance().addCallLineToWindow();
				}
			} else {
				PhoneService.instance().addCallLineToWindow();
			}
		}
		LineStatusBinder.instance().removeEventHandler(mListener);
		mListener = null;
		// The conference cleanup runs here only when the activity was destroyed without going
		// through finish().
		if (!mResetConferenceViewFinish) {
			ConferenceManager.instance().setConferenceView(null);
			if (ConferenceManager.instance().isNoLine()) {
				ConferenceManager.instance().setCurrentConference(null);
				ConferenceManager.instance().clearUsedSeat();
			}
		}
		mMainView.removeAllViews();
		mHandler.removeMessages(NEW_RING_SHOWTOAST);
		super.onDestroy();
	}

	/**
	 * The 500 ms delay gives a following state event the chance to cancel the finish through
	 * updateView. With no listener the activity finishes at once, unless it is already finishing.
	 */
	private void delayFinishView() {
		if (mListener != null) {
			mListener.sendEmptyMessageDelayed(DELAY_FINISH_VIEW, 500);
		} else {
			Log.i(TAG, "delayFinishView mListener null");
			if (!isFinishing()) {
				finish();
			}
		}
	}

	public void autoSwithToOtherLine() {
		autoSwithToOtherLine(true);
	}

	/**
	 * Chooses the next line: a pending transfer line first, then any ringing line, then another
	 * active line other than the current one (-1 when there is none). No line at all leads to the
	 * delayed finish. processRingingView passes false because it has already dismissed or
	 * refreshed the ringing alert dialog.
	 */
	public void autoSwithToOtherLine(boolean dimissRingingDialog) {
		if (dimissRingingDialog && mRingingAlertDialog != null
				&& mRingingAlertDialog.isShowing()) {
			mRingingAlertDialog.dismiss();
			mRingingAlertDialog = null;
		}
		LineObj lineRing = LineStatusBase.instance().getRingingLine();
		// A remembered ring that has stopped ringing is replaced by whichever line is ringing now,
		// possibly null.
		if (mCurrentRingingLine != null && !mCurrentRingingLine.isRinging()) {
			mCurrentRingingLine = lineRing;
		}

		LineObj line = null;
		if (mTransferLine != null) {
			line = mTransferLine;
		} else {
			line = lineRing;
		}
		if (line == null) {
			if (mCurrentLine == null) {
				line = LineStatusBase.instance().getOtherActiveLine(-1);
			} else {
				line = LineStatusBase.instance().getOtherActiveLine(mCurrentLine.getLineId());
			}
		} else {
			Log.i(TAG, "line id:" + line.getLineId() + " state:" + line.getState());
		}
		Log.i(TAG, "line null:" + (line == null));
		updateView(line);
	}

	/**
	 * Uses the line's live state, and a null line schedules the delayed finish.
	 */
	private void updateView(LineObj line) {
		if (line == null) {
			delayFinishView();
		} else {
			updateView(line.getState(), line);
		}
	}

	/**
	 * Cancels any pending delayed finish first. A state of -1 means use the live state. A
	 * requested state 2 for a line that no longer rings also falls back to the live state.
	 * Example: the intent says 2, the line is now 8 with previous state 2, so it is marked failed
	 * in ringing and handled as case 2.
	 */
	private void updateView(int state, LineObj line) {
		if (mListener != null) {
			mListener.removeMessages(DELAY_FINISH_VIEW);
		}
		if (line == null) {
			delayFinishView();
		} else {
			if (state == -1) {
				state = line.getState();
			}
			if (state == 2 && line.getState() != 2) {
				state = line.getState();
				if (state == 8 && line.getPreState() == 2) {
					line.setFailInRinging(true);
				}
			}
			// a line that failed while ringing keeps showing the ringing view
			switch (line.isFialInRinging() ? 2 : state) {
			case 0:
			case 7:
				// An ended state finishes only if the line is no longer active; otherwise the
				// current view is kept.
				if (!line.isActive()) {
					delayFinishView();
				}
				break;
			// Conference members go to the shared conference view. Otherwise checkNewConfrenceLine
			// may take the line into the conference. If not, an existing calling view for the same
			// line, or when no line is current, receives the state; else a new CallingView is
			// built.
			case 3:
			case 8:
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				if (line.isInConference()) {
					ConferenceView conferenceView = ConferenceManager.instance().getConferenceView();
					if (conferenceView == null) {
						conferenceView = new ConferenceView(this, mListener);
						mCurrentBasicView = conferenceView;
						ConferenceManager.instance().setConferenceView(conferenceView);
						setMainView(conferenceView);
					} else {
						mCurrentBasicView = conferenceView;
						setMainView(conferenceView);
					}
				} else {
					if (!checkNewConfrenceLine(line)) {
						if (mCurrentBasicView != null
								&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.CALLING_VIEW
								&& (mCurrentLine == null || mCurrentLine.getLineId() == line.getLineId())) {
							mCurrentBasicView.handleMessage(line.getState(), line.getMessageType(), line);
						} else {
							CallingView callingView = new CallingView(this, line);
							mCurrentBasicView = callingView;
							setMainView(callingView);
						}
					}
				}
				break;
			// A non-conference line in state 4 or 5 gets a fresh NewVideoView when isVideo() is
			// true, and a fresh TalkingView otherwise.
			case 4:
			case 5:
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				if (line.isInConference()) {
					ConferenceView conferenceView = ConferenceManager.instance().getConferenceView();
					if (conferenceView == null) {
						conferenceView = new ConferenceView(this, mListener);
						mCurrentBasicView = conferenceView;
						ConferenceManager.instance().setConferenceView(conferenceView);
						setMainView(conferenceView);
					} else {
						mCurrentBasicView = conferenceView;
						setMainView(conferenceView);
					}
				} else {
					if (line.isVideo()) {
						NewVideoView videoView = new NewVideoView(this, line);
						mCurrentBasicView = videoView;
						setMainView(videoView);
					} else {
						TalkingView talkingView = new TalkingView(this, line);
						mCurrentBasicView = talkingView;
						setMainView(talkingView);
					}
				}
				break;
			// A ringing view is reused and given the state, but an EarlyMediaView is excluded even
			// if it reports RINGING_VIEW, and is replaced. A new RingingView switches volume keys
			// to the ring stream and stops the toast chain.
			case 2:
				if (mCurrentBasicView != null
						&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.RINGING_VIEW
						&& !(mCurrentBasicView instanceof EarlyMediaView)) {
					mCurrentBasicView.handleMessage(line.getState(), line.getMessageType(), line);
				} else {
					setVolumeControlStream(AudioManager.STREAM_RING);
					RingingView ringingView = new RingingView(this, line);
					mCurrentBasicView = ringingView;
					mHandler.removeMessages(NEW_RING_SHOWTOAST);
					setMainView(ringingView);
				}
				break;
			case 14:
				EarlyMediaView earlyMediaView = new EarlyMediaView(this, line);
				mCurrentBasicView = earlyMediaView;
				setMainView(earlyMediaView);
				break;
			// Same shape as states 3 and 8, but it reuses a ring-back view; a new one is the video
			// variant when isVideoBefore() is true and the audio variant otherwise.
			case 12:
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				if (line.isInConference()) {
					ConferenceView conferenceView = ConferenceManager.instance().getConferenceView();
					if (conferenceView == null) {
						conferenceView = new ConferenceView(this, mListener);
						mCurrentBasicView = conferenceView;
						ConferenceManager.instance().setConferenceView(conferenceView);
						setMainView(conferenceView);
					} else {
						mCurrentBasicView = conferenceView;
						setMainView(conferenceView);
					}
				} else {
					if (!checkNewConfrenceLine(line)) {
						if (mCurrentBasicView != null
								&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.RINGBACK_VIEW
								&& (mCurrentLine == null || mCurrentLine.getLineId() == line.getLineId())) {
							mCurrentBasicView.handleMessage(line.getState(), line.getMessageType(), line);
						} else {
							CallBaseViewInterface view = null;
							if (line.isVideoBefore()) {
								view = new NewRingBackVideoView(this, line);
							} else {
								view = new NewRingBackAudioView(this, line);
							}
							mCurrentBasicView = view;
							setMainView((View) view);
						}
					}
				}
				break;
			}
			// The line becomes current even for states the switch leaves alone, and its id is
			// written back into the intent's "line" extra.
			mCurrentLine = line;
			Log.i(TAG, "update view currentline :" + mCurrentLine.getLineId());
			StateCache.CURRENT_LINE = mCurrentLine;
			getIntent().putExtra("line", mCurrentLine.getLineId());
			// A line still flagged mIsBinderTransfer with no dialog showing gets the transferring
			// dialog again and becomes the transfer line.
			if (mCurrentLine.mIsBinderTransfer && (mDialogView == null || !mDialogView.isShowing())) {
				StateCache.mDotransfer = true;
				mTransferLine = mCurrentLine;
				createBinderDialog();
			}
		}
	}

	/**
	 * Returns true only when the line is taken into the conference. That needs popSeat to give a
	 * seat above -1 and isConferenceMember to accept the line. The line is then added, flagged and
	 * given the seat, and passed to the registered conference view, to the current view if it is a
	 * conference view, or to a new ConferenceView.
	 */
	private boolean checkNewConfrenceLine(LineObj line) {
		boolean result = true;
		int seat = ConferenceManager.instance().popSeat(new MemberEntity(line));
		Log.i(TAG, "check if conferenceMember seat:" + seat + "  number:" + line.getCallerNumber());
		if (seat > -1) {
			if (ConferenceManager.instance().isConferenceMember(line)) {
				ConferenceManager.instance().addMemberLine(line);
				line.setInConference(true);
				line.setConferenceSeatID(seat);
				ConferenceView conferenceView = ConferenceManager.instance().getConferenceView();
				if ((mCurrentBasicView != null
						&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.CONFERENCE_VIEW)
						|| conferenceView != null) {
					if (conferenceView == null) {
						// With no registered conference view but a conference-type current view,
						// that current view handles the new member.
						mCurrentBasicView.handleMessage(line.getState(), line.getMessageType(), line);
					} else {
						conferenceView.handleMessage(line.getState(), line.getMessageType(), line);
						if (mCurrentBasicView != conferenceView) {
							mCurrentBasicView = conferenceView;
							setMainView(conferenceView);
						}
					}
				} else {

					ConferenceView newConferenceView = new ConferenceView(this, mListener);
					mCurrentBasicView = newConferenceView;
					ConferenceManager.instance().setConferenceView(newConferenceView);
					setMainView(newConferenceView);
				}
			} else {
				result = false;
				Log.i(TAG, "line:" + line.getLineId() + " number:" + line.getCallerNumber() + " is not conferenceMember:");
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Receives line state Messages with what=state, arg1=message type and arg2=line id, as also
	 * built in onNewIntent. It also handles DELAY_FINISH_VIEW and FINISH_CONFRENCE_VIEW, and it is
	 * the handler passed to each ConferenceView created here.
	 */
	public class CallEventListener extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DELAY_FINISH_VIEW) {
				Log.i(TAG, "finish activity");
				// When the delay expires, a current line in state 2 is shown again instead of
				// finishing.
				if (mCurrentLine != null && mCurrentLine.getState() == 2) {
					updateView(mCurrentLine);
				} else {
					finish();
				}
				return;
			} else if (msg.what == FINISH_CONFRENCE_VIEW) {
				Log.i(TAG, "handler message FINISH_CONFRENCE_VIEW");
				mCurrentLine = null;
				ConferenceManager.instance().setCurrentConference(null);
				ConferenceManager.instance().setConferenceView(null);
				ConferenceManager.instance().clearUsedSeat();
				autoSwithToOtherLine();
				return;
			}
			// Line events are ignored until some view has been placed.
			if (mCurrentBasicView != null) {
				LineObj line = LineStatusBase.instance().getLineObj(msg.arg2);
				Log.i(TAG, "lineid=" + line.getLineId() + "  status:" + msg.what
						+ "  msgType:" + msg.arg1);
				int msgType = msg.arg1;
				// Message 6 on a transfer line with message type 2 ends the transfer. Ringback
				// stops, and the original line is unheld if the event came for the transfer
				// target. The view returns to the transfer line unless split was chosen. A failure
				// toast shows unless split was chosen, in which case mSpiltPositive is consumed.
				// All transfer state and the dialog are then cleared.
				if (6 == msg.what) {
					if ((mTransferLine == line || mTransferedLine == line) && msgType == 2) {
						Log.d(TAG, "PhoneAudioManager.instance().stopRingbackTone111================");
						PhoneAudioManager.instance().stopRingbackTone();
						if (mTransferedLine == line) {
							LineStatusBinder.instance().unholdCurrentLine(mTransferLine);
						}
						if (mCurrentLine != mTransferLine && !mSpiltPositive) {
							updateView(mTransferLine);
							mLineAdapter.notifyDataSetChanged();
						}
						if ((!mSpiltPositive && mDialogView != null && mDialogView.isShowing())
								|| (!mSpiltPositive && mDialogView == null)) {
							mTransferLine.mIsBinderTransfer = false;
							showToast(R.string.transfer_failed);
						} else {
							mSpiltPositive = false;
						}
						mTransferedLine = null;
						mTransferLine = null;
						mIsOnAttendFirstTransferStep = false;
						mIsOnNextTransferStep = false;
						removeDialogView();
					}

				} else {
					// When either transfer line ends (state 0 or 7), ringback stops and that
					// reference is cleared. The other line is unheld after the target ends, if
					// audio is not in use.
					if ((mTransferedLine == line || mTransferLine == line)
							&& (msg.what == 0 || 7 == msg.what)) {
						Log.d(TAG, "PhoneAudioManager.instance().stopRingbackTone222================");
						PhoneAudioManager.instance().stopRingbackTone();
						if (mTransferedLine == line) {
							mTransferedLine = null;
							if (!PhoneAudioManager.instance().phoneIsInUse()) {
								LineStatusBinder.instance().unholdCurrentLine(mTransferLine);
							}
						} else if (mTransferLine == line) {
							mTransferLine = null;
						}
						mIsOnAttendFirstTransferStep = false;
						mIsOnNextTransferStep = false;
						removeDialogView();
					}
					if (mCurrentLine != null) {
						Log.i(TAG, "mCurrentLine lineid=" + mCurrentLine.getLineId() + "  status:"
								+ mCurrentLine.getState());
					} else {
						Log.i(TAG, "mCurrentLine== null");
					}

					if (mCurrentLine != null && line.getLineId() == mCurrentLine.getLineId()) {
						// For the shown line, state 8 not reached from state 2 while a ringing
						// view is up is rebuilt through updateView, which takes the state-8 path;
						// every other event goes to processUpdateCurrentView.
						if (mCurrentLine.getState() == 8 && mCurrentLine.getPreState() != 2 && mCurrentBasicView != null
								&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.RINGING_VIEW) {
							Log.i(TAG, "updateView new call fail line");
							updateView(line);
						} else {
							processUpdateCurrentView(msg.what, msgType, line);
						}
					} else {
						processUpdateOtherView(msg.what, msgType, line);
					}
					// Both paths finish by updating the line's row and re-evaluating proximity.
					updateLineStatusView(line);
					checkProximityAcquire();
				}
			}
		}

		public LineObj getCurrentLine() {
			return mCurrentLine;
		}

		public boolean isActivityFinshing() {
			return isFinishing();
		}
	}

	/**
	 * Handles events for lines that are not shown. Event 18808 on such a line is answered with
	 * event 112 for that line. A conference member's event reaches the conference view only when
	 * it is shown, and that line then becomes current.
	 */
	private void processUpdateOtherView(int state, int msg, LineObj line) {
		android.util.Log.d("sss", "processUpdateOtherView " + state);

		if (state == 18808) {
			PhoneEventHandler.handleEvent(112, line.mLineId, 0);
		} else if (line.isInConference()) {
			if (mCurrentBasicView != null
					&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.CONFERENCE_VIEW) {
				mCurrentBasicView.handleMessage(state, msg, line);
				mCurrentLine = line;
			}

		} else {
			switch (state) {
			case 0:
			case 7:
				// If the ended line was the remembered ring, the toast chain stops and the next
				// other ringing line, if any, is remembered. The ringing alert dialog is refreshed
				// while another line rings and dismissed otherwise.
				if (mCurrentRingingLine != null && mCurrentRingingLine.getLineId() == line.getLineId()) {
					mHandler.removeMessages(NEW_RING_SHOWTOAST);
					mCurrentRingingLine = LineStatusBase.instance().getOtherRingingLine(mCurrentLine);
				}
				if (mRingingAlertDialog != null) {
					if (LineStatusBase.instance().getOtherRingingLine(mCurrentLine) == null) {
						mRingingAlertDialog.dismiss();
						mRingingAlertDialog = null;
					} else {
						mRingingAlertDialog.refreshView();
					}
				} else if (mCurrentRingingLine != null) {

				}
				if (mCurrentBasicView != null
						&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.CONFERENCE_VIEW) {
					mCurrentBasicView.handleMessage(state, msg, line);
					processConferenceView(state, line);
				} else {
					// With no conference line left, stale conference state in ConferenceManager is
					// dropped; a shown ringing view then receives code 2014 with the current line.
					if (ConferenceManager.instance().isNoLine()) {
						if (ConferenceManager.instance().getConferenceView() != null) {
							ConferenceManager.instance().setConferenceView(null);
						}
						if (ConferenceManager.instance().getCurrentConference() != null) {
							ConferenceManager.instance().setCurrentConference(null);
							ConferenceManager.instance().clearUsedSeat();
						}
					}
					if (mCurrentBasicView != null
							&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.RINGING_VIEW
							&& mCurrentLine != null) {
						mCurrentBasicView.handleMessage(2014,
								mCurrentLine.getMessageType(), mCurrentLine);
					}
				}
				break;
			case 4:
			case 14:
				android.util.Log.d("sss",
						" StateCache.mCheckedLine 2=" + (StateCache.mCheckedLine == null ? "null" : (StateCache.mCheckedLine.getLineId()) + "") + "   " + line.getLineId());
				// State 14 marks the line as StateCache.mCheckedLine, and a checked line closes
				// the ringing alert dialog and is shown. Otherwise, the line dialled for an
				// attended transfer reaching this state while the transfer dialog shows stops
				// ringback, is shown, and opens the second transfer step.
				if (state == 14) {
					StateCache.mCheckedLine = line;
				}
				android.util.Log.d("sss",
						" StateCache.mCheckedLine cc=" + (StateCache.mCheckedLine == null ? "null" : (StateCache.mCheckedLine.getLineId()) + "") + "   " + line.getLineId());
				if (mRingingAlertDialog != null
						|| (StateCache.mCheckedLine != null && StateCache.mCheckedLine.getLineId() == line.getLineId())) {
					if (mRingingAlertDialog != null) {
						mRingingAlertDialog.dismiss();
						mRingingAlertDialog = null;
					}
					if (StateCache.mCheckedLine != null && StateCache.mCheckedLine.getLineId() == line.getLineId()) {
						updateView(line);
					}
				} else {
					if (mCurrentCallingLine == line && mDialogView != null && mDialogView.isShowing()) {
						Log.d(TAG, "PhoneAudioManager.instance().stopRingbackTone333================");
						PhoneAudioManager.instance().stopRingbackTone();
						updateView(line);
						createAttendedBinderDialog();
					}
				}
				// A line is also shown when nothing is current or the ringing view is up.
				if (mCurrentLine == null || mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.RINGING_VIEW) {
					updateView(line);
				}
				break;
			// The ringing line is remembered. Over a transfer dialog or the in-call temp activity,
			// the toast chain restarts; removing messages first avoids a second chain. From a
			// calling view or an empty conference view, the screen switches to the ring. Otherwise
			// the RingingAlertDialog is created, or shown and refreshed; its dismiss listener
			// clears both fields.
			case 2:
				mCurrentRingingLine = line;
				if ((mDialogView != null
						&& mDialogView.isShowing()) || StateCache.IS_INCALL_TEMP_ACTIVITY_SHOW) {
					mHandler.removeMessages(NEW_RING_SHOWTOAST);
					showNewRingToast(R.string.new_ring, line);
				} else if (mCurrentBasicView != null
						&& (mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.CALLING_VIEW
						|| (mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.CONFERENCE_VIEW
						&& mConfrenceActiveLines.size() == 0 && ConferenceManager
						.instance().getEndMemberList().isEmpty()))) {
					updateView(line);
				} else {
					if (mRingingAlertDialog == null) {
						mRingingAlertDialog = new RingingAlertDialog(this, mBlurredView, mCurrentLine, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								mRingingAlertDialog = null;
								mCurrentRingingLine = null;
							}
						});
						mRingingAlertDialog.show();
					} else if (!mRingingAlertDialog.isShowing()) {
						mRingingAlertDialog.show();
						mRingingAlertDialog.refreshView();
					} else {
						mRingingAlertDialog.refreshView();
					}
				}
				break;
			case 3:
				// While a transfer is pending and no conference view shows, the new outgoing line
				// becomes the transfer target. Ringback starts, and ISTRANSFER is cleared, only if
				// the line allows ringback.
				if (StateCache.ISTRANSFER
						&& mCurrentBasicView.getViewType() != CallBaseViewInterface.ViewType.CONFERENCE_VIEW) {
					mTransferedLine = line;
					line.setTansfer(true);
					if (line.isCanStartRingback()) {
						StateCache.ISTRANSFER = false;
						line.setTansfer(true);
						Log.i("startRingbackTone for transfer==================");
						PhoneAudioManager.instance().startRingbackTone();
					}
				}
				mCurrentCallingLine = line;
				// falls through
			case 8:
				if (mCurrentRingingLine != null && mCurrentRingingLine.getLineId() == line.getLineId()) {
					mCurrentRingingLine = null;
					if (mRingingAlertDialog != null && mRingingAlertDialog.isShowing()) {
						mRingingAlertDialog.dismiss();
						mRingingAlertDialog = null;
					}
					line.setFailInRinging(true);
					updateView(line);
				} else {
					checkNewConfrenceLine(line);
				}
				break;
			}
			// mCurrentCallingLine survives states 12, 3 and 18810 and is cleared on any other
			// state of that line. This clear runs after the switch, so the transfer check in case
			// 4 still sees it.
			if (state != 12 && state != 3
					&& state != 18810
					&& mCurrentCallingLine != null && mCurrentCallingLine == line) {
				mCurrentCallingLine = null;
			}
			// The checked mark is dropped on any state of that line other than 2 and 18810. For
			// state 14 the mark set above is therefore cleared again before this method returns.
			if (StateCache.mCheckedLine != null && StateCache.mCheckedLine.getLineId() == line.getLineId() && state != 2 && state != 18810) {
				android.util.Log.d("sss",
						StateCache.mCheckedLine.getState() + "  StateCache.mCheckedLine  = null   " + state);
				StateCache.mCheckedLine = null;
			}
		}
	}

	private void processUpdateCurrentView(int state, int msg, LineObj line) {
		boolean isHandled = false;
		// Event 18811 toasts the result from mGDSResult and mGDSErrorCode, with codes 400, 403,
		// 404, 405 and 408 getting their own text. It does not return, so the event is still
		// routed to the view below.
		if (state == 18811) {
			if (line.mGDSResult == 0) {
				showToast(R.string.gds_open_success);
			} else {
				int error = line.mGDSErrorCode;
				switch (error) {
				case 400:
					showToast(getString(R.string.gds_open_fail_toast) + getString(R.string.gds_error_code_400));
					break;
				case 403:
					showToast(getString(R.string.gds_open_fail_toast) + getString(R.string.gds_error_code_403));
					break;
				case 404:
					showToast(getString(R.string.gds_open_fail_toast) + getString(R.string.gds_error_code_404));
					break;
				case 405:
					showToast(getString(R.string.gds_open_fail_toast) + getString(R.string.gds_error_code_405));
					break;
				case 408:
					showToast(getString(R.string.gds_open_fail_toast) + getString(R.string.gds_error_code_408));
					break;
				default:
					showToast(R.string.gds_open_fail);
					break;
				}
			}
		} else if (state == 18808) {
			// Event 18808 answers a conference line with event 112. Otherwise it shows the
			// VideoInviteDialog, which is created once and then reused with the new line, and it
			// returns without routing.
			if (line.isInConference()) {
				PhoneEventHandler.handleEvent(112, line.mLineId, 0);
				return;
			}
			if (mVideoInviteDialog == null) {
				mVideoInviteDialog = new VideoInviteDialog(this, mBlurredView, mCurrentLine, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				});
				mVideoInviteDialog.show();
			} else {
				mVideoInviteDialog.setCurrentLine(line);
				mVideoInviteDialog.show();
			}
			return;
		}
		// Routing by view type. A line that joined a conference while another view shows switches
		// to the conference view. For a ring-back view, updateView rebuilds the view and isHandled
		// stays false, so the freshly chosen view also receives the event.
		if (line.isInConference() && mCurrentBasicView.getViewType() != CallBaseViewInterface.ViewType.CONFERENCE_VIEW) {
			ConferenceView conferenceView = ConferenceManager.instance().getConferenceView();
			if (conferenceView == null) {
				conferenceView = new ConferenceView(this, mListener);
				mCurrentBasicView = conferenceView;
				ConferenceManager.instance().setConferenceView(conferenceView);
			} else {
				mCurrentBasicView = conferenceView;
			}
			setMainView(conferenceView);
			isHandled = true;
		} else if (mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.CALLING_VIEW) {
			isHandled = processCallingView(state, line);
		} else if (mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.RINGBACK_VIEW) {
			updateView(line);
		} else if (mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.TALKING_VIEW) {
			isHandled = processTalkingView(state, line);
		} else if (mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.VIDEO_VIEW) {
			isHandled = processTalkingView(state, line);
		} else if (mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.RINGING_VIEW) {
			if (mListener != null) {
				mListener.removeMessages(DELAY_FINISH_VIEW);
			}
			isHandled = processRingingView(state, line);
		} else if (mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.CONFERENCE_VIEW) {
			isHandled = processConferenceView(state, line);
		}
		// Events the helpers did not handle are passed to the current view.
		if (!isHandled) {
			mCurrentBasicView.handleMessage(state, msg, line);
		}
	}

	/**
	 * Never marks the event handled, so the caller still forwards it to the conference view. After
	 * an end state, a conference left with no lines after the user pressed end is torn down before
	 * moving to another line. If instead the ended line was current, another active conference
	 * line takes its place.
	 */
	private boolean processConferenceView(int state, LineObj line) {
		boolean isHandled = false;
		switch (state) {
		case 0:
		case 7:
			if (ConferenceManager.instance().isNoLine()
					&& ConferenceManager.instance().getConferenceView() != null
					&& ConferenceManager.instance().getConferenceView().isOnClickEnd()) {
				ConferenceManager.instance().setConferenceView(null);
				ConferenceManager.instance().setCurrentConference(null);
				ConferenceManager.instance().clearUsedSeat();
				autoSwithToOtherLine();
			} else if (line != null && mCurrentLine != null && mCurrentLine.getLineId() == line.getLineId()) {
				mCurrentLine = LineStatusBase.instance().getActiveLineInConfrence();
				StateCache.CURRENT_LINE = mCurrentLine;
			}
			break;
		default:
			break;
		}
		return isHandled;
	}

	/**
	 * End states switch to another line. State 2 cancels a pending finish and, like states 4 and
	 * 12, rebuilds through updateView. Other states are left to the view.
	 */
	private boolean processCallingView(int state, LineObj line) {
		boolean isHandled = false;
		switch (state) {
		case 0:
		case 7:
			autoSwithToOtherLine();
			isHandled = true;
			break;
		case 2:
			if (mListener != null) {
				Log.i("remove finish on calling view");
				mListener.removeMessages(DELAY_FINISH_VIEW);
			}
			// falls through
		case 4:
		case 12:
			updateView(line);
			isHandled = true;
			break;
		}
		return isHandled;
	}

	/**
	 * End states switch lines, and states 2, 3 and 8 rebuild through updateView. State 4 with
	 * mState 4 and a message type other than 254 swaps talking and video views. Example: a talking
	 * view whose line is now video gets a NewVideoView. State 5 on a video view falls back to a
	 * TalkingView.
	 */
	private boolean processTalkingView(int state, LineObj line) {
		boolean isHandled = false;
		switch (state) {
		case 0:
		case 7:
			autoSwithToOtherLine();
			isHandled = true;
			break;
		case 2:
			if (mListener != null) {
				Log.i("remove finish on talking view");
				mListener.removeMessages(DELAY_FINISH_VIEW);
			}
			// falls through
		case 3:
		case 8:
			updateView(line);
			isHandled = true;
			break;
		case 4:
			if (line.mState == 4 && line.getMessageType() != 254) {
				if ((line.isVideo() || line.isVideoBefore())
						&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.TALKING_VIEW) {
					NewVideoView videoView = new NewVideoView(this, line);
					mCurrentBasicView = videoView;
					setMainView(videoView);
					isHandled = true;
				} else if (!line.isVideo()
						&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.VIDEO_VIEW) {
					TalkingView talkingView = new TalkingView(this, line);
					mCurrentBasicView = talkingView;
					setMainView(talkingView);
					isHandled = true;
				}
			}
			break;
		case 5:
			if ((line.isVideo() || line.isVideoBefore())
					&& mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.VIDEO_VIEW) {
				TalkingView talkingView = new TalkingView(this, line);
				mCurrentBasicView = talkingView;
				setMainView(talkingView);
				isHandled = true;
			}
			break;
		}
		return isHandled;
	}

	/**
	 * Dialog for a further incoming call shown over another view; null when none is showing.
	 */
	private RingingAlertDialog mRingingAlertDialog;

	/**
	 * After an end state, the alert dialog stays refreshed while another line rings and the
	 * checked line is not accepted; otherwise it is dismissed, and the next line is chosen without
	 * touching the dialog. State 4 closes the dialog and shows the line. State 8 also marks the
	 * line failed in ringing, and returns false so the view receives the event too.
	 */
	private boolean processRingingView(int state, LineObj line) {
		boolean isHandled = false;
		switch (state) {
		case 0:
		case 7:
			if (mRingingAlertDialog != null) {
				if (LineStatusBase.instance().getRingingLine() != null
						&& (StateCache.mCheckedLine == null || !StateCache.mCheckedLine.mIsAccept)) {
					mRingingAlertDialog.refreshView();
				} else {
					mRingingAlertDialog.dismiss();
					mRingingAlertDialog = null;
				}
			}
			autoSwithToOtherLine(false);
			isHandled = true;
			break;
		case 4:
			if (mRingingAlertDialog != null || (StateCache.mCheckedLine != null && StateCache.mCheckedLine.getLineId() == line.getLineId())) {
				if (mRingingAlertDialog != null) {
					mRingingAlertDialog.dismiss();
					mRingingAlertDialog = null;
				}
			}
			updateView(line);
			isHandled = true;
			break;
		case 8:
			if (mRingingAlertDialog != null || (StateCache.mCheckedLine != null && StateCache.mCheckedLine.getLineId() == line.getLineId())) {
				if (mRingingAlertDialog != null) {
					mRingingAlertDialog.dismiss();
					mRingingAlertDialog = null;
				}
			}
			line.setFailInRinging(true);
			updateView(line);
			break;
		}
		return isHandled;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1009 carries the transfer picker's result: RESULT_OK starts the transfer, and
		// result 100010 with "dohold" unholds the current line. Requests 100100 and 100101 repeat
		// the home or back action once overlay permission has been granted.
		if (requestCode == 1009 && resultCode == RESULT_OK) {
			doTransfer(data);
		} else if (requestCode == 1009 && resultCode == 100010) {
			boolean ishold = data.getBooleanExtra("dohold", false);
			if (ishold) {
				unholdCurrentLine();
			}
		} else if (requestCode == 100100) {
			if (Settings.canDrawOverlays(this)) {
				CallView.onHome(this);
			}
		} else if (requestCode == 100101) {
			if (Settings.canDrawOverlays(this)) {
				onBackPressed();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set by the second-step transfer button; the dismiss listener reads it to skip the hang-up
	 * and to switch to a ring that came in meanwhile.
	 */
	private boolean mTransferPositive;

	/**
	 * mDotransfer is set for the whole call and cleared in finally only when no dialog was opened;
	 * an opened dialog's dismiss listener clears it later. A target line id sends event 31 and
	 * shows the transferring dialog. A number with the attended type sets ISTRANSFER, sends event
	 * 33 and opens the first-step dialog. Any other number sends event 32 (blind, the default
	 * type).
	 */
	private void doTransfer(Intent data) {
		StateCache.mDotransfer = true;
		boolean flag = false;
		try {
			int lineId = data.getIntExtra("transferline", -1);
			mTransferLine = LineStatusBase.instance().getLineObj(lineId);
			if (!mTransferLine.isActive()) {
				mTransferLine = null;
				return;
			}
			int tranferType = data.getIntExtra("transfertype",
					R.id.transfer_blind);
			Log.i(TAG, "tranferType:" + tranferType);
			int transfertoLine = data.getIntExtra("transfertoline", -1);
			if (transfertoLine == -1) {
				String transfertoNumber = data.getStringExtra("transfernumber");
				if (!TextUtils.isEmpty(transfertoNumber)) {
					Log.i(TAG, "transfertonumber:" + transfertoNumber);
					if (!mTransferLine.isActive()) {
						mTransferLine = null;
						return;
					}
					if (tranferType == R.id.transfer_attended) {
						StateCache.ISTRANSFER = true;
						PhoneEventHandler.handleEvent(33,
								mTransferLine.getLineId(), transfertoNumber);
						createAttendedBeforeAnswerDialog();
						flag = true;
					} else {
						PhoneEventHandler.handleEvent(32,
								mTransferLine.getLineId(), transfertoNumber);
						mTransferLine.mIsBinderTransfer = true;
						createBinderDialog();
						flag = true;
					}
				} else {
					Log.i(TAG, "transfertonumber null");
				}
			} else {
				Log.i(TAG, "transferedline:" + transfertoLine);
				PhoneEventHandler.handleEvent(31,
						transfertoLine, mTransferLine.getLineId());
				mTransferedLine = LineStatusBase.instance().getLineObj(
						transfertoLine);
				mTransferLine.mIsBinderTransfer = true;
				createBinderDialog();
				flag = true;
			}
		} finally {
			if (!flag) {
				StateCache.mDotransfer = false;
			}
		}
	}

	/**
	 * Set when split is chosen in the second step; the message-6 transfer handling consumes and
	 * resets it.
	 */
	private boolean mSpiltPositive;
	/**
	 * True while the second attended-transfer dialog is up; onDestroy sends event 34 if it is
	 * still set.
	 */
	private boolean mIsOnNextTransferStep = false;
	/**
	 * True while the first attended-transfer dialog is up; the dismiss listener tests it to decide
	 * whether to hang up the source line.
	 */
	private boolean mIsOnAttendFirstTransferStep = false;

	/**
	 * Shared by all three transfer dialogs. It clears mDotransfer. Closing the first step without
	 * split or transfer sends event 1 for the source line and stops ringback. A ring that arrived
	 * during the dialog is then shown if the transfer went ahead, or gets a fresh alert dialog
	 * under the conditions below; mDialogView is cleared last.
	 */
	private DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			StateCache.mDotransfer = false;
			if (mIsOnAttendFirstTransferStep) {
				StateCache.ISTRANSFER = false;
				mIsOnAttendFirstTransferStep = false;
				if (!mSpiltPositive && !mTransferPositive) {
					if (mTransferLine != null && mTransferLine.isActive()) {
						PhoneEventHandler.handleEvent(1, mTransferLine.getLineId());
					}
					Log.d(TAG, "PhoneAudioManager.instance().stopRingbackTone444================");
					PhoneAudioManager.instance().stopRingbackTone();
				}
			}
			mHandler.removeMessages(NEW_RING_SHOWTOAST);
			if (mCurrentRingingLine != null
					&& mCurrentLine != mCurrentRingingLine) {
				if (mTransferPositive) {
					mTransferPositive = false;
					updateView(mCurrentRingingLine);
				} else if (LineStatusBase.instance().getOtherActiveLine(mCurrentRingingLine.getLineId()) != null
						&& !isFinishing()
						&& mRingingAlertDialog != null
						&& !mRingingAlertDialog.isShowing()) {
					// Only rebuilt when another active line exists, the activity is not finishing,
					// and an alert dialog exists but is hidden.
					mRingingAlertDialog = new RingingAlertDialog(CallActivity.this, mBlurredView, mCurrentLine, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mCurrentRingingLine = null;
						}
					});
					mRingingAlertDialog.show();
				}

			}
			mDialogView = null;
		}
	};
	private LineObj mTransferLine;
	private LineObj mTransferedLine;

	private void holdCurrentLine() {
		LineStatusBinder.instance().holdCurrentLine(mCurrentLine);
	}

	private void unholdCurrentLine() {
		LineStatusBinder.instance().unholdCurrentLine(mCurrentLine);
	}

	/**
	 * Dismisses and forgets the transfer dialog only if it is showing; a hidden dialog reference
	 * is kept.
	 */
	private void removeDialogView() {
		if (mDialogView != null && mDialogView.isShowing()) {
			mDialogView.dismiss();
			mDialogView = null;
		}
	}

	/**
	 * First attended step, which cannot be cancelled. The end-call button sends event 2 for the
	 * source line; the cancel button sends event 1 unless the second step has already begun or the
	 * line is inactive.
	 */
	private void createAttendedBeforeAnswerDialog() {
		removeDialogView();
		mIsOnNextTransferStep = false;
		mIsOnAttendFirstTransferStep = true;
		Log.d(TAG, "createAttendedBeforeAnswerDialog==================================");
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(R.string.auto_attended_transfer_msg)
				.setTitle(R.string.transfer)
				.setNegativeButton(R.string.endcall,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mIsOnAttendFirstTransferStep = false;
								PhoneEventHandler.handleEvent(2, mTransferLine.getLineId());
							}
						})
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!mIsOnNextTransferStep && mTransferLine != null && mTransferLine.isActive()) {
							mIsOnAttendFirstTransferStep = false;
							PhoneEventHandler.handleEvent(1, mTransferLine.getLineId());
						}
					}
				});
		mDialogView = builder.create();
		mDialogView.setCancelable(false);
		mDialogView.setOnDismissListener(mOnDismissListener);
		mDialogView.show();
	}

	private void createAttendedBinderDialog() {
		Log.i("createAttendedBinderDialog");
		if (mDialogView != null && mDialogView.isShowing()) {
			// Clearing the listener first keeps the first-step dismiss handling (hang-up of the
			// source line, ringback stop, nulling mDialogView) from running for this planned
			// replacement.
			mDialogView.setOnDismissListener(null);
		}
		removeDialogView();
		mIsOnAttendFirstTransferStep = false;
		mIsOnNextTransferStep = true;
		// The transfer button sends event 2 and sets mTransferPositive, and split sends event 34
		// and sets mSpiltPositive; the button then closes the dialog, so the dismiss listener runs
		// next.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(R.string.spilt_attended_transfer_msg)
				.setTitle(R.string.transfer)
				.setNegativeButton(R.string.transfer, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mTransferedLine != null) {
							mTransferPositive = true;
							PhoneEventHandler.handleEvent(2, mTransferLine.getLineId());
							mDialogView = null;
						} else {
							Log.e("mTransferedLine null transfer faild");
						}
					}
				})
				.setPositiveButton(R.string.transfer_spilt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSpiltPositive = true;
						PhoneEventHandler.handleEvent(34);
						mDialogView = null;
					}
				});
		mDialogView = builder.create();
		mDialogView.setCancelable(false);
		mDialogView.setOnDismissListener(mOnDismissListener);
		mDialogView.show();
	}

	private LineObj mCurrentCallingLine;

	/**
	 * Message-only dialog with no buttons that cannot be cancelled; it is closed through
	 * removeDialogView when a transfer line event arrives or the activity is destroyed.
	 */
	private void createBinderDialog() {
		removeDialogView();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.transferring).setTitle(R.string.transfer);
		mDialogView = builder.create();
		mDialogView.setCancelable(false);
		mDialogView.setOnDismissListener(mOnDismissListener);
		mDialogView.show();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		simulateProximitySensorNearby(event);
	}

	/**
	 * Near means a reading below 4 cm, or below the sensor's maximum when that maximum is 4 or
	 * less. Example: a sensor with a maximum of 5 reads 0 as near and 5 as far; one with a maximum
	 * of 1 reads 0 as near and 1 as far.
	 */
	public Boolean isProximitySensorNearby(SensorEvent event) {
		final float threshold = 4.0f;
		float distanceInCm = event.values[0];
		float maxDistance = event.sensor.getMaximumRange();
		Log.d("TAG", "Proximity sensor report [" + distanceInCm + "] , for max range [" + maxDistance + "]");
		if (maxDistance <= threshold) {
			return distanceInCm < maxDistance ? true : false;
		} else {
			return distanceInCm < threshold ? true : false;
		}
	}

	/**
	 * Stands in for screen-off by showing a dark overlay and hiding the navigation bar while near,
	 * and restoring both when far.
	 */
	private void simulateProximitySensorNearby(SensorEvent event) {
		boolean nearby = isProximitySensorNearby(event);
		Window window = getWindow();
		if (nearby) {
			mDarkView.setVisibility(View.VISIBLE);
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
			mDarkView.setVisibility(View.GONE);
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// While the ringing view shows, volume keys are consumed and passed to it as code 2015
			// with the current line; everywhere else they keep their default behaviour.
			if (mCurrentBasicView != null && mCurrentBasicView.getViewType() == CallBaseViewInterface.ViewType.RINGING_VIEW) {
				mCurrentBasicView.handleMessage(2015, mCurrentLine.getMessageType(), mCurrentLine);
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
