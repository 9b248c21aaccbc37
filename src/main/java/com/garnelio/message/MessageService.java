/*
 * Connects text messaging in the native phone layer (PhoneJNI) with the message database and
 * notifications. initStart creates the single instance. Its constructor builds the inner stub,
 * which creates the send queue and starts one SendThread, and then registers a listener for the
 * "msg" and "send_msg_rtn" signals. sendSms only queues an entity. The thread sends queued
 * entities one at a time and waits until the send result signal wakes it. Incoming messages are
 * stored off the callback thread and may raise a notification whose text accumulates until
 * clearNotification resets it.
 */
package com.garnelio.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cynonex.wave.R;
import com.garnelio.HomeActivity;
import com.garnelio.account.AccountManager;
import com.garnelio.common.Log;
import com.garnelio.common.ThreadManager;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.contacts.db.ContactsDao;
import com.garnelio.message.db.MessageDBHelper;
import com.garnelio.message.db.MessageDao;
import com.garnelio.message.entity.MessageDetailEntity;
import com.garnelio.message.entity.MessagePair;
import com.garnelio.message.entity.VoiceMailEntity;
import com.garnelio.message.ui.NewMessageDetailActivity;
import com.garnelio.phone.manager.PhoneService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageService {
	private static final String TAG = MessageService.class.getSimpleName();
	/*-------phone-->gui-----------*/
	private static final String SIG_MSG_RETURN = "send_msg_rtn";// sig_name
	private static final String SIG_MSG_COMMING = "msg";// sig_name

	/*-------gui-->phone-----------*/
	private static final String SIG_SEND_MSG = "send_msg";// sig_name
	
	public static final String UNREAD_MESSAGE_ACTION = "com.garnelio.unread_message";

	private static MessageService mInstance;

	private BlockingQueue<MessageDetailEntity> mSmsSendTasks;

	private Context mContext;
	private MessageServiceStub mMessageServiceStub;

	/**
	 * Each call replaces the instance, building a new stub and send thread and registering another
	 * listener.
	 */
	public static void initStart(Context context) {
		mInstance = new MessageService(context);
	}

	public static boolean isReady() {
		return mInstance != null;
	}

	/**
	 * Throws RuntimeException until initStart has been called.
	 */
	public static MessageService instance() {
		if (!isReady()) {
			throw new RuntimeException("MessageService not instantiated yet");
		}
		return mInstance;
	}

	// constructor
	public MessageService(Context context) {
		mContext = context;
		// The stub creates mSmsSendTasks and starts the send thread, so it is built before the
		// listener can deliver callbacks that use it.
		mMessageServiceStub = new MessageServiceStub(context);
		PhoneJNI.instance().addPhoneEventListenerUnBlock(mSmsListener);
		VoiceMailEntity.instance(mContext);
	}

	/**
	 * Only queues the entity and returns true, or false if interrupted. The delivery result
	 * arrives later through send_msg_rtn and is written into the entity's stored state.
	 */
	public boolean sendSms(MessageDetailEntity mde) {
		try {
			mSmsSendTasks.put(mde);
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void clearNotification(){
		mMessageServiceStub.clearNotification();
	}

	// message subscription&callback
	private PhoneJNI.PhoneEventListener mSmsListener = new PhoneJNI.PhoneEventListener() {

		@Override
		public PhoneJNI.PhoneEventListener.EventResult guiCallBack(String sigName, Object[] args) {
			// Signals are matched by exact name; any other signal is ignored, and null is returned
			// in every case.
			if (sigName.equals(SIG_MSG_COMMING)) {
				// new message
				Log.d(TAG, "recv message");
				mMessageServiceStub.receiveMessage(mContext,args);
			}
			
			if (sigName.equals(SIG_MSG_RETURN)) {
				// result of a sent message
				Log.d(TAG, "message return");
				mMessageServiceStub.sendMsgReturn(mContext,args);
			}
			return null;
		}
	};
	
	/**
	 * Shares mSmsSendingTask between two threads: the send thread sets it, and the result callback
	 * updates and clears it. The remaining fields drive notification text.
	 */
	public class MessageServiceStub {
		private int mMessageNumber;
		private Set<String> mContacts = new HashSet<String>();
		/**
		 * Counts changes of group between consecutive notifications, not distinct groups: groups
		 * A, B, A give 3.
		 */
		private int mCurrentContactsCount = 0;
		private String mCurrentContent, mCurrentContacts;
		private Context mContext;

		private MessageDetailEntity mSmsSendingTask;

		private SendThread mSendThread;

		private MessageServiceStub(Context context) {// constructor
			mContext = context;
			mSmsSendTasks = new LinkedBlockingQueue<MessageDetailEntity>();

			if (mSendThread == null) {
				mSendThread = new SendThread();
				mSendThread.mRunning = true;
				mSendThread.start();
			}
		}

		/**
		 * State 3 on an entity with a negative id inserts it as a new row with state 257, type 2
		 * and group set to its contact number. If that insert succeeds, it notifies and broadcasts
		 * an unread count change. That branch always returns false. Otherwise, a different state
		 * is written together with a new update time, and the DAO's result is returned. An
		 * unchanged state or an exception returns false.
		 */
		public boolean updateDetailState(Context mContext, MessageDetailEntity mde, int state) {
			if (state == 3
					&& mde.getId() < 0l) {
				mde.setMsgState(257);
				mde.setMsgType(2);
				long time = System.currentTimeMillis();
				mde.setUpdateTime(time);
				mde.setCreateTime(time);
				mde.setGroup(mde.getContactNumber());
				MessageDBHelper dbhelp = new MessageDBHelper(mContext);
				try {
					MessageDao dao = new MessageDao(dbhelp.getWritableDatabase());
					if (dao.insertDetail(mContext, mde, false) != -1) {
						showNotification(mContext, mde);
						Intent intent = new Intent(MessageModule.MESSAGE_UNREADCOUNT_CHANGE);
						mContext.sendBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (dbhelp != null) {
						dbhelp.close();
					}
				}
				return false;
			} else if (mde.getMsgState() != state) {
				mde.setMsgState(state);
				mde.setUpdateTime(System.currentTimeMillis());
				MessageDBHelper dbhelp = new MessageDBHelper(mContext);
				try {
					MessageDao dao = new MessageDao(dbhelp.getWritableDatabase());
					Log.d("sss",mde.getGroup());
					return dao.updateDetail(mContext, mde, true);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (dbhelp != null) {
						dbhelp.close();
					}
				}
				return false;
			} else {
				return false;
			}
		}

		/**
		 * Success needs exactly one Integer argument from 200 to 299, e.g. 202, which sets state
		 * 4. Any other Integer, e.g. 404, sets state 3. Malformed arguments leave the task
		 * untouched.
		 */
		private void sendMsgReturn(Context mContext, Object[] args) {
			int iArgCount = args.length;

			if (iArgCount == 1) {
				int nRetValue = 0;
				if (args[0] instanceof Integer) {
					nRetValue = (Integer) args[0];
					if (nRetValue > 199 && nRetValue < 300) {
						Log.i("SendState", "send ok");
						if (mSmsSendingTask != null) {
							updateDetailState(mContext,mSmsSendingTask,4);
							mSmsSendingTask = null;
						}
					} else {
						Log.i("SendState", "send fail");
						sendFailure(mContext, nRetValue);
					}
				}
			}
			// Runs for every result, so the waiting send thread always resumes and takes the next
			// task. SendThread waits on its own monitor, hence the lock on mSendThread.
			synchronized (mSendThread) {
				mSendThread.notify();
			}
		}

		/**
		 * Marks the in-flight task with state 3 and clears it; the code argument does not affect
		 * the outcome.
		 */
		private void sendFailure(Context mContext, int code) {
			if (mSmsSendingTask != null) {
				updateDetailState(mContext,mSmsSendingTask,3);
				mSmsSendingTask = null;
			}
		}
		
		private void showNotification(Context mContext, MessageDetailEntity mde) {
			Log.d(TAG,"showNotification" + MessageModule.isDetailShowing + " " + MessageModule.isMessageShowing + " " + mde.getGroup() + " " + mde.getContent());
			// Suppressed while the list screen shows, or while the open detail shows this exact
			// group and account.
			if ((MessageModule.isDetailShowing && MessageModule.mDetailGroupNumber.equals(mde.getGroup()) && MessageModule.mDetailGroupAccount.equals(mde.getAccountNumber()) )|| MessageModule.isMessageShowing) {
				Log.d(TAG,"don't showNotification");
			} else {
				String groupNumbers[] = mde.getGroup().split(",");
				// mCurrentContacts is null after a reset, so the first notification always counts
				// as a group change.
				if(mCurrentContacts == null || !mCurrentContacts.equals(mde.getGroup())){
					mCurrentContactsCount++;
					mCurrentContacts = mde.getGroup();
				}
				
				String title = getTitle(mContext, groupNumbers);
				String notificationTitle = title;
				Intent intent = new Intent(mContext,
						NewMessageDetailActivity.class);

				// The first notification after a reset shows the names and the message text and
				// opens the conversation. Later ones show a generic title and a count of
				// mMessageNumber+1, e.g. 3 after two earlier ones. They open HomeActivity on the
				// message tab once the group has changed more than once.
				if (TextUtils.isEmpty(mCurrentContent)) {
					mCurrentContent = mde.getContent();
				} else {
					notificationTitle = mContext.getString(R.string.new_message);
					mCurrentContent = mContext.getString(R.string.mis_message_count,mMessageNumber+1+"");
					if(mCurrentContactsCount > 1){
						intent = new Intent(mContext,HomeActivity.class);
						intent.putExtra("item", "message");
					}
				}

				MessagePair messagePair = new MessagePair(mContext);
				messagePair.setGroups(mde.getGroup());
				messagePair.setAccounts(mContext, mde.getAccountNumber());
				intent.putExtra(MessageModule.KEY_GROUP, messagePair);
				intent.putExtra(MessageModule.KEY_TITLE, title);
				intent.putExtra(MessageModule.KEY_NOTIFICATION, true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent
						.getActivity(
								mContext,
								0,
								intent,
								Intent.FLAG_ACTIVITY_NEW_TASK);
				// The counter only advances when PhoneService is ready, so unposted notifications
				// do not raise the shown count.
				if(PhoneService.isReady()){
					PhoneService.instance().showMessageNotification(notificationTitle,
							mCurrentContent, pendingIntent, ++mMessageNumber);
				}
			}
		}
		
		/**
		 * Resets every counter so the next notification is treated as the first again.
		 */
		public void clearNotification(){
			mMessageNumber = 0;
			mContacts.clear();
			mCurrentContent = "";
			mCurrentContactsCount = 0;
			mCurrentContacts = null;
			if (PhoneService.isReady()) {
				PhoneService.instance().cancelMessageNotifcation();
			}
		}
		
		/**
		 * Maps each number to its contact name, falling back to the number itself. Each part is
		 * appended with a trailing comma, and the last comma is then removed. For ["100","200"]
		 * with only 100 named N, the result is "N,200".
		 */
		private String getTitle(Context mContext, String groupNumbers[]) {
			if (groupNumbers != null) {
				StringBuffer stringBuffer = new StringBuffer();
				for (String string : groupNumbers) {
					String contactName = ContactsDao
							.getDisplayNameBySipNumber(mContext, string);
					if (contactName == null) {
						contactName = string;
					}
					stringBuffer.append(contactName + ",");
				}
				stringBuffer.deleteCharAt(stringBuffer.lastIndexOf(","));
				return stringBuffer.toString();
			} else {
				return null;
			}
		}

		/**
		 * Anything other than exactly (Integer account id, String number, String text) is dropped
		 * silently. Storage runs through ThreadManager.executeSingleThread, and a notification
		 * follows only when the insert does not return -1.
		 */
		private void receiveMessage(final Context context, final Object[] args) {
			if (args.length == 3 && (args[0] instanceof Integer)
					&& (args[1] instanceof String)
					&& (args[2] instanceof String)) {
				ThreadManager.executeSingleThread(new Runnable(){

					@Override
					public void run() {
						int accountId = (Integer) args[0];
						String contactNumber = (String) args[1];
						String msg = (String) args[2];
						// The sender's number serves as both the group and the contact number.
						MessageDetailEntity mde = makeTextMessageDetailEntity(context,contactNumber,contactNumber,msg,accountId);
						MessageDBHelper dbhelp = new MessageDBHelper(context);
						try {
							MessageDao dao = new MessageDao(dbhelp.getWritableDatabase());
							if((dao.insertDetail(context, mde, true)) != -1){
								showNotification(context,mde);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (dbhelp != null) {
								dbhelp.close();
							}
						}
					}
				});
				
			}
		}
		
		/**
		 * 
		 * @param group 数据分组
		 * @param contactNumber 联系人号码
		 * @param content 消息内容
		 * @param accountId 消息发送账号id
		 */
		private MessageDetailEntity makeTextMessageDetailEntity(Context context,String group,String contactNumber,String content,int accountId){
			// Group and account strings come from MessagePair rather than the raw arguments.
			// Create and update times are the same instant.
			MessagePair messagePair = new MessagePair(context);
			messagePair.add(context, group, accountId);
			MessageDetailEntity mMessageDetailEntity = new MessageDetailEntity();
			mMessageDetailEntity.setContactNumber(contactNumber);
			mMessageDetailEntity.setAccountNumber(messagePair.getAccounts());
			mMessageDetailEntity.setContent(content);
			mMessageDetailEntity.setContentType(1);
			long createtime = System.currentTimeMillis();
			mMessageDetailEntity.setCreateTime(createtime);
			mMessageDetailEntity.setGroup(messagePair.getGroup());
			mMessageDetailEntity.setLocked(false);
			mMessageDetailEntity.setMsgState(257);
			mMessageDetailEntity.setMsgType(1);
			mMessageDetailEntity.setUpdateTime(createtime);
			return mMessageDetailEntity;
		}
		
		/**
		 * mRunning is checked only between tasks, so clearing it takes effect after the current
		 * wait ends.
		 */
		class SendThread extends Thread {
			public boolean mRunning = false;

			@Override
			public void run() {
				while (mRunning) {
					try {
						// Blocks until sendSms queues a task, then publishes it for the result
						// callback.
						mSmsSendingTask = mSmsSendTasks.take();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (mSmsSendingTask != null) {
						Object args[] = new Object[3];
						args[0] = null;
						int accountNumber = -1;
						try {
							// A non-numeric account number falls back to the default account, and
							// to 0 if no default exists. A stored value of "-1" takes the same
							// path.
							accountNumber = Integer.parseInt(mSmsSendingTask.getAccountNumber());
						} catch (NumberFormatException e) {
							//do nothing
						}
						if(accountNumber != -1){
							args[0] = accountNumber;
						}else{
							int defaultId = AccountManager.instance()
									.getDefaultAccountID(mContext, -1);
							if(defaultId == -1){
								defaultId = 0;
							}
							args[0] = defaultId;
						}
						args[1] = mSmsSendingTask.getContactNumber();
						args[2] = mSmsSendingTask.getContent();

						Log.i(TAG, "args[0]:" + args[0]);

						// Sent while holding the lock, so the result's notify cannot come before
						// the wait; wait until the send result arrives
						try {
							synchronized (this) {
								PhoneJNI.instance().handleGuiEvent(SIG_SEND_MSG,
										args[0], args[1], args[2]);
								// Released by sendMsgReturn's notify; an interrupt also ends the
								// wait and the loop continues.
								this.wait();
							}
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}
	}

}
