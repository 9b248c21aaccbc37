/*
 * Keeps a static set of observers and forwards a color-change type to each of them; the TYPE_
 * constants number the six colors that ColorsController stores.
 */
package com.garnelio.settings.uicontroller;

import java.util.HashSet;
import java.util.Set;

public class SettingUiObserverController {

	public static final int TYPE_DEFAULT_COLOR = 0;
	public static final int TYPE_ICON_COLOR = 1;
	public static final int TYPE_IN_MESSAGE_COLOR = 2;
	public static final int TYPE_OUT_MESSAGE_COLOR = 3;
	public static final int TYPE_TITLE_BAR_COLOR = 4;
	public static final int TYPE_NAVIGATION_BAR_COLOR = 5;
	
	/**
	 * A HashSet, so attaching the same observer twice keeps one entry, and each observer stays
	 * referenced until detached.
	 */
	private static Set<ISettingsUiObserver> mObservers = new HashSet<ISettingsUiObserver>();

	public static void attachObserver(ISettingsUiObserver io) {
		mObservers.add(io);
	}

	public static void detachObserver(ISettingsUiObserver io) {
		mObservers.remove(io);
	}

	public static void onColorSettingsChanged(int changeType) {
		// Loops over a snapshot array, so an observer that detaches during its callback causes no
		// ConcurrentModificationException; call order follows the HashSet and is unspecified.
		Object[] array = mObservers.toArray();
		for (int i = 0; i < array.length; i++) {
			((ISettingsUiObserver) array[i]).onSettingsColorChanged(changeType);
		}
	}

}
