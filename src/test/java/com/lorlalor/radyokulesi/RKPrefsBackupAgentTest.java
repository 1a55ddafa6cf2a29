package com.lorlalor.radyokulesi;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.LocalDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;

/**
 * The backup agent's helper copies one preferences file; it must be the file the app keeps its
 * settings in. (The copying itself is the framework's native code, which this host lacks.)
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RKPrefsBackupAgentTest {
    @Test
    public void backsUpThePreferencesFileTheAppWrites() {
        Application app = RuntimeEnvironment.getApplication();
        BackupAgentController.of(new RKPrefsBackupAgent()).create();

        LocalDataManager.addFavorite(app, 4);
        String favourites = app.getSharedPreferences(RKPrefsBackupAgent.prefsName, Context.MODE_PRIVATE).getString("FS", "");
        assertTrue(favourites, favourites.contains("4"));
    }
}
