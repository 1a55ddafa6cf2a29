/*
 * Runs radio playback as an Android foreground service that streams the station held by
 * PlayingManager through a PlaybackEngine, holding wake and WiFi locks while a playback attempt is
 * under way. The engine, audio focus and noisy-audio receivers call back into this service, which
 * moves the shared PlayingManager state between LOADING, PLAYING, STOPPED and ERROR, retries
 * failed loads up to a limit, and releases locks and receivers on stop or on final failure.
 * Changes of playback state made here are followed by a rebuild of the media-style notification
 * and media session metadata, with the station logo taken from a bundled resource, a Glide remote
 * load that triggers another rebuild when it finishes, or a cached default. Alarm starts carry a
 * serialized station; if they fail, a fallback ringtone rings instead until the playing state or
 * station changes. A nested receiver maps hardware media-button key events to the same widget
 * action strings the notification buttons broadcast.
 */
package com.lorlalor.radyokulesi.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.model.Station;

import com.bumptech.glide.request.transition.Transition;

import org.greenrobot.eventbus.Subscribe;

import java.util.Date;

/**
 * Binding is refused in onBind, so the service is driven through start intents and the reference
 * it registers with PlayingManager in onCreate; it also acts as the listener for the engine, the
 * noisy-audio receiver and audio focus.
 */
public class PlayerService extends Service implements PlaybackEngine.PlaybackListener, NoisyAudioReceiver.NoisyListener, AudioFocusManager.AudioFocusCallback {

    /**
     * Created lazily by prepareStreamingMethod on the first playback, reused across stations while
     * its class matches, and destroyed in onDestroy.
     */
    private PlaybackEngine streamingMethod;

    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set when a start intent asks to be completed; completeWakefulIntent finishes it once and
     * clears it, so later calls do nothing.
     */
    private Intent wakefulIntent;

    /**
     * Read once in onCreate and passed with every playback-state update to the media session.
     */
    private boolean useSetActionsOnNotification;
    /**
     * Non-null only after an alarm playback failed; released on playing-state or station events,
     * or in onDestroy.
     */
    private AlarmFallbackRingtonePlayer alarmFallbackPlayer;

    private WidgetActionReceiver widgetActionReceiver;

    /**
     * Static, so the count is shared by every instance; each startPlayback call adds one and a
     * successful start, stop, station change or final failure sets it back to zero.
     */
    public static int retryCount = 0;
    /**
     * True from an alarm start in onStartCommand until onAlarmFinished, and while true successful
     * starts are not written to listening history.
     */
    private boolean isAlarmPlayback;
    /**
     * Remembers which station's remote logo is loading or loaded, so rebuilding the notification
     * for the same station does not start another Glide load.
     */
    private RemoteImageTarget remoteImageTarget;

    /**
     * Decoded default logo kept between notification rebuilds and dropped in onDestroy.
     */
    private Bitmap cachedBitmap;

    /**
     * Also clears currentStationLoaded, so the next failure chain starts again with the smaller
     * retry limit and the network check.
     */
    private void resetRetryCount() {
        retryCount = 0;
        setCurrentStationLoaded(false);
    }

    /**
     * Becomes true when an error arrives while the state is PLAYING; it then raises the retry
     * limit and lets retries skip the network check until a reset.
     */
    private boolean currentStationLoaded = false;
    /**
     * With retryCount starting at 0 and incremented before each attempt, a limit of 3 allows the
     * first attempt plus three retries: the fourth failure sees retryCount 4 > 3 and gives up.
     */
    private final int defaultRetryLimit = 3;
    private final int alarmRetryLimit = 20;

    /**
     * As called from startPlayback, the default passed in is ExoPlayerEngine.class, so both
     * branches yield the same engine class.
     */
    private static Class resolveStreamingClass(int overrideType, Class<?> defaultStreamingMethodClassFromDevice) {
        // Override type 5 forces the ExoPlayer engine
        if (overrideType == Station.STATION_STREAMING_METHOD_STANDARD_EXOPLAYER) {
            return ExoPlayerEngine.class;
        }
        return defaultStreamingMethodClassFromDevice;
    }

    /**
     * Called from every branch of buildNotification, so the media session shows the same title,
     * status and cover as the notification.
     */
    private void updateWidgetState(String title, String statusLabel, Bitmap coverBitmap) {
        MediaSessionManager.setMetadata(title, statusLabel, coverBitmap);
        MediaSessionManager.setPlaybackState(useSetActionsOnNotification, PlayingManager.getState());
    }

    // ── WakeLock ─────────────────────────────────────────────────────────────

    private void acquireWakeLock() {
        // The wake lock depends on a user setting, while the WiFi lock below is always taken.
        if (LocalDataManager.isWakeLockEnabled(this)) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "radyokulesi:playerWakeLock");
                }
            }
            if (!wakeLock.isHeld()) {
                // 6 * 3600 * 1000L is 21,600,000 ms; a timed acquire frees itself after that even
                // if releaseWakeLock never runs. The isHeld check keeps the reference-counted lock
                // at one acquire, so one release frees it.
                wakeLock.acquire(6 * 3600 * 1000L); // 6 hours timeout
                AppUtils.logDebug("Wake lock acquired.");
            } else {
                AppUtils.logDebug("Wake lock was already held on acquire time. Doing nothing.");
            }
        } else {
            AppUtils.logDebug("Not acquiring wakelock because the setting is off.");
        }
    }

    // ── WiFi lock ────────────────────────────────────────────────────────────

    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RK_PLAYERSERVICE_WIFI_LOCK");
            }
        }
        // WiFi locks are reference counted by default, so acquiring only when not held keeps the
        // single release in releaseWifiLock sufficient.
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
            AppUtils.logDebug("WiFi lock acquired.");
        } else {
            AppUtils.logDebug("WiFi lock was already held on acquire time. Doing nothing.");
        }
    }

    // -----------------------------------------------------------------------
    // Internal playback helpers
    // -----------------------------------------------------------------------

    private void onAlarmFinished(boolean success) {
        // Called with true after a successful start or a stop, with false when the alarm station
        // could not be parsed, started or kept playing.
        AppUtils.logDebug("Alarm playback finished with " + (success ? "success." : "FAILURE. Falling back to normal ringtone."));
        if (!success) {
            // The fallback player starts ringing from its constructor, so creating it is enough to
            // sound the alarm.
            alarmFallbackPlayer = new AlarmFallbackRingtonePlayer();
        }
        // Cleared so that later ordinary starts log listening history and later errors report
        // playback failures.
        isAlarmPlayback = false;
    }

    /**
     * Starts playback at the given URL using the streaming method chosen for the override type.
     *
     * @param url The URL to play from.
     * @return always true.
     */
    private boolean startPlayback(String url, int streamingMethodOverrideType) {
        // Counted before anything else so every attempt, including each retry from
        // onPlaybackError, moves toward the retry limit.
        retryCount++;
        acquireWakeLock();
        acquireWifiLock();
        MediaSessionManager.setActive(this, true);

        // The state is set before the notification rebuild so the notification shows the loading
        // label and the pause icon.
        PlayingManager.setState(PlayingManager.PlayerState.LOADING);
        updateForeground("BEGAN PLAYING");

        // Only ExoPlayerEngine can result here, so createStreamingMethod's unknown-class assertion
        // is not reached from this path.
        Class streamingMethodClassFromDevice = resolveStreamingClass(streamingMethodOverrideType, ExoPlayerEngine.class);

        AppUtils.logDebug("Will begin playing " + url + " using streaming method: " + streamingMethodClassFromDevice.getSimpleName());
        // Must precede beginPlaying: it creates or swaps the engine, cleans up a previous run,
        // prepares it and restores full volume.
        prepareStreamingMethod(streamingMethodClassFromDevice);
        streamingMethod.beginPlaying(url);
        // The noisy-audio receiver is registered only once a playback attempt has begun and is
        // unregistered in tearDownPlayback.
        NoisyAudioReceiver.getInstance().setNoisyReceiverRegistered(getApplicationContext(), true);

        return true;
    }

    private void completeWakefulIntent() {
        if (wakefulIntent != null) {
            // Lets the starting broadcast receiver's wake lock go, which is why it waits until
            // playback started or failed for good.
            androidx.legacy.content.WakefulBroadcastReceiver.completeWakefulIntent(wakefulIntent);
            wakefulIntent = null;
            AppUtils.logDebug("ServiceManager setting wakeful starter intent as complete.");
        }
    }

    /**
     * Any class other than ExoPlayerEngine throws AssertionError rather than returning null.
     */
    private static PlaybackEngine createStreamingMethod(Context context, Class<?> streamingMethodClass, PlaybackEngine.PlaybackListener playbackListener) {
        if (streamingMethodClass == ExoPlayerEngine.class) return new ExoPlayerEngine(context, playbackListener);
        else throw new AssertionError("Unknown StreamingMethod class" + streamingMethodClass);
    }

    private Bitmap decodeBitmapResource(int resId) {
        try {
            android.content.res.Resources resources = getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha; a
            // 512×512 logo takes 512 KB instead of 1 MB.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeResource(resources, resId, options);
        } catch (OutOfMemoryError e) {
            // Returning null on out-of-memory lets callers fall back to no large icon instead of
            // crashing the service.
            AppUtils.logError("OOM while decoding notification bitmap for resId " + resId + ": " + e.getMessage());
            return null;
        }
    }

    private Bitmap getDefaultNotificationBitmap() {
        // Decodes again if the cached bitmap was recycled, since a recycled bitmap cannot be
        // attached to a notification.
        if (cachedBitmap == null || cachedBitmap.isRecycled()) {
            cachedBitmap = decodeBitmapResource(R.drawable.appstart_logo);
        }
        return cachedBitmap;
    }

    /**
     * Runs as the RemoteImageTarget callback once Glide succeeds or fails, which rebuilds the
     * notification so the third logo branch can use the result.
     */
    private void onRemoteImageLoaded() {
        // The load finishes asynchronously. If playback stopped or failed for good meanwhile,
        // calling startForeground would pull the idle service back into the foreground.
        if (PlayingManager.getState() != PlayingManager.PlayerState.STOPPED && PlayingManager.getState() != PlayingManager.PlayerState.ERROR) {
            showForegroundNotification("REMOTE IMAGE LOADING FINISHED");
        } else {
            AppUtils.logWarning("[NotifRemoteImageTarget] Remote image loading finished while music was stopped. PlayerService is not getting foreground.");
        }
    }

    /**
     * Returns null when no station is set or the builder throws; showForegroundNotification then
     * skips startForeground.
     */
    private Notification buildNotification(String reason) {
        PlayingManager.PlayerState state = PlayingManager.getState();
        AppUtils.logVerbose("makeNotification started (" + reason + ") (Playing state:" + state + ")");

        Station station = PlayingManager.getCurrentStation();
        if (station == null) {
            Log.e("PS", "NO STATION SET BEFORE makeNotification! Aborting.");
            return null;
        }

        Context appContext = getApplicationContext();
        // FLAG_IMMUTABLE exists from API 23; older versions get 0 because the flag is unavailable
        // there.
        int pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;

        Intent rewIntent = new Intent("PLAYER_WIDGET_BUTTON_EVENT_REWIND");
        Intent playIntent = new Intent("PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE");
        Intent ffwIntent = new Intent("PLAYER_WIDGET_BUTTON_EVENT_FORWARD");
        Intent quitIntent = new Intent("PLAYER_WIDGET_BUTTON_EVENT_QUIT");
        Intent openAppIntent = new Intent(appContext, MainActivity.class);

        // All pending intents share request code 0, but their actions differ, and the action takes
        // part in intent equality, so each stays a separate PendingIntent.
        PendingIntent rewPendingIntent = PendingIntent.getBroadcast(appContext, 0, rewIntent, pendingIntentFlags);
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(appContext, 0, playIntent, pendingIntentFlags);
        PendingIntent ffwPendingIntent = PendingIntent.getBroadcast(appContext, 0, ffwIntent, pendingIntentFlags);
        PendingIntent quitPendingIntent = PendingIntent.getBroadcast(appContext, 0, quitIntent, pendingIntentFlags);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(appContext, 0, openAppIntent, pendingIntentFlags);

        String title = station.getName();
        String statusLabel = PlayingManager.getStateLabel(this, PlayingManager.getState());

        int buttonIcon;
        // Pause is offered while LOADING or PLAYING and play when STOPPED or ERROR; any other
        // state value throws.
        switch (state) {
            case LOADING:
            case PLAYING:
                buttonIcon = R.drawable.notification_ic_pause;
                break;
            case STOPPED:
            case ERROR:
                buttonIcon = R.drawable.notification_ic_play;
                break;
            default:
                throw new AssertionError("nope.");
        }

        // Indices 0, 1 and 2 select the three addAction calls below in order: previous,
        // play/pause, next. The cancel button and the delete intent both send the QUIT broadcast.
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(quitPendingIntent)
                .setMediaSession(MediaSessionManager.acquireToken(getApplicationContext(), getClass()));

        // The channel id must match the one created in onCreate for the notification to show on
        // Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.lorlalor.radyokulesi.playernotifchannel")
                .setStyle(mediaStyle)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setShowWhen(false).setContentIntent(launchPendingIntent).setDeleteIntent(quitPendingIntent)
                .setSmallIcon(R.drawable.notification_ic_stop).setColor(NotificationCompat.COLOR_DEFAULT)
                .addAction(R.drawable.notification_ic_backward, "Previous", rewPendingIntent)
                .addAction(buttonIcon, "Pause", pausePendingIntent)
                .addAction(R.drawable.notification_ic_forward, "Next", ffwPendingIntent)
                .setContentTitle(title).setContentText(statusLabel);

        // 1. Önce Custom Resource ID desteğini kontrol et
        int customIconRes = LocalDataManager.getStationLogoResId(appContext, station);
        // A resource id of 0 means no bundled logo; otherwise that logo is used and the method
        // returns early, leaving remoteImageTarget untouched.
        if (customIconRes != 0) {
            Bitmap customBitmap = decodeBitmapResource(customIconRes);
            if (customBitmap != null && !customBitmap.isRecycled()) {
                builder.setLargeIcon(customBitmap);
            }
            updateWidgetState(title, statusLabel, customBitmap);
            return buildNotificationSafe(builder);
        }

        // 2. Remote url Custom logo det.
        if (remoteImageTarget == null || remoteImageTarget.getStationId() != station.getId()) {
            // No target yet or one for another station: the default logo shows now and a new Glide
            // load starts; when the station has no notif logo URL, no target is made and every
            // rebuild lands here.
            Bitmap defaultBitmap = getDefaultNotificationBitmap();
            builder.setLargeIcon(defaultBitmap);
            updateWidgetState(title, statusLabel, defaultBitmap);

            String logoUrl = station.getLogoUrl("notif");
            if (logoUrl != null) {
                // The target keeps the station id so a later station change is detected by the
                // check above and triggers a new load.
                remoteImageTarget = new RemoteImageTarget(station.getId(), () -> onRemoteImageLoaded());
                AppUtils.logDebug("[NotifRemoteImageTarget] Begin loading remote image into Glide target...");
                // Glide delivers the bitmap asynchronously to the target, whose callback then
                // rebuilds the notification through onRemoteImageLoaded.
                com.bumptech.glide.Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(new com.bumptech.glide.load.model.GlideUrl(logoUrl, LocalDataManager.createLogoHeaders(station.getId())))
                        .into(remoteImageTarget);
            }
        } else if (!remoteImageTarget.isLoaded()) {
            // The load for this station is still pending; the default is shown again and the
            // still-set callback will rebuild when the load ends.
            Bitmap defaultBitmap = getDefaultNotificationBitmap();
            builder.setLargeIcon(defaultBitmap);
            updateWidgetState(title, statusLabel, defaultBitmap);
        } else {
            Bitmap remoteBitmap = remoteImageTarget.getBitmap();

            // A failed load leaves the bitmap null; dropping the target makes the next rebuild
            // start a fresh load for the same station.
            if (remoteBitmap == null || remoteBitmap.isRecycled()) {
                Bitmap fallbackNotifBitmap = getDefaultNotificationBitmap();
                builder.setLargeIcon(fallbackNotifBitmap);
                updateWidgetState(title, statusLabel, fallbackNotifBitmap);
                remoteImageTarget.clearCallback();
                remoteImageTarget = null;
            } else {
                builder.setLargeIcon(remoteBitmap);
                updateWidgetState(title, statusLabel, remoteBitmap);
                // The callback is cleared so this target cannot trigger another rebuild, while the
                // target is kept so later rebuilds reuse the bitmap without loading again.
                remoteImageTarget.clearCallback();
            }
        }

        return buildNotificationSafe(builder);
    }

    /**
     * Build errors are logged and turned into null, which callers treat as no notification to
     * show.
     */
    private Notification buildNotificationSafe(NotificationCompat.Builder builder) {
        Notification notification = null;
        try {
            notification = builder.build();
        } catch (Exception e) {
            AppUtils.logError("Exception while building notification. " + e.getMessage());
        }
        return notification;
    }

    /**
     * Undoes what a playback attempt set up, but leaves the service running and the engine
     * instance in place.
     */
    private void tearDownPlayback() {
        Context context = getApplicationContext();

        NoisyAudioReceiver.getInstance().setNoisyReceiverRegistered(context, false);
        AudioFocusManager.getInstance().releaseFocus(context);

        // Passing false leaves the foreground state but keeps the notification visible, so the
        // stopped or error state and its play button stay on screen.
        stopForeground(false);
        releaseWakeLock();
        releaseWifiLock();
    }

    /**
     * Throws AssertionError for a class that is not a PlaybackEngine, before any engine is created
     * or destroyed.
     */
    private void prepareStreamingMethod(Class<?> streamingMethodClassFromDevice) {
        try {
            streamingMethodClassFromDevice.asSubclass(PlaybackEngine.class);
        } catch (ClassCastException ccEx) {
            throw new AssertionError("prepareStreamingMethod called with non-StreamingMethod class");
        }

        if (streamingMethod == null) {
            AppUtils.logDebug("Creating new StreamingMethod instance of type " + streamingMethodClassFromDevice.toString() + "...");
            streamingMethod = createStreamingMethod(this, streamingMethodClassFromDevice, this);
        } else {
            Class<?> previousClass = streamingMethod.getClass();

            // Reuses the engine only when its class matches exactly; otherwise the old one is
            // destroyed before its replacement is created.
            if (previousClass == streamingMethodClassFromDevice) {
                AppUtils.logDebug("StreamingMethod of correct type (" + previousClass + ") already in place.");
            } else {
                AppUtils.logWarning("Changing StreamingMethod class from " + previousClass + " to " + streamingMethodClassFromDevice + ".");
                streamingMethod.destroy();
                streamingMethod = createStreamingMethod(this, streamingMethodClassFromDevice, this);
            }
        }

        // An engine still prepared from a previous run is cleaned up first so prepareForPlayback
        // starts from a released state.
        if (streamingMethod.isPrepared()) {
            AppUtils.logInfo("Found existing streamingMethod not recovered after last playback. Ordering clean up...");
            streamingMethod.cleanupAfterPlayback();
        }

        AppUtils.logVerbose("Preparing streamingMethod for new playback...");
        streamingMethod.prepareForPlayback();
        // Volume 100 undoes any ducking to 0 left by onTransientLoss in an earlier playback.
        streamingMethod.setVolume(100);
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private void releaseWakeLock() {
        // Each release method tolerates a missing or unheld lock, so tearDownPlayback and
        // onDestroy may call them in any state.
        if (wakeLock == null) {
            AppUtils.logWarning("Tried to release Wake lock, but there is none! Doing nothing.");
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
            AppUtils.logDebug("Wake lock released.");
        } else {
            AppUtils.logDebug("Wake lock wasn't held at release time. Doing nothing.");
        }
    }

    private void releaseWifiLock() {
        if (wifiLock == null) {
            AppUtils.logWarning("Tried to release WiFi lock, but there is none! Doing nothing.");
        } else if (wifiLock.isHeld()) {
            wifiLock.release();
            AppUtils.logDebug("WiFi lock released.");
        } else {
            AppUtils.logDebug("WiFi lock wasn't held at release time. Doing nothing.");
        }
    }

    // -----------------------------------------------------------------------
    // Public API (called from the rest of the app)
    // -----------------------------------------------------------------------

    public void setCurrentStationLoaded(boolean loaded) {
        currentStationLoaded = loaded;
        AppUtils.logVerbose("setCurrentStationPlaybackLoadingFinishedSuccessfully set to: " + loaded);
    }

    public void stopPlaying() {
        AppUtils.logDebug("stopPlaying: " + this);
        try {
            // A NullPointerException from setting the state is logged so the rest of the stop
            // still runs.
            PlayingManager.setState(PlayingManager.PlayerState.STOPPED);
        } catch (NullPointerException npe) {
            AppUtils.logError("Error while PlayerService setting PlayingManager state. " + npe.getMessage());
        }

        if (streamingMethod != null) {
            streamingMethod.stopPlaying();
        }

        // The notification is rebuilt while the state is STOPPED, so it shows the play icon before
        // tearDownPlayback leaves the foreground.
        updateForeground("STOPPED PLAYING");
        resetRetryCount();
        tearDownPlayback();

        // A stop during alarm playback counts as a successful alarm, so no fallback ringtone
        // starts.
        if (isAlarmPlayback) onAlarmFinished(true);
    }

    /**
     * Despite the reason text, this only rebuilds and reposts the notification through
     * showForegroundNotification.
     */
    public void updateForeground(String reason) {
        showForegroundNotification(reason);
    }

    // -----------------------------------------------------------------------
    // PlaybackListener (PlaybackEngine callbacks)
    // -----------------------------------------------------------------------

    @Override
    public void onTransientLoss() {
        // Ducks only a prepared engine; onFocusRegained below restores volume 100 without that
        // check.
        if (streamingMethod != null && streamingMethod.isPrepared()) {
            AppUtils.logDebug("Playback is ducking!");
            streamingMethod.setVolume(0);
        }
    }

    @Override
    public void onPlaybackStarted() {
        // Must be read before the state is set to PLAYING below; a start that arrives while
        // already PLAYING is a resume after buffering.
        boolean rebuffered = PlayingManager.getState() == PlayingManager.PlayerState.PLAYING; // the same play, resumed after buffering
        resetRetryCount();
        // Setting PLAYING before the notification rebuild makes it show the pause icon and the
        // playing label.
        PlayingManager.setState(PlayingManager.PlayerState.PLAYING);
        updateForeground("LOADING FINISHED");

        if (isAlarmPlayback) {
            onAlarmFinished(true);
        } else if (!rebuffered && !PlayingManager.isRandomSeekActive()) {
            // History and the session hit are recorded once per real start: not for rebuffering,
            // random-seek playback or alarm playback.
            Date now = new Date();
            Station currentStation = PlayingManager.getCurrentStation();
            SessionManager.logBag.addHit(currentStation.getId(), now);
            LocalDataManager.addToListeningHistory(getApplicationContext(), currentStation, now);
        }

        // Playback has started, so the starter receiver's wake lock is no longer needed.
        completeWakefulIntent();
    }

    @Override
    public void onTitleChanged(String newTitle) {
        // Empty titles and repeats of the stored title are ignored, so the notification is rebuilt
        // only for real changes.
        if (newTitle.length() > 0 && !newTitle.equals(PlayingManager.getCurrentMetadata())) {
            PlayingManager.setCurrentMetadata(newTitle);
            // Titles arriving while loading are stored but only shown with the next rebuild.
            if (PlayingManager.getState() == PlayingManager.PlayerState.PLAYING) {
                updateForeground("METADATA CHANGED WHILE PLAYING");
            }
        }
    }

    @Override
    public void onBecomingNoisy() {
        // A noisy event while not playing is ignored; otherwise a user setting decides whether
        // playback stops.
        if (!PlayingManager.isPlaying()) return;
        if (LocalDataManager.shouldStopOnBecomingNoisy(getApplicationContext())) {
            stopPlaying();
        }
    }

    @Override
    public void onFocusRegained() {
        if (streamingMethod != null) {
            AppUtils.logDebug("Playback is unducking!");
            streamingMethod.setVolume(100);
        }
    }

    @Override
    public void onPlaybackError(boolean isRetryable) {
        // An error while PLAYING marks the station as having loaded before, which selects the
        // limit of 20 and waives the network check for this failure chain.
        if (PlayingManager.getState() == PlayingManager.PlayerState.PLAYING) {
            setCurrentStationLoaded(true);
        }

        boolean playingRandomLive = PlayingManager.isRandomSeekActive();
        int retryLimit = currentStationLoaded ? alarmRetryLimit : defaultRetryLimit;
        AppUtils.logError("Retry limit set to: " + retryLimit);

        // Retrying needs a retryable error, no random seek, retryCount within the limit, and
        // either a station that loaded before or a network connection. Example with limit 3:
        // retryCount 3 retries, retryCount 4 gives up.
        if (isRetryable && !playingRandomLive && retryCount <= retryLimit && (currentStationLoaded || AppUtils.isNetworkConnected(getApplicationContext()))) {
            AppUtils.logError("Loading " + PlayingManager.getCurrentStation().getName() + " failed. Retrying... (" + retryCount + "/" + retryLimit + ")");
            // The retry goes through startPlayback again, which adds one to retryCount and sets
            // the state back to LOADING.
            startPlayingCurrentStation();
        } else {
            // Giving up: counters reset, the ERROR state shown, and locks, focus and receivers
            // released.
            resetRetryCount();
            PlayingManager.setState(PlayingManager.PlayerState.ERROR);
            updateForeground("PLAYING ERROR");
            Station station = PlayingManager.getCurrentStation();
            tearDownPlayback();
            // A failed alarm starts the fallback ringtone; failures of other non-random playback
            // are reported through ServiceManager.
            if (isAlarmPlayback) onAlarmFinished(false);
            else if (!playingRandomLive) {
                ServiceManager.sendPlayingFail(station.getUrl(), station.getName(), "ANDROID FAIL");
            }
            completeWakefulIntent();
        }
    }

    @Override
    public void onFocusLost() {
        // Focus loss stops playback only when playing, so losing focus while stopped does nothing.
        if (PlayingManager.isPlaying()) {
            AppUtils.logDebug("PlayerService stopping music because Audio Focus was lost...");
            stopPlaying();
        }
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    public void startPlayingCurrentStation() {
        // A station must be set before calling; PlayingManager.playStation does that on the alarm
        // path.
        Station currentStation = PlayingManager.getCurrentStation();
        if (currentStation == null) {
            throw new AssertionError("PlayerService beginPlayingCurrentStation while no station was set");
        }

        startPlayback(currentStation.getUrl(), currentStation.getStreamingMethodOverrideType());

        // Audio focus is requested after the playback attempt has begun; a later loss calls back
        // into onFocusLost.
        AudioFocusManager.getInstance().requestFocus(getApplicationContext());
    }

    /**
     * Inner class, so the ringtone is opened with the service's application context; it rings the
     * default ringtone on the alarm stream up to three times.
     */
    class AlarmFallbackRingtonePlayer {
        private Handler handler;
        private Runnable replayRunnable;
        private final int maxReplays = 3;
        private Ringtone ringtone;
        /**
         * Counts only plays actually started, not polls that found the ringtone still playing.
         */
        private int replayCount = 0;

        AlarmFallbackRingtonePlayer() {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
            // Null when the device's default ringtone cannot be opened; then there is nothing to ring.
            if (ringtone == null) return;

            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM) // the alarm stream, as below
                        .build();
                //noinspection deprecation
                ringtone.setAudioAttributes(audioAttributes);
            } else {
                //noinspection deprecation
                ringtone.setStreamType(AudioManager.STREAM_ALARM);
            }
            // The replay loop starts before the EventBus registration, so the first play is
            // already queued when events can release the player.
            scheduleReplay();
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }

        void scheduleReplay() {
            // new Handler() binds to the calling thread's Looper, so the constructor must run on a
            // thread that has one.
            handler = new Handler();
            final int delayMillis = 3000;
            replayRunnable = new Runnable() {
                @Override
                public void run() {
                    // Every 3000 ms the runnable checks the ringtone: if it has finished, it plays
                    // it again and counts one replay.
                    if (ringtone != null && !ringtone.isPlaying()) {
                        AppUtils.logDebug("Playing/replaying ringtone...");
                        ringtone.play();
                        replayCount++;
                    }
                    // Polling continues while fewer than three plays have started; after the third
                    // the loop stops even if that play is still sounding.
                    if (replayCount < maxReplays) handler.postDelayed(this, delayMillis);
                    else AppUtils.logDebug("No more replays for AlarmFallbackRingtonePlayer.");
                }
            };
            handler.post(replayRunnable);
        }

        /**
         * Stops the loop and the sound and unregisters from EventBus; after this, ringtone is null
         * so a pending run would not play.
         */
        void release() {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
            if (handler != null) {
                handler.removeCallbacks(replayRunnable);
                handler = null;
                replayRunnable = null;
            }
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
            ringtone = null;
        }

        @Subscribe
        public void onEvent(MessageEvent messageEvent) {
            String message = messageEvent.getMessage();
            // Any playing-state or station-change event silences the fallback, such as the user
            // starting playback themselves.
            if (message.equals("EVENT_PLAYING_STATE_CHANGED") || message.equals("EVENT_STATION_CHANGED")) {
                release();
            }
        }
    }

    /**
     * Glide target for one station's notification logo; it records success or failure and calls
     * the callback once per load unless clearCallback ran first.
     */
    static class RemoteImageTarget extends com.bumptech.glide.request.target.CustomTarget<Bitmap> {
        private final int stationId;
        private Runnable onLoadedCallback;
        private Bitmap bitmap;
        /**
         * Set on failure as well as success, so isLoaded with a null bitmap means the load failed.
         */
        boolean loaded;

        RemoteImageTarget(int stationId, Runnable onLoadedCallback) {
            this.stationId = stationId;
            this.onLoadedCallback = onLoadedCallback;
        }

        private void onImageReady() {
            AppUtils.logDebug("[NotifRemoteImageTarget] Glide finished loading image to RemoteImageTarget: Stid #" + stationId);
            loaded = true;
            if (onLoadedCallback != null) onLoadedCallback.run();
        }

        void clearCallback() { onLoadedCallback = null; }
        Bitmap getBitmap() { return bitmap; }
        int getStationId() { return stationId; }
        boolean isLoaded() { return loaded; }

        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            AppUtils.logDebug("[NotifRemoteImageTarget] onResourceReady");
            this.bitmap = bitmap;
            onImageReady();
        }

        /**
         * The bitmap reference is kept here; buildNotification checks isRecycled before attaching
         * it.
         */
        @Override
        public void onLoadCleared(Drawable placeholder) {
            AppUtils.logDebug("[NotifRemoteImageTarget] onLoadCleared");
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            AppUtils.logError("[NotifRemoteImageTarget] onLoadFailed");
            // Marks the load done with a null bitmap so the rebuild falls back to the default logo
            // and drops this target.
            onImageReady();
            super.onLoadFailed(errorDrawable);
        }
    }

    public static class MediaButtonIntentReceiver extends BroadcastReceiver {
        /**
         * sendWidgetAction passes the source through to WidgetActionReceiver; key events from this
         * receiver are sent as Other.
         */
        public enum ButtonSource {AndroidAutoOrOtherMediaBrowser, Other}

        /**
         * Maps key codes to widget action strings; returns null for a null event, for key-up
         * events and for unmapped key codes.
         */
        public static String mapKeyEventToAction(KeyEvent event) {
            String action = null;
            if (event == null) {
                AppUtils.logWarning("MediaButtonIntentReceiver empty key event?");
                return null;
            }

            // Only key-down is handled, so a press-and-release gives one action rather than two.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                AppUtils.logInfo("Media (headphone etc.) button pressed. EVENT: " + event);
                int keyCode = event.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_PLAY_PAUSE");
                        action = "PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_STOP or _PAUSE");
                        action = "PLAYER_WIDGET_BUTTON_EVENT_STOP";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_PREVIOUS");
                        action = "PLAYER_WIDGET_BUTTON_EVENT_REWIND";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_NEXT");
                        action = "PLAYER_WIDGET_BUTTON_EVENT_FORWARD";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_BUTTON_START:
                        AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_PLAY or _START");
                        action = "PLAYER_WIDGET_BUTTON_EVENT_PLAY";
                        break;
                }
            }
            return action;
        }

        public static void registerMediaButtonReceiver(Context context) {
            AppUtils.logDebug("Registering for media button events...");
            Context appContext = context.getApplicationContext();
            AudioManager am = (AudioManager) appContext.getSystemService(AUDIO_SERVICE);
            ComponentName mediaButtonReceiver = new ComponentName(context.getPackageName(), MediaButtonIntentReceiver.class.getName());
            // Registers this receiver's component through AudioManager so media-button intents are
            // delivered to it.
            if (am != null) am.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }

        public static void sendWidgetAction(Context context, ButtonSource source, String widgetAction) {
            // A null action, as for an unmapped key, sends nothing.
            if (widgetAction != null) {
                AppUtils.logDebug("sendWidgetAction sending: " + widgetAction);
                WidgetActionReceiver.handleMediaAction(context, source, widgetAction);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logVerbose("[PlayerService.onReceive] Media button event captured by MediaButtonIntentReceiver: " + intent);
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                // A null key event here takes the last branch below; a non-null one that maps to
                // nothing is only logged.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                String action = mapKeyEventToAction(event);
                if (action != null) {
                    sendWidgetAction(context, ButtonSource.Other, action);
                } else if (event != null) {
                    AppUtils.logError("[PlayerService.onReceive] Unrecognized Media Button event. Keycode was: " + event.getKeyCode() + " (Action was:" + event.getAction() + " (We only handle ACTION_DOWN (0) so ignore this if the action was different than this))");
                } else {
                    // ACTION_MEDIA_BUTTON without a KeyEvent: wake playback up unless the server setting disables it.
                    AppUtils.logWarning("[RestartServiceWithMediaButton] ACTION_MEDIA_BUTTON with null event! This probably is a session restart request. We'll now decide based on server setting. [START]");
                    // With restarts allowed, a media-button intent without a key event is answered
                    // with a PLAY action.
                    if (!LocalDataManager.isMediaSessionRestartDisabled(context)) {
                        AppUtils.logDebug("[RestartServiceWithMediaButton] Sending a PLAYER_WIDGET_BUTTON_EVENT_PLAY for wake up. (Probably this is happening: https://shorturl.at/ryI15) [CONT.]");
                        sendWidgetAction(context, ButtonSource.Other, "PLAYER_WIDGET_BUTTON_EVENT_PLAY");
                    } else {
                        AppUtils.logDebug("[RestartServiceWithMediaButton] DOING NOTHING as serverSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled=1 [END]");
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported; callers use start intents instead.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        useSetActionsOnNotification = DataManager.shouldUseSetActionsForNotification();
        AppUtils.logDebug("PlayerService created (useSetActionsOnPlayerNotification:" + useSetActionsOnNotification + ")");
        // Registering first makes this instance reachable through PlayingManager before any
        // playback starts.
        PlayingManager.setActivePlayerService(this);

        widgetActionReceiver = new WidgetActionReceiver();
        // Unregistered in onDestroy, so each create has one matching unregister.
        widgetActionReceiver.registerActions(this);

        // These singletons now deliver focus and noisy callbacks to this instance; a later service
        // replaces them.
        NoisyAudioReceiver.getInstance().setListener(this);
        AudioFocusManager.getInstance().setCallback(this);

        // Create notification channel for Android O+.
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.O)) {
            AppUtils.logDebug("We're on API LEVEL 26 or better. Creating notification channel...");
            String name = getString(R.string.notifChannelName);
            String description = getString(R.string.notifChannelDesc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("com.lorlalor.radyokulesi.playernotifchannel", name, importance);
            channel.setDescription(description);
            // A null sound keeps notification updates silent on the channel while audio plays.
            channel.setSound(null, null);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }

        // With no station set, buildNotification returns null and the service does not enter the
        // foreground here.
        updateForeground("SERVICE CREATED");
    }

    @Override
    public void onDestroy() {
        AppUtils.logDebug("Destroying PlayerService: " + this + "...");
        // Cleared first so nothing reaches this instance through PlayingManager while it is torn
        // down.
        PlayingManager.setActivePlayerService(null);
        AppUtils.logDebug("onDestroy " + this);

        // destroy player if possible
        if (streamingMethod != null && streamingMethod.isInitialized()) {
            streamingMethod.destroy();
        }
        // Nulled even when not initialized, so no engine reference outlives the service.
        streamingMethod = null;
        unregisterReceiver(widgetActionReceiver);
        widgetActionReceiver = null;

        // The locks are released before their references are dropped; a held lock would otherwise
        // stay without a way to release it.
        if (wakeLock != null || wifiLock != null) {
            AppUtils.logVerbose("Doing PlayerService onDestroy lock cleanup...");
            releaseWakeLock();
            releaseWifiLock();
            wakeLock = null;
            wifiLock = null;
            AppUtils.logVerbose("Done.");
        }

        // A ringing fallback is stopped, since its handler and EventBus registration would outlive
        // the service.
        if (alarmFallbackPlayer != null) {
            alarmFallbackPlayer.release();
            alarmFallbackPlayer = null;
        }

        // Only the reference is dropped; the bitmap is not recycled.
        cachedBitmap = null;
        super.onDestroy();
    }

    /**
     * Handles alarm starts (serialized station extra), wakeful starter intents and immediate-play requests.
     *
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.logDebug("onStartCommand: PlayerService " + this + "commanded to start...");

        // With START_STICKY the system may restart the service with a null intent, which falls to
        // the branch without a station below.
        String stationSerialized = null;
        if (intent != null) stationSerialized = intent.getStringExtra("IntentExtraStationId");

        // A wakeful start is kept so completeWakefulIntent can finish it once playback starts or
        // fails.
        if (intent != null && intent.getBooleanExtra("IntentExtraWakefulIntentMustBeCompleted", false)) {
            wakefulIntent = intent;
            AppUtils.logDebug("PlayerService started with wakeful starter intent. Keeping a reference to finish it after the operation.");
        }

        // The string extra holds a JSON Station; its presence alone marks the start as an alarm.
        if (stationSerialized != null) {
            isAlarmPlayback = true;
            Gson gson = new GsonBuilder().create();
            AppUtils.logDebug("PlayerService got started with a station to play (must be an alarm). Constructing Station object...");

            try {
                // A parse failure is caught by the outer catch; a failure while setting or
                // starting the station by the inner one; both start the fallback ringtone and
                // finish the wakeful intent.
                Station station = gson.fromJson(stationSerialized, Station.class);
                try {
                    PlayingManager.playStation(station);
                    startPlayingCurrentStation();
                } catch (Exception ex) {
                    AppUtils.logError("Alarmed PlayerService couldn't setStation or beginPlaying: Reason: " + ex.getMessage() + Log.getStackTraceString(ex));
                    onAlarmFinished(false);
                    completeWakefulIntent();
                }
            } catch (Exception e) {
                AppUtils.logError("Alarmed PlayerService couldn't construct station with passed serialized string '" + stationSerialized + "'. Reason: " + e.getMessage());
                onAlarmFinished(false);
                completeWakefulIntent();
            }

            // Runs whatever the outcome, after the alarm start was tried.
            SessionManager.cancelAllAlarms(this);
        } else {
            if (PlayingManager.getCurrentStation() != null) {
                // An existing station is played only when the start intent asks for it; otherwise
                // the call leaves the service as it is.
                boolean resumeOnStart = intent != null && intent.getBooleanExtra("IntentExtraMustStartPlayingImmediately", false);
                if (resumeOnStart) startPlayingCurrentStation();
            } else {
                AppUtils.logWarning("PlayerService got started in a probably harmless, but still weird way.");
                // No station and no alarm leaves nothing to play, so the service stops itself, as
                // after a sticky restart with a null intent.
                quitService();
            }
        }

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppUtils.logWarning("PlayerService got onTaskRemoved: Possibly app got killed. " + rootIntent);

        // Whether closing the app's task also stops playback is a user setting; otherwise the
        // service keeps running.
        if (LocalDataManager.isQuitWithAppEnabled(getApplicationContext())) {
            AppUtils.logWarning("Quitting PlayerService together with MainActivity because of user setting.");
            quitService();
        }

        super.onTaskRemoved(rootIntent);
    }

    public void showForegroundNotification(String note) {
        Notification notification = buildNotification(note);

        try {
            if (notification != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppUtils.logInfo("We're on Android 10 or better. Starting foreground with media playback type...");
                    // Android 10 and later receive the media playback foreground type; every call
                    // uses the same notification id so each replaces the one shown.
                    startForeground(198811, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    //noinspection deprecation
                    startForeground(198811, notification);
                }
            }
        } catch (Exception e) {
            // On Android 12 and later a disallowed foreground start is logged and reported to
            // Crashlytics instead of crashing; any other exception is rethrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ForegroundStartChecks.isForegroundStartNotAllowed(e)) {
                    AppUtils.logError("PlayerService.getForeground() failed with ForegroundServiceStartNotAllowedException: " + e.getMessage());
                    e.printStackTrace();
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * A new station begins with a fresh retry count and the smaller limit, and the notification
     * shows the new station name.
     */
    public void onStationChanged() {
        resetRetryCount();
        updateForeground("NEW STATION SET");
    }

    public void quitService() {
        try {
            // Both cleanup steps catch exceptions so the service still leaves the foreground and
            // stops itself.
            if (PlayingManager.isPlaying()) stopPlaying();
        } catch (Exception e) {
            AppUtils.logError("Exception handled while stopping playback on service quit: " + e.getMessage());
        }

        try {
            if (streamingMethod != null && streamingMethod.isPrepared()) {
                AppUtils.logInfo("quit(): Found existing streamingMethod ready for playback. Ordering clean up...");
                streamingMethod.cleanupAfterPlayback();
            }
        } catch (Exception e) {
            AppUtils.logError("Exception handled while cleaning up current StreamingMethod on service quit: " + e.getMessage());
        }

        MediaSessionManager.releaseOwner(getClass());
        // Passing true removes the notification as well, unlike tearDownPlayback.
        stopForeground(true);
        stopSelf();
        // Cleared after stopSelf so PlayingManager no longer hands out this stopping instance.
        PlayingManager.setActivePlayerService(null);
    }
}
