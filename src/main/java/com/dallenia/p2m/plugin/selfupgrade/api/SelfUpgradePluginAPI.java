/*
 * Defines a one-method contract that takes a boolean and returns a boolean.
 */
package com.dallenia.p2m.plugin.selfupgrade.api;

public interface SelfUpgradePluginAPI {
	public boolean updateCanDownload(boolean canInstall);
}
