/*
 * Runs config parsing and applying on ThreadManager workers and reports each outcome to a Handler
 * as a Message carrying the caller's what code. doConfigApply posts a Boolean from the config's
 * apply. doConfigXmlParser posts the filled config object, or null. A null handler drops the
 * result.
 */
package com.garnelio.settings.qrcodescan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garnelio.common.ThreadManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.List;

public class ConfigHelper {
	public static void doConfigApply(final Context context, final BaseConfig config,
			final Handler handler, final int what, final int accountId) {
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				boolean result = config.apply(context, accountId);
				if (handler != null) {
					Message message = new Message();
					message.what = what;
					message.obj = result;
					handler.sendMessage(message);
				}
			}
		});
	}

	public static void doConfigXmlParser(final Context context,
			final String xmlStr, final Handler handler, final int what) {
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				Object obj = null;
				// The type is chosen by substring, AccountConfig first, so text naming both
				// becomes an AccountConfig; text naming neither posts null.
				if (xmlStr.contains("AccountConfig")) {
					obj = new AccountConfig();
				} else if (xmlStr.contains("LdapConfig")) {
					obj = new LDAPConfig();
				}
				if (obj != null) {
					XStream xstream = new XStream(new DomDriver());
					// Denies every type, then allows null, primitives and only the listed config,
					// string and list classes during deserialization.
					xstream.addPermission(NoTypePermission.NONE);
					xstream.addPermission(NullPermission.NULL);
					xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
					xstream.allowTypes(new Class[] { AccountConfig.class,
							AccountEntity.class, LDAPConfig.class,
							String.class, List.class, ArrayList.class });
					xstream.processAnnotations(obj.getClass());
					xstream.autodetectAnnotations(true);
					xstream.ignoreUnknownElements();

					try {
						// Fills the pre-created instance; any parse error posts null instead of a
						// partly filled object.
						obj = xstream.fromXML(xmlStr, obj);
					} catch (Exception e) {
						obj = null;
						e.printStackTrace();
					}

				}
				if (handler != null) {
					Message message = new Message();
					message.what = what;
					message.obj = obj;
					handler.sendMessage(message);
				}
			}
		});
	}
}
