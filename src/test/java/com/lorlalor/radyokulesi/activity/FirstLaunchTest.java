/*
 * Checks a fresh install's first launch: the test subscribes to EventBus before the app does,
 * launches while the host server gives no answer, and pauses and resumes the screen during the
 * wait. When the init-data event arrives, onEvent records in one string whether a dialog was
 * showing, whether the progress bar was visible, how many rows the list had and which sequence
 * DataManager held. After the progress bar goes away, the test compares that record and then
 * checks the filled list, the selected tab and the locally saved init answer against the server's
 * sequence.
 */
package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.stations.ProvinceAdapter;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.API.UncalculatedInitResponse;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: a fresh install has no station data until the server's init answer arrives. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstLaunchTest {
    /**
     * Set right after the controller is built and before setup, so onEvent can read its views
     * while the launch is still running.
     */
    private MainActivity activity;
    /** What the screen showed when the init data arrived, before the app handled it. */
    private String seenOnArrival;

    @Subscribe
    public void onEvent(MessageEvent event) {
        // The null check keeps only the first init-data event; later ones leave the record as it
        // was.
        if (event.getMessage().equals("EVENT_INIT_DATA_UPDATED") && seenOnArrival == null) {
            Dialog lock = ShadowDialog.getLatestDialog();
            // In the expected state the record reads locked=true progress=true rows=0 seq=
            // followed by the server's sequence, since the sequence is already stored when the
            // event is posted.
            seenOnArrival = "locked=" + (lock != null && lock.isShowing())
                    + " progress=" + (activity.findViewById(R.id.task_progressbar).getVisibility() == View.VISIBLE)
                    + " rows=" + ((ListView) activity.findViewById(android.R.id.list)).getCount()
                    + " seq=" + DataManager.getInitSequence();
        }
    }

    @Test
    public void inputStaysLockedUntilTheInitDataFillsTheListWhichIsSaved() {
        EventBus.getDefault().register(this); // before the app's subscribers, so it sees the state first
        Intent launch = HostRunner.launcherIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
        activity = controller.get();
        // A new adapter over the same context has no provinces before setup, which shows no
        // station data was stored beforehand.
        assertEquals(0, new ProvinceAdapter(activity).getCount()); // no provinces yet
        HostRunner.server().setDown(true); // no answer yet: the screen goes and comes back while it waits
        controller.setup().pause().resume();
        HostRunner.server().setDown(false);

        // Waits up to 20000 ms for the progress bar to be GONE, the sign that handling the init
        // data has finished.
        assertTrue(HostRunner.runUntil(() -> activity.findViewById(R.id.task_progressbar).getVisibility() == View.GONE, 20000));
        assertEquals("locked=true progress=true rows=0 seq=" + HostRunner.server().sequence(), seenOnArrival);
        // Every dialog shown so far, including the lock, must be closed by now.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
        assertEquals(8, ((ListView) activity.findViewById(android.R.id.list)).getCount());
        assertEquals(21995, activity.categoryTabs.getSelectedTabTag());

        UncalculatedInitResponse saved = LocalDataManager.readInitResponse(activity);
        // The saved answer, the in-memory sequence and the server must all agree.
        assertEquals(HostRunner.server().sequence(), saved.getSequence());
        assertEquals(HostRunner.server().sequence(), DataManager.getInitSequence());
        assertTrue(saved.getCalculatedResponseString().contains("Kule FM"));
        EventBus.getDefault().unregister(this);
    }
}
