/*
 * Holds one currentVersion string that callers can only read through getCurrentVersion.
 */
package com.dalvovel.dmz.client;

public class ExtensionUpdate {
	private String currentVersion;

	public String getCurrentVersion() {
		return currentVersion;
	}
}
