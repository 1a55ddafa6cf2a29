/*
 * Buffers station play hits in memory and sends them in batches through ServiceManager.sendLogBag.
 * A task posted to a Handler checks the buffer every 60 s. addHit starts a send at once when 10 or
 * more hits are waiting and no send is running. Each send works on a snapshot of the buffer:
 * success removes exactly those entries and waits 60 s, and failure keeps them and retries after
 * 10 s. The delivering flag keeps two sends from overlapping, and pause and resume stop and
 * restart the timer.
 */
package com.lorlalor.radyokulesi.manager;

import android.os.Handler;

import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class LogBagManager {
    private final ArrayList<LogEntry> entries = new ArrayList<>();
    /**
     * Set by deliver and cleared only in the success or failure callback, so it covers the whole
     * network round trip.
     */
    private boolean delivering;
    private final Handler handler;
    private final Runnable deliveryTask = new Runnable() {
        @Override
        public void run() {
            if (entries.size() > 0) {
                if (delivering) {
                    throw new AssertionError("Delivery schedule ran but there already is one running");
                }
                AppUtils.logVerbose("LogBag: Schedule triggered");
                deliver();
            } else {
                AppUtils.logVerbose("LogBag: Schedule triggered but there is nothing to send.");
                // With nothing buffered, the task just posts itself again for 60 s later.
                scheduleDelivery(60000);

            }
        }
    };

    public LogBagManager() {
        // Handler() binds to the Looper of the thread that builds this object, so that thread must
        // have one, and the delivery task runs on it.
        handler = new Handler();
    }

    private synchronized void deliver() {
        delivering = true;
        // A snapshot, so hits added while the send is running are not part of it and are not
        // removed when it succeeds.
        final ArrayList<LogEntry> sent = new ArrayList<>(entries);
        AppUtils.logVerbose("LogBag: Beginning delivery with " + sent.size() + " items...");
        ServiceManager.sendLogBag(sent, () -> onDeliverySuccess(sent), () -> onDeliveryFailure());
    }

    private synchronized void clearEntries(ArrayList<LogEntry> sent) {
        // LogEntry does not override equals, so removeAll matches the exact objects in the
        // snapshot and leaves later entries alone, even those with the same station and date.
        entries.removeAll(sent);
        AppUtils.logVerbose("LogBag: Cleared list.");
    }

    /**
     * Only the entries that were sent are cleared, and only after success; hits added meanwhile
     * wait for the next delivery, and a failed send keeps them all for the retry 10 s later.
     */
    private void onDeliverySuccess(ArrayList<LogEntry> sent) {
        clearEntries(sent);
        scheduleDelivery(60000);
        delivering = false;
    }

    private void onDeliveryFailure() {
        scheduleDelivery(10000);
        delivering = false;
    }

    private void scheduleDelivery(long delayMs) {
        AppUtils.logVerbose("LogBag: Setting up delivery schedule at " + delayMs/1000 + "...");
        // Removing any pending run first keeps at most one delivery task queued.
        handler.removeCallbacks(deliveryTask);
        handler.postDelayed(deliveryTask, delayMs);
    }

    public synchronized void addHit(int stationId, Date date) {
        final String formatDate = AppUtils.formatDateIstanbul(date, true);
        entries.add(new LogEntry(stationId, formatDate));
        // The tenth buffered hit starts a send at once and cancels the timer. Hits that arrive
        // while that send is running only accumulate, because delivering blocks a second trigger.
        if (entries.size() >= 10 && !delivering) {
            AppUtils.logVerbose("Logbag hits above limit. Triggering delivery.");
            handler.removeCallbacks(deliveryTask);
            deliver();
        }
        AppUtils.logVerbose("Converted date string is " + formatDate);
        AppUtils.logVerbose("LogBag: Added hit for #" + stationId + " (new total:" + entries.size() + ")");
    }

    public void pause() {
        AppUtils.logVerbose("LogBag: Paused.");
        handler.removeCallbacks(deliveryTask);
    }

    public void resume() {
        AppUtils.logVerbose("LogBag: Resumed.");
        // While a send is running, its success or failure callback reschedules the task, so resume
        // leaves that to it.
        if (!delivering) {
            scheduleDelivery(60000);
        }
    }

    public class LogEntry {
        /**
         * Gson writes date under the key d and stationId under the key s.
         */
        @SerializedName(value = "d")
        public String date;

        @SerializedName(value = "s")
        public int stationId;

        public LogEntry(int stationId, String date) {
            this.date = date;
            this.stationId = stationId;
        }
    }
}
