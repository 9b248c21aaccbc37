/*
 * Downloads a provisioning file over HTTP, HTTPS or TFTP, parses it, and writes each changed
 * key/value into nvram, then restarts the parts of the phone those keys belong to. getConfigPath
 * builds the location from the stored base path, the transport from getViaType and an optional
 * MAC. doConfigCheckDownload runs on a single background thread and tries the MAC-specific file
 * before the generic cfg.xml. The body goes through parseXml(InputStreamCacher), which accepts
 * either plain "P<key>=<value>" lines or XML read by the nested SAX ContentHandler.
 * ProvisionModuleHelper maps each changed key to a module name, and that name decides which
 * restart event is sent.
 */
package com.garnelio.settings.provision;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.garnelio.account.Account;
import com.garnelio.account.AccountManager;
import com.garnelio.account.AccountService;
import com.garnelio.common.Base64Util;
import com.garnelio.common.HttpNetUtils;
import com.garnelio.common.Log;
import com.garnelio.common.NetWorkStatusHelper;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.common.ThreadManager;
import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.ldap.LDAPManager;
import com.garnelio.upgrade.UpdateHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ProvisionHelper {

	private static final String TAG = "ProvisionHelper";
	public static final String CONFIG_FILE_NAME = "cfg.xml";

	public static String getConfigPath(Context context, String mac) {
		String configPath = NvramJNI.nvramGet("237");
		if (!TextUtils.isEmpty(configPath)) {
			int viaType = getViaType();
			// http
			if (viaType == 1) {
				if (!configPath.startsWith("http://")) {
					configPath = "http://" + configPath.replaceFirst("^https://", "");
				}
			} else if (viaType == 2) {
				if (!configPath.startsWith("https://")) {
					configPath = "https://" + configPath.replaceFirst("^http://", "");
				}
			}
			// A path that already names an .xml file is used as is, so the MAC attempt and the
			// generic attempt then request the same file.
			if (!configPath.endsWith(".xml")) {
				if (!configPath.endsWith("/")) {
					configPath = configPath + "/";
				}
				if (TextUtils.isEmpty(mac)) {
					configPath = configPath + CONFIG_FILE_NAME;
				} else {
					configPath = configPath + "cfg" + mac + ".xml";
				}
			}
		}
		Log.i(TAG, "configPath:" + configPath);
		return configPath;
	}

	/**
	 * get Basic Authorization
	 * 
	 * @return
	 */
	public static String getUserAndPass() {
		String user = NvramJNI.nvramGet("1360");
		String pass = NvramJNI.nvramGet("1361");
		String s = null;
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)) {
			s = Base64Util.encryptBASE64(user + ":" + pass);
		}
		return s;
	}

	/**
	 * checks cfg<mac>.xml, falling back to cfg.xml
	 * 
	 * @param context
	 */
	public static void doConfigCheckDownload(Context context) {
		doConfigCheckDownload(context, false, null);
	}

	/**
	 * Uses the Wi-Fi MAC only when the current network is Wi-Fi. On any other network the empty
	 * MAC makes the first attempt request the generic cfg.xml directly. A null context does
	 * nothing.
	 */
	public static void doConfigCheckDownload(Context context,
			boolean hastoast, Handler mHandler) {
		if (context != null) {
			String mac = "";
			if (NetWorkStatusHelper.isWifiNetWork(context)) {
				mac = NetWorkStatusHelper.getWifiMac(context);
			}
			doConfigCheckDownload(context, mac, hastoast, mHandler);

		}
	}

	/**
	 * for check cfg<mac>.xml
	 * 
	 * @param context
	 * @param mac
	 */
	public static void doConfigCheckDownload(Context context, String mac) {
		doConfigCheckDownload(context, mac, false, null);
	}

	/**
	 * 212 0:TFTP 1:HTTP 2:HTTPS
	 */
	private static int getViaType() {
		int viaType = 1;
		String via = NvramJNI.nvramGet("212");
		if ("0".equals(via)) {
			viaType = 0;
		} else if ("1".equals(via)) {
			viaType = 1;
		} else if ("2".equals(via)) {
			viaType = 2;
		}
		return viaType;
	}

	/**
	 * Runs the whole check on the single-thread executor, so calls queue behind one another. Each
	 * loop pass is one download attempt, and success applies the values and breaks. The first
	 * failure on a MAC-specific path switches to the generic path (HTTP/HTTPS only) and loops
	 * again; a later failure, or a first failure already on cfg.xml, breaks. Under TFTP the path
	 * is not changed, so the retry repeats the same TFTP fetch once.
	 */
	public static void doConfigCheckDownload(final Context context,
			final String mac, final boolean hasToast, final Handler mHandler) {
		ThreadManager.executeSingleThread(new Runnable() {

			@Override
			public void run() {
				boolean findMac = true;
				String temp = getConfigPath(context, mac);
				while (!TextUtils.isEmpty(temp)) {
					InputStream in = null;
					try {
						GsProvisionEntity mData = null;
						int viaType = getViaType();
						Log.d(TAG, "viaType :" + viaType);
						// Transports 1 and 2 both take the HTTP client route; only 0 takes the
						// TFTP route below.
						if (viaType == 1 || getViaType() == 2) {
							Map<String, String> requestProperty = new HashMap<String, String>();
							requestProperty
									.put("User-Agent",
											"Cynonex Model HW GS Wave SW "
													+ UpdateHelper
															.getVersionName(context)
													+ " DevId " + mac);
							String user_pass = getUserAndPass();
							if (!TextUtils.isEmpty(user_pass)) {
								requestProperty.put("Authorization", "Basic "
										+ user_pass);
							}
							// The flag passed on is the negation of the preference, whose default
							// is false, so certificate checking happens only when the preference
							// has been set to true.
							boolean isTurstAll = !SharePreferenceUtil
									.getBoolean(context,
											"vaildate_server_certificate",
											false);
							HttpNetUtils.ResposeInfo resposeInfo = HttpNetUtils
									.requestProvsionServer(temp, requestProperty,
											isTurstAll, false);
							if (resposeInfo != null) {
								in = resposeInfo.getInputStream();
								// A non-200 status is turned into an exception, so it takes the
								// same fallback path as a network failure.
								if (resposeInfo.getResponseCode() != 200) {
									throw new IOException("ResponseCode error: "
											+ resposeInfo.getResponseCode());
								}
							}
							mData = parseXml(new InputStreamCacher(context, in));
						} else {
							// When the TFTP fetch reports failure, mData stays null. No values are
							// written, but the account check and commit below still run and the
							// loop ends without a fallback attempt.
							if (TFTPTool.doTFTP(context)) {
								mData = parseXml(new InputStreamCacher(context));
							}
						}
						LogToFile.writeToFile("Provsion", "parse result : "
								+ mData);
						Map<String, List<PvalueEntity>> moduleMap = new HashMap<String, List<PvalueEntity>>();
						if (mData != null) {
							PvalueLIstEntity config = mData.getConfig();
							if (config != null) {
								List<PvalueEntity> listPvalue = config
										.getPvalue();
								if (listPvalue != null) {
									// Only values that differ from what nvram already holds are
									// written. Each such key is also grouped under the module
									// ProvisionModuleHelper assigns to it; keys with no module are
									// still written but trigger no restart below.
									for (PvalueEntity pvalueEntity : listPvalue) {
										String oldValue = NvramJNI
												.nvramGet(pvalueEntity.getKey());
										if (!TextUtils.equals(
												pvalueEntity.getValue(), oldValue)) {
											String module = ProvisionModuleHelper
													.instance(context).getModule(
															pvalueEntity.getKey());
											if (!TextUtils.isEmpty(module)) {
												List<PvalueEntity> temps = moduleMap
														.get(module);
												if (temps == null) {
													temps = new ArrayList<PvalueEntity>();
													moduleMap
															.put(module, temps);
												}
												temps.add(pvalueEntity);
											}
											NvramJNI.nvramSet(
													pvalueEntity.getKey(),
													pvalueEntity.getValue());
										}

									}
								}
							}
						}
						// Any active account left without a SIP server or user ID after the update
						// gets the first nvram key of its ACCOUNT_NVRAM row set to 0. This runs
						// even when nothing was downloaded.
						Account[] mAccounts = AccountManager.instance()
								.getAccounts();
						if (mAccounts != null && mAccounts.length > 0) {
							for (Account account : mAccounts) {
								if (account.getActive()) {
									if (TextUtils.isEmpty(account
											.getSipServer())
											|| TextUtils.isEmpty(account
													.getSipUserID())) {
										String acc_key = AccountService.ACCOUNT_NVRAM[account
												.getAccountID()][0];
										NvramJNI.nvramSet(acc_key, "0");
									}
								}
							}
						}
						// All writes, including the account changes, are committed together before
						// any module is notified.
						NvramJNI.nvramCommit();
						if (!moduleMap.isEmpty()) {
							PhoneJNI.instance().handleGuiEvent("cfupdated");
							// An indexed account module restarts only its own stack:
							// "accounts_setting_2" becomes "2" and sends restart_stack with index
							// 2. A bare "accounts_setting" is left unchanged by the replace, fails
							// parseInt and is only printed. Call and config-server modules get no
							// action beyond the cfupdated event.
							for (String key : moduleMap.keySet()) {
								if (key.startsWith(ProvisionModuleHelper.Module.ACCOUNT)) {
									key = key
											.replace(
													ProvisionModuleHelper.Module.ACCOUNT
															+ "_", "");
									if (!TextUtils.isEmpty(key)) {
										try {
											int index = Integer.parseInt(key);
											PhoneJNI.instance()
													.handleGuiEvent(
															"restart_stack",
															index);
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}
									}
								} else if (ProvisionModuleHelper.Module.NET
										.equals(key)) {
									PhoneJNI.instance().restartPhoneService();
								} else if (ProvisionModuleHelper.Module.LDAP
										.equals(key)) {
									LDAPManager.instance(context)
											.initFromNvram();
								}
							}
						}
						// Leaves the loop after a successful pass; without it the same path would
						// be downloaded again, since temp stays non-empty.
						break;
					} catch (Exception e) {
						e.printStackTrace();
						LogToFile.writeToFile("Provision",
								"doConfigCheckDownload Exception:"
										+ e.toString());
						// The handler gets message 0 only when a toast was requested and the
						// failure message names a certificate path validation error.
						if (hasToast && e != null && e.getMessage() != null
								&& e.getMessage()
										.contains("CertPathValidatorException")
								&& mHandler != null) {
							mHandler.sendEmptyMessage(0);
						}
						// Falls back at most once. findMac is cleared before the second attempt,
						// so a second failure reaches the break.
						if (findMac && !temp.endsWith("/" + CONFIG_FILE_NAME)) {
							findMac = false;
							if (getViaType() != 0) {
								temp = getConfigPath(context, "");
							}
						} else {
							break;
						}
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

		});
	}

	/**
	 * Keeps the reader from resolving external entities of downloaded files.
	 */
	private static void disableExternalEntities(XMLReader xmlReader) {
		// If the reader rejects either feature, the exception is only printed and parsing goes on
		// with the reader's default entity handling.
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses a complete XML string with a new factory and handler on each call. Any setup or parse
	 * failure is printed and null is returned, as it is for a document with no gs_provision
	 * element.
	 */
	public static GsProvisionEntity parseXml(String xmlStr) {
		GsProvisionEntity mData = null;
		// '1'. factory (not designed to be shared across threads)
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		ContentHandler mHandler = new ContentHandler();
		// '2'. parser
		try {
			SAXParser parser = parserFactory.newSAXParser();
			// '3'. xmlReader
			XMLReader xmlReader = parser.getXMLReader();
			disableExternalEntities(xmlReader);
			// '4'. assign xmlReader handler
			xmlReader.setContentHandler(mHandler);
			InputSource source = new InputSource(new StringReader(xmlStr));
			// '5'. parsing
			xmlReader.parse(source);
			mData = mHandler.getEntity();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mData;

	}

	/**
	 * Follows the same steps as the string version but reads from a stream. The stream is not
	 * closed here, so the caller keeps ownership of it.
	 */
	public static GsProvisionEntity parseXml(InputStream inputStream) {
		GsProvisionEntity mData = null;
		try {
			// '1'. factory (not designed to be shared across threads)
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			ContentHandler mHandler = new ContentHandler();
			// '2'. parser
			SAXParser parser;
			try {
				parser = parserFactory.newSAXParser();
				// '3'. xmlReader
				XMLReader xmlReader = parser.getXMLReader();
				disableExternalEntities(xmlReader);
				// '4'. assign xmlReader handler
				xmlReader.setContentHandler(mHandler);
				InputSource mSource = new InputSource(inputStream);
				// '5'. parsing
				xmlReader.parse(mSource);
				mData = mHandler.getEntity();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return mData;

	}

	/**
	 * Decides the body format line by line. Blank lines are skipped, and lines starting with P or
	 * p are read as key=value pairs. The first other line makes the whole body be parsed again as
	 * XML from a new stream taken from the cacher. For example, "P99=a=b" gives key "99" and value
	 * "a=b" because the split stops at the first '=', and "P99" alone gives value "".
	 */
	public static GsProvisionEntity parseXml(InputStreamCacher mCacher) {
		GsProvisionEntity mData = null;
		InputStream mInputStream = null;
		BufferedReader mReader = null;
		try {
			mInputStream = mCacher.getInputStream();
			mReader = new BufferedReader(new InputStreamReader(mInputStream));
			String line = null;
			mData = new GsProvisionEntity();
			PvalueLIstEntity mConfig = new PvalueLIstEntity();
			while ((line = mReader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				if (line.startsWith("P") || line.startsWith("p")) {
					PvalueEntity mEntity = new PvalueEntity();
					String key = null;
					String value = null;
					try {
						String[] split = line.substring(1).split("=", 2);
						if (split.length == 1) {
							key = split[0].trim();
							value = "";
						} else if (split.length == 2) {
							key = split[0].trim();
							value = split[1].trim();
						} else {
							continue;
						}
						mEntity.setKey(key);
						mEntity.setValue(value);
						mConfig.addPvalue(mEntity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// xml
					mData = parseXml(mCacher.getInputStream());
					// Returning here still runs the finally block, which closes the line reader
					// and the first stream.
					return mData;
				}
			}
			// The config is attached only after every line has been read as a P-line, so an
			// IOException partway through leaves the returned entity without one.
			mData.setConfig(mConfig);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mReader != null) {
				try {
					mReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return mData;

	}

	/**
	 * Builds one GsProvisionEntity per parse. gs_provision creates it, config creates the list of
	 * values, and each element whose name starts with P adds one value, so the document needs a
	 * config element before any P element.
	 */
	private static class ContentHandler extends DefaultHandler {
		private GsProvisionEntity mGsProvision;
		private StringBuffer buffer = new StringBuffer();
		private PvalueLIstEntity mConfigEntity;

		public GsProvisionEntity getEntity() {
			return mGsProvision;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("gs_provision".equals(qName)) {
				mGsProvision = new GsProvisionEntity();
				mGsProvision.setVersion(attributes.getValue("version"));
				Log.i(TAG, "gs_provision version:" + mGsProvision.getVersion());
			} else if ("config".equals(qName)) {
				mConfigEntity = new PvalueLIstEntity();
				mConfigEntity.setVersion(attributes.getValue("version"));
				mGsProvision.setConfig(mConfigEntity);
				Log.i(TAG, "config version:" + mConfigEntity.getVersion());
			}
			super.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text builds up until the next end tag and is cleared there, so each leaf element's
			// value is the trimmed text since the previous closing tag.
			buffer.append(ch, start, length);
			super.characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			String text = buffer.toString().trim();
			if ("mac".equals(qName)) {
				mGsProvision.setMac(text);
				Log.i(TAG, "mac:" + text);
			} else if (qName.startsWith("P")) {
				PvalueEntity mEntity = new PvalueEntity();
				// The key is the element name without its first letter, so an element named P99
				// with text x gives key "99" and value "x".
				String key = qName.substring(1);
				mEntity.setKey(key);
				mEntity.setValue(text);
				mConfigEntity.addPvalue(mEntity);
				Log.i(TAG, "P" + key + ":" + text);
			}
			buffer.setLength(0);
			super.endElement(uri, localName, qName);
		}
	}

}
