/*
 * Maps provisioning keys to the settings module they belong to, and module names to display
 * strings. The single instance parses the bundled cfgmodule resource on a background thread into a
 * synchronized map from key to module name. Account keys carry their account index, as in
 * "accounts_setting_1". getModule reads that map, so it returns null for unknown keys and for
 * every key that the background parse has not yet stored.
 */
package com.garnelio.settings.provision;

import android.content.Context;
import android.text.TextUtils;

import com.cynonex.wave.R;
import com.garnelio.common.ThreadManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ProvisionModuleHelper {

	public interface Module {
		public static final String ACCOUNT = "accounts_setting";
		public static final String CALL = "call_setting";
		public static final String NET = "net_setting";
		public static final String LDAP = "ldap_setting";
		public static final String CONFIG_SERVER_PATH = "configServerPath";
	}

	private static ProvisionModuleHelper mInstance;

	/**
	 * Account modules match by prefix, so indexed names such as "accounts_setting_1" share one
	 * label. Null, empty or unknown names give an empty string.
	 */
	public String getModuleStringShow(Context mContext, String module) {
		String result = "";
		if (!TextUtils.isEmpty(module)) {
			int id = -1;
			if (module.startsWith(Module.ACCOUNT)) {
				id = R.string.account_settings;
			} else if (Module.CALL.equals(module)) {
				id = R.string.call_settings;
			} else if (Module.NET.equals(module)) {
				id = R.string.network_settings;
			} else if (Module.LDAP.equals(module)) {
				id = R.string.ldap_settings;
			} else if (Module.CONFIG_SERVER_PATH.equals(module)) {
				id = R.string.config_server_path;
			}
			if (id != -1) {
				result = mContext.getResources().getString(id);
			}
		}
		return result;
	}

	public String getModule(String moduleNumber) {
		return mModuleMap.get(moduleNumber);
	}

	private Context mContext;
	private Map<String, String> mModuleMap;

	/**
	 * The constructor returns before the resource is parsed. The map fills in on the thread pool,
	 * and a parse failure leaves it partly or wholly empty.
	 */
	private ProvisionModuleHelper(Context context) {
		mContext = context;
		mModuleMap = Collections.synchronizedMap(new HashMap<String, String>());
		ThreadManager.execute(new Runnable() {

			@Override
			public void run() {
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				ContentHandler mHandler = new ContentHandler();
				// '2'. parser
				SAXParser parser;
				InputStream mInputStream = null;
				try {
					parser = parserFactory.newSAXParser();
					// '3'. xmlReader
					XMLReader xmlReader = parser.getXMLReader();
					// '4'. assign xmlReader handler
					xmlReader.setContentHandler(mHandler);
					mInputStream = mContext.getResources().openRawResource(
							R.raw.cfgmodule);
					InputSource mSource = new InputSource(mInputStream);
					// '5'. parsing
					xmlReader.parse(mSource);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (mInputStream != null) {
						try {
							mInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

	}

	/**
	 * Creates the instance on the first call and keeps the first context given; contexts passed in
	 * later calls are not used.
	 */
	public static ProvisionModuleHelper instance(Context context) {
		if (mInstance == null) {
			mInstance = new ProvisionModuleHelper(context);
		}
		return mInstance;
	}

	/**
	 * Tracks which module section is open. A module element names it directly, and an account
	 * element with an index attribute gives "accounts_setting_" plus that index. Any element that
	 * ends with non-empty text maps that text to the current module.
	 */
	private class ContentHandler extends DefaultHandler {
		private StringBuffer buffer = new StringBuffer();
		private String currentModule;
		private static final String ACCOUNT = "account";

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
			if (Module.ACCOUNT.equals(qName) || Module.CALL.equals(qName)
					|| Module.NET.equals(qName)
					|| Module.CONFIG_SERVER_PATH.equals(qName)
					|| Module.LDAP.equals(qName)) {
				currentModule = qName;
			} else if (ACCOUNT.equals(qName)) {
				String index = attributes.getValue("index");
				currentModule = Module.ACCOUNT + "_" + index;
			}
			super.startElement(uri, localName, qName, attributes);

		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			buffer.append(ch, start, length);
			super.characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			String key = buffer.toString().trim();
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(currentModule)) {
				mModuleMap.put(key, currentModule);
			}
			// Only closing a top-level module element clears the current module. Closing an
			// account element does not, so text after it still maps to that account until the next
			// account or the end of the section.
			if (Module.ACCOUNT.equals(qName)
					|| Module.CALL.equals(qName) || Module.NET.equals(qName)
					|| Module.LDAP.equals(qName)
					|| Module.CONFIG_SERVER_PATH.equals(qName)) {
				currentModule = null;
			}
			buffer.setLength(0);
			super.endElement(uri, localName, qName);
		}
	}
}
