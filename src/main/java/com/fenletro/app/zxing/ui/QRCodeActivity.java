/*
 * Lets the user load a provisioning QR code, either from the camera capture screen or by decoding
 * a picked image with ZXing, and passes the decoded text to ConfigHelper for parsing. ConfigHelper
 * reports back through mHandler. A parsed config opens a confirmation dialog that calls
 * ConfigHelper.doConfigApply, and on success the apply step's reply closes the activity with
 * RESULT_OK. The scan_account extra decides whether an account or an LDAP config is accepted; any
 * other result is shown as plain text. A broadcast receiver keeps mIsCameraReady current so the
 * camera is not launched again before it reports ready.
 */
package com.fenletro.app.zxing.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.cynonex.wave.R;
import com.fenletro.app.zxing.camera.RGBLuminanceSource;
import com.garnelio.BaseActivity;
import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Toast;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.common.view.SimpleOptionView;
import com.garnelio.settings.qrcodescan.AccountConfig;
import com.garnelio.settings.qrcodescan.AccountEntity;
import com.garnelio.settings.qrcodescan.BaseConfig;
import com.garnelio.settings.qrcodescan.ConfigHelper;
import com.garnelio.settings.qrcodescan.LDAPConfig;
import com.garnelio.settings.uicontroller.ColorsController;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class QRCodeActivity extends BaseActivity {
	/**
	 * Request code for the camera capture screen; SELECT_PICTURE_REQUESTCODE below is the image
	 * picker's, and both are matched in onActivityResult.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 1;
	/**
	 * Handler message codes: ConfigHelper is given these values and posts them back to mHandler,
	 * which switches on msg.what.
	 */
	private static final int PROVISION_MODULE_RESULT = 2;
	private static final int PROVISION_APPLY_LDAP_FINISH = 3;
	private static final int PROVISION_APPLY_ACCOUNT_FINISH = 4;
	private static final int SELECT_PICTURE_REQUESTCODE = 5;
	/**
	 * Broadcast action whose boolean extra is_ready updates mIsCameraReady through
	 * CameraReadyBrocastReceiver.
	 */
	private static final String IS_CAMERA_READY_ACTION = "com.garnelio.camera_ready";

	private static final String TAG = "QRCodeActivity";

	/**
	 * True when launched with scan_account, so only an AccountConfig result is applied; false
	 * means only an LDAPConfig is.
	 */
	private boolean mIsScanAccount;
	/**
	 * Taken from the direct_scan extra: true scans with the camera, false decodes a picked image.
	 */
	private boolean mIsDirectScan;
	/**
	 * Blocks a new camera launch until a ready broadcast arrives; it is cleared each time the
	 * capture screen is started.
	 */
	private boolean mIsCameraReady;
	private LinearLayout mButtonlayout;
	private SimpleOptionView mSimpleOptionView;
	private TextView mTextView;
	private TextView mModuleTextView;
	private LayoutInflater mLayoutInflater;
	private CameraReadyBrocastReceiver mBrocastReceiver;
	/**
	 * Latest decoded QR text, shown when the result is not an applicable config and tested as a
	 * URL.
	 */
	private String mScanResult;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
	 * ConfigHelper's replies run on the UI thread, where views and dialogs may be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Set when the parsed object is null or does not match the mode, so the raw text is
			// shown instead of a config dialog.
			boolean isConfiguration = false;
			switch (msg.what) {
			case PROVISION_MODULE_RESULT:
				Object obj = msg.obj;
				if (obj != null) {
					if (obj instanceof AccountConfig && mIsScanAccount) {
						mTextView.setText(R.string.qr_code_result_label);
						mModuleTextView.setText(R.string.account_settings);
						final AccountManager am = AccountManager.instance();
						Account[] accounts = am.getAccounts();
						// Only accounts whose getAccountWritten() is true are offered for
						// overwriting; if there are none, the simpler add-new dialog below is
						// used.
						final List<Account> writtenAccounts = new ArrayList<Account>();
						for (Account account : accounts) {
							if (account.getAccountWritten()) {
								writtenAccounts.add(account);
							}
						}
						// Kept in a final local so the anonymous listeners can pass it to
						// doConfigApply.
						final Object result = obj;
						if (writtenAccounts.size() > 0) {
							android.app.AlertDialog.Builder accountListDialog =
									new android.app.AlertDialog.Builder(
											QRCodeActivity.this)
											.setTitle(R.string.account_settings)
											.setNegativeButton(
													R.string.close,
													null)
											.setAdapter(
													new BaseAdapter() {

														@Override
														public long getItemId(int position) {
															return position;
														}

														@Override
														public Account getItem(int position) {
															// Positions past the written accounts return null,
															// which getView renders as the add-new row.
															if (position < writtenAccounts
																	.size()) {
																return writtenAccounts
																		.get(position);
															}
															return null;
														}

														@Override
														public int getCount() {
															int accountSize = writtenAccounts
																	.size();
															// One extra row past the written accounts offers
															// adding a new account, except when exactly six are
															// written, where the list stops at six; for example,
															// two written accounts give three rows, the third
															// being add new.
															return accountSize != 6 ? accountSize + 1
																	: 6;
														}

														@Override
														public View getView(
																int position,
																View convertView,
																ViewGroup parent) {
															TextView textView;
															// A recycled row is reused as is; only a freshly
															// inflated row gets the pressed-state background in
															// the default theme color.
															if (convertView != null) {
																textView = (TextView) convertView;
															} else {
																textView = (TextView) mLayoutInflater
																		.inflate(
																				R.layout.spinner_item,
																				null);
																SDKVersionWrapper
																		.instance()
																		.setBackgroundDrawable(
																				textView,
																				ColorDrawableUtils
																						.getPressedStateListColorDrawable(
																								QRCodeActivity.this,
																								ColorsController
																										.getDefaultColor(QRCodeActivity.this)));
															}

															Account account = getItem(position);
															if (account != null) {
																textView.setText(getString(
																		R.string.overwrite_account,
																		account.getAccountName()));
															} else {
																textView.setText(getString(R.string.add_new_account));
															}

															return textView;
														}

													},
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Negative which values are not list rows and are
															// ignored; a row index maps to that account's ID,
															// while the add-new row keeps -1, and either is
															// passed as the last argument of doConfigApply.
															if (which >= 0) {
																int accountId = -1;
																if (which < writtenAccounts
																		.size()) {
																	accountId = writtenAccounts
																			.get(which)
																			.getAccountID();
																}

																ConfigHelper
																		.doConfigApply(
																				QRCodeActivity.this,
																				(BaseConfig) result,
																				mHandler,
																				PROVISION_APPLY_ACCOUNT_FINISH,
																				accountId);
															}

														}
													}).setCancelable(false);
							AlertDialog alertDialog = accountListDialog
									.create();
							alertDialog.show();
						} else {
							// With no written accounts the dialog names the first scanned account,
							// falling back to its user ID when the name is empty; an empty list
							// leaves only the add-new text.
							String accountName = "";
							List<AccountEntity> scannedAccounts = ((AccountConfig) result)
									.getAccounts();
							if (scannedAccounts != null && scannedAccounts.size() > 0) {
								AccountEntity account = scannedAccounts.get(0);
								accountName = account.getAccountName();
								if (TextUtils.isEmpty(accountName)) {
									accountName = account.getUserId();
								}
							}
							String confirmMessage = getString(R.string.add_new_account);
							if (!TextUtils.isEmpty(accountName)) {
								confirmMessage += Utils.getSpace(QRCodeActivity.this)
										+ accountName;
							}
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
									QRCodeActivity.this)
									.setTitle(R.string.account_settings)
									.setMessage(confirmMessage)
									.setNegativeButton(
											R.string.cancel,
											null)
									.setPositiveButton(
											R.string.done,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// This path passes 0 as the account argument, unlike
													// the -1 sent for the add-new row of the list
													// dialog.
													ConfigHelper
															.doConfigApply(
																	QRCodeActivity.this,
																	(BaseConfig) result,
																	mHandler,
																	PROVISION_APPLY_ACCOUNT_FINISH,
																	0);
												}
											}).setCancelable(false);
							AlertDialog accountDialog = builder.create();
							accountDialog.show();
						}
					} else if (obj instanceof LDAPConfig && !mIsScanAccount) {
						mTextView.setText(R.string.qr_code_result_label);
						mModuleTextView.setText(R.string.ldap_settings);
						// The message joins the LDAP title, a space, the overwrite text and the
						// continue question.
						StringBuffer sb = new StringBuffer();
						sb.append(getString(R.string.ldap_settings)
								+ Utils.getSpace(QRCodeActivity.this)).append(
								getString(R.string.overwrite)
										+ " , "
										+ getString(R.string.if_continue));
						final Object result = obj;
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								QRCodeActivity.this).setTitle(R.string.prompt)
								.setMessage(sb)
								.setNegativeButton(
										R.string.no,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										})
								.setPositiveButton(
										R.string.yes,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Applies the LDAP config with -1 as the account
												// argument; completion arrives as
												// PROVISION_APPLY_LDAP_FINISH.
												ConfigHelper
														.doConfigApply(
																QRCodeActivity.this,
																(BaseConfig) result,
																mHandler,
																PROVISION_APPLY_LDAP_FINISH,
																-1);
											}
										}).setCancelable(false);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						isConfiguration = true;
					}
				} else {
					isConfiguration = true;
				}

				// Direct scans get the scan-result label and picked images the info label, then
				// the raw text is shown below it.
				if (isConfiguration) {
					if (mIsDirectScan)
						mTextView.setText(R.string.qr_code_scan_result);
					else
						mTextView.setText(R.string.qrcode_info);
					mModuleTextView.setText(mScanResult == null ? "" : mScanResult);

					// Only text accepted by Utils.isNetUrl is opened with ACTION_VIEW; if no
					// activity handles it, the exception is dropped and the text stays on screen.
					if (Utils.isNetUrl(mScanResult)) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(mScanResult));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {

						}
					}

				}
				break;

			// No status is read from this message: it always shows the success toast and closes
			// with RESULT_OK.
			case PROVISION_APPLY_LDAP_FINISH:
				Toast.makeText(QRCodeActivity.this,
						R.string.ldap_apply_succefully, 0)
						.show();
				setResult(RESULT_OK);
				finish();
				break;
			case PROVISION_APPLY_ACCOUNT_FINISH:
				// msg.obj must be a non-null Boolean here, since it is cast and unboxed.
				final boolean result = (Boolean) msg.obj;
				if (result) {
					Toast.makeText(QRCodeActivity.this,
							R.string.account_apply_succefully,
							0).show();
					// Tells other components the account list changed before closing with
					// RESULT_OK.
					sendBroadcast(new Intent("com.garnelio.acccount_changed"));
					setResult(RESULT_OK);
					finish();
				} else {
					// A failed apply is explained as a full account list when AccountManager
					// reports one; otherwise the raw scan text is shown with a failure toast and
					// the activity stays open.
					if (AccountManager.instance().isAccountsFull()) {
						new android.app.AlertDialog.Builder(
								QRCodeActivity.this)
								.setTitle(R.string.prompt)
								.setMessage(R.string.no_more_account)
								.setNegativeButton(
										R.string.close,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create().show();
					} else {
						mTextView.setText(R.string.qr_code_scan_result);
						mModuleTextView.setText(mScanResult == null ? "" : mScanResult);
						Toast.makeText(QRCodeActivity.this,
								R.string.account_apply_failed,
								0).show();
					}
				}
				break;
			}
		}
	};

	private void showToast(int res) {
		Toast.makeText(this, res, 0).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras default to false, which selects LDAP mode and the picture picker.
		mIsScanAccount = getIntent().getBooleanExtra("scan_account", false);
		mIsDirectScan = getIntent().getBooleanExtra("direct_scan", false);
		// Starts true so that the automatic click at the end of onCreate can open the camera at
		// once.
		mIsCameraReady = true;
		setContentView(R.layout.qrcode_activity_main);

		mBrocastReceiver = new CameraReadyBrocastReceiver();
		IntentFilter filter = new IntentFilter(IS_CAMERA_READY_ACTION);
		// Registered here and unregistered in onDestroy; the two calls must stay paired, because
		// unregisterReceiver throws for a receiver that is not registered.
		registerReceiver(mBrocastReceiver, filter);
		mLayoutInflater = LayoutInflater.from(this);
		mButtonlayout = (LinearLayout) findViewById(R.id.buttonlayout);
		mButtonlayout.setBackgroundColor(ColorsController.getBottomBgColor(this));
		mSimpleOptionView = (SimpleOptionView) findViewById(R.id.simple_option);
		mSimpleOptionView.setBackOption(true);
		mTextView = (TextView) findViewById(R.id.result);
		mModuleTextView = (TextView) findViewById(R.id.modules);
		Button mStartScan = (Button) findViewById(R.id.start_scan);
		if (mIsDirectScan) {
			mSimpleOptionView.setTitle(R.string.qr_code_scan);
			mStartScan.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!mIsCameraReady){
						Utils.showToast(QRCodeActivity.this, getString(R.string.camera_unready));
					}else{
						Intent intent = new Intent();
						intent.setClass(QRCodeActivity.this,
								MipcaCaptureActivity.class);
						// With CLEAR_TOP, a capture activity already in the task is brought
						// forward and the activities above it are closed.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
						// Cleared right after launch; only the ready broadcast sets it back, so
						// taps before then show the unready toast.
						mIsCameraReady = false;
					}
				}
			});

		} else {
			mSimpleOptionView.setTitle(R.string.select_qrcode_picture);
			mStartScan.setText(R.string.select_qrcode_picture);
			mStartScan.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!Utils.isFastDoubleClick()){
						selectPicture();
					}
				}
			});
		}
		// Simulates a tap so the activity starts scanning or picking as soon as it opens.
		mStartScan.performClick();
	}

	public void selectPicture()
	{
		// ACTION_GET_CONTENT with an image MIME type lets any content provider return an image;
		// its Uri arrives in onActivityResult.
		Intent innerIntent = new Intent();
		innerIntent.setType("image/*");  
		innerIntent.setAction(Intent.ACTION_GET_CONTENT);

		startActivityForResult(innerIntent, SELECT_PICTURE_REQUESTCODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			// Cancelling the camera closes this activity, while an empty result leaves it open
			// with nothing done.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				mScanResult = bundle.getString("result");
				if(!TextUtils.isEmpty(mScanResult)){
					ConfigHelper.doConfigXmlParser(QRCodeActivity.this,
							mScanResult, mHandler, PROVISION_MODULE_RESULT);
				}
			} else {
				finish();
			}
			break;
		case SELECT_PICTURE_REQUESTCODE:
			// Cancelling the picker leaves the activity open, unlike the camera path.
			if (resultCode == RESULT_OK)
			{
				Uri uri = data.getData();
				com.garnelio.common.Log.i(TAG, "selectPicture uri " + uri);

				Bitmap bitmap = null;
				try {
					// Decodes at a reduced size near 800 by 800; a null bitmap or a failed QR
					// decode throws and falls into the catch, which shows the failure toast.
					bitmap = safeDecodeStream(uri, 800, 800);
					com.garnelio.common.Log.i(TAG, "bitmap size:" + bitmap.getByteCount());

					//开始对图像资源解码
					Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		            // The UTF-8 hint makes ZXing read byte-mode text as UTF-8.
		            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
					RGBLuminanceSource source = new RGBLuminanceSource(bitmap);
					// HybridBinarizer thresholds the luminance into black and white before
					// QRCodeReader locates and decodes the code.
					BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
					QRCodeReader reader = new QRCodeReader();
					Result result = reader.decode(binaryBitmap, hints);
		            
					// 将得到的Result的解析结果传送到handler中
					mScanResult = result.getText();
					if(!TextUtils.isEmpty(mScanResult)){
						ConfigHelper.doConfigXmlParser(QRCodeActivity.this,
							mScanResult, mHandler, PROVISION_MODULE_RESULT);
					}else{
						showToast(R.string.get_configinfo_fail);
					}

				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.get_configinfo_fail);
				} finally {
					// The bitmap is recycled whether decoding succeeded or not; only the decoded
					// text is kept.
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
			
			break;
		}
	}

	/**
	 * Decodes the image at the given uri, doubling the sample size while the
	 * image is still at least twice the requested width and height.
	 */
	protected Bitmap safeDecodeStream(Uri uri, int width, int height) throws FileNotFoundException {
		// Returns null when the stream cannot be decoded, as BitmapFactory.decodeStream does;
		// FileNotFoundException from openInputStream goes to the caller.
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// 压缩比  
		options.inSampleSize = 1; 

		ContentResolver resolver = getContentResolver();  
		// When both limits are zero or negative, the bounds pass is skipped and the image is
		// decoded at full size.
		if (width > 0 || height > 0) {  
			// 只读取图像的尺寸
			options.inJustDecodeBounds = true;  

			// The bounds-only pass fills outWidth and outHeight without allocating pixels; it
			// consumes the stream, so a second stream is opened for the real decode.
			bitmap = decodeAndClose(resolver.openInputStream(uri), options);  

			//得到图像的原始的大小  
			int w = options.outWidth;  
			int h = options.outHeight;  

			com.garnelio.common.Log.i(TAG, "bitmap original width:" + w + "  " + "height:" + h);

			// Example: for a 4000x3000 image and an 800x800 target, the first halving gives
			// 2000x1500 with sample size 2; the next would make the height 750, below 800, so it
			// stops at 2. An image under twice the target in either dimension keeps size 1.
			while (true) {  

				if ((w / 2) < width || (h / 2) < height) {  
					break;
				}  
				//计算真实的比例
				w /= 2;  
				h /= 2;  
				options.inSampleSize *= 2;
			}  
			
		}  
		options.inJustDecodeBounds = false;  
		// RGB_565 stores two bytes per pixel instead of four, halving the memory the decoded
		// bitmap needs.
		options.inPreferredConfig = Bitmap.Config.RGB_565;  
		options.inPurgeable = true;  
		options.inInputShareable = true;
		com.garnelio.common.Log.i(TAG, "bitmap compress ratio:" + options.inSampleSize);

		bitmap = decodeAndClose(resolver.openInputStream(uri), options);

		com.garnelio.common.Log.i(TAG, "bitmap compress width:" + options.outWidth + "  " + "height:" + options.outHeight);

		return bitmap;
	} 

	/**
	 * Wraps the stream in a 16 KB buffer for decoding and closes the original stream in finally,
	 * even if decoding throws; errors from close are ignored.
	 */
	private Bitmap decodeAndClose(InputStream in, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeStream(new BufferedInputStream(in, 16*1024), null, options);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(mBrocastReceiver);
	}
	
	/**
	 * Receives the camera-ready broadcast; it runs on the main thread, where the click listener
	 * reads mIsCameraReady.
	 */
	private class CameraReadyBrocastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(IS_CAMERA_READY_ACTION)){
				// A missing is_ready extra counts as not ready.
				mIsCameraReady = intent.getBooleanExtra("is_ready", false);
			}
			
		}
		
	}
}
