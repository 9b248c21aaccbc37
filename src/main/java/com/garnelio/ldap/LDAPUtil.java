/*
 * Hands a directory entry to ContactsEditActivity as extras: a deduplicated number list under
 * "number" and the trimmed name under "name".
 */
package com.garnelio.ldap;

import android.content.Context;
import android.content.Intent;

import com.garnelio.message.ContactsEditActivity;

import java.util.ArrayList;

public class LDAPUtil {

	/**
	 * Opens the contact editor filled with the entry's name and numbers, the shown number first.
	 */
	public static void addContact(Context context, LDAPContact contact) {
		ArrayList<String> numbers = new ArrayList<String>();
		if (contact.getContactNumber() != null) {
			numbers.add(contact.getContactNumber());
		}
		if (contact.getPhoneNumbers() != null) {
			for (String number : contact.getPhoneNumbers().values()) {
				// Null numbers and numbers already listed are skipped, so the shown number appears
				// once even when it is also among the phone numbers.
				if (number != null && !numbers.contains(number)) {
					numbers.add(number);
				}
			}
		}
		String name = contact.getContactName();
		Intent intent = new Intent(context, ContactsEditActivity.class);
		intent.putStringArrayListExtra("number", numbers);
		intent.putExtra("name", name == null ? null : name.trim());
		context.startActivity(intent);
	}
}
