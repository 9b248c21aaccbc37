/*
 * Acts as one dial-pad key that writes its character into an attached AddressText and sends or
 * plays the matching DTMF tone. setKeyCode must run before the key responds, because it installs
 * the DialKeyListener that handles touches. The first character of the code is entered on touch
 * down, and an optional second character replaces it on long press. An OnkeyCodeInputListener sees
 * each press first and decides whether this key edits the text. setPlayDtmf chooses whether a
 * press goes to PhoneEventHandler as event 42 or plays a local tone.
 */
package com.garnelio.phone.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garnelio.common.Log;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.phone.event.PhoneEventHandler;

public class Digit extends ImageView implements AddressAware {

    private String mCode;
    private AddressText mAddress;
    private boolean mIsCanPlayDtmf;
    /**
     * True from touch down until up or cancel; onLongClick reads it.
     */
    private boolean mPressed = false;
    /**
     * Starts true but becomes false once setPlayDtmf is called with false, which is how
     * CallViewNumpad calls it.
     */
    private boolean mIsCanPlayTone = true;
    private OnkeyCodeInputListener mOnkeyCodeInputListener;

    public Digit(Context context) {
        super(context);
        setLongClickable(true);
    }

    public Digit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
    }

    public Digit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLongClickable(true);
    }

    @Override
    public void setAddressWidget(AddressText addressTxt) {
        mAddress = addressTxt;
    }

    public void setKeyCode(String keyCode) {
        // Empty or null codes are ignored, so any listener installed earlier stays in place.
        if (TextUtils.isEmpty(keyCode)) {
            return;
        } else {
            mCode = keyCode;
            DialKeyListener lListener = new DialKeyListener();
            setOnClickListener(lListener);
            setOnTouchListener(lListener);

            // Only the 0+ key handles long press; other keys get the listener just for clicks and
            // touches.
            if ("0+".equals(keyCode)) {
                setOnLongClickListener(lListener);
            }
        }
    }

    public void setPlayDtmf(boolean isPlayDtmf, boolean isCanPlayTone) {
        mIsCanPlayDtmf = isPlayDtmf;
        mIsCanPlayTone = isCanPlayTone;
    }

    public void setOnkeyCodeInputListener(OnkeyCodeInputListener keyCodeInputListener) {
        mOnkeyCodeInputListener = keyCodeInputListener;
    }

    private class DialKeyListener implements OnClickListener, OnTouchListener, OnLongClickListener {

        CharSequence mKeyCode;
        CharSequence mKeyCodeSecond;
        boolean mIsDtmfStarted;
        boolean mIsKeyTaken;

        DialKeyListener() {
            // Splits the code into the character entered on a short press and an optional second
            // character for long press; for 0+ these are 0 and +.
            mKeyCode = mCode.subSequence(0, 1);

            if (mCode.length() > 1) {
                mKeyCodeSecond = mCode.subSequence(1, 2);
            }
        }

        @Override
        public void onClick(View arg0) {

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // mIsDtmfStarted makes any further DOWN events be ignored until UP or CANCEL resets
            // it, so each press starts one tone.
            if (event.getAction() == MotionEvent.ACTION_DOWN && !mIsDtmfStarted) {
                boolean isKeyInput = false;
                mPressed = true;
                Log.i("press key down:" + mKeyCode);

                if (mOnkeyCodeInputListener != null) {
                    // The listener's answer is inverted. Returning true lets the character go into
                    // the address text. Returning false marks the key as taken, so nothing is
                    // inserted here and a long press goes to the listener instead. With no
                    // listener, the character is inserted.
                    isKeyInput = mOnkeyCodeInputListener.onKeyCodeInput(
                            false,
                            mKeyCode,
                            mAddress == null ? "" : mAddress.getEditableText());
                    if (isKeyInput) {
                        isKeyInput = false;
                    } else {
                        isKeyInput = true;
                    }
                } else {
                    Log.i(" key " + mKeyCode + "  mOnkeyCodeInputListener null");
                }

                mIsKeyTaken = isKeyInput;
                if (mAddress != null && !isKeyInput) {
                    // Without DTMF the text is capped at 32 characters; once it holds 32, a press
                    // is dropped before any tone plays and the pressed flag is cleared.
                    if (!mIsCanPlayDtmf) {
                        if (mAddress.getEditableText().length() >= 32) {
                            mPressed = false;
                            return false;
                        }
                    }
                    int lBegin = mAddress.getSelectionStart();
                    int lEnd = mAddress.getSelectionEnd();

                    // A non-empty selection is replaced. Otherwise the character goes at the
                    // caret, or at the end when there is no selection (-1). For example, with text
                    // 12 and the caret at 1, pressing 5 gives 152.
                    if (lEnd > lBegin && lBegin != -1) {
                        mAddress.getEditableText().replace(lBegin, lEnd, mKeyCode);
                    } else {
                        if (lBegin == -1) {
                            lBegin = mAddress.length();
                        }

                        if (lBegin >= 0) {
                            mAddress.getEditableText().insert(lBegin, mKeyCode);
                        }
                    }
                } else {
                    Log.i(" mAddress null: " + (mAddress == null));
                }

                // In DTMF mode, event 42 is sent with the key and true for press; its tone flag is
                // off in silent mode or when DTMF dialing tones are disabled. Otherwise a local
                // tone plays only when allowed and the phone is not silent.
                if (mIsCanPlayDtmf) {
                    boolean isToneEnable = (!(PhoneAudioManager.instance().isSilentMode()) && PhoneAudioManager.instance()
                            .isDtmfToneDialingEnabled());
                    PhoneEventHandler.handleEvent(42, mKeyCode, true, isToneEnable);
                } else if (mIsCanPlayTone && !(PhoneAudioManager.instance().isSilentMode())) {
                    PhoneAudioManager.instance().startDtmfTone(convertDtmfCode(mKeyCode));
                }

                mIsDtmfStarted = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                mPressed = false;
                mIsDtmfStarted = false;

                if (mIsCanPlayDtmf) {
                    boolean isToneEnable = (!(PhoneAudioManager.instance().isSilentMode()) && PhoneAudioManager.instance()
                            .isDtmfToneDialingEnabled());
                    PhoneEventHandler.handleEvent(42, mKeyCode, false, isToneEnable);
                } else if (mIsCanPlayTone && !(PhoneAudioManager.instance().isSilentMode())) {
                    PhoneAudioManager.instance().stopDtmfTone();
                }
            }

            // Returning false lets the view's own touch handling run, and that handling is what
            // detects the long press.
            return false;
        }

        /**
         * Maps 0 to 9 onto 7 to 16, * to 17 and # to 18; any other character gives -1. For
         * example, 5 gives 12.
         */
        private int convertDtmfCode(CharSequence code) {
            String keycode = code.toString();

            if ("0".equals(keycode)) {
                return 7;
            } else if ("1".equals(keycode)) {
                return 8;
            } else if ("2".equals(keycode)) {
                return 9;
            } else if ("3".equals(keycode)) {
                return 10;
            } else if ("4".equals(keycode)) {
                return 11;
            } else if ("5".equals(keycode)) {
                return 12;
            } else if ("6".equals(keycode)) {
                return 13;
            } else if ("7".equals(keycode)) {
                return 14;
            } else if ("8".equals(keycode)) {
                return 15;
            } else if ("9".equals(keycode)) {
                return 16;
            } else if ("*".equals(keycode)) {
                return 17;
            } else if ("#".equals(keycode)) {
                return 18;
            } else {
                return -1;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Keys without a second code ignore long press and return false.
            if (!TextUtils.isEmpty(mKeyCodeSecond)) {
                if (mAddress != null && !mIsKeyTaken) {
                    int len = mAddress.getEditableText().length();
                    if (!mIsCanPlayDtmf) {
                        if (len >= 32 && !mPressed) {
                            return false;
                        }
                    }
                    int lBegin = mAddress.getSelectionStart();
                    int lEnd = mAddress.getSelectionEnd();

                    // With text 12 and no selection, touch down made it 120 with the caret at 3,
                    // so replacing index 2 to 3 yields 12+. When the caret is at 0, nothing
                    // changes.
                    if (lEnd > lBegin && lBegin != -1) {
                        mAddress.getEditableText().replace(lBegin, lEnd, mKeyCodeSecond);
                    } else {
                        if (lBegin == -1) {
                            lBegin = mAddress.length();
                        }

                        // replace the character entered on touch down with the second code
                        if (lBegin > 0) {
                            mAddress.getEditableText().replace(lBegin - 1, lBegin, mKeyCodeSecond);
                        }
                    }

                    // Returning true consumes the long press.
                    return true;
                } else {
                    if (mOnkeyCodeInputListener != null) {
                        // A key taken on touch down, or one with no address widget, reports the
                        // long press to the listener instead; the listener's return value is
                        // ignored.
                        mOnkeyCodeInputListener.onKeyCodeInput(
                                true,
                                mKeyCodeSecond,
                                mAddress == null ? "" : mAddress.getEditableText());
                    }
                }
            }

            return false;
        }
    }

    public interface OnkeyCodeInputListener {
        boolean onKeyCodeInput(boolean isLongPress, CharSequence keyCode, CharSequence addressText);
    }

}
