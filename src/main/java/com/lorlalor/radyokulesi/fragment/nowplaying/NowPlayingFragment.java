/*
 * Drives the bottom-sheet player panel, which has a collapsed mini player row and a full-screen
 * player run by FullScreenPlayerController. The two are cross-faded as the sheet slides. Playing
 * state arrives as EventBus messages, which call refreshStationUi and refreshPlaybackUi to redraw
 * the name, logo, status text, play/pause icon and loading progress bar. User actions from either
 * layout go out through togglePlayPause, the favorite toggle, the station popup menu and share.
 * The banner ad is set up when the sheet expands and scrapped when it collapses. The expanded
 * state is saved in onSaveInstanceState and restored in onStart after recreation.
 */
package com.lorlalor.radyokulesi.fragment.nowplaying;

import app.radio.StationExternalLinksDialogFragment;
import ads.BannerAd;
import ads.AdConfig;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MessageEvent;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.StationExternalLinks;
import com.lorlalor.radyokulesi.model.Tag;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import static com.lorlalor.radyokulesi.AppUtils.logDebug;
import static com.lorlalor.radyokulesi.AppUtils.logError;
import static com.lorlalor.radyokulesi.AppUtils.logInfo;
import static com.lorlalor.radyokulesi.AppUtils.logVerbose;
import static com.lorlalor.radyokulesi.AppUtils.logWarning;

/**
 * Bottom panel displaying the currently playing radio station.
 */
public class NowPlayingFragment extends Fragment implements View.OnClickListener, FullScreenHost {

    /** Loads a station logo into an ImageView that is held only weakly. */
    private static class NowPlayingTarget extends SimpleTarget<Drawable> {

        /**
         * Held weakly so that a load finishing after the fragment's view is gone does not keep the
         * ImageView, and through it the Activity, alive; every use checks get() for null.
         */
        private final WeakReference<ImageView> imageViewRef;
        /**
         * Station the logo was requested for; onResourceReady compares it with PlayingManager's
         * current station so that a slow load for an earlier station cannot overwrite a newer
         * logo.
         */
        private final int stationId;
        /** The logo this target set on the view, which Glide may recycle once it clears the load. */
        private Drawable shownResource;

        NowPlayingTarget(int stationId, ImageView imageView,
                         int intrinsicWidth, int intrinsicHeight) {
            // The fixed size given to SimpleTarget tells Glide what dimensions to load, because
            // this target is not bound to a view's measured size.
            super(intrinsicWidth, intrinsicHeight);

            imageViewRef = new WeakReference<>(imageView);
            this.stationId = stationId;
            logDebug("[onDrawBugInvestigation][NowPlayingTarget] NowPlayingFragment target init. stid: " + stationId);
        }

        /**
         * True only when a current station exists and its id equals the one this target was made
         * for; a null current station counts as a mismatch.
         */
        private boolean isCurrentStation() {
            Station currentStation = PlayingManager.getCurrentStation();
            return currentStation != null && currentStation.getId() == stationId;
        }

        private void applyDrawable(Drawable drawable) {
            final ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                // Clear any pending Glide request on the view before setting the drawable.
                Glide.with(imageView).clear(imageView);
                imageView.setImageDrawable(drawable);
            }
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            logError("[onDrawBugInvestigation][NowPlayingTarget] load FAILED: " + stationId + ". Error: " + errorDrawable);

            // The error drawable may be null; in that case the view keeps its current image.
            if (errorDrawable != null) {
                applyDrawable(errorDrawable);
            }

            super.onLoadFailed(errorDrawable);
        }

        @Override
        public void onLoadStarted(@Nullable Drawable placeHolderDrawable) {
            logDebug("[onDrawBugInvestigation][NowPlayingTarget] onLoadStarted: " + stationId);
            // The placeholder replaces the image only when one was supplied.
            if (placeHolderDrawable != null) {
                applyDrawable(placeHolderDrawable);
            }
            super.onLoadStarted(placeHolderDrawable);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            logDebug("[onDrawBugInvestigation][NowPlayingTarget] onLoadCleared: " + stationId + " (We only saw this method being called when the user switches stations when the app is in background)");
            // The cleared bitmap may be recycled, so the view lets go of it while it still shows it.
            final ImageView imageView = imageViewRef.get();
            // Comparing references means the placeholder goes in only if the view still shows this
            // target's logo; if another target or the fallback icon has since been set, the view
            // is left alone.
            if (imageView != null && imageView.getDrawable() == shownResource) {
                imageView.setImageDrawable(placeholder);
            }
            super.onLoadCleared(placeholder);
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            // Results for a station that is no longer current are dropped; for example, station
            // 5's logo arriving after a switch to station 8 only logs a warning.
            if (isCurrentStation()) {
                logDebug("[onDrawBugInvestigation][NowPlayingTarget] NowPlayingFragment target onResourceReady: Got drawable for stid: " + stationId + " ✔");

                // A recycled bitmap is reported instead of being shown.
                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                // The check runs before the drawable reaches the view, because drawing a recycled
                // bitmap throws in Canvas; the case is sent to Crashlytics as a non-fatal instead.
                boolean isBitmapRecycled = bitmap.isRecycled();
                if (isBitmapRecycled) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("[onDrawBugInvestigation][NowPlayingTarget][XXX] CAUGHT RECYCLED BITMAP IN onResourceReady..."));
                } else {
                    applyDrawable(resource);
                    // Remembered so that onLoadCleared can tell whether the view still holds this
                    // resource.
                    shownResource = resource;
                }

            } else {
                Station currentStation = PlayingManager.getCurrentStation();
                logWarning("[onDrawBugInvestigation][NowPlayingTarget] NowPlayingFragment target onResourceReady: Target Stid mismatch with " +
                        "currentStation (will not set in imageView): " + stationId + " vs " + ((currentStation == null) ? "NULL???!!" : currentStation.getId()));
            }
        }
    }

    /**
     * Method-reference adapters for FullScreenPlayerController's listeners; each ignores the
     * clicked view and runs the same action the mini player uses.
     */
    private void onPlayPauseClicked(View ignored) { togglePlayPause(); }
    private void onShareClicked(View ignored) { shareStation(); }
    /**
     * The popup is anchored to the full-screen player's menu button, so it opens there rather than
     * on the mini player's button.
     */
    private void onMenuClicked(View ignored) { onStationMenuButtonPressed(fullScreenPlayerController.getMenuButton()); }
    private void onSheetToggleClicked(View ignored) { toggleBottomSheet(); }

    private TextView stationNameText;
    private TextView statusText;
    private ImageView logoImage;
    private ImageButton playPauseButton;
    private ImageButton favoriteButton;
    private ImageButton menuButton;
    private ProgressBar loadingIndicator;
    private ViewGroup bannerContainer;
    private BannerAd adBanner;
    private Animation pulseAnimation;
    private Animation statusFadeAnimation;
    /**
     * Read from the saved state in onCreate and used once in onStart, where it re-expands the
     * sheet and is then reset to false.
     */
    private boolean wasFullScreenBeforeRecreation = false;

    private ProgressBar progressBar;
    private View shadeView;
    private ViewGroup sheetContainer;
    /**
     * Taken from the Activity's bottom-sheet container in onViewCreated, not from this fragment's
     * layout; it stays null if no Activity was attached at that point.
     */
    private BottomSheetBehaviorWithDisabledState<View> bottomSheetBehavior;

    /** Animator for the progress bar animation */
    private ObjectAnimator progressAnimator = null;

    /** Handles the full-screen player UI. Must be initialized in {@link #onCreateView} */
    private FullScreenPlayerController fullScreenPlayerController;

    /**
     * Handles app events posted on the {@link EventBus}.
     */
    @Subscribe
    public void onEventMainThread(MessageEvent event) {
        // Without a view (kept on the back stack) there is nothing to update; onCreateView and
        // onViewCreated bring the view up to date when it comes back.
        if (getView() == null) {
            return;
        }
        // Events are matched by their message string; any other message falls through the switch
        // and is ignored.
        switch (event.getMessage()) {
            case "EVENT_INIT_DATA_UPDATED": {
                // Banner settings may have changed.
                if (isFullScreen()) {
                    // Both flags are true, so the banner is rebuilt even if one exists and new
                    // banner settings take effect; when the sheet is collapsed nothing happens
                    // here.
                    updateBannerVisibility(true, true);
                }
                break;
            }

            case "EVENT_STATION_CHANGED": {
                // A station now exists, so the sheet may be dragged open; setFullScreen acts only
                // while dragging is enabled.
                bottomSheetBehavior.setDraggingEnabled(true);

                refreshStationUi();
                refreshPlaybackUi();
                break;
            }
            case "EVENT_PLAYING_STATE_CHANGED": {
                refreshPlaybackUi();

                // If we're not playing music, start animating the play pause button.
                if (PlayingManager.getState() != PlayingManager.PlayerState.PLAYING) {
                    animatePlayPauseButton();
                }

                break;
            }
            case "EVENT_METADATA_UPDATED": {
                // Metadata is shown only while playing; in other states the label set by
                // refreshPlaybackUi stays.
                if (PlayingManager.getState() == PlayingManager.PlayerState.PLAYING) {
                    final String metadata = PlayingManager.getCurrentMetadata();

                    logDebug("Got metadata update event: " + metadata);

                    final String statusTextToSet;
                    // Null or empty metadata falls back to the state label, such as the PLAYING
                    // label, instead of blanking the status line.
                    if (metadata == null || metadata.isEmpty()) {
                        statusTextToSet = PlayingManager.getStateLabel(getActivity(), PlayingManager.getState());
                    }
                    else {
                        // Cancelling the fade stops a later onAnimationRepeat from overwriting the
                        // metadata with an older status text.
                        if (statusFadeAnimation != null) {
                            statusFadeAnimation.cancel();
                        }
                        statusTextToSet = PlayingManager.getCurrentMetadata();
                    }
                    statusText.setText(statusTextToSet);
                    // Passes null as the text, unlike refreshPlaybackUi, which passes the state
                    // label.
                    if (fullScreenPlayerController != null && fullScreenPlayerController.isFullScreenActive()) {
                        fullScreenPlayerController.updateState(PlayingManager.getState(), null);
                    }

                }
                break;
            }
            case "EVENT_FAVORITES_EDITED": {
                // onClick does not change the heart; it is redrawn only here and in
                // refreshStationUi.
                updateFavoriteButton();
                break;
            }
        }
    }

    /** Returns the {@link Window} associated with our Activity, or null if not attached. */
    @Override
    public Window getWindow() {
        Activity activity = getActivity();
        return activity != null ? activity.getWindow() : null;
    }

    /** Returns the text currently shown in the status view. */
    @Override
    public CharSequence getDefaultStateText() {
        // Reads the live view; statusText is null after onDestroyView, so this is only valid while
        // the view exists.
        return statusText.getText();
    }

    /** Returns the {@link android.app.Activity} attached to us, or null. */
    @Override
    public Activity getHostActivity() { return getActivity(); }

    /** Handles click events in the UI. */
    @Override
    public void onClick(View v) {
        // In full screen the mini player is invisible and the controller has its own listeners, so
        // clicks that reach this method are only logged.
        if (isFullScreen()) {
            logError("CLICK RECEIVED IN FULL SCREEN MODE " + v);
            return;   // Ignore.
        }

        // Tapping the logo acts like the play/pause button.
        if (v == playPauseButton || v == logoImage) {
            togglePlayPause();
        } else if (v == menuButton) {
            onStationMenuButtonPressed(menuButton);
        } else if (v == favoriteButton) {
            Station currentStation = PlayingManager.getCurrentStation();
            if (currentStation != null) {
                Context context = this.getActivity();
                if (context != null) {
                    context = context.getApplicationContext();
                    // Flips the stored favorite through the application context.
                    if (!currentStation.isFavorite(context)) {
                        LocalDataManager.addFavorite(context, currentStation.getId());
                    } else {
                        LocalDataManager.removeFavorite(context, currentStation.getId());
                    }
                }
            }
        } else /* Bottom sheet, open */ {
            // The only other view given this listener is the root view, so a tap elsewhere on the
            // mini player toggles the sheet.
            toggleBottomSheet();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        fullScreenPlayerController.onConfigurationChanged(newConfig);

        // An existing banner is detached and attached again with the layout params that
        // scrapBannerAd returns, so initBannerAd recomputes its minimum height for the new
        // configuration.
        if (adBanner != null) {
            initBannerAd(scrapBannerAd());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events also arrive while the view is
        // gone; onEventMainThread checks for that.
        EventBus.getDefault().register(this);

        if (savedInstanceState != null) {
            // The key is written by onSaveInstanceState; a missing key means collapsed.
            wasFullScreenBeforeRecreation = savedInstanceState.getBoolean("np_was_fullscreen", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_now_playing, container, false);

        stationNameText = rootView.findViewById(R.id.text_station_name);
        statusText = rootView.findViewById(R.id.text_playing_status);
        logoImage = rootView.findViewById(R.id.image_station_logo);
        playPauseButton = rootView.findViewById(R.id.button_play);
        loadingIndicator = rootView.findViewById(R.id.progress_loading);
        favoriteButton = rootView.findViewById(R.id.button_favorite);
        menuButton = rootView.findViewById(R.id.button_station_menu);
        bannerContainer = rootView.findViewById(R.id.layout_banner_container);
        progressBar = rootView.findViewById(R.id.progressbar);
        // A max of 10000 instead of 100 gives the animation fine steps; createProgressAnimator
        // scales percentages onto this range.
        progressBar.setMax(10000);
        shadeView = rootView.findViewById(R.id.view_shade);
        sheetContainer = rootView.findViewById(R.id.container_sheet);

        // Created before the refresh calls below, so they can forward state to it when full screen
        // is active.
        fullScreenPlayerController = new FullScreenPlayerController(rootView.findViewById(R.id.container_full_screen_player), this, getResources().getConfiguration());
        fullScreenPlayerController.setBackgroundClickListener(this::onSheetToggleClicked);
        fullScreenPlayerController.setPlayPauseListener(this::onPlayPauseClicked);
        fullScreenPlayerController.setShareListener(this::onShareClicked);
        fullScreenPlayerController.setMenuListener(this::onMenuClicked);

        // Hidden until refreshPlaybackUi sees the LOADING state.
        loadingIndicator.setVisibility(View.GONE);

        Context appContext = getActivity();
        if (appContext != null) {
            appContext = appContext.getApplicationContext();
            // SRC_ATOP keeps the spinner's shape but replaces its colour with the window
            // background colour.
            loadingIndicator.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(appContext, R.color.app_background_window), PorterDuff.Mode.SRC_ATOP);
        }

        playPauseButton.setOnClickListener(this);
        logoImage.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        // Root view clicks fall into the last branch of onClick, which toggles the sheet.
        rootView.setOnClickListener(this);

        // Fills the new view from PlayingManager right away, because events posted while there was
        // no view were skipped.
        refreshStationUi();
        refreshPlaybackUi();

        // Make Now Playing display selected (for marquee)
        statusText.setSelected(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps event handlers from running on a fragment that is being torn
        // down.
        EventBus.getDefault().unregister(this);
        scrapBannerAd();
        if (fullScreenPlayerController != null) {
            fullScreenPlayerController.disableFullScreen();
        }
        super.onDestroy();
    }

    // Clear references to stuff that might fall out of scope (e.g. Activities) when the view is destroyed.
    @Override
    public void onDestroyView() {
        logVerbose(this + " destroying view.");
        super.onDestroyView();

        try {
            // Detaching the callbacks stops each drawable from pointing back at its destroyed
            // view; a missing drawable throws NullPointerException, which is caught so the fields
            // below are still cleared.
            logoImage.getDrawable().setCallback(null);
            playPauseButton.getDrawable().setCallback(null);
            favoriteButton.getDrawable().setCallback(null);
            menuButton.getDrawable().setCallback(null);
        }
        catch (NullPointerException e) {
            logError("Error while calling getDrawable.setCallback on imageViews: " + e.getMessage());
        }

        // Views are released here; the EventBus handler relies on getView() being null once the
        // view is destroyed, and skips its work then.
        stationNameText = null;
        // A status fade still running would otherwise set its text on the cleared field.
        statusText.clearAnimation();
        statusText = null;
        logoImage = null;
        playPauseButton = null;
        loadingIndicator = null;
        favoriteButton = null;
        menuButton = null;
    }

    // Remember the full screen state across activity recreation (orientation change, theme change, etc.)
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate into wasFullScreenBeforeRecreation.
        outState.putBoolean("np_was_fullscreen", isFullScreen());
    }

    /**
     * setupBannerIfNeeded lets the call create or scrap the ad rather than only change the
     * container's visibility; scrapBannerOnSettingChange forces an existing banner to be rebuilt.
     * For example, onStart passes (false, false) and only fixes visibility, while expanding the
     * sheet passes (true, false) and creates a banner only if none exists.
     */
    private void updateBannerVisibility(boolean setupBannerIfNeeded, boolean scrapBannerOnSettingChange) {
        AppUtils.logDebug("FullScreenBanner: determineBannerContainerVisibility: andSetupOrScrapBannerIfNeeded:"+setupBannerIfNeeded+" reloadBannerIfAlreadyInPlace:"+scrapBannerOnSettingChange);

        if (DataManager.isDetailScreenBannersEnabled()) {
            Activity currentActivity = getActivity();
            if (currentActivity == null) {
                logError("FullScreenBanner: no activity during determineBannerContainerVisibility!");
                return;
            }

            // Banner type 1 is the adaptive banner.
            if (DataManager.getBannerSetting() == 1) {
                // The ad view's height is set from AdConfig's adaptive size, converted from dp to
                // pixels.
                View adView = bannerContainer.findViewById(R.id.advert_banner_layout);
                ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();

                int adSizeHeight = AdConfig.getAdaptiveBannerSize(currentActivity).getHeight();
                layoutParams.height = AppUtils.dpToPixels(currentActivity, adSizeHeight);
                adView.setLayoutParams(layoutParams);

                logDebug("FullScreenBanner: did set adaptive banner height to " + adSizeHeight);
            }

            bannerContainer.setVisibility(View.VISIBLE);

            // A banner is created only while expanded; otherwise the container is shown but stays
            // empty until the sheet opens.
            if (setupBannerIfNeeded && isFullScreen() && (scrapBannerOnSettingChange || adBanner==null)) {
                setupBannerAdView();
            }
        }
        else {
            if (setupBannerIfNeeded) {
                // With banners turned off, the ad is detached only when the caller allowed setup
                // changes; in both cases the container is hidden.
                scrapBannerAd();
            }
            bannerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restore the expanded state if the player was full screen before recreation.
        if (wasFullScreenBeforeRecreation && !isFullScreen()) {
            logInfo("NowPlayingFragment onStart sees mWasFullScreenBeforeRecreation=true, restoring fullscreen state...");
            setFullScreen(true);
            // Cleared so that the saved state is applied only once.
            wasFullScreenBeforeRecreation = false;
        }
        final boolean isFullScreen = isFullScreen();
        // Snaps the alphas and the controller to the current state, because onSlide and
        // onStateChanged fire only on changes and the new view starts without their effects.
        applySlideOffset(isFullScreen ? 1f : 0f);
        if (fullScreenPlayerController != null) {
            fullScreenPlayerController.onSheetStateChanged(isFullScreen ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
        }

        updateBannerVisibility(false, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // The sheet container is in the Activity's layout, so it is looked up there rather
            // than in this fragment's view.
            View bottomSheet = activity.findViewById(R.id.container_bottom_sheet_station);
            // The cast needs the sheet's behavior to be BottomSheetBehaviorWithDisabledState; any
            // other behavior throws ClassCastException.
            setBottomSheetBehavior((BottomSheetBehaviorWithDisabledState)BottomSheetBehavior.from(bottomSheet));
        }
    }

    /**
     * Passes the window insets on to the full-screen player.
     */
    public void applyWindowInsets(Insets windowInsets) {
        logVerbose("[EdgeToEdge] NowPlayingFragment.adjustForWindowInsets: insets=" + windowInsets);

        // Only valid after onCreateView, where the controller is created.
        fullScreenPlayerController.adjustForWindowInsets(windowInsets);
    }

    /**
     * Returns true when the item was handled and false for an unknown id, as the popup's click
     * listener expects.
     */
    private boolean onStationMenuItemSelected(boolean isInFullScreenMode, Context context, Station currentStation, MenuItem item) {
        logDebug("[STMenu] Station actions menu item pressed: " + item);

        // The group tells what the item means: group 1000 holds genre filters and group 2000 the
        // province filter, each with its id offset by the group number; group 0 holds the fixed
        // actions with ids 1 to 4, matching showStationMenu.
        switch (item.getGroupId()) {
            case 1_000: // filter by genre!
            {
                // Undoes the offset added in showStationMenu; for example, item id 1007 gives tag
                // 7.
                final int tagId = item.getItemId() - 1_000;
                logDebug("[STMenu] Station tag pressed: " + tagId);

                final FragmentActivity activity = getActivity();
                // Filtering works only through MainActivity; in any other host the item counts as
                // handled but does nothing.
                if (activity instanceof MainActivity) {
                    Tag tag = DataManager.getTagById(tagId);
                    if (tag != null) {
                        ((MainActivity) activity).onGenreSelected(tag, true);

                        // When the menu came from the full-screen player, the sheet is collapsed
                        // after the filter is applied.
                        if (isInFullScreenMode) {
                            setFullScreen(false);
                        }
                    }
                }
                break;
            }
            case 2_000: // filter by province!
            {

                // For example, item id 2034 gives province 34.
                final int provinceId = item.getItemId() - 2_000;
                logDebug("[STMenu] Station province pressed: " + provinceId);

                final FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    Province province = DataManager.findProvince(provinceId);
                    if (province != null) {
                        ((MainActivity)activity).onProvinceSelected(province, true);

                        if (isInFullScreenMode) {
                            setFullScreen(false);
                        }
                    }
                }
                break;
            }
            default: {
                switch (item.getItemId()) {
                    case 1:
                        logDebug("[STMenu] Button pressed: Sleep");
                        SessionManager.toggleOffTimer(context);
                        break;
                    case 2:
                        logDebug("[STMenu] Button pressed: Sorun bildir");
                        showReportErrorDialog(context, currentStation);
                        break;
                    case 3:
                        logDebug("[STMenu] Button pressed: Share");
                        shareStation();
                        break;
                    case 4:
                        logDebug("[STMenu] Button pressed: Station external links");
                        showExternalLinksDialog(currentStation);
                        break;
                    default:
                        // An unknown id reports the click as not handled.
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates a progress bar animation without starting it.
     *
     * @param progress  [0..100]
     * @param duration  Animation length.
     * @param interpolator  Animation curve.
     * @return  The animator (not started).
     */
    private ObjectAnimator createProgressAnimator(int progress, long duration, Interpolator interpolator) {
        // Maps a 0..100 percentage onto the bar's range; with max 10000, 15 gives 1500 and 90
        // gives 9000.
        int progressValue = (int) (progressBar.getMax() * (progress / 100f));
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressValue);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        // With auto-cancel, starting this animator cancels any other running animator on the same
        // bar and property, so loading and state animations never run at once.
        animator.setAutoCancel(true);
        return animator;
    }

    /** Starts a share intent with the current radio station info. */
    private void shareStation() {
        Context context = getActivity();
        if (context == null) {
            logError("shareButtonPressed: Couldn't find attached activity! Returning.");
            return;
        }
        context = context.getApplicationContext();

        Station station = PlayingManager.getCurrentStation();
        String stationName = station.getName();
        String sharePackageName = context.getString(R.string.app_name) + ": " + context.getString(R.string.share_package_name);
        // share_body is a format string that takes the station name, the station's store URL and
        // the app URL, in that order.
        String shareBody = String.format(context.getString(R.string.share_body), stationName, DataManager.buildStoreUrl(station.getId()), context.getString(R.string.share_appurl));

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sharePackageName);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // The share event is logged only after the chooser starts; when no activity is found,
            // the exception is logged and nothing else happens.
            startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_intent_select_app)));
            SessionManager.logShareEvent(station.getName());
        } catch (ActivityNotFoundException ex) {
            logError("Exception handled " + ex);
        }
    }

    /**
     * The dialog callbacks are static helpers that share the chosen index through a one-element
     * array, because lambdas can only capture effectively final locals.
     */
    private static void setSelectedReason(int[] selectedItem, DialogInterface dialog, int which) {
        selectedItem[0] = which;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void submitReport(int[] selectedItem, AlertDialog alertDialog, String stationUrl, String stationName, String[] reasonIds, Context context, View button) {
        // if user chose a reason
        if (selectedItem[0] != -1) {
            alertDialog.dismiss();
            // The id sent is the reasonIds entry at the chosen index; for example, position 2
            // sends "UserReport::badsoundquality".
            ServiceManager.sendPlayingFail(stationUrl, stationName, "UserReport::" + reasonIds[selectedItem[0]]);
            Toast.makeText(context,
                    String.format(context.getString(R.string.app_station_fail_report_thanks_text), stationName), Toast.LENGTH_LONG).show();
        }
    }

    private static void onReportItemSelected(int[] selectedItem, Button posButton, AdapterView<?> parent, View view, int position, long rowId) {
        selectedItem[0] = position;
        // Enables the report button once a list position has been chosen.
        posButton.setEnabled(position != -1);
    }

    /** Opens a dialog offering to report an error with the currently playing station. */
    private void showReportErrorDialog(Context context, Station currentStation) {
        if (context == null || currentStation == null) {
            logError("presentReportErrorDialog: " + (context == null ? "context" : "station") + " is null! No-opping.");
            return;
        }

        String stationName = currentStation.getName();
        String stationUrl = currentStation.getUrl();

        // Build and present dialog menu with suggested reasons.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // The station name is wrapped in bold tags, and the whole title is parsed as HTML.
        dialogBuilder.setTitle(Html.fromHtml(String.format(context.getString(R.string.app_station_fail_report_title), "<b>" + stationName + "</b>")));
        String[] reasonTexts = {
            context.getString(R.string.app_station_fail_report_reason_1),
            context.getString(R.string.app_station_fail_report_reason_2),
            context.getString(R.string.app_station_fail_report_reason_3),
            context.getString(R.string.app_station_fail_report_reason_4),
        };
        // Parallel to reasonTexts, because the list position picks the id sent in the report; both
        // arrays must keep the same order and length.
        String[] reasonIds = {
            "cantconnect",
            "interruptions",
            "badsoundquality",
            "toomanyads",
        };

        // -1 means no reason has been chosen yet; the array lets the callbacks update it.
        final int[] selectedItem = { -1 };
        dialogBuilder.setSingleChoiceItems(reasonTexts, -1, (dialog, which) -> setSelectedReason(selectedItem, dialog, which));
        dialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
        // The listener is null here and the real one is set after show(), so a click with no
        // reason chosen does not dismiss the dialog.
        dialogBuilder.setPositiveButton(R.string.app_station_fail_report_buton, null);
        final AlertDialog alertDialog = dialogBuilder.create();

        // Allow a multiline message in the dialog.
        TextView text = alertDialog.findViewById(android.R.id.message);
        if(text != null) {
            text.setSingleLine(false);
            text.setMaxLines(Integer.MAX_VALUE);
            text.setEllipsize(null);
        }

        // getButton and getListView are read after show(), once the dialog's views exist.
        alertDialog.show();

        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener((view) -> submitReport(selectedItem, alertDialog, stationUrl, stationName, reasonIds, context, view));
        // Disabled until a reason is picked.
        positiveButton.setEnabled(false);

        //Update positive button when the user clicked on each item
        alertDialog.getListView().setOnItemClickListener((parent, view, position, rowId) -> onReportItemSelected(selectedItem, positiveButton, parent, view, position, rowId));
    }

    /**
     * Detaches the banner and returns the ad view's layout params so initBannerAd can reuse them;
     * returns null when there was no banner. If the container is null, the banner is kept and only
     * the log line runs.
     */
    private ViewGroup.LayoutParams scrapBannerAd() {
        ViewGroup.LayoutParams previousParams = null;
        if (adBanner != null) {
            if (bannerContainer != null) {
                previousParams = adBanner.getAdView().getLayoutParams();
                adBanner.detach(getActivity(), bannerContainer);
                adBanner = null;
            }

            AppUtils.logDebug("FullScreenBanner: Banner ad scrapped.");
        }
        return previousParams;
    }

    /**
     * Stores the behavior and hooks its callbacks: slides drive the cross-fade, and state changes
     * drive visibility, the banner and the controller.
     */
    private void setBottomSheetBehavior(final BottomSheetBehaviorWithDisabledState<View> bottomSheetBehaviorWithDisabledState) {
        bottomSheetBehavior = bottomSheetBehaviorWithDisabledState;
        if (bottomSheetBehaviorWithDisabledState != null) {
            bottomSheetBehaviorWithDisabledState.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    applySlideOffset(slideOffset);
                }

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // The half-expanded stop is not used; reaching it sends the sheet on to
                    // collapsed, and the next state change updates the UI.
                    if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        bottomSheetBehaviorWithDisabledState.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        return;
                    }

                    onSheetStateChangedUi(newState);

                    if (fullScreenPlayerController != null) {
                        fullScreenPlayerController.onSheetStateChanged(newState);
                    }
                }
            });

            // Dragging is enabled at once when a station is already set; otherwise it waits for
            // EVENT_STATION_CHANGED.
            if (PlayingManager.getCurrentStation() != null) {
                bottomSheetBehaviorWithDisabledState.setDraggingEnabled(true);
            }

            logDebug("BSB setBottomSheetBehavior " + bottomSheetBehaviorWithDisabledState);
        }
    }

    /** Returns true if the player is fully expanded, false otherwise. */
    public boolean isFullScreen() {
        // Only STATE_EXPANDED counts; dragging and settling are reported as not full screen.
        return bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /** Sets the play/pause button icon for the specified state. */
    private void updatePlayPauseIcon(PlayingManager.PlayerState state) {
        int buttonResIcon;
        switch (state) {
            case STOPPED:
            case ERROR: {
                buttonResIcon = R.drawable.ic_play_arrow_black_24dp;
                break;
            }
            case PLAYING: {
                buttonResIcon = R.drawable.ic_pause_black_24dp;
                break;
            }
            case LOADING: {
                // LOADING shows a transparent icon while refreshPlaybackUi makes the loading
                // spinner visible.
                buttonResIcon = android.R.color.transparent;
                break;
            }
            default:
                // A PlayerState value without a case here fails at once instead of leaving a stale
                // icon.
                throw new AssertionError("unhandled PlayingManager state");
        }
        playPauseButton.setImageResource(buttonResIcon);
    }

    /**
     * Total length of the loading fill: 150 ms quickly to 15%, then the remaining 17850 ms slowly
     * to 90%.
     */
    private static final long LOADING_ANIM_DURATION = 18_000; // In ms. How long the loading progress bar takes to fill up.
    private static final int LOADING_ANIM_MID_PERCENT = 15; // Progress reached quickly when loading starts
    private static final int LOADING_ANIM_END_PERCENT = 90; // We leave some space for the last jump so progress doesn't go to 100% while loading

    /** Fades the mini player out and the full-screen player in as the sheet slides up. */
    private void applySlideOffset(float slideOffset) {
        // The mini player stays fully opaque up to offset 0.2 and then fades out: 0 gives min(1,
        // 1.25) = 1, 0.5 gives 0.625, 0.8 gives 0.25 and 1 gives 0. The shade and the full-screen
        // content get the rest, so the two alphas always add up to 1.
        float sheetAlpha = Math.min(1f, (1f - slideOffset) * 1.25f);
        sheetContainer.setAlpha(sheetAlpha);

        float fullScreenAlpha = 1f - sheetAlpha;
        shadeView.setAlpha(fullScreenAlpha);
        if (fullScreenPlayerController != null) {
            fullScreenPlayerController.setContentAlpha(fullScreenAlpha);
        }
    }

    private void onSheetStateChangedUi(int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_EXPANDED: {
                // INVISIBLE hides the mini player but keeps its space in the layout.
                sheetContainer.setVisibility(View.INVISIBLE);

                // Expanding creates a banner if none exists but does not rebuild an existing one.
                updateBannerVisibility(true, false);

                break;
            }
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_SETTLING:
            case BottomSheetBehavior.STATE_COLLAPSED: {
                // The mini player becomes visible as soon as the sheet moves, so it can fade in
                // during the slide.
                sheetContainer.setVisibility(View.VISIBLE);

                // The banner is dropped only on a full collapse, not while the sheet is moving.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED && adBanner != null) {
                    scrapBannerAd();
                }

                break;
            }
        }
    }

    /** Starts or stops playback of the current station. */
    private void togglePlayPause() {
        logDebug("NowPlaying playpause button pressed");

        if (PlayingManager.isPlaying()) {
            PlayingManager.stopPlaying();
        } else {
            final Station currentStation = PlayingManager.getCurrentStation();
            if (currentStation == null) {
                // With no station to play, a toast explains why instead of playback starting.
                Toast.makeText(getActivity(), getString(R.string.play_pause_null_station), Toast.LENGTH_SHORT).show();
            }
            else {
                PlayingManager.beginPlayingCurrentStation(true);
                if (getActivity() != null) {
                    MainActivity.schedulePokeForActivity(getActivity());
                }
            }
        }
    }

    /**
     * Moves the progress bar to match the player state; animateProgressTo and
     * animateLoadingProgress take percentages.
     */
    private void animateForState(PlayingManager.PlayerState state) {
        switch (state) {
            case STOPPED:
            case ERROR: {
                // STOPPED and ERROR empty the bar in 300 ms.
                animateProgressTo(0, 300);
                break;
            }
            case LOADING: {
                animateLoadingProgress(LOADING_ANIM_MID_PERCENT, LOADING_ANIM_END_PERCENT, LOADING_ANIM_DURATION);
                break;
            }
            case PLAYING: {
                // Quick jump to 100%
                animateProgressTo(100, 200);
                break;
            }
        }
    }

    /** Creates animators for first and second halves and starts the first one. */
    private void animateLoadingProgress(int progressFirstHalf, int progressSecondHalf, long duration) {
        // Quickly fill up to the first step, then slowly up to the second.
        ObjectAnimator firstHalf = createProgressAnimator(progressFirstHalf, 150, new DecelerateInterpolator());
        // The second half gets the rest of the duration, but at least 150 ms; with 18000 it runs
        // 17850 ms.
        final ObjectAnimator secondHalf = createProgressAnimator(progressSecondHalf, Math.max(duration - 150, 150), new AccelerateDecelerateInterpolator());

        firstHalf.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Starts only when the first half finishes, so the bar climbs quickly to 15% and
                // then slowly to 90%.
                secondHalf.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled animator also reports onAnimationEnd, so the listeners are removed
                // here to keep a cancelled first half from starting the second.
                animator.removeAllListeners();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        firstHalf.start();
    }

    /**
     * Updates the progress bar, and cancels any earlier animation if running.
     *
     * @param progress  [0..100]
     * @param duration  Animation length.
     */
    private void animateProgressTo(int progress, long duration) {
        ObjectAnimator animator = createProgressAnimator(progress, duration, new DecelerateInterpolator());
        // Cancelling the previous stored animator before starting leaves only the newest target
        // running.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        animator.start();
        progressAnimator = animator;
    }

    private void setupBannerAdView() {
        // Always starts from no banner, so this call both creates and rebuilds.
        scrapBannerAd();

        AppUtils.logDebug("FullScreenBanner: setupBannerAdView");
        if (DataManager.isDetailScreenBannersEnabled()) {
            initBannerAd(null);
        } else if (bannerContainer != null) {
            // With banners off, the container's reserved minimum height is cleared.
            bannerContainer.setMinimumHeight(0);
        }
    }

    /**
     * Builds the popup each time it opens, so entries such as the sleep title reflect the current
     * state.
     */
    private void showStationMenu(Context context, View anchor, boolean isInFullScreenMode) {
        final Station currentStation = PlayingManager.getCurrentStation();

        if (currentStation == null) {
            // No station, no menu.
            return;
        }

        // Wraps the context in the popup theme so the menu is styled by it.
        Context menuContext = new ContextThemeWrapper(context, R.style.PopupMenuAppTheme);

        PopupMenu stationMenu = new PopupMenu(menuContext, anchor, Gravity.TOP | Gravity.LEFT);

        stationMenu.setForceShowIcon(true);

        Menu menu = stationMenu.getMenu();

        String filterTitle = getString(R.string.app_station_filter_title);

        final ArrayList<Station.BasicTag> genres = currentStation.getGenres();
        if(genres != null && !genres.isEmpty()) {
            for(Station.BasicTag tag : genres) {
                // Each genre gets group 1000 and id tag id + 1000; for example, tag 7 becomes item
                // 1007, which onStationMenuItemSelected decodes again.
                menu.add(1_000, tag.getId() + 1_000, 0, String.format(filterTitle, tag.getName())).setIcon(R.drawable.ic_category_black_24dp);
            }
        }

        // Province id -1 means the station has no province and no entry is added; an empty name is
        // skipped too.
        String provinceString = currentStation.getProvinceId() == -1 ? null : currentStation.getProvinceName();
        if (provinceString != null && !provinceString.isEmpty()) {
            menu.add(2_000, currentStation.getProvinceId() + 2_000, 0, String.format(filterTitle, provinceString)).setIcon(R.drawable.ic_location_city_black_24dp);
        }

        // Item 1 is a toggle, so its title offers cancelling while the off timer runs.
        menu.add(0, 1, 0, getString(SessionManager.isOffTimerActive() ? R.string.app_station_options_cancel_sleep : R.string.app_station_options_sleep))
                .setIcon(R.drawable.ic_hourglass_empty_black_24dp);

        menu.add(0, 2, 0, R.string.app_station_options_report_error)
                .setIcon(R.drawable.ic_playing_error_black_24dp);

        // The external links item, id 4, appears only when the station has a link;
        // showExternalLinksDialog checks this again.
        if (StationExternalLinks.stationHasAtLeastOneExternalLink(currentStation)) {
            menu.add(0, 4, 0, R.string.app_station_options_external_links)
                    .setIcon(R.drawable.ic_link_black_24dp);
        }
        // All items use order 0, so they appear in the order they are added.
        menu.add(0, 3, 0, getString(R.string.app_station_options_share))
                .setIcon(R.drawable.ic_share_black_24dp);

        // Report and external links act on the station captured when the menu opened.
        stationMenu.setOnMenuItemClickListener(item -> onStationMenuItemSelected(
                isInFullScreenMode, context, currentStation, item));
        stationMenu.show();
    }

    private void showExternalLinksDialog(Station station) {
        if (station == null) {
            logError("[ExternalLinks] showStationExternalLinksDialog: station is null! No-opping.");
            return;
        }

        if (!StationExternalLinks.stationHasAtLeastOneExternalLink(station)) {
            logError("[ExternalLinks] showStationExternalLinksDialog: station has no external links! No-opping.");
            return;
        }

        // The cast needs the host Activity to be an AppCompatActivity.
        final AppCompatActivity activityContext = (AppCompatActivity) getActivity();
        if (activityContext != null) {
            final FragmentManager fm = activityContext.getSupportFragmentManager();
            final String tag = "random_seek_fragment";
            // Looking up the tag first stops a second dialog from opening on a repeated tap.
            if (fm.findFragmentByTag(tag) == null) {
                StationExternalLinksDialogFragment.newInstance(station).show(fm, tag);
            }
        }
    }

    private void onStationMenuButtonPressed(View sourceButton) {
        logDebug("[STMenu] stationActionsMenuButtonPressed...");

        if (sourceButton == null) {
            logError("[STMenu] stationActionsMenuButtonPressed: sourceButton is null! No-opping.");
            return;
        }

        // The full-screen flag is taken from the sheet state at the moment of the tap.
        showStationMenu(getActivity(), sourceButton, isFullScreen());
    }

    private void toggleBottomSheet() {
        // -1 matches no case, so with no behavior, or while dragging or settling, the tap does
        // nothing.
        int state = bottomSheetBehavior == null ? -1 : bottomSheetBehavior.getState();
        switch (state) {
            case BottomSheetBehavior.STATE_EXPANDED: {
                setFullScreen(false);
                break;
            }
            case BottomSheetBehavior.STATE_COLLAPSED: {
                setFullScreen(true);
                break;
            }
        }
    }

    /** Sets the bottom half-sheet view state to fully expand or collapse depending on the passed value. */
    public void setFullScreen(boolean fullScreen) {
        // When dragging is disabled, requests to open or close the sheet are ignored.
        if (bottomSheetBehavior != null && bottomSheetBehavior.getDraggingEnabled()) {
            bottomSheetBehavior.setState(fullScreen ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private void updateFavoriteButton() {
        Station station = PlayingManager.getCurrentStation();

        final int favoriteIcon;
        final int favoriteColor;
        // Shows the off icon when there is no station or it is not a favorite; the colour filter
        // then tints whichever icon was chosen.
        if (station == null || !station.isFavorite(getActivity())) {
            favoriteIcon = R.drawable.ic_favorite_disabled_24dp;
            favoriteColor = R.color.colorPrimaryTransparentWhite;
        } else {
            favoriteIcon = R.drawable.ic_favorite_24dp;
            favoriteColor = R.color.colorAccentWhite;
        }

        favoriteButton.setImageResource(favoriteIcon);
        Context context = this.getActivity();
        if (context != null) {
            // Without an Activity the tint is skipped and the previous tint stays.
            favoriteButton.setColorFilter(ContextCompat.getColor(context.getApplicationContext(), favoriteColor), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void animatePlayPauseButton() {
        // Loaded once and reused on later calls.
        if (pulseAnimation == null) {
            pulseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_pulse);
            pulseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        playPauseButton.startAnimation(pulseAnimation);
    }

    /**
     * The text is swapped in onAnimationRepeat, so it changes only if the loaded animation repeats
     * at least once.
     */
    private void animateStatusChange(final CharSequence newStatusText) {
        // Stop any running status animation before starting a new one.
        statusText.clearAnimation();

        if (statusFadeAnimation == null) {
            // Loaded once; the listener is replaced on each call, so only the newest text is
            // applied.
            statusFadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_pulse_once);
        }

        Animation.AnimationListener alphaAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // statusText is read when the callback runs, which is why onDestroyView clears the
                // animation before nulling the field.
                statusText.setText(newStatusText);
            }
        };

        statusFadeAnimation.setAnimationListener(alphaAnimationListener);
        statusFadeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        statusText.startAnimation(statusFadeAnimation);
    }

    private void initBannerAd(ViewGroup.LayoutParams layoutParams) {
        // Does nothing when a banner already exists; callers scrap it first to rebuild.
        if (adBanner == null) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            // The banner type comes from DataManager; updateBannerVisibility treats type 1 as the
            // adaptive banner.
            final int adType = DataManager.getBannerSetting();

            if (bannerContainer != null) {
                // When create returns null for the type, the error is logged and no banner is
                // attached.
                adBanner = BannerAd.create(adType);

                if (adBanner != null) {
                    adBanner.attach(activity, BannerAd.BannerPlacement.Detail, bannerContainer, layoutParams);
                    // Reserves the banner's height in the container.
                    bannerContainer.setMinimumHeight(adBanner.getHeight(activity));
                }
                else {
                    logError("UNKNOWN BANNER AD TYPE "+adType+" COULDN'T INITIALIZE AD BANNER.");
                }
            }
            else {
                throw new AssertionError("no banner parent view in layout?");
            }
        }
    }

    /*
    * Updates the play/pause icon, status text and progress bar for the current playing state.
    * */
    private void refreshPlaybackUi() {
        PlayingManager.PlayerState newState = PlayingManager.getState();
        updatePlayPauseIcon(newState);

        String newStatusText;
        Activity activity = getActivity();
        // Without a station, the idle subtitle is shown whatever the player state.
        if (PlayingManager.getCurrentStation() != null) {
            newStatusText = PlayingManager.getStateLabel(activity, newState);
        } else {
            newStatusText = getString(R.string.station_subtitle_idle);
        }

        // The fade also restarts while an animation is still attached, so a pending text swap is
        // replaced by the newest text.
        if (!statusText.getText().equals(newStatusText) || statusText.getAnimation() != null) {
            animateStatusChange(newStatusText);
        }

        if (newState == PlayingManager.PlayerState.LOADING) {
            loadingIndicator.setVisibility(View.VISIBLE);
        } else {
            loadingIndicator.setVisibility(View.GONE);
        }

        if (fullScreenPlayerController != null && fullScreenPlayerController.isFullScreenActive()) {
            fullScreenPlayerController.updateState(newState, newStatusText);
        }
        animateForState(PlayingManager.getState());
    }

    /*
     * If a station is set, updates the layout to show the station name/logo. If not
     * updates the layout to show the initial state of no station playing.
     * */
    private void refreshStationUi() {

        Station currentStation = PlayingManager.getCurrentStation();
        Activity activity = getActivity();
        if (currentStation != null && activity != null) {
            // Station exists, set visual elements to station info
            stationNameText.setText(currentStation.getName());
            // The logo target is the play button dimension but never under 100 px; for example, a
            // 72 px dimension loads a 100×100 logo.
            final int logoSize = Math.max(getResources().getDimensionPixelSize(R.dimen.image_size_play_pause), 100);

            logDebug("[onDrawBugInvestigation] NowPlayingFragment began loading station logo into target (height: " + logoSize + "). USING NEW WAY.");

            // Clears any Glide request tied to the view before the new load; late results in
            // earlier targets are also filtered by their station id check.
            Glide.with(logoImage).clear(logoImage);
            LocalDataManager.loadStationLogo(activity, currentStation, false, false)
                    .into(new NowPlayingTarget(currentStation.getId(), logoImage, logoSize, logoSize));

            menuButton.setEnabled(true);
            favoriteButton.setEnabled(true);

        } else {
            // Empty state: a prompt title, a generic music icon, and the station-only buttons
            // disabled.
            stationNameText.setText(R.string.station_picker_title_drawer);
            logoImage.setImageResource(R.drawable.ic_library_music_black_24dp);

            menuButton.setEnabled(false);
            favoriteButton.setEnabled(false);
        }

        // Runs in both branches, so the heart reflects the new station or the lack of one.
        updateFavoriteButton();

        if (fullScreenPlayerController != null && fullScreenPlayerController.isFullScreenActive()) {
            // The controller receives the station and Activity as they are, either of which may be
            // null here.
            fullScreenPlayerController.updateStationInfo(currentStation, activity);
        }
    }
}
