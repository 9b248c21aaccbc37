/*
 * Hosts a contact editing fragment that fills the whole content area. The fragment is built from
 * the intent extras "number" (a list of numbers), "contact_id" (-1 when absent) and "name". A back
 * press first hides the soft keyboard, then runs normal back handling.
 */
package com.garnelio.message;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.garnelio.BaseActivity;
import com.garnelio.contacts.ui.ContactsEditFragment;

import java.util.ArrayList;

public class ContactsEditActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		ArrayList<String> numbers = getIntent().getStringArrayListExtra("number");
		long id = getIntent().getLongExtra("contact_id", -1);
		String dispalyName = getIntent().getStringExtra("name");
		ContactsEditFragment ef = ContactsEditFragment.newInstance(numbers, id, dispalyName);
		ft.replace(android.R.id.content, ef);
		ft.commit();
	}

	@Override
	public void onBackPressed(){
		hideSoft();
		super.onBackPressed();
	}
	
	
	private void hideSoft() {
		InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
	    try {
	    	// getCurrentFocus() returns null when no view has focus; the exception is swallowed so
	    	// back navigation still proceeds.
	    	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
		} catch (Exception e) {
		}
	}
}
