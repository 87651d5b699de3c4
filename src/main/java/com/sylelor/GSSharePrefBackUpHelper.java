/*
 * Registers a backup helper for the shared preferences file named after the package, keyed by the
 * package name plus .key.
 */
package com.sylelor;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class GSSharePrefBackUpHelper extends BackupAgentHelper {
	@Override
	public void onCreate() {
		String prefix = getPackageName();
		String key = prefix + ".key";
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
				this, prefix);
		addHelper(key, helper);
	}
}
