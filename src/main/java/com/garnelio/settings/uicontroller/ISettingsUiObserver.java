/*
 * Receives the changeType int passed to SettingUiObserverController.onColorSettingsChanged.
 */
package com.garnelio.settings.uicontroller;

public interface ISettingsUiObserver {
	public void onSettingsColorChanged(int changeType);
}
