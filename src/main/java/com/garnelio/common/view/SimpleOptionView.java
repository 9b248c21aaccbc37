/*
 * Builds a two-mode top bar. The normal bar has a left icon, a centre title, input field or custom
 * view, and a right icon. The selection bar has back, count-label and delete icons, and
 * setSelectedMode swaps between the two. Icons are tinted through ColorHelper, and each icon's
 * source (resource id, Drawable or Bitmap) is kept in the ImageView's tag so
 * onSettingsColorChanged can re-tint it once attachColorObserver has registered the view. Menus
 * opened from the right icon and from the count label share one lazily built PopupWindow and its
 * MenuAdapter, so whichever opens first decides the popup's layout. When title editing is enabled,
 * tapping the title opens a rename dialog that reports the new name to an OnTitleChangeListener.
 */
package com.garnelio.common.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.ColorHelper;
import com.garnelio.common.Log;
import com.garnelio.common.Toast;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.settings.uicontroller.SettingUiObserverController;

import java.lang.reflect.Field;
import java.util.List;

public class SimpleOptionView extends LinearLayout implements ISettingsUiObserver {

    /**
     * Notified with the dialog text, untrimmed, whenever the rename dialog accepts a name that is
     * not blank; may be null, and the title still changes without it.
     */
    private OnTitleChangeListener mOnTitleChangeListener;

    /**
     * Gates the rename dialog: title taps do nothing while this is false, which is the default.
     */
    private boolean mModifyTitle = false;

    /**
     * Custom view that replaces the title and input field inside the title's parent; null while
     * the plain title is shown.
     */
    private View mCustomeView;

    private LinearLayout mLeftParent;

    private LinearLayout mRightParent;

    private ImageView mLeftImageView;

    private ImageView mRightImageView;

    private TextView mTitleText;

    private EditText mInputView;

    /**
     * True while the left icon carries the built-in back handler. setBackOption compares against
     * it so the listener is replaced only when the state flips, and every setLeftOption resets it.
     */
    private boolean isSetBackOption = false;

    /**
     * True while the right icon opens the overflow menu built by setMoreOption. Each
     * setRightOption resets it, so a later setMoreOption(true) reinstalls the menu listener.
     */
    private boolean isSetMoreOption = false;

    /**
     * Created on first open and then reused. It is shared by the overflow menu and the
     * selection-mode menu, so it keeps the layout of whichever built it first.
     */
    private PopupWindow mPopupWindow;

    /**
     * Menu for selection mode, read each time the count label is tapped. setSelectedMode and
     * freshMenuItem(List, int) replace it, and it may be null.
     */
    List<MenuItem> mMenuItems;

    /**
     * Adapter of the popup list. It is replaced every time a popup is built, and refreshed in
     * place by freshMenuItem and by reopening the selection menu.
     */
    private MenuAdapter mMenuAdapter;

    /**
     * Normal bar. It is shown with mSelectModeBar hidden whenever selection mode is off, and the
     * reverse while it is on.
     */
    private LinearLayout mTobBar;

    private RelativeLayout mSelectModeBar;

    private ImageView mLeftSelectImage;

    private ImageView mRightSelectImage;

    private LinearLayout mLeftSelectParent;

    private LinearLayout mRightSelectParent;

    /**
     * Called with the selection bar's back image, not the tapped container, when its left
     * container is tapped; may be null.
     */
    private View.OnClickListener mSelectModeLeftClickListener;

    private View.OnClickListener mSelectModeRightClickListener;

    private TextView mSelectText;

    private TextView mBarDivider;

    /**
     * Number shown in the selection label. It is set when selection mode starts, zeroed when it
     * ends, and stepped by addSelectCount and reduceSelectCount without any bound.
     */
    private int mSelectedCount = 0;
    
    /**
     * Bound to the thread that creates the view; used to defer showing and hiding the keyboard
     * around the rename dialog.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Last rename dialog shown, kept so dimissTitleDialog can close it; each title tap builds a
     * new one.
     */
    private AlertDialog mTitleChangeDialog;

    /**
     * Reads three string attributes by index, inflates the bar into this layout and looks up every
     * child view. It then installs the selection-bar click relays and the rename-on-tap handler.
     * The TypedArray is recycled before inflation, so all three values must be read first.
     */
    public SimpleOptionView(Context context,AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.SimpleOptionView);
        // Index 0 is used as the input text, 1 as the input hint and 2 as the title; this order
        // must match the styleable declaration.
        String text = typedArray.getString(0);
        String hint = typedArray.getString(1);
        String title = typedArray.getString(2);
        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this (third argument true) makes the layout's views children of this bar,
        // which the findViewById calls below rely on.
        inflater.inflate(R.layout.simple_action_bar,this,true);

        int color = ColorsController.getTopBarBgColor(getContext());

        // Goes through the setters, so replacing these ImageViews later changes which views the
        // option calls and colour refresh act on.
        setLeftImageView((ImageView)findViewById(R.id.option_imageview_left));

        setRightImageView((ImageView)findViewById(R.id.option_imageview_right));

        mTitleText = (TextView) findViewById(R.id.option_textview_title);
        mInputView = (EditText) findViewById(R.id.option_edittext_input);

        mLeftParent = (LinearLayout)findViewById(R.id.left_parent);
        mRightParent = (LinearLayout)findViewById(R.id.right_parent);
        mBarDivider = (TextView)findViewById(R.id.bar_divider);
        mTobBar = (LinearLayout)findViewById(R.id.top_bar);
        mTobBar.setBackgroundColor(color);
        mSelectModeBar = (RelativeLayout)findViewById(R.id.select_mode);
        mSelectModeBar.setBackgroundColor(color);
        mLeftSelectImage = (ImageView)findViewById(R.id.select_imageview_left);
        mRightSelectImage = (ImageView)findViewById(R.id.select_imageview_right);
        mLeftSelectParent = (LinearLayout)findViewById(R.id.left_selsect_parent);
        mRightSelectParent = (LinearLayout)findViewById(R.id.right_select_parent);
        mSelectText = (TextView)findViewById(R.id.select_text);

        // Tagging with the resource id lets colorChange re-tint this icon later; an ImageView
        // without a tag is never re-tinted.
        mLeftSelectImage.setTag(R.drawable.tab_up);
        mLeftSelectImage.setImageDrawable(ColorHelper.getIconDrawable(getContext(),R.drawable.tab_up));
        mLeftSelectParent.setContentDescription("back Icon");
        // The container takes the tap while the registered listener is handed the image view; with
        // no listener the tap does nothing.
        mLeftSelectParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mSelectModeLeftClickListener != null){
                   mSelectModeLeftClickListener.onClick(mLeftSelectImage);
                }
            }
        })
        ;
        mRightSelectImage.setTag(R.drawable.tab_trash);
        mRightSelectImage.setImageDrawable(ColorHelper.getIconDrawable(getContext(), R.drawable.tab_trash));
        mRightSelectParent.setContentDescription("delete Icon");
        mRightSelectParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectModeRightClickListener != null) {
                    mSelectModeRightClickListener.onClick(mRightSelectImage);
                }
            }
        });

        // With null attributes, as from the one- and two-argument constructors, the title, text
        // and hint start empty.
        mTitleText.setText(title);
        mInputView.setText(text);
        mInputView.setHint(hint);
        // Repeats the colour lookup applied above, through the same method used when the settings
        // colour changes.
        setBackground();
        // Rename flow: runs only after setModifyTitle(true) and builds a fresh dialog on every
        // tap.
        mTitleText.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(SimpleOptionView.this.isModifyTitle()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());  
                    builder.setTitle(R.string.conf_name);  
                    LayoutInflater factory = LayoutInflater.from(builder.getContext());  
                    // Inflated with the builder's context so the field uses the dialog's theme;
                    // the layout must contain R.id.conference_name.
                    final View dialogView = factory.inflate(R.layout.dialog_layout, null);
                    final EditText ed = (EditText) dialogView.findViewById(R.id.conference_name);
                    ed.setText(mTitleText.getText().toString());
                    // Places the cursor after the prefilled title; for example, a 7-character
                    // title puts the selection at 7.
                    ed.setSelection(ed.getText().length());
                    builder.setView(dialogView);  
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String conferenceName = ed.getText().toString();
                            // A blank or whitespace-only name is refused: a toast is shown and the
                            // dialog is kept open.
                            if(conferenceName.trim().equals("")){
                                Toast.makeText(getContext(), R.string.conference_name_null_tip, 0).show();
                                try {
                                    // Clearing the private mShowing flag of Dialog, reached as
                                    // AlertDialog's superclass, makes the dismissal that follows
                                    // the button click return early, so the dialog stays up. If
                                    // reflection fails, the stack trace is printed and the dialog
                                    // closes as usual.
                                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
                                    field.setAccessible(true); 
                                    field.set(dialog, false); 
                                } catch (NoSuchFieldException e) {
                                    e.printStackTrace();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } 
                            }else{
                                // The listener receives the text as typed, untrimmed; for example,
                                // "  Team " is passed with its spaces.
                                String title=ed.getText().toString();
                                if(!title.trim().equals("")){
                                    mTitleText.setText(title);
                                    if(mOnTitleChangeListener!=null){
                                        mOnTitleChangeListener.onChange(ed.getText().toString());
                                    }
                                }
                                try {
                                    // Restores the flag a previous blank attempt may have cleared,
                                    // so the automatic dismissal closes the dialog this time.
                                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
                                    field.setAccessible(true); 
                                    field.set(dialog, true); 
                                } catch (NoSuchFieldException e) {
                                    e.printStackTrace();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });  
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel must also restore the flag; otherwise, after a blank attempt,
                            // this button could not close the dialog.
                            try {
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
                                field.setAccessible(true); 
                                field.set(dialog, true); 
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    mTitleChangeDialog = builder.create();
                    // Outside taps are ignored, so only the buttons or the back key end the
                    // dialog.
                    mTitleChangeDialog.setCanceledOnTouchOutside(false);
                    mTitleChangeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back-key cancel restores the flag and then dismisses explicitly, so
                            // a dialog held open by a blank attempt still closes.
                            try {
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
                                field.setAccessible(true); 
                                field.set(dialog, true); 
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } 
                            dialog.dismiss();
                        }
                    });
                    mTitleChangeDialog.show();
                    // Registered after show. On dismiss the keyboard is hidden one millisecond
                    // later through mHandler. The casts require the view's context to be an
                    // Activity.
                    mTitleChangeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hiding is skipped when nothing has focus, since there is
                                    // then no window token to pass.
                                    if (imm != null
                                            && ((Activity) getContext()).getCurrentFocus() != null) {
                                        imm.hideSoftInputFromWindow(((Activity) getContext())
                                                .getCurrentFocus().getWindowToken(), 2);
                                    }
                                }
                            }, 1);
                            
                            
                        }
                    });
                    // Posted rather than called directly, so the keyboard request runs on a later
                    // pass of the message queue, after show() has returned.
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            showSoft(ed);
                            
                        }
                    });
                }
            }
        });
    }

    public SimpleOptionView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SimpleOptionView(Context context) {
        this(context,null);
    }
    
    /**
     * Replaces the selection bar's right handler without changing mode; every setSelectedMode call
     * overwrites it.
     */
    public void setOnSelectModeRightClickListener(View.OnClickListener listener) {
        mSelectModeRightClickListener = listener;
    }
    
    public void setOnSelectModeLeftClickListener(View.OnClickListener listener) {
        mSelectModeLeftClickListener =listener;
    }
    
    /**
     * Any exception from the input method manager is caught and dropped, so a failed keyboard show
     * leaves no trace.
     */
    private void showSoft(EditText editText){
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        try{
            imm.showSoftInput(editText,0);
        }catch (Exception e){

        }
    }
    /**
     * Closes the rename dialog if it is showing, for example when the host screen is closing;
     * errors from dismiss are printed and ignored.
     */
    public void dimissTitleDialog(){
        if (mTitleChangeDialog != null && mTitleChangeDialog.isShowing()) {
            try {
                mTitleChangeDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shorthand that also clears both selection-bar listeners and the selection menu, since it
     * passes nulls.
     */
    public void setSelectedMode(boolean b){
       setSelectedMode(b, null, null);
    }
    public void setSelectedMode(boolean b, View.OnClickListener leftClickListener, View.OnClickListener rightClickLister){
       setSelectedMode(b, leftClickListener, rightClickLister, null, null, 0);
    }
    
    /**
     * Entering selection mode shows the selection bar with the given count. Leaving it closes any
     * open popup, zeroes the count and brings back the normal bar. In both directions the
     * arguments replace the listeners and the menu, and the label gets a tap handler only when the
     * menu is non-empty. For example, setSelectedMode(true, back, del, items, l, 3) shows "3 "
     * plus the selected string, and a tap on the label opens items.
     */
    public void setSelectedMode(boolean b, View.OnClickListener leftClickListener,View.OnClickListener rightClickLister, List<MenuItem> selectmodeMenu, AdapterView.OnItemClickListener listener, int selecteCount) {
        if (b) {
            mSelectedCount = selecteCount;
            mSelectModeBar.setVisibility(View.VISIBLE);
            mTobBar.setVisibility(View.GONE);
            setSelectedCount(mSelectedCount);
        } else {
            hidePopupWindow();
            mSelectedCount = 0;
            mSelectModeBar.setVisibility(View.GONE);
            mTobBar.setVisibility(View.VISIBLE);
        }
        mSelectModeLeftClickListener = leftClickListener;
        mSelectModeRightClickListener = rightClickLister;
        mMenuItems = selectmodeMenu;
        if (selectmodeMenu != null && selectmodeMenu.size() > 0) {
            setSelectModeOption(listener);
        }
    }
    
    /**
     * The text is the count, a space and the localized selected string; for example, 2 gives "2 "
     * followed by that string.
     */
    public void setSelectedCount(int count) {
        if (mSelectText != null) {
            mSelectedCount = count;
            mSelectText.setText(count + " " + getResources().getString(R.string.selected));
        }
    }
    
    public int getSelectCount() {
        return mSelectedCount;
    }
    
    /**
     * Shows only the bare number, without the suffix setSelectedCount adds.
     */
    public void addSelectCount() {
        mSelectedCount++;
        mSelectText.setText(mSelectedCount+"");
    }
    
    /**
     * Can go below zero, for example from 0 to -1; like addSelectCount, it writes only the number.
     */
    public void reduceSelectCount() {
        mSelectedCount--;
        mSelectText.setText(mSelectedCount+"");
    }

    /**
     *设置自定义View
     */
    public void setCustomeView(View v) {
        // Passing the view already shown does nothing. Otherwise the previous custom view is
        // removed from the title's parent and the new one is appended there, with the title and
        // input hidden.
        if (mCustomeView != v) {
            ViewGroup vg = (ViewGroup) mTitleText.getParent();
            if (mCustomeView != null) {
                vg.removeView(mCustomeView);
            }
            mCustomeView = v;

            mTitleText.setVisibility(View.GONE);
            mInputView.setVisibility(View.GONE);
            vg.addView(v);
        }
    }
    
    /**
     * Swaps the right icon for a caller view. A view that already has a parent is not added,
     * leaving the slot empty. setRightOption(int, ...) undoes this by restoring the icon.
     */
    public void setRightCustomeView(View v) {
        if (null != mRightParent) {
            mRightParent.removeView(mRightImageView);
            if(v.getParent() == null) {
                mRightParent.addView(v);
            }
        }
    }
    
    /**
     * Reads the current top-bar colour from ColorsController on every call, so it also serves as
     * the refresh when that setting changes.
     */
    private void setBackground() {
        int color = ColorsController.getTopBarBgColor(getContext());
        View v=findViewById(R.id.top_bar);
        v.setBackgroundColor(color);
        if (mSelectModeBar != null) {
            mSelectModeBar.setBackgroundColor(color);
        }

    }

    /**
     *移除自定义View
     */
    public void removeCustomeView() {
        // Acts only when a custom view is set; restores the title and keeps the input hidden.
        if (mCustomeView != null) {
            ViewGroup vg = (ViewGroup) mTitleText.getParent();
            vg.removeView(mCustomeView);
            mCustomeView = null;
            mTitleText.setVisibility(View.VISIBLE);
            mInputView.setVisibility(View.GONE);
        }
    }

    /**
     * Each left-option overload stores its icon source as the tag for re-tinting, shows the icon
     * and clears isSetBackOption, so a following setBackOption(true) reinstalls the back handler.
     */
    public void setLeftOption(int resId,View.OnClickListener listener){
        mLeftImageView.setTag(resId);
        mLeftImageView.setVisibility(View.VISIBLE);
        mLeftImageView.setImageDrawable(ColorHelper.getIconDrawable(getContext(),resId));
        mLeftParent.setOnClickListener(listener);
        isSetBackOption = false;
    }

    public void setLeftOption(Drawable drawable,View.OnClickListener listener){
        mLeftImageView.setTag(drawable);
        mLeftImageView.setVisibility(View.VISIBLE);
        mLeftImageView.setImageDrawable(ColorHelper.getIconDrawable(getContext(),drawable));
        mLeftParent.setOnClickListener(listener);
        isSetBackOption = false;
    }

    public void setLeftOption(Bitmap bitmap,View.OnClickListener listener){
        mLeftImageView.setTag(bitmap);
        mLeftImageView.setVisibility(View.VISIBLE);
        mLeftImageView.setImageDrawable(ColorHelper.getIconDrawable(getContext(),bitmap));
        mLeftParent.setOnClickListener(listener);
        isSetBackOption = false;
    }

    /**
     * Passes a null description, which clears any earlier content description on the right
     * container.
     */
    public void setRightOption(int iconid, View.OnClickListener listener){
        setRightOption(iconid, null, listener);
    }

    public void setRightOption(int iconid, String description, View.OnClickListener listener){
        Log.i("setRightOption -");
        mRightImageView.setTag(iconid);
        mRightImageView.setVisibility(View.VISIBLE);
        mRightImageView.setImageDrawable(ColorHelper.getIconDrawable(getContext(),iconid));
        mRightParent.setOnClickListener(listener);
        // Emptying the container and re-adding the icon removes any view set with
        // setRightCustomeView; the Drawable and Bitmap overloads skip this step.
        mRightParent.removeAllViews();
        mRightParent.addView(mRightImageView);
        mRightParent.setContentDescription(description);
        isSetMoreOption = false;
    }

    public void setRightOption(Drawable drawable,View.OnClickListener listener){
        mRightImageView.setTag(drawable);
        mRightImageView.setVisibility(View.VISIBLE);
        mRightImageView.setImageDrawable(ColorHelper.getIconDrawable(getContext(), drawable));
        mRightParent.setOnClickListener(listener);
        isSetMoreOption = false;
    }

    public void setRightOption(Bitmap bitmap, View.OnClickListener listener){
        mRightImageView.setTag(bitmap);
        mRightImageView.setVisibility(View.VISIBLE);
        mRightImageView.setImageDrawable(ColorHelper.getIconDrawable(getContext(),bitmap));
        mRightParent.setOnClickListener(listener);
        isSetMoreOption = false;
    }
    /**
     * Enables or disables the right container, which is the view holding the click listener.
     */
    public void setRightOptionEnabled(boolean b){
        mRightParent.setEnabled(b);
    }
    /**
     *setRightOption(int iconid,, View.OnClickListenerlistener)设置 rightImageView的图片，如果要将其隐藏或者显示可调用此接口
     */
    public void setRightOptionVisible(boolean b) {
        // Hiding uses INVISIBLE, so the slot keeps its width, and drops the click listener.
        // Showing again does not restore the listener, so a setRightOption call is needed to make
        // the icon tappable.
        Log.i("setRightOptionVisible -" + b);
        if (b) {
            mRightImageView.setVisibility(View.VISIBLE);
        }
        else {
            mRightParent.setOnClickListener(null);
            mRightImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Installs a handler that calls the Activity's onBackPressed only when the requested state
     * differs from isSetBackOption; visibility is applied on every call. Turning it off removes
     * the handler and makes the image invisible.
     */
    public void setBackOption(boolean b){
        Log.i("setBackOption -" + b);
        if(isSetBackOption != b ){
            isSetBackOption = b;
            if(b) {
                // Tagged with the resource id so colour refresh re-tints the arrow.
                mLeftImageView.setTag(R.drawable.tab_up);
                mLeftImageView.setImageDrawable(ColorHelper.getIconDrawable(getContext(),R.drawable.tab_up));
                // The cast requires the view's context to be an Activity.
                mLeftParent.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        ((Activity) getContext()).onBackPressed();
                    }
                });
                mLeftImageView.setContentDescription("back Icon");
            }else{
                mLeftParent.setOnClickListener(null);
            }
        }

        if(b){
            mLeftImageView.setVisibility(View.VISIBLE);
        }else{
            mLeftImageView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Updates an already built popup immediately; before any popup exists the list is not kept,
     * unlike the two-argument overload, which stores it.
     */
    public void freshMenuItem(List<MenuItem> menuItems) {
        if (mMenuAdapter != null) {
            mMenuAdapter.setMenuItem(menuItems);
        }
    }
    
    /**
     * Stores the list for the next tap on the selection label, which passes it to the adapter, and
     * updates the label text; an already open popup keeps its old rows.
     */
    public void freshMenuItem(List<MenuItem> menuItems, int selectedCount) {
        mMenuItems = menuItems;
        setSelectedCount(selectedCount);
    }

    /**
     * The label toggles the popup. The first tap builds it from mMenuItems; later taps push the
     * current mMenuItems into the adapter and then show or hide it. The list is read at tap time,
     * not captured, so later freshMenuItem calls take effect.
     */
    public void setSelectModeOption(final AdapterView.OnItemClickListener listener) {
        mSelectText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mPopupWindow == null) {
                    mPopupWindow = makePopupSelect(mMenuItems,listener);
                }else{
                    mMenuAdapter.setMenuItem(mMenuItems);
                }
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                else {
                    mPopupWindow.showAsDropDown(arg0, 0, 0);
                }
            }
        });
    }

    /**
     * A request to show the menu with no items or no listener is ignored entirely, leaving the
     * icon and handler as they were. The handler is installed only when the state flips, so the
     * items and listener of the first enabling call stay in use; later calls with true only update
     * visibility.
     */
    public void setMoreOption(boolean b,final List<MenuItem> menuItems,final AdapterView.OnItemClickListener listener){
        if (b && (null == menuItems || 0 == menuItems.size() || null == listener)) {
            return;
        }
        if(isSetMoreOption != b){
            isSetMoreOption = b;
            if(b) {
                mRightImageView.setTag(R.drawable.tab_more);
                mRightImageView.setImageDrawable(ColorHelper.getIconDrawable(getContext(),R.drawable.tab_more));
                mRightParent.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // If the selection menu already built the shared popup, that popup and its
                        // rows are shown instead of a new one built from this list.
                        if (mPopupWindow == null) {
                            mPopupWindow = makePopupWindowMenu(menuItems, listener);
                        }
                        if (mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }else {
                            mPopupWindow.showAsDropDown(arg0, 0, 0);
                        }

                    }
                });
            }else{
                mRightParent.setOnClickListener(null);
            }
        }

        if(b){
            mRightImageView.setVisibility(View.VISIBLE);
        }else{
            mRightImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Full-size popup (-1 for both sizes is MATCH_PARENT) with a translucent black backdrop at
     * alpha 153 of 255, about 60% opaque. It is focusable and touchable outside. It replaces
     * mMenuAdapter, which freshMenuItem then updates.
     */
    private PopupWindow makePopupWindowMenu(List<MenuItem> menuItems, AdapterView.OnItemClickListener listener) {
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_popup_window,null);
        PopupWindow window = new PopupWindow(view, -1, -1, true);
        ListView listview = (ListView)view.findViewById(R.id.menu_listview_popup);
        listview.setSelector(ColorDrawableUtils.getPressedStateListColorDrawable(getContext(),ColorsController.getDefaultColor(getContext())));
        mMenuAdapter= new MenuAdapter(getContext(),menuItems, R.layout.menuitem);
        listview.setAdapter(mMenuAdapter);
        listview.setOnItemClickListener(listener);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.argb(153, 0, 0, 0)));
        return  window;
    }
    
    /**
     * Same setup as makePopupWindowMenu, but sized to its content (-2 is WRAP_CONTENT) and using
     * the selection-mode row layout.
     */
    private PopupWindow makePopupSelect(List<MenuItem> menuItems, AdapterView.OnItemClickListener listener) {
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_popup,null);
        PopupWindow window = new PopupWindow(view, -2, -2, true);
        ListView listview = (ListView)view.findViewById(R.id.menu_listview_popup);
        listview.setSelector(ColorDrawableUtils.getPressedStateListColorDrawable(getContext(),ColorsController.getDefaultColor(getContext())));
        mMenuAdapter= new MenuAdapter(getContext(),menuItems, R.layout.select_mode_menu_item);
        listview.setAdapter(mMenuAdapter);
        listview.setOnItemClickListener(listener);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.argb(153, 0, 0, 0)));
        return  window;
    }

    /**
     * Does nothing when no popup exists or it is already closed.
     */
    public void hidePopupWindow(){
        if(mPopupWindow != null && mPopupWindow.isShowing()){
            mPopupWindow.dismiss();
        }
    }

    /**
     * Switches the centre slot to the input field; a custom view, if set, stays in place alongside
     * it.
     */
    public void showInput(){
        mInputView.setVisibility(View.VISIBLE);
        mTitleText.setVisibility(View.GONE);
    }
    
    public CharSequence getTitle(){
        return mTitleText.getText();
    }
    public String  getInputText(){
        return mInputView.getText().toString();
    }

    public CharSequence getInputHint(){
        return mInputView.getHint();
    }

    /**
     * Shows the title, hides the input and drops any custom view, so this method always returns
     * the centre to plain text.
     */
    public void setTitle(CharSequence str){
        mTitleText.setText(str);
        mTitleText.setVisibility(View.VISIBLE);
        mInputView.setVisibility(View.GONE);
        if (mCustomeView != null) {
            ViewGroup vg = (ViewGroup) mTitleText.getParent();
            vg.removeView(mCustomeView);
            mCustomeView = null;
        }
    }
    
    public void setTitleCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom){
        this.mTitleText.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * Same as setTitle(CharSequence), but takes a string resource.
     */
    public void setTitle(int resId){
        mTitleText.setText(resId);
        mTitleText.setVisibility(View.VISIBLE);
        mInputView.setVisibility(View.GONE);
        if (mCustomeView != null) {
            ViewGroup vg = (ViewGroup) mTitleText.getParent();
            vg.removeView(mCustomeView);
            mCustomeView = null;
        }
    }

    public void setInputText(String str){
        mInputView.setText(str);
    }

    public void setInputHint(String str){
        mInputView.setHint(str);
    }

    public ImageView getLeftImageView() {
        return mLeftImageView;
    }

    /**
     * Replacing this view does not add it to the layout; the option setters and colorChange act on
     * whatever view is held here.
     */
    public void setLeftImageView(ImageView mLeftImageView) {
        this.mLeftImageView = mLeftImageView;
    }

    public ImageView getRightImageView() {
        return mRightImageView;
    }

    public void setRightImageView(ImageView mRightImageView) {
        this.mRightImageView = mRightImageView;
    }

    public TextView getTitleText() {
        return mTitleText;
    }

    public void setTitleText(TextView mTitleText) {
        this.mTitleText = mTitleText;
    }

    public EditText getInputView() {
        return mInputView;
    }

    public void setInputView(EditText mInputView) {
        this.mInputView = mInputView;
    }

    public void setTitleTextColor(int color){
        mTitleText.setTextColor(color);
    }

    /**
     * Registers this view for onSettingsColorChanged; detachColorObserver undoes the registration.
     */
    public void attachColorObserver(){
        SettingUiObserverController.attachObserver(this);
    }

    public void detachColorObserver(){
        SettingUiObserverController.detachObserver(this);
    }

    /**
     * Change type 1 re-tints the four icons from their tags; type 4 repaints both bar backgrounds;
     * other values are ignored.
     */
    @Override
    public void onSettingsColorChanged(int changeType) {
        if (1 == changeType) {
            colorChange(mLeftImageView);
            colorChange(mRightImageView);
            colorChange(mLeftSelectImage);
            colorChange(mRightSelectImage);
        } else if (4 == changeType) {
            setBackground();
        }
    }

    /**
     * Rebuilds the icon from its tag: Drawable and Bitmap tags are passed through, and anything
     * else is treated as an Integer resource id, as the resource-id option methods store it.
     * Untagged views keep their current image.
     */
    private void colorChange(ImageView view){
        Object obj = view.getTag();
        if(obj != null){
            if( obj instanceof  Drawable ){
                view.setImageDrawable(ColorHelper.getIconDrawable(getContext(), (Drawable) obj));
            }else if(obj instanceof Bitmap){
                view.setImageDrawable(ColorHelper.getIconDrawable(getContext(), (Bitmap) obj));
            }else{
                view.setImageDrawable(ColorHelper.getIconDrawable(getContext(), (Integer) obj));
            }
        }
    }

    /**
     * Menu row data: the id becomes the adapter's item id, the icon is a drawable resource and the
     * text is the label.
     */
    public static class MenuItem {
        private int mIconId;

        private CharSequence mText;
        
        private int mId;

        public MenuItem(int id, int iconId, CharSequence text) {
            mId = id;
            mIconId = iconId;
            mText = text;
        }
        
        /**
         * Leaves the icon id at 0.
         */
        public MenuItem(int id, CharSequence text) {
            mText = text;
            mId = id;
        }

        public int getIconId() {
            return mIconId;
        }

        public void setIconId(int mIconId) {
            this.mIconId = mIconId;
        }

        public CharSequence getText() {
            return mText;
        }

        public void setText(CharSequence mText) {
            this.mText = mText;
        }
        
        public int getId() {
            return mId;
        }
        
        public void setId(int id) {
            this.mId = id;
        }
    }
    
    /**
     * Supplies popup rows from a MenuItem list held by reference, so edits to the caller's list
     * appear after notifyDataSetChanged.
     */
    private class MenuAdapter extends BaseAdapter {

        private List<MenuItem> mItems;

        private LayoutInflater mInflater;

        private int mItemLayoutid;

        public MenuAdapter( Context context ,List<MenuItem> items ,int itemLayoutid) {
            mInflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            mItems = items;
            mItemLayoutid = itemLayoutid;
        }
        
        public void setMenuItem(List<MenuItem> items) {
            mItems = items;
            notifyDataSetChanged();
        } 

        @Override
        public int getCount() {
            // A null list gives an empty menu instead of an exception.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the MenuItem's own id, so the OnItemClickListener's id argument identifies
            // the chosen item regardless of its position.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses the recycled row when one is given; new rows are inflated without a parent.
            if ( null == convertView) {
                view = mInflater.inflate(mItemLayoutid, null);
            } else {
                view = convertView;
            }
            MenuItem menuItem = getItem(position);
            if (menuItem != null) {
                TextView text = (TextView) view.findViewById(R.id.text);
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                text.setText(menuItem.getText());
                // The icon view is optional, so a row layout without R.id.icon shows text only;
                // R.id.text must exist.
                if (icon != null) {
                    icon.setImageResource(menuItem.getIconId());
                }
            }
            return view;
        }
    }

    public interface OnTitleChangeListener{
        void onChange(String title);
    }

    public interface OnDeselectListener{
        void onDeselectAll();
    }

    public boolean isModifyTitle() {
        return mModifyTitle;
    }

    public void setModifyTitle(boolean modifyTitle) {
        this.mModifyTitle = modifyTitle;
    }
    
    public OnTitleChangeListener getOnTitleChangeListener() {
        return mOnTitleChangeListener;
    }

    public void setOnTitleChangeListener(OnTitleChangeListener listener) {
        this.mOnTitleChangeListener = listener;
    }
    
    /**
     * Paints the divider view's background with the given colour.
     */
    public void setBarDivider(int color){
        mBarDivider.setBackgroundColor(color);
    }

}
