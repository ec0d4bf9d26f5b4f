package com.elbenia.neo.android.config;

public interface IConfiguration {
	/**
	 * The initial activity for this schema.
	 *
	 * @return The class of the intial activity.
	 */
	Class<?> getInitialActivity();

	/**
	 * Return the class type associated with the settings activity for this client.
	 *
	 * @return The settings class as resolved by the current client.
	 */
	Class<?> getSettingsActivity();

	/**
	 * Tablet override for this client. BleachConfiguration always returns OFF.
	 */
	TabletOverride getTabletOverride();

	public enum TabletOverride {
		ON,
		OFF,
		NONE
	}
}
