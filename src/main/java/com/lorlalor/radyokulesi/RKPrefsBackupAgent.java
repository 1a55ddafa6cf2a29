/*
 * Backs up and restores one shared preferences file through Android's backup service: onCreate
 * registers a helper for the file that LocalDataManager names, under a key derived from the
 * default brand, and the other callbacks only log and defer to the superclass.
 */
package com.lorlalor.radyokulesi;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.lorlalor.radyokulesi.manager.LocalDataManager;

public class RKPrefsBackupAgent extends BackupAgentHelper {
    // Name of the shared preferences file to back up
    static final String prefsName = LocalDataManager.getPreferencesName();
    // A key to uniquely identify the set of backup data
    static final String prefsHelperKey = "prefs_" + AppDefaults.defaultKule;

    @Override
    public void onCreate() {
        AppUtils.logDebug("[BACKUPAGENT] Creating backup agent");
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, prefsName);
        // Restore matches data to helpers by this key, so renaming it leaves earlier backups
        // unrestored.
        addHelper(prefsHelperKey, helper);
    }

    @Override
    public void onDestroy() {
        AppUtils.logDebug("[BACKUPAGENT] Destroying backup agent");
        super.onDestroy();
    }

    @Override
    public void onRestoreFinished() {
        AppUtils.logDebug("[BACKUPAGENT] onRestoreFinished.");
        super.onRestoreFinished();
    }
}
