/*
 * Turns link taps in a TextView into choice dialogs. A touch down on a link selects its span. A
 * touch up on a URLSpan opens a dialog chosen by the URL text: a phone number gets call, copy,
 * message and add-contact actions, an e-mail address gets compose and copy, and anything else gets
 * open-in-browser and copy. Touches outside any link clear the selection and fall through to
 * LinkMovementMethod. Each dialog's item array resource must list its entries in the order of the
 * matching switch cases.
 */
package com.garnelio.message;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.account.AccountManager;
import com.garnelio.common.PhoneNumberUtils;
import com.garnelio.common.Utils;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.message.entity.MessagePair;
import com.garnelio.message.ui.NewMessageDetailActivity;
import com.garnelio.phone.manager.DialUtils;

import java.util.ArrayList;

public class OwnLinkMovementMethod extends LinkMovementMethod {

	private static OwnLinkMovementMethod sInstance;

	public static MovementMethod getInstance() {
		return getInstance_2();
	}

	/**
	 * Created on first use and reused afterwards; getInstance returns this same object typed as
	 * MovementMethod.
	 */
	public static OwnLinkMovementMethod getInstance_2() {
		if (sInstance == null)
			sInstance = new OwnLinkMovementMethod();
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts view coordinates to layout text coordinates by removing padding and adding
			// scroll. For example, x 50 with left padding 10 and scrollX 5 gives 45, which then
			// selects the line and the character offset.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off,
					ClickableSpan.class);

			// Any down or up on a link is consumed. A ClickableSpan that is not a URLSpan does
			// nothing on up.
			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					if (link[0] instanceof URLSpan) {
						String uriStr = ((URLSpan) link[0]).getURL();
						final Context context = widget.getContext();
						// The phone pattern is tested first, so text matching both phone and
						// e-mail goes to the phone dialog.
						if (Patterns.PHONE.matcher(uriStr).matches()) {
							createDialog(context, R.array.phoneNumber_dialog_items, uriStr);
						} else{
							if (Patterns.EMAIL_ADDRESS.matcher(uriStr)
									.matches()) {
								createEmailDialog(context, R.array.email_dialog_items, uriStr);
							} else {
								createWebDialog(context, R.array.web_dialog_items, uriStr);
							}
						}
					}
				} else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer,
							buffer.getSpanStart(link[0]),
							buffer.getSpanEnd(link[0]));
				}
				return true;
			} else {
				// Move and cancel actions skip this block and go straight to the base class.
				Selection.removeSelection(buffer);
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	/**
	 * Item indices: 0 calls with the default account, 1 copies, 2 opens a new conversation with
	 * the number, and 3 opens the contact editor prefilled with it. Items 0 and 2 need at least
	 * one active account; otherwise they show a toast.
	 */
	private void createDialog(final Context context,int items,final String uriStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(uriStr);
		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case 0:
							int accountId = AccountManager
									.instance()
									.getDefaultAccountID(
											context, -1);
							if (AccountManager.instance()
									.getActiveAccounts().length > 0) {
								String number = PhoneNumberUtils
										.normalizeNumberF(uriStr);
								// An empty normalized number skips the call without any message.
								if (!TextUtils
										.isEmpty(number))
									DialUtils.call(
											context,
											number,
											accountId,
											true,
											false,
											true);
							} else {
								Utils.showToast(
										context,
										context.getText(
												R.string.check_account_toast)
												.toString());
							}
							break;
						case 1:
							copy(context, uriStr);
							break;
						case 2:
							if (AccountManager.instance()
									.getActiveAccounts().length > 0) {
								Intent intent = new Intent(
										context,
										NewMessageDetailActivity.class);
								int MegAcconutId = AccountManager
										.instance()
										.getDefaultAccountID(
												context, -1);
								MessagePair messagePair = new MessagePair(context);
								messagePair.add(context, uriStr, MegAcconutId);
								intent.putExtra(MessageModule.KEY_GROUP, messagePair);
								String title = ContactsDao
										.getContactNameByPhoneNumber(
												context,
												uriStr);
								// Falls back to the raw number when there is no contact name or it
								// is blank.
								if (title == null
										|| title.trim()
												.equals("")) {
									title = uriStr;
								}
								intent.putExtra(
										MessageModule.KEY_TITLE,
										title);
								context.startActivity(intent);
							} else {
								Utils.showToast(
										context,
										context.getText(
												R.string.check_account_toast)
												.toString());
							}
							break;
						case 3:
							// Only "number" is passed, so ContactsEditActivity gets contact_id -1
							// and no name.
							Intent intent = new Intent(
									context,
									ContactsEditActivity.class);
							ArrayList<String> mNumbers = new ArrayList<String>();
							mNumbers.add(uriStr);
							intent.putStringArrayListExtra(
									"number",
									mNumbers);
							context.startActivity(intent);
							break;
						}
					}
				});
		builder.show();
	}
	
	private void createWebDialog(final Context context,int items,final String uriStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(uriStr);
		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case 0:
							// When no activity can view the URI, a toast replaces the crash.
							try {
								Uri uri = Uri.parse(uriStr);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								it.putExtra("com.android.browser.application_id",
										context.getPackageName());
								context.startActivity(it);
								
							} catch (ActivityNotFoundException e) {
								Utils.showToast(context, context.getString(R.string.no_browser));
							}
							break;
						case 1:
						    copy(context, uriStr);
						    break;
						// Item 2 has no action of its own; tapping any item closes the dialog.
						case 2:
							break;
						}
					}
				});
		builder.show();
	}
	
	private void createEmailDialog(final Context context,int items,final String uriStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(uriStr);
		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case 0:
							try {
								// The mailto: prefix makes ACTION_SENDTO open an e-mail composer
								// addressed to the link text.
								Uri uri = Uri.parse("mailto:" + uriStr); 
								Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
								context.startActivity(it);
							} catch (ActivityNotFoundException e) {
								Utils.showToast(context, context.getString(R.string.no_email));
							}
							break;
							case 1:
							    copy(context, uriStr);
							    break;
							case 2:
								break;
						}
					}
				});
		builder.show();
	}

	/**
	 * Stores the text as plain clip data labelled with the detail activity's class name, then
	 * confirms with a toast.
	 */
	private void copy(Context context,String uriStr) {
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData data = ClipData.newPlainText(NewMessageDetailActivity.class.getName(), uriStr);
		clip.setPrimaryClip(data);
		Utils.showToast(context, context.getString(R.string.copy_success));
	}
}
