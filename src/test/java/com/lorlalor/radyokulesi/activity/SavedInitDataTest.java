/*
 * Writes the server's init response into a file named Checksum in the app's files directory, as an
 * earlier run would have left it. It then creates MainActivity and checks that the stations and
 * init sequence are already in DataManager after create alone. Resuming lets the activity contact
 * the server with that sequence. The test waits for the progress bar to hide and checks that no
 * dialog appeared and that the same station list object is kept.
 */
package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Station;

import java.io.File;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 1, next launch: the init data saved by an earlier run is restored, and a movealong keeps it. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SavedInitDataTest {
    @Test
    public void savedDataIsRestoredAtLaunchAndAMovealongKeepsIt() throws Exception {
        // What an earlier run saved: the server's init answer as it came.
        try (InputStream in = new URL(HostRunner.server().baseUrl() + "get.php?act=init&seq=FRESH_INSTALL").openConnection(Proxy.NO_PROXY).getInputStream()) {
            Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Checksum").toPath(), in.readAllBytes());
        }
        Intent launch = HostRunner.launcherIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
        // Read right after create, before start and resume, so the count and sequence reflect what
        // create restored from the saved file.
        ArrayList<Station> restored = DataManager.getStations();
        assertEquals(8, restored.size());
        assertEquals(HostRunner.server().sequence(), DataManager.getInitSequence());

        MainActivity a = controller.start().resume().visible().get(); // asks the server with the restored sequence
        // The progress bar going GONE marks the end of the server exchange that resume began; up
        // to 20 s is allowed.
        assertTrue(HostRunner.runUntil(() -> a.findViewById(R.id.task_progressbar).getVisibility() == View.GONE, 20000));
        assertNull("no input lock with data at hand", ShadowDialog.getLatestDialog());
        // assertSame rather than assertEquals: the server's reply must not replace the restored
        // list with a new object.
        assertSame(restored, DataManager.getStations());
        assertEquals(8, ((ListView) a.findViewById(android.R.id.list)).getCount());
    }
}
