/*
 * Drives the full-screen now-playing panel inside a bottom sheet: it binds the panel's views,
 * shows player state, station info and volume, and handles taps on its toggle buttons.
 * onSheetStateChanged turns full-screen mode off for the collapsed state and on for every other
 * state. Turning it on registers with EventBus and a settings observer and refreshes the views
 * from PlayingManager and SessionManager; turning it off undoes those registrations and clears the
 * artwork, the loading indicator and keep-screen-on. Whether the mode is active is defined only by
 * EventBus registration. The host's activity and window may be null, and most methods check for
 * that before using them.
 */
package com.lorlalor.radyokulesi.fragment.nowplaying;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.github.nikartm.button.FitButton;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.MessageEvent;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.PlayingManager.PlayerState;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.model.Station;

import com.bumptech.glide.request.RequestOptions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Objects;

public class FullScreenPlayerController {
    private final FullScreenHost host;
    private final ViewGroup root;
    private final ViewGroup overlay;
    private final ImageView artwork;
    private final TextView stationName;
    private final TextView stateText;
    private final TextView subtitle;
    private final ImageButton nextButton;
    private final ImageButton previousButton;
    private final ImageButton playPauseButton;
    private final ProgressBar loadingIndicator;
    private final FitButton offTimerButton;
    private final FitButton keepAwakeButton;
    private final FitButton muteButton;
    private final FitButton shareButton;
    private final FitButton favoriteButton;
    private final FitButton menuButton;
    private final SeekBar volumeBar;
    private final View bottomSpacer;
    /**
     * Icon tints for toggled-on and toggled-off FitButtons, resolved once in the constructor and
     * applied by setButtonState.
     */
    private final int selectedColor;
    private final int unselectedColor;
    /**
     * Created lazily by getVolumeObserver and reused, so the instance that was registered is the
     * same one later unregistered.
     */
    private VolumeObserver volumeObserver;
    /**
     * Mirrors whether the music stream volume is 0; only updateMuteState writes it, and toggleMute
     * reads it to choose between muting and unmuting.
     */
    private boolean muted;
    /**
     * Volume the stream had before the mute button zeroed it; 0 means nothing is saved, and
     * unmuting then falls back to a third of the maximum.
     */
    private int savedVolume = 0;

    /**
     * Needs host.getHostActivity() to be non-null here, because its application context is taken
     * without a null check.
     */
    FullScreenPlayerController(ViewGroup root, FullScreenHost host, Configuration configuration) {
        this.host = host;
        Context context = host.getHostActivity().getApplicationContext();
        this.root = root;
        this.overlay = root.findViewById(R.id.nowPlayingFullScreenOverlay);
        this.stationName = root.findViewById(R.id.nowPlayingFullScreenStationName);
        this.subtitle = root.findViewById(R.id.nowPlayingFullScreenSubtitle);
        this.stateText = root.findViewById(R.id.nowPlayingFullScreenStationPlayerStateTextView);
        // TextView marquee scrolling runs only while the view is selected, so this keeps the state
        // line scrolling if the layout uses marquee.
        this.stateText.setSelected(true);
        this.artwork = root.findViewById(R.id.nowPlayingFullScreenStationImage);
        this.nextButton = root.findViewById(R.id.nowPlayingFullScreenNextStation);
        this.playPauseButton = root.findViewById(R.id.nowPlayingFullScreenPlayPause);
        this.loadingIndicator = root.findViewById(R.id.nowPlayingStationPlayerProgressBar);
        this.previousButton = root.findViewById(R.id.nowPlayingFullScreenPreviousStation);
        this.offTimerButton = root.findViewById(R.id.nowPlayingFullScreenButtonClock);
        this.keepAwakeButton = root.findViewById(R.id.nowPlayingFullScreenButtonFlashlight);
        this.muteButton = root.findViewById(R.id.nowPlayingFullScreenButtonMute);
        this.shareButton = root.findViewById(R.id.nowPlayingFullScreenButtonShare);
        this.favoriteButton = root.findViewById(R.id.nowPlayingFullScreenButtonFavorite);
        this.menuButton = root.findViewById(R.id.nowPlayingFullScreenButtonMenu);
        this.volumeBar = root.findViewById(R.id.nowPlayingStationPlayerVolumeSeekBar);
        // Sets the bar's max and progress from the music stream before the listener is attached,
        // so this first sync does not run the listener.
        setupVolumeBar(context, volumeBar);
        this.selectedColor = ContextCompat.getColor(context, R.color.playerButtonToggleStateOn);
        this.unselectedColor = ContextCompat.getColor(context, R.color.playerButtonToggleStateOff);
        // The share button is left out and reacts only through setShareListener. The listeners set
        // here on play/pause and menu are replaced if setPlayPauseListener or setMenuListener is
        // called.
        for (View btn : new View[]{nextButton, playPauseButton, previousButton, offTimerButton, keepAwakeButton, muteButton, favoriteButton, menuButton}) {
            btn.setOnClickListener(this::onButtonClick);
        }
        // The progress indicator stays hidden until updateState reports LOADING.
        setLoading(false);
        this.bottomSpacer = root.findViewById(R.id.spacer);
        // Hides the top navigation strip on short screens: screenHeightDp 360 gives GONE, while
        // 400 or more gives VISIBLE.
        applyScreenHeight(configuration);
    }

    /**
     * Derives muted from the real stream volume instead of flipping it, so volume set from the
     * seek bar or elsewhere keeps the mute button in step.
     */
    private void updateMuteState(AudioManager audioManager) {
        boolean muted = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        this.muted = muted;
        setButtonState(muteButton, muted);
    }

    private void setupVolumeBar(Context context, SeekBar volumeBar) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        syncVolumeBar(audioManager);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                AppUtils.logError("seeky " + value);
                // Only user drags write the volume; programmatic setProgress calls from
                // syncVolumeBar arrive with fromUser false and only refresh the mute state, so the
                // same value is not written back.
                if (audioManager != null) {
                    if (fromUser) {
                        // Progress maps one-to-one to stream volume steps because syncVolumeBar
                        // sets the bar max to the stream maximum; flags 0 shows no system volume
                        // UI.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                    }
                    updateMuteState(audioManager);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Max is set before progress so that the new progress is not clamped to an older, smaller max.
     */
    private void syncVolumeBar(AudioManager audioManager) {
        if (volumeBar != null) {
            volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Uses the window flag rather than a wake lock, so it holds only while this window is visible.
     */
    private void keepScreenOn() {
        Window window = host.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        AppUtils.logDebug("NowPlayingFullScreenPseudoFragment.acquireScreenDimWakeLock: Screen lock state is now:" + isScreenKeptOn());
    }

    private void applyScreenHeight(Configuration configuration) {
        View hideIfSmall = root.findViewById(R.id.nowPlayingFullScreenNavBackTop);
        hideIfSmall.setVisibility(configuration.screenHeightDp >= 400 ? View.VISIBLE : View.GONE);
    }

    /**
     * new Handler() binds to the looper of the thread that first calls this, so onChange callbacks
     * are delivered on that thread.
     */
    private ContentObserver getVolumeObserver(Context context) {
        if (volumeObserver == null) {
            volumeObserver = new VolumeObserver(context, new Handler());
        }
        return volumeObserver;
    }

    /**
     * Sizes root to the decor view height minus the top inset and the bottom spacer to the bottom
     * inset; does nothing if the host has no window.
     */
    private void applyWindowInsets(androidx.core.graphics.Insets insets) {
        Window window = host.getWindow();
        if (window == null)
            return;

        // Example: a decor height of 2000 and insets.top of 100 give a root height of 1900.
        int rootViewHeight = window.getDecorView().getHeight();
        android.view.ViewGroup.LayoutParams params = root.getLayoutParams();
        params.height = rootViewHeight - insets.top;
        root.setLayoutParams(params);

        // The spacer takes the bottom inset so the last row of controls sits above the area that
        // inset covers.
        android.view.ViewGroup.LayoutParams bottomParams = bottomSpacer.getLayoutParams();
        bottomParams.height = insets.bottom;
        bottomSpacer.setLayoutParams(bottomParams);
    }

    /**
     * Muting saves the current volume and sets 0. Unmuting restores it, or uses max/3 if nothing
     * was saved (for example the bar was dragged to 0), so a max of 15 gives 5.
     */
    private void toggleMute() {
        Context context = host.getHostActivity();
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (!muted) {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume > 0 ? savedVolume : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, 0);
                    // Cleared so that a later unmute after a manual drag to zero does not restore
                    // an old level.
                    savedVolume = 0;
                }
                // Re-reads the stream so that muted and the button follow the real volume. The
                // seek bar is not moved here; only syncVolumeBar, called from the observer or from
                // setFullScreenMode, updates it.
                updateMuteState(audioManager);
            }
        }
    }

    /**
     * Both directions are no-ops when already in the requested state, so repeated sheet state
     * callbacks cannot double-register or double-unregister. The active state is read from
     * EventBus.getDefault().isRegistered(this), so the register and unregister calls below
     * define it.
     */
    private void setFullScreenMode(boolean fullScreen) {
        Activity activity = host.getHostActivity();
        Context applicationContext = activity == null ? null : activity.getApplicationContext();
        // Without an activity nothing changes, so isFullScreenActive keeps its previous value.
        if (applicationContext != null) {
            if (fullScreen) {
                if (isFullScreenActive()) {
                    AppUtils.logVerbose("Fullscreen mode is already ACTIVE while trying to activate. Noopping.");
                    return;
                }
                AppUtils.logDebug("Fullscreen mode is now active and responds to events.");
                EventBus.getDefault().register(this);
                // Observes all of Settings.System with descendants, because the music volume
                // change arrives as a child URI; VolumeObserver filters for volume_music.
                applicationContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, getVolumeObserver(applicationContext));
                // Resyncs the bar, because volume changes made while inactive were not observed.
                syncVolumeBar((AudioManager) applicationContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
                // Refreshes the toggles, player state and station from the static managers,
                // because events sent while unregistered were not received.
                setButtonState(offTimerButton, SessionManager.isOffTimerActive());
                updateState(PlayingManager.getState(), null);
                updateStationInfo(PlayingManager.getCurrentStation(), activity);
            } else {
                if (!isFullScreenActive()) {
                    AppUtils.logInfo("Fullscreen mode is already DEACTIVATED while trying to deactivate. Noopping.");
                    return;
                }
                AppUtils.logDebug("Fullscreen mode is now deactivated.");
                EventBus.getDefault().unregister(this);
                applicationContext.getContentResolver().unregisterContentObserver(getVolumeObserver(applicationContext));
                // Drops the artwork while collapsed; updateStationInfo loads it again on the next
                // activation.
                artwork.setImageDrawable(null);
                setLoading(false);
                // Keep-screen-on is released when leaving full screen, and its button is reset to
                // match.
                allowScreenDim();
                setButtonState(keepAwakeButton, false);
            }
        }
    }

    /**
     * Dispatches by identity of the clicked view. Only buttons that still carry the listener set
     * in the constructor reach it.
     */
    private void onButtonClick(View button) {
        Context context = host.getHostActivity();
        if (button == nextButton) {
            changeStation(true);
        } else if (button == previousButton) {
            changeStation(false);
        } else if (button == offTimerButton) {
            if (context != null) {
                SessionManager.toggleOffTimer(context);
            }
        } else if (button == keepAwakeButton) {
            // Reads the window flag rather than the button's selected state, so the toggle stays
            // correct if the flag was changed elsewhere.
            if (isScreenKeptOn()) {
                allowScreenDim();
            } else {
                keepScreenOn();
            }
            // Read again after the change; with no window neither branch does anything, and the
            // button and toast both report off.
            boolean isScreenKeptOn = isScreenKeptOn();
            setButtonState(keepAwakeButton, isScreenKeptOn);
            if (context != null)
                Toast.makeText(context, context.getString(isScreenKeptOn
                        ? R.string.full_screen_player_techo_screen_on
                        : R.string.full_screen_player_techo_screen_off
                ), Toast.LENGTH_SHORT).show();
        } else if (button == muteButton) {
            toggleMute();
        } else if (button == favoriteButton) {
            if (context != null) {
                Station station = PlayingManager.getCurrentStation();
                if (station != null) {
                    // Reads the station's stored favorite state and flips it, then sets the button
                    // to the new value without reading it back.
                    boolean favorite = station.isFavorite(context);
                    if (!favorite) {
                        LocalDataManager.addFavorite(context, station.getId());
                    } else {
                        LocalDataManager.removeFavorite(context, station.getId());
                    }
                    setButtonState(favoriteButton, !favorite);
                }
            }
        } else if (button == menuButton) {
            if (context != null) Toast.makeText(context, "Station menu button clicked", Toast.LENGTH_SHORT).show();
        }
    }

    private void changeStation(boolean isNext) {
        // ERROR counts as playing here, so the value passed to setStation is true after a failure
        // as well as during playback.
        boolean streamWasPlaying = PlayingManager.isPlaying() || PlayingManager.getState() == PlayerState.ERROR;
        Station station = isNext
                ? PlayingManager.getNextStation(false)
                : PlayingManager.getPreviousStation(false);
        if (station != null) {
            PlayingManager.setStation(station, streamWasPlaying, true);
        } else {
            AppUtils.logWarning("next or previous station could not be found");
        }
    }

    private void allowScreenDim() {
        Window window = host.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        AppUtils.logDebug("NowPlayingFullScreenPseudoFragment.removeScreenDimWakeLock: Screen lock state is now:" + isScreenKeptOn());
    }

    private boolean isScreenKeptOn() {
        Window window = host.getWindow();
        // Tests the keep-screen-on bit in the window's current flags; returns false when there is
        // no window.
        return window != null && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Sets the selected state and the tint. For the favorite button only, it also swaps between
     * the filled and outlined star icons; with no activity the icon stays as it was.
     */
    private void setButtonState(FitButton button, boolean selected) {
        button.setSelected(selected);
        button.setIconColor(selected ? selectedColor : unselectedColor);
        if (button == favoriteButton) {
            Activity activity = host.getHostActivity();
            if (activity != null) {
                Drawable starIcon = ContextCompat.getDrawable(activity, selected ? R.drawable.ic_star_white_18dp : R.drawable.ic_star_border_white_18dp);
                if (starIcon != null) {
                    button.setIcon(starIcon);
                }
            }
        }
    }

    /**
     * Turns indeterminate animation off together with hiding; INVISIBLE keeps the bar's space in
     * the layout, so nothing shifts.
     */
    private void setLoading(boolean loading) {
        loadingIndicator.setIndeterminate(loading);
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    void setPlayPauseListener(View.OnClickListener listener) {
        playPauseButton.setOnClickListener(listener);
    }

    void setShareListener(View.OnClickListener listener) {
        shareButton.setOnClickListener(listener);
    }

    void setMenuListener(View.OnClickListener listener) {
        menuButton.setOnClickListener(listener);
    }

    public void adjustForWindowInsets(androidx.core.graphics.Insets insets) {
        AppUtils.logVerbose("[EdgeToEdge] NowPlayingFullScreenPseudoFragment.adjustForWindowInsets: insets=" + insets);
        // Posted to the root's message queue, so the resize runs later on the UI thread instead of
        // during the insets dispatch.
        root.post(() -> applyWindowInsets(insets));
    }

    /**
     * A null stateString falls back to the host's default text. PLAYING shows pause, STOPPED and
     * ERROR show play, LOADING blanks the button and shows the spinner, and any other state throws
     * AssertionError.
     */
    void updateState(PlayerState playerState, CharSequence stateString) {
        if (stateString == null) {
            stateString = host.getDefaultStateText();
        }
        AppUtils.logInfo("Full screen decorating for state string: " + stateString);
        stateText.setText(stateString);

        int buttonSrc;
        boolean loading;
        switch (playerState) {
            case STOPPED:
            case ERROR:
                buttonSrc = R.drawable.ic_play_button;
                loading = false;
                break;
            case LOADING:
                buttonSrc = android.R.color.transparent;
                loading = true;
                break;
            case PLAYING:
                buttonSrc = R.drawable.ic_pause_button;
                loading = false;
                break;
            default:
                throw new AssertionError("unhandled PlayingManager state");
        }
        playPauseButton.setImageResource(buttonSrc);
        setLoading(loading);
    }

    /**
     * Does nothing for a null station, so the previous name, artwork and favorite state stay on
     * screen.
     */
    void updateStationInfo(Station station, Activity activity) {
        if (station != null) {
            stationName.setText(station.getName());
            // The subtitle stays empty unless the host is a MainActivity with a non-null
            // getListName.
            String attribution = "";
            if (activity instanceof MainActivity) {
                String listName = ((MainActivity) activity).getListName();
                if (listName != null) {
                    attribution = activity.getString(R.string.dev_unsplash_attribution_template, listName);
                }
            }
            subtitle.setText(attribution);
            // Loads the logo circle-cropped, shows the radio icon if loading fails, and shows no
            // placeholder drawable while loading.
            LocalDataManager.loadStationLogo(activity, station, false, true)
                    .apply(RequestOptions.circleCropTransform())
                    .error(R.drawable.ic_radio_white_48dp)
                    .placeholder(null)
                    .into(artwork);
            setButtonState(favoriteButton, station.isFavorite(activity));
        }
    }

    public View getMenuButton() {
        return menuButton;
    }

    boolean isFullScreenActive() {
        return EventBus.getDefault().isRegistered(this);
    }

    /**
     * Called only while registered, so off-timer and favorites updates reach the buttons only in
     * full-screen mode; other messages are ignored.
     */
    @Subscribe
    public void onEventMainThread(MessageEvent event) {
        String eventMessage = event.getMessage();
        Activity activity = host.getHostActivity();
        switch (eventMessage) {
            case "EVENT_OFFTIMER_STATE_CHANGED":
                if (activity != null) {
                    setButtonState(offTimerButton, SessionManager.isOffTimerActive());
                }
                break;
            case "EVENT_FAVORITES_EDITED":
                Station station = PlayingManager.getCurrentStation();
                if (activity != null && station != null) {
                    setButtonState(favoriteButton, station.isFavorite(activity));
                }
                break;
            default:
                break;
        }
    }

    void onConfigurationChanged(Configuration newConfig) {
        applyScreenHeight(newConfig);
    }

    /**
     * Releases the EventBus and observer registrations without waiting for a sheet state callback.
     */
    void disableFullScreen() {
        setFullScreenMode(false);
    }

    void setContentAlpha(float alpha) {
        root.setAlpha(alpha);
    }

    /**
     * Only COLLAPSED turns full-screen mode off. Dragging, settling, expanded, half-expanded,
     * hidden and unknown states all turn it on or keep it on, and repeated calls are no-ops inside
     * setFullScreenMode; the label is used only in the log.
     */
    void onSheetStateChanged(int newState) {
        String stateLabel;
        boolean fullScreenActive = true;
        switch (newState) {
            case BottomSheetBehavior.STATE_DRAGGING:
                stateLabel = "Dragging";
                break;
            case BottomSheetBehavior.STATE_SETTLING:
                stateLabel = "Settling";
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                stateLabel = "Expanded";
                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                stateLabel = "Collapsed";
                fullScreenActive = false;
                break;
            case BottomSheetBehavior.STATE_HIDDEN:
                stateLabel = "Hidden";
                break;
            case BottomSheetBehavior.STATE_HALF_EXPANDED:
                stateLabel = "Half-expanded";
                break;
            default:
                stateLabel = "N/A";
                break;
        }
        setFullScreenMode(fullScreenActive);
        AppUtils.logError("Fullscreen mode stateChanged: " + stateLabel);
    }

    /**
     * The same listener is set on both the bottom navigation strip and the overlay.
     */
    void setBackgroundClickListener(View.OnClickListener listener) {
        root.findViewById(R.id.nowPlayingFullScreenNavBackBottom).setOnClickListener(listener);
        overlay.setOnClickListener(listener);
    }

    /**
     * Inner class, so it calls the outer syncVolumeBar. onChange reacts only to URIs containing
     * volume_music and ignores other settings changes.
     */
    private class VolumeObserver extends ContentObserver {
        private final Context context;

        VolumeObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Throws if onChange is called with a null URI.
            Objects.requireNonNull(uri);
            if (uri.toString().contains("volume_music")) {
                AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // Setting progress here reaches the seek-bar listener with fromUser false, which
                // updates the mute button without writing the volume.
                syncVolumeBar(audioManager);
            }
            super.onChange(selfChange, uri);
        }
    }
}
