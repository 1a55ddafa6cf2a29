/*
 * Plays a shuffled list of stations one after another through PlayingManager, giving each 5
 * seconds to start and 10 seconds of play before moving on. Playback runs on the activity's UI
 * thread, while timeouts fire on Timer threads and hand back to it. State changes arrive as
 * MessageEvents through EventBus. PLAYING schedules the play window, STOPPED cancels timers, and
 * ERROR skips, with a delay when it comes within 2 seconds of the start. start begins the run, and
 * stop unregisters, cancels all timers and notifies the attached dialog.
 */
package com.lorlalor.radyokulesi.manager;

import app.radio.RandomSeekerDialog;

import android.app.Activity;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.model.Station;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RandomSeeker {
    private final Activity activity;
    private final List<Station> stations;
    private final boolean autoAdvance;
    private final Station fallbackStation;
    /**
     * Pending timeout on the shared timer; isActive treats a non-null task as an active seek.
     */
    private TimerTask delayTask;
    /**
     * One-shot timer for the delayed skip after a fast failure, created fresh each time.
     */
    private Timer delayTimer;
    private WeakReference<RandomSeekerDialog> dialogRef;

    /**
     * Starts at -1, so a skipToNext before start also lands on 0.
     */
    private int index = -1;
    private boolean stopped;

    /**
     * Canceled for good by stop; a canceled Timer cannot schedule again.
     */
    private final Timer timer = new Timer();
    /**
     * Reset to 0 once playback begins, so a later ERROR measures its age from the epoch and always
     * skips at once.
     */
    private long lastStartTime = 0;

    public RandomSeeker(Activity activity, List<Station> stations, Station fallbackStation)
            throws IllegalArgumentException {
        autoAdvance = false;

        // An empty list is rejected; the index arithmetic below relies on a non-zero size.
        if (stations.isEmpty()) {
            throw new IllegalArgumentException();
        }

        this.activity = activity;
        this.stations = stations;

        // Shuffles the caller's list in place, since the reference itself is kept.
        Collections.shuffle(stations);

        this.fallbackStation = fallbackStation;

        EventBus.getDefault().register(this);
    }

    private void startPlayingCurrent() {
        // We can call this function multiple times, so cancel
        // any existing delay.
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }

        Station station = stations.get(index);
        logStatus(station.getName() + " began loading...");

        // Play the station on the UI thread.
        activity.runOnUiThread(() -> playStation(station));

        // Wait for 5 seconds. If nothing happens, skip the station.
        scheduleTimeout(5);
    }

    /**
     * Runs on the UI thread; the recorded start time feeds the fast-failure check.
     */
    private void playStation(Station station) {
        // Set station then make play requests on a UI thread.
        PlayingManager.playStation(station);
        PlayingManager.beginPlayingCurrentStation(false);
        lastStartTime = System.currentTimeMillis();
    }

    private void skipFailedStation() {
        if (stopped) {
            return;
        }
        logStatus(PlayingManager.getCurrentStation().getName() + " FAILED. Skipping...");
        skipToNext();
    }

    /**
     * Example: an ERROR 800 ms after the start schedules the skip 1200 ms later, so a failing
     * station is held for at least 2 seconds; after 2 seconds it skips at once.
     */
    private void handleFastFailure() {
        cancelTimers();

        // If the station failed within 2 seconds of loading, delay skipping it.
        Runnable skipTask = this::skipFailedStation;

        long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastStartTime;
        if (diff < 2000) {
            logStatus(PlayingManager.getCurrentStation().getName() + " FAILED. But too fast. " +
                    "Scheduling skip.");
            AppUtils.logError("RandomSeek play failed too fast. (" +
                    (System.currentTimeMillis() - lastStartTime) + "ms). " +
                    "Delaying skipping to next station...");
            delayTimer = new Timer();
            delayTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    activity.runOnUiThread(skipTask);
                }
            }, 2000 - diff);
        } else {
            skipTask.run();
        }
    }

    private void onPlaying() {
        logStatus(PlayingManager.getCurrentStation().getName() + " began PLAYING. Scheduling for playtime...");
        lastStartTime = 0;
        // Play for 10 seconds before skipping to next station.
        scheduleTimeout(10);
    }

    /**
     * A stop cancels both timers, leaving the seek idle until a skip or another state change.
     */
    private void onStopped() {
        cancelTimers();
    }

    private void cancelTimers() {
        if (delayTask != null) {
            delayTask.cancel();
            delayTask = null;
        }
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }

    /**
     * The task fires on the Timer's background thread and hands the skip to the UI thread, where
     * the events and stop are handled too.
     */
    private void scheduleTimeout(int seconds) {
        cancelTimers();

        delayTask = new TimerTask() {

            @Override
            public void run() {
                activity.runOnUiThread(RandomSeeker.this::skipToNext);
            }
        };
        timer.schedule(delayTask, seconds * 1000);
    }

    private void logStatus(String message) {
        // No-op.
    }

    public void start() {
        index = 0;
        startPlayingCurrent();
    }

    /**
     * Unregisters and cancels first, so no timer or event can advance after this; with
     * playFallbackStation the fallback is selected and any running playback is stopped, leaving it
     * selected but not playing.
     */
    public void stop(boolean playFallbackStation) {
        EventBus.getDefault().unregister(this);

        cancelTimers();
        timer.cancel();
        stopped = true;

        if (playFallbackStation && fallbackStation != null) {
            // Set the station to the fallback station,
            // then stop playback.
            PlayingManager.playStation(fallbackStation);

            if (PlayingManager.isPlaying()) {
                PlayingManager.stopPlaying();
            }
        }

        RandomSeekerDialog dialog = dialogRef.get();
        if (dialog != null) {
            dialog.onRandomSeekerDestroyed();
        }
    }

    /**
     * False between a STOPPED event and the next start, and while a fast-failure skip is pending,
     * because delayTask is null then.
     */
    boolean isActive() {
        return !stopped && delayTask != null;
    }

    public void skipToNext() {
        if (stopped) {
            return;
        }
        // Wraps around: with 3 stations, index 2 moves to 0.
        index = (index + 1) % stations.size();
        startPlayingCurrent();
    }

    public void skipToPrevious() {
        // Clamps at the first station instead of wrapping: index 0 stays 0.
        index = Math.max(0, index - 1);
        startPlayingCurrent();
    }

    /**
     * Ignores events after stop and any state other than STOPPED, PLAYING or ERROR, such as
     * LOADING.
     */
    @Subscribe
    public void onEventMainThread(MessageEvent event) {
        if (stopped) {
            return;
        }

        if ("EVENT_PLAYING_STATE_CHANGED".equals(event.getMessage())) {
            switch (PlayingManager.getState()) {
                case STOPPED:
                    onStopped();
                    break;

                case PLAYING:
                    onPlaying();
                    break;

                case ERROR:
                    handleFastFailure();
                    break;
            }
        }
    }

    /**
     * Held weakly so the seeker does not keep the dialog alive; stop notifies it if it is still
     * reachable.
     */
    public void attachView(RandomSeekerDialog dialog) {
        this.dialogRef = new WeakReference<>(dialog);
    }
}
