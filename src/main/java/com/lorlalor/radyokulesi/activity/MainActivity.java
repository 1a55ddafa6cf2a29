/*
 * Runs the app's main screen. It shows a tabbed station list (all, favorites, genre, province)
 * that swaps a station list fragment and a grouping list fragment in one content frame, with a
 * now-playing bottom sheet, a search overlay, a navigation drawer, and banner and interstitial
 * ads. EventBus MessageEvents drive most runtime behaviour: playback state, station changes,
 * favorites edits, and the init-data event that unlocks interaction, restores the last played
 * station and loads ads. Starter intents (media play-from-search, "dinle" app links, in-app
 * "play_station") are handled in onResume and onNewIntent, then cleared. The resumed flag,
 * lastSelectedTab and the selected genre and province are shared by the tab, back and event
 * handlers.
 */
package com.lorlalor.radyokulesi.activity;

import base.BaseActivity;

import app.stations.StationListAdapter;
import app.stations.StationSearchAdapter;

import app.radio.GroupingListFragment;
import app.radio.RandomSeekerDialog;
import app.radio.StationListFragment;

import app.verdict.AppStarter;
import app.enforcement.LawfulnessEnforcement;
import notification.NotificationPermissions;
import ads.BannerAd;
import ads.AdConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingFragment;
import com.lorlalor.radyokulesi.manager.AdConsentManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.RKApplication;
import com.lorlalor.radyokulesi.manager.MessageEvent;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.localnotifications.PokeNotificationScheduler;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.Tag;
import com.lorlalor.radyokulesi.view.CategoryTabLayout;
import com.lorlalor.radyokulesi.view.search.RKMaterialSearchView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import dialogs.DialogBuilder;
import dialogs.LoadingDialog;
import me.xdrop.fuzzywuzzy.model.BoundExtractedResult;

import com.github.florent37.viewanimator.ViewAnimator;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * onCreate must call setupLayoutAndDrawer before initFragments and setupTabs, because the
 * fragments are added into R.id.content_frame and the tabs are found by id, and both exist only
 * after setContentView.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        OnClickButtonListener
{


    FrameLayout searchContainer;
    RKMaterialSearchView searchView;
    CategoryTabLayout categoryTabs;
    /**
     * Both list fragments are kept for the activity's lifetime, but only one is attached to
     * R.id.content_frame at a time; isGroupingListShown tells which one by checking whether the
     * grouping fragment's view has a parent.
     */
    StationListFragment stationListFragment;
    GroupingListFragment groupingFragment;
    NowPlayingFragment nowPlayingFragment;
    SmoothProgressBar progressBar;
    BannerAd bannerAd;
    /**
     * A loaded ad that has not been shown has no full-screen callback; showInterstitial sets one
     * just before showing, and loadInterstitial uses that difference to decide whether to keep the
     * ad or load a new one.
     */
    private InterstitialAd interstitialAd;
    DrawerController drawerManager;

    Menu optionsMenu; //for menu item actionview operations
    private long createdTime;
    private Toast toast;
    /**
     * Non-null exactly while interaction is disabled; it is the loading dialog that
     * setUserInteractionEnabled(false) creates and setUserInteractionEnabled(true) dismisses.
     */
    private DialogBuilder interactionLock;
    /**
     * True between onResume and onPause. While false, the high bitrate warning falls back to a
     * toast, and no rate nag or interstitial is shown on playback start.
     */
    private boolean resumed=false;
    /**
     * The last genre and province picked in the grouping list. Null means the tab opens the
     * grouping list; non-null means the tab re-applies that filter. Both are changed only through
     * setFilterValue, which also updates the tab title.
     */
    private Tag selectedGenre =null;
    private Province selectedProvince =null;
    /**
     * Tag of the last selected tab, or -1 until one is chosen. onSaveInstanceState saves it,
     * onResume reselects it once data is ready, and onTabSelected compares against it to pick the
     * slide direction.
     */
    int lastSelectedTab=-1;
    /**
     * Makes onResume restore the last played station only on the first resume of this activity
     * instance.
     */
    boolean startupDone;
    /**
     * The warning dialog currently shown, or null. The consent, cancel and dismiss paths all set
     * it back to null, so a non-null value always refers to an open dialog.
     */
    androidx.appcompat.app.AlertDialog highBitrateDialog =null;

    private void onSearchClicked(View v)
    {
        openSearch();
    }

    /**
     * Chooses both what the grouping list shows and which selection field setFilterValue updates.
     */
    public enum FilterType
    {
        Genre,
        Province
    }
	
	/**
	 * Runs directly when the notification permission is already granted, or from
	 * onRequestPermissionsResult after the user grants request code 1001.
	 */
	private final Runnable pokeTask = () ->
	{
		postStationNotification();
	};

	private void postStationNotification()
	{
		// With no current station nothing is scheduled; otherwise the station's name and id are
		// passed to the scheduler.
		Station station =PlayingManager.getCurrentStation();
		if(station!=null) {
			PokeNotificationScheduler.schedule(getApplicationContext(), station.getName(),station.getId(),0);
		}
	}

    private static void doNothingOnClick(DialogInterface dialogInterface, int i)
    {

    }

    private void showAlertDialog(AppUtils.TitledMessageEvent event)
    {
        // onEvent calls this through runOnUiThread, because EventBus delivers a plain @Subscribe
        // handler on the posting thread and a dialog must be built on the UI thread.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(event.getTitle())
                .setMessage(event.getAlertMessage())
                .setPositiveButton(R.string.close, MainActivity::doNothingOnClick)
                .create()
                .show();

    }

    /**
     * Clears interceptAllTouches; see setTabsEnabled for the inverted flag.
     */
    private void unlockTabs()
    {
        // setGroupingMode posts this 250 ms after starting a fragment swap, so tab touches stay
        // blocked while the transition runs.
        setTabsEnabled(true);
    }

    // Tab tags: 21995 all stations, 21996 favorites, 21997 genres, 21998 provinces.
    private void setupTabs()
    {
        // The tab tags are Integers, and every handler below casts them with (int); any other tag
        // type would throw a ClassCastException.
        categoryTabs=findViewById(R.id.category_tablayout);

        categoryTabs.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab)
            {
                // Reselecting the genre or province tab clears that selection, so the title
                // reverts to the default label. If the station list is showing, onTabSelected then
                // runs again, and with the selection now null it opens the grouping list. Example:
                // the genre tab shows one genre's stations, the user taps it again, and the genre
                // list appears.
                Object tabId = tab.getTag();

                // Tabs without a tag are ignored, both here and in onTabSelected.
                if(tabId==null)
                {
                    return;
                }

                AppUtils.logDebug("Tab Reselected "+tabId);
                int id=(int) tabId;

                if(id == 21997 || id == 21998)
                {
                    if(id== 21997)
                    {
                        setFilterValue(FilterType.Genre,null);

                    } else if (id== 21998) {
                        setFilterValue(FilterType.Province,null);
                    }

                    // If the grouping list is already visible, clearing the filter title is all
                    // that is needed.
                    if(!isGroupingListShown())
                    {
                        onTabSelected(tab);
                    }
                }
            }

            @Override
            public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab)
            {
                // Only the text colour is reset here. The list and the filters are left as they
                // are until the next onTabSelected.
                categoryTabs.updateTabTextColor(tab,false);
            }

            @Override
            public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab)
            {
                Object tabId = tab.getTag();
                if(tabId==null)
                {
                    return;
                }
                int id=(int) tabId;

                // Each case sets three flags. leaveGroupingList swaps back to the station list if
                // the grouping list is showing. backArrow turns the drawer toggle into a back
                // button. slideFragment animates the station list in.
                boolean slideLeft=false;
                boolean leaveGroupingList;
                boolean backArrow;
                boolean slideFragment;

                switch (id)
                {
                    case 21995:
                    {
                        AppUtils.logDebug("Chosen tab: Tum Radyolar");
                        // Filter 991 turns drag reordering off and 992 turns it on; setListFilter
                        // throws on any other value.
                        setListFilter(991);
                        SessionManager.logAnalyticsEvent("Station List", "All Stations", null);
                        leaveGroupingList=true;
                        backArrow=false;
                        slideFragment=true;
                        break;
                    }
                    case 21996:
                    {
                        AppUtils.logDebug("Chosen tab: Favoriler");
                        setListFilter(992);
                        SessionManager.logAnalyticsEvent("Station List", "Favorites", null);
                        leaveGroupingList=true;
                        backArrow=false;
                        slideFragment=true;
                        break;
                    }
                    case 21997:
                    {
                        // With no genre remembered, the genre grouping list opens without a slide,
                        // since the replace transaction has its own TRANSIT_FRAGMENT_OPEN. With a
                        // remembered genre, the list is filtered to it again and the back arrow is
                        // shown.
                        if (selectedGenre == null)
                        {
                            setGroupingMode(true, FilterType.Genre);
                            leaveGroupingList=false;
                            backArrow=false;
                            slideFragment=false;
                        } else {
                            AppUtils.logInfo("Filtering to the last selected genre: " + selectedGenre);
                            applyFilter(FilterType.Genre, selectedGenre.getId());
                            leaveGroupingList=true;
                            backArrow=true;
                            slideFragment=true;
                        }
                        break;
                    }
                    case 21998:
                    {
                        if (selectedProvince == null)
                        {
                            setGroupingMode(true, FilterType.Province);
                            leaveGroupingList=false;
                            backArrow=false;
                            slideFragment=false;
                        } else {
                            AppUtils.logInfo("Filtering to the last selected province: " + selectedProvince);
                            applyFilter(FilterType.Province, selectedProvince.getId());
                            leaveGroupingList=true;
                            backArrow=true;
                            slideFragment=true;
                        }
                        break;
                    }
                    default:
                    {
                        // An unknown tag changes no filter and only slides the current list.
                        leaveGroupingList=false;
                        backArrow=false;
                        slideFragment=true;
                        break;
                    }
                }

                // Returning from the grouping list replaces the fragment, and that transaction
                // animates, so the slide is cancelled.
                if (leaveGroupingList && isGroupingListShown())
                {
                    setGroupingMode(false, null);
                    slideFragment=false;
                }

                // Only the genre and province branches that apply a remembered filter pass true.
                // Back then leads to the grouping list through onBackPressed.
                updateBackNavigation(backArrow);
                stationListFragment.scrollToTop();
                categoryTabs.updateTabTextColor(tab, true);

                if (slideFragment)
                {
                    // Finds the position of the previously selected tab. If the new tab lies to
                    // its left, the list slides in from the left. Example: the last tab is at
                    // position 2 and the new one at 0; since 0 < 2, slideLeft is true and the view
                    // starts 50 px left of its place. If the old tab is not found, slideLeft stays
                    // false.
                    int tabCount = categoryTabs.getTabCount();
                    int currentTabPos=tab.getPosition();

                    // slide direction depends on where the previously selected tab was
                    for (int j=0;j<tabCount;j++)
                    {
                        com.google.android.material.tabs.TabLayout.Tab t = categoryTabs.getTabAt(j);
                        if(t!=null && Objects.equals(t.getTag(), lastSelectedTab)){
                            if (currentTabPos < j)
                            {
                                slideLeft = true;
                            }
                            break;
                        }
                    }
                    slideFragment(stationListFragment, slideLeft);
                }

                try
                {
                    // Updated only after the slide direction is worked out, because that search
                    // needs the previous value.
                    lastSelectedTab = id;
                    AppUtils.logDebug("LastSelectedTab saved: " + lastSelectedTab);
                } catch (NullPointerException e) {
                    throw new AssertionError("tag your tabs");
                }

                // Runs after lastSelectedTab changes, because the hint reads that field and not
                // the tab widget.
                updateFavoritesEmptyState();
            }
        });
    }

    private void setTabsEnabled(boolean enabled)
    {
        // The flag is the inverse of enabled. onBackPressed also reads it, so back cannot start
        // another grouping swap while one is still locked.
        categoryTabs.interceptAllTouches =!enabled;
    }

    private void setProgressVisibility(boolean shown, int newVisibility)
    {
        // The end action of setProgressBarVisible's fade. It acts only after a hide: it sets the
        // final visibility and puts alpha back to 1 so the bar is not left transparent.
        if(!shown)
        {
            progressBar.setAlpha(1f);
            progressBar.setVisibility(newVisibility);
        }
    }

    /**
     * Distributes system bar, keyboard and rounded-corner insets. The top inset pads the app bar
     * and drawer and sets the sheet's expanded offset. navbarBottomPad covers the navigation bar
     * and screen corner radius through AppUtils.maxOf. keyboardBottomPad additionally takes the
     * keyboard into account for the list and search.
     */
    private WindowInsetsCompat applyWindowInsets(View appBar, View mainContent, View navigationView, View searchView, View nowPlayingSheet, int nowPlayingPeekHeight, View view, WindowInsetsCompat insets) {
        AppUtils.logVerbose("[EdgeToEdge] MainActivity onApplyWindowInsets: " + AppUtils.describeInsets(insets));
        int leftInset;
        int rightInset;
        int radius = AppUtils.getBottomLeftCornerRadius(this);

        androidx.core.graphics.Insets barsInsets= insets.getInsets(WindowInsetsCompat.Type.systemBars());
        androidx.core.graphics.Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
        int navbarBottomPad = AppUtils.maxOf(new int[]{barsInsets.bottom, radius});
        int keyboardBottomPad = AppUtils.maxOf(new int[]{keyboard.bottom, navbarBottomPad});

        leftInset = barsInsets.left;
        rightInset = barsInsets.right;

        // The now-playing fragment gets navbarBottomPad and not keyboardBottomPad, so the keyboard
        // does not push the player up.
        nowPlayingFragment.applyWindowInsets(androidx.core.graphics.Insets.of(leftInset, barsInsets.top, rightInset, navbarBottomPad));

        if(appBar!=null)
        {
            appBar.setPadding(appBar.getPaddingLeft(), barsInsets.top, appBar.getPaddingRight(), appBar.getPaddingBottom());
        }

        if(mainContent!=null) {
            // Only the bottom padding changes. With clipToPadding off, list rows can scroll into
            // the padded area instead of being cut off above it.
            mainContent.setPadding(mainContent.getPaddingLeft(), mainContent.getPaddingTop(), mainContent.getPaddingRight(), keyboardBottomPad);
            if(mainContent instanceof ViewGroup)
            {
                ((ViewGroup) mainContent).setClipToPadding(false);
            }
        }

        if(navigationView!=null) {
            navigationView.setPadding(navigationView.getPaddingLeft(), barsInsets.top, navigationView.getPaddingRight(), barsInsets.bottom);
            if(navigationView instanceof ViewGroup)
            {
                ((ViewGroup) navigationView).setClipToPadding(false);
            }
        }

        if(searchView instanceof RKMaterialSearchView)
        {
            ((RKMaterialSearchView)searchView).applyInsets(androidx.core.graphics.Insets.of(barsInsets.left,barsInsets.top,barsInsets.right,keyboardBottomPad));
        }

        if (nowPlayingSheet != null) {
            BottomSheetBehavior<View> b = BottomSheetBehavior.from(nowPlayingSheet);
            // The peek height grows by the bottom pad so the collapsed sheet stays above the bars.
            // Example: a 72 px peek dimension and a 60 px pad give a 132 px peek.
            b.setPeekHeight((nowPlayingPeekHeight + navbarBottomPad), false);
            int correctExpandedOffset = barsInsets.top;
            // In the Material BottomSheetBehavior, setExpandedOffset only takes effect when
            // fitToContents is false. The offset stops the expanded sheet below the status bar.
            b.setFitToContents(false);
            b.setExpandedOffset(correctExpandedOffset);
            b.setHalfExpandedRatio(0.01f);
        }

        applySideInsets(view, navigationView, leftInset, rightInset);

        // Returned unconsumed, so child views still receive the same insets.
        return insets;
    }

    /**
     * The decor view's horizontal insets go through the base class. The drawer gets side padding
     * instead of margins, and negative values are clamped to 0.
     */
    private void applySideInsets(View decorView, View navigationView, int leftInset, int rightInset) {
        super.applyHorizontalInsets(decorView, leftInset, rightInset);

        if (navigationView != null) {
            AppUtils.logDebug("[EdgeToEdge] Adjusting NavigationView margins for side insets: left " + leftInset + " right " + rightInset);
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
            int left = Math.max(leftInset, 0);
            int right = Math.max(rightInset, 0);
            navigationView.setPadding(left, navigationView.getPaddingTop(), right, navigationView.getPaddingBottom());
        }
    }

    private void showLaunchAlert(HashMap<String, String> alertData)
    {
        String title, message;
        String hcb;
        String btn;
        String actionURI;
        boolean hasButton;

        // Reads the launch alert from init data: t is the title, m the message, hcb the
        // second-button switch, bt the positive label and au an optional link.
        title = alertData.get("t");
        message = alertData.get("m");
        hcb = alertData.get("hcb");
        btn = alertData.get("bt");

        // hasButton is true only when hcb is present and not "0". Example: "1" adds a "No" button,
        // while a missing hcb or "0" leaves only the positive button. requireNonNull cannot fail
        // because hcb was just checked.
        hasButton = hcb != null && !Objects.requireNonNull(alertData.get("hcb")).equals("0");

        actionURI = alertData.get("au");

        final Uri actionUri = (actionURI != null) ? Uri.parse(actionURI) : null;
        AppUtils.logDebug("hcb: " + hasButton);

        // The dialog cannot be cancelled, so the user must press a button. The positive button
        // always logs a press and opens au only when it was given.
        androidx.appcompat.app.AlertDialog.Builder d = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btn, (dialog, which) -> openAlertLink(title, actionUri, dialog, which));

        if (hasButton) {
            d.setNegativeButton(android.R.string.no, (dialog, which) ->
            {
                onAlertNoClicked(dialog, which);
            });
        }


        AppUtils.sendAnalyticsEvent(getApplicationContext(), "Launch_Alert_Shown", new String[]{"Title"}, new String[]{title});
        d.show();
    }

    /**
     * The link opens through a plain ACTION_VIEW intent, so whatever app handles that URI scheme
     * receives it.
     */
    private void openAlertLink(String title, Uri actionUri, DialogInterface dialog, int which)
    {
        AppUtils.sendAnalyticsEvent(getApplicationContext(), "Launch_Alert_Button_Pressed", new String[]{"Title"}, new String[]{title});

        if (actionUri != null) {
            AppUtils.logDebug("");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(actionUri);
            startActivity(intent);
        }
    }

    private static void onAlertNoClicked(DialogInterface dialog, int which)
    {
        AppUtils.logError("NO PRESSED");
    }

    /**
     * Called from onDestroy. Shows a one-time toast only if something is still playing, the tip
     * has not been shown and notices are not suppressed. Marking it shown keeps it to a single
     * appearance.
     */
    private void showPendingNotice()
    {
        if (PlayingManager.isPlaying() && !LocalDataManager.isPlayingInBackgroundTipShown(this) && !LocalDataManager.isNoticeSuppressed(this))
        {
            Toast.makeText(this, "♫ " + getString(R.string.welcomeToastNotice), Toast.LENGTH_LONG).show();

            LocalDataManager.markPlayingInBackgroundTipShown(this);
        }
    }

    /**
     * Playback continues as it is. Only the dialog reference is cleared and PlayingManager records
     * that the notice was shown.
     */
    private void onHighBitrateConsent(DialogInterface dialog, int which)
    {
        AppUtils.logDebug("[HighBitrateWarning] User consented, doing nothing.");
        highBitrateDialog = null;
        PlayingManager.markVeryHighBitrateNoticeShown();
    }

    /**
     * Pressing Dismiss or cancelling the dialog stops playback.
     */
    private void onHighBitrateCancel()
    {
        AppUtils.logDebug("[HighBitrateWarning] User pressed cancel/dismissed the high bitrate warning alert, stopping playing.");
        PlayingManager.stopPlaying();
        highBitrateDialog = null;
    }

    /**
     * Returns at once unless PlayingManager says a warning is due, and only the
     * "very_high_bitrate_warning" name does anything. It runs on the LOADING state and on a
     * station change during playback. A resumed activity gets a dialog; a paused one gets a toast
     * on the UI thread.
     */
    private void checkHighBitrateWarning(String eventName)
    {
        if(!PlayingManager.shouldShowHighBitrateWarning())
        {
            return;
        }

        Station station = PlayingManager.getCurrentStation();

        if(Objects.equals(eventName, "very_high_bitrate_warning"))
        {
            if(this.resumed)
            {
                AppUtils.logDebug(
                        "[HighBitrateWarning] Station about to be played is flagged as very high bitrate. "
                                + "Showing warning dialog.");
                // Closes any earlier warning first. On the UI thread, runOnUiThread runs this
                // immediately, so the old dialog is closed and cleared before the new one is
                // assigned.
                dismissHighBitrateWarning();
                Runnable cancelRunnable = this::onHighBitrateCancel;
                // Both the Dismiss button and cancelling (back or a tap outside) run
                // onHighBitrateCancel, which stops playback.
                highBitrateDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.stationNameVeryHighBitrateWarning,station.getName()))
                        .setMessage(Html.fromHtml(getString(R.string.veryHighBitrateWarning)))
                        .setIcon(R.drawable.ic_alert)
                        .setPositiveButton(R.string.iWantToPlayAnyway, this::onHighBitrateConsent)
                        .setNegativeButton(R.string.dismiss, (dialog, which) -> runOnNegativeClick(cancelRunnable, dialog, which))
                        .setOnCancelListener(dialog -> runOnDismiss(cancelRunnable, dialog))
                        .create();
                highBitrateDialog.show();
            }else {
                AppUtils.logDebug(
                        "[HighBitrateWarning] Station about to be played is flagged as very high bitrate. "
                                + "Showing warning toast. (MainActivity is paused)");
                runOnUiThread(()->showStationToast(station));
            }
        }
    }

    /**
     * Uses the application context because this path runs while the activity is paused. The
     * message is HTML-formatted with the station name.
     */
    private void showStationToast(Station station)
    {
        Toast.makeText(getApplicationContext(),Html.fromHtml(getString(R.string.message_switched_to_a_very_high_bitrate_station, station.getName())), Toast.LENGTH_LONG).show();
    }

    /**
     * Adapts the dialog's click signature to the shared cancel Runnable. The dialog and button
     * index are not used.
     */
    private static void runOnNegativeClick(Runnable ifClickedOnNegative,DialogInterface d,int which)
    {
        ifClickedOnNegative.run();
    }

    /**
     * Adapts the cancel listener to the same Runnable, so cancelling behaves exactly like the
     * Dismiss button.
     */
    private static void runOnDismiss(Runnable r, DialogInterface dialogInterface)
    {
        r.run();
    }

    /**
     * Posted to the UI thread because EventBus handlers call this from whichever thread posted the
     * event. dismissHighBitrateDialog reads the field again when it runs.
     */
    private void dismissHighBitrateWarning()
    {
        if(highBitrateDialog !=null)
        {
            runOnUiThread(this::dismissHighBitrateDialog);
        }
    }

    private void dismissHighBitrateDialog()
    {
        highBitrateDialog.dismiss();
        highBitrateDialog=null;
    }

    private void onToolbarClicked(View v)
    {
        // A toolbar tap scrolls the station list to the top, and does nothing while the grouping
        // list covers it.
        if(stationListFragment!=null && !isGroupingListShown())
        {
            stationListFragment.scrollToTop();
        }
    }

    /**
     * Callback for AppStarter.requestAction. It applies the requested action through the current
     * enforcement object and logs that object's result; if there is no enforcement, it only logs
     * an error.
     */
    private void onEnforcementResult(AppStarter.Action action)
    {
        LawfulnessEnforcement laws = AppStarter.getEnforcement();
        if (laws == null)
        {
            AppUtils.logError("LawOps: No enforcement found. This is unexpected.");
            return;
        }

        AppStarter.getEnforcement().apply(action);
        SessionManager.logAnalyticsEvent("Lawfulness Check (Sampled Test)", laws.getResult().toString(), null);
    }

    private void openStoreForRating()
    {
        // Set as AppRate's custom rate action, so the rate button goes through
        // AppUtils.openAppRating.
        AppUtils.openAppRating(this);
    }

    /**
     * Called when a province is picked, and also by other code through the public API. Order
     * matters: the adapter is filtered, then the station list is swapped back in, then the
     * province is stored and shown in the tab title. setGroupingMode resets back navigation to
     * false, so the back arrow has to be set last.
     */
    public void onProvinceSelected(Province p, boolean selectTab)
    {
        AppUtils.logDebug("Clicked "+p.getName() + " in province list fragment.");
        FilterType type= FilterType.Province;
        applyFilter(type,p.getId());
        setGroupingMode(false,null);
        setFilterValue(type,p);

        if (selectTab)
        {
            // The tab is selected only if another tab is current, because selecting it runs
            // onTabSelected, which re-applies the same stored province.
            if (categoryTabs.getSelectedTabTag() != 21998)
            {
                categoryTabs.selectTabByTag(21998);
            }
        }
        updateBackNavigation(true);
    }

    /**
     * Same sequence as onProvinceSelected, for genres and the genre tab.
     */
    public void onGenreSelected(Tag tag, boolean selectTab)
    {
        AppUtils.logDebug("Clicked "+tag + " in genre list fragment.");
        FilterType type= FilterType.Genre;
        applyFilter(type,tag.getId());
        setGroupingMode(false,null);
        setFilterValue(type,tag);

        if (selectTab)
        {
            if (categoryTabs.getSelectedTabTag() != 21997)
            {
                categoryTabs.selectTabByTag(21997);
            }
        }
        updateBackNavigation(true);
    }

    private void requestNextInterstitial()
    {
	    // Called from both interstitial callbacks, so a new ad starts loading after every show or
	    // failed show.
	    loadInterstitial();
    }

    /**
     * Runs only when PlayingManager has no station yet. Ids of 0 or below, including the -1
     * default for "none saved", are ignored, as are ids missing from loaded data. The station
     * always becomes current, but playback starts only when the autoplay-on-startup setting is on.
     * It is called from the first onResume with data ready and from the init-data event.
     */
    public void restoreLastPlayedStation()
    {
        Context ctx = getApplicationContext();

        /* restore the last played station */
        if (PlayingManager.getCurrentStation() == null)
        {
            int lastPlayedStationId = LocalDataManager.getLastPlayedStationId(ctx, -1);

            if (lastPlayedStationId > 0)
            {
                Station lastPlayed = DataManager.getStationById(lastPlayedStationId);
                if (lastPlayed != null)
                {
                    AppUtils.logDebug("Last played station set to: " + lastPlayed.getName());

                    PlayingManager.playStation(lastPlayed);

                    boolean launchPlayerOnStartup = LocalDataManager.isAutoPlayOnStartupEnabled(ctx);
                    if (launchPlayerOnStartup)
                    {
                        PlayingManager.beginPlayingCurrentStation(false);
                    }
                }
            }

        }
    }

    /**
     * Called for a suggestion click or a submitted query. It plays the station, scrolls the list
     * to it and schedules a poke notification, which may ask for notification permission.
     */
    public void playSearchResult(Station s)
    {
        AppUtils.logDebug("Clicked search result: " + s.getName());
        PlayingManager.playStation(s);
        PlayingManager.beginPlayingCurrentStation(true);
        stationListFragment.scrollToStation(s);
	    schedulePokeForActivity(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // The drawer items map onto the tabs. Genre and province items clear their selection and
        // open the matching grouping list unless it is already shown, then select the tab. Any
        // other item goes straight to the drawer controller.
        int id = item.getItemId();

        if (id == R.id.nav_camera)
        {
            categoryTabs.selectTabByTag(21995);
        } else if (id == R.id.nav_genres) {
            FilterType type=FilterType.Genre;
            setFilterValue(type,null);
            
            if (!isGroupingListShown() || groupingFragment.getGroupingType()!= type)
            {
                setGroupingMode(true, type);
            }
            categoryTabs.selectTabByTag(21997);
        } else if (id == R.id.nav_favorites) {
            categoryTabs.selectTabByTag(21996);
        } else if (id == R.id.nav_province) {
            FilterType type=FilterType.Province;
            setFilterValue(type,null);
            
            if (!isGroupingListShown() || groupingFragment.getGroupingType()!=type)
            {
                setGroupingMode(true, type);
            }
            categoryTabs.selectTabByTag(21998);
        } else {
            return drawerManager.onDrawerItemSelected(item, this);
        }

	    // Tab items also leave a full-screen player, so the list they selected is visible.
	    if(nowPlayingFragment.isFullScreen())
	    {
			nowPlayingFragment.setFullScreen(false);
	    }
		return drawerManager.onDrawerItemSelected(item, this);
    }

    public void setGroupingMode(boolean enable, FilterType type)
    {
        // enable=true shows the grouping fragment for the given type and clears that type's
        // selection. enable=false shows the station list and ignores type. The transaction is
        // committed only when the wanted state differs from isGroupingListShown.
        AppUtils.logDebug("setGroupingListMode: on:" + enable + " type:" + type);
        ListFragment fragment = enable ? groupingFragment : stationListFragment;
        if (enable)
        {
            groupingFragment.setGroupingType(this, type);
            setFilterValue(type,null);
        }

        if (enable != isGroupingListShown())
        {
	        // Tab touches are blocked before the replace and released by unlockTabs 250 ms later.
	        setTabsEnabled(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, fragment, "frag replace tag");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            categoryTabs.postDelayed(this::unlockTabs,250L);
            transaction.commit();
        }

        // Always resets the drawer toggle. Callers that need a back arrow, like
        // onProvinceSelected, set it after this call.
        updateBackNavigation(false);

        if (enable)
        {
            setSecondaryViewVisible(false);
        }else {
	        updateFavoritesEmptyState();
        }
    }

    // shows the empty-favorites hint when the favorites tab has no stations
    @SuppressWarnings("WeakerAccess")
    public void updateFavoritesEmptyState()
    {
        // The hint shows only when the last selected tab is favorites and there are no favorite
        // stations; every other tab hides it.
        setSecondaryViewVisible(lastSelectedTab ==21996 && LocalDataManager.getFavoriteStations().isEmpty());
    }

    private void setSecondaryViewVisible(boolean visible)
    {
        // If the layout has no such view, the call does nothing.
        View v = findViewById(R.id.station_list_secondary_view);
        if(v!=null)
        {
            v.setVisibility(visible? View.VISIBLE : View.GONE);
        }
    }

    public void setProgressBarVisible(boolean value)
    {
        // To show, alpha starts at 0, the bar becomes VISIBLE and fades to 1. To hide, alpha
        // starts at 1 and fades to 0, and the end action sets GONE and restores alpha to 1.
        int newVisibility = value ? View.VISIBLE : View.GONE;

        float finalAlpha = value ? 1f : 0f;
        progressBar.setAlpha(value?0f:1f);

        if(value)
        {
            progressBar.setVisibility(newVisibility);
        }

        progressBar.animate()
                .alpha(finalAlpha).withEndAction(
				() -> setProgressVisibility(value, newVisibility));
    }

    public void setFilterValue(FilterType f, Object v)
    {
        // Compares by reference, so passing the object already stored returns early without
        // touching the title. v must be a Province for Province and a Tag for Genre, or the cast
        // throws. Non-null shows the entity name with a cancel icon; null restores the default
        // label with an arrow icon.
        switch (f)
        {
            case Province:
            {
                if(selectedProvince ==v)
                {
                    return;
                }
                Province val=(Province)v;
                selectedProvince =val;
                if(selectedProvince !=null)
                {
                    categoryTabs.setTabTitle(21998,val.getName(), CategoryTabLayout.TabIconMode.Cancel_X);
                }else {
                    categoryTabs.setTabTitle(21998,R.string.tab_cities,CategoryTabLayout.TabIconMode.Arrow);
                }

                break;
            }
            case Genre:
            {
                if(selectedGenre == v)
                {
                    return;
                }
                Tag gVal=(Tag)v;
                selectedGenre = gVal;
                if(selectedGenre !=null)
                {
                    categoryTabs.setTabTitle(21997,gVal.getName(), CategoryTabLayout.TabIconMode.Cancel_X);
                }else {
                    categoryTabs.setTabTitle(21997,R.string.tab_genres,CategoryTabLayout.TabIconMode.Arrow);
                }

                break;
            }
        }
    }

    private void showBannerAd(ViewGroup.LayoutParams adLayoutParams)
    {
        // Does nothing while a banner exists. Otherwise it builds one of the type given by
        // DataManager.getBannerSetting. An unknown type leaves bannerAd null and only logs.
        // adLayoutParams is null on first setup, or the old ad view's params after a configuration
        // change.
        if(bannerAd==null){
            int adType = DataManager.getBannerSetting();
            RelativeLayout adRoot;
            adRoot=findViewById(R.id.ad_view_bottom_container);
            if(adRoot==null)
            {
                throw new AssertionError("no banner parent view in layout?");
            }

            bannerAd= BannerAd.create(adType);
            if (bannerAd == null)
            {
                AppUtils.logError("UNKNOWN BANNER AD TYPE " + adType + " COULDN'T INITIALIZE AD BANNER.");
                return;
            }

            bannerAd.attach(this, BannerAd.BannerPlacement.List,adRoot, adLayoutParams);

            adRoot.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
            // Reserves the banner's height in its container so the layout does not jump when the
            // ad fills.
            adRoot.setMinimumHeight(bannerAd.getHeight(this));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        AppUtils.logDebug("Config changed: "+newConfig);

        // Rebuilds the banner for the new configuration. Detaching nulls bannerAd, so showBannerAd
        // creates a new one with the old layout params. If the container is missing, bannerAd
        // stays set and showBannerAd does nothing.
        if(bannerAd!=null){
            showBannerAd(detachBannerAd());
        }
    }

    private ViewGroup.LayoutParams detachBannerAd() {
        ViewGroup.LayoutParams adLayoutParams;
        // Returns the ad view's layout params for reuse, or null when there was no banner or no
        // container.
        if(bannerAd!=null)
        {
            adLayoutParams=null;
            RelativeLayout bannerParent = findViewById(R.id.ad_view_bottom_container);
            if(bannerParent!=null)
            {
                adLayoutParams = bannerAd.getAdView().getLayoutParams();
                bannerParent.findViewById(R.id.ad_view).setVisibility(View.GONE);
                bannerAd.detach(this, bannerParent);
                bannerAd = null;
            }

            AppUtils.logDebug("Banner ad scrapped.");
            return adLayoutParams;
        }else {
            return null;
        }
    }

    /**
     * Disabling stores a lock (one at most) and enabling releases it; enabling with no lock only logs a warning.
     * onResume disables interaction until the init data event.
     */
    void setUserInteractionEnabled(boolean enabled)
    {
        if(enabled)
        {
            DialogBuilder lock = interactionLock;
            if(lock !=null)
            {
                lock.dismiss();
                interactionLock=null;
            }else{
                AppUtils.logWarning("setUserInteractionEnabled:true called while already enabled");
            }
        }else if(interactionLock==null) {
            // Only one lock can exist at a time: a second disable while one is held does nothing.
            interactionLock=new LoadingDialog(this).configure();
            interactionLock.createDialog();
        }
    }

    /**
     * A null item is looked up in the options menu, and before the menu exists nothing happens. dragAllowed
     * true shows the drag-mode icons; false shows the sort order icon.
     */
    public void updateSortIcon(MenuItem item, boolean dragAllowed)
    {
        if(item==null)
        {
            if(optionsMenu==null)
            {
                return;
            }
            item=optionsMenu.findItem(R.id.action_sorting_mode);
        }
        // In drag mode, the icon shows whether reordering is currently on. Otherwise a popularity
        // sort shows sort_off and any other order shows the alphabetical icon.
        if (dragAllowed)
        {
            item.setIcon(stationListFragment.isSortingActive() ? R.drawable.ic_menu_move_on : R.drawable.ic_menu_move_off);
        } else {

            if(SessionManager.getSortOrder()== SessionManager.StationSortOrder.Popularity)
            {
                item.setIcon(R.drawable.sort_off);
            }else {
                item.setIcon(R.drawable.ic_sort_by_alpha);
            }
        }
    }

    @Override
    public void onClickButton(int i)
    {
        // AppRate's button callback. Only the positive button records the app as rated; "don't ask
        // again" and "later" are only logged.
        switch (i)
        {
            case DialogInterface.BUTTON_POSITIVE:
                AppUtils.logVerbose("RateNag: User clicked RATE to rate nag.");
                LocalDataManager.markAppRated(this);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                AppUtils.logVerbose("RateNag: User clicked DON'T ASK AGAIN to rate nag.");
                break;
            default:
                AppUtils.logVerbose("RateNag: User clicked no to rate nag. Will try again later.");
                break;
        }
    }

	private void slideFragment(Fragment fragment, boolean slideInFromLeft)
	{
		// A fragment without a view, for example one not yet attached, is not animated.
		View v=fragment.getView();
		if(v==null)
		{
			return;
		}
		
		// The view fades in while moving from 50 px to 0 on the X axis over 250 ms, decelerating.
		// A dir of -1 makes it enter from the left.
		int dir = slideInFromLeft ? -1 : 1;
		ViewAnimator.animate(v)
				.fadeIn()
				.translationX(50 * dir, 0)
				.duration(250L)
				.decelerate().start();
	}

    public String getListName()
    {
        // Any exception from the fragment turns into null instead of reaching the random-seek
        // dialog that uses this label.
        try{
            return stationListFragment.getSortLabel(this.getApplicationContext());
        }catch(Exception e)
        {
            return null;
        }
    }

	private void initFragments()
	{
		AppUtils.logDebug("Initializing MainActivity fragments...");
        // After recreation the fragment manager has already restored whichever fragment was in
        // content_frame, so that instance is reused and the other one is made fresh. The station
        // list is added only when the frame is empty, which happens on a first launch.
        FragmentManager manager = getSupportFragmentManager();
        Fragment frag = manager.findFragmentById(R.id.content_frame);

        if(frag instanceof StationListFragment)
        {
            stationListFragment = (StationListFragment) frag;
        }else {
            stationListFragment = new StationListFragment();
        }

        if(frag instanceof GroupingListFragment)
        {
            groupingFragment =(GroupingListFragment) frag;
        }else {
            groupingFragment =new GroupingListFragment();
        }

        if(frag==null)
        {
            manager.beginTransaction().add(R.id.content_frame,stationListFragment).commit();
        }

        // The now-playing fragment is reused the same way, or added to its own container.
        Fragment nowPlaying = manager.findFragmentById(R.id.nowPlayingFragment);

        if (nowPlaying == null)
        {
            AppUtils.logDebug("Creating NowPlaying...");
            nowPlayingFragment =new NowPlayingFragment();
            manager.beginTransaction().add(R.id.nowPlayingFragment, nowPlayingFragment).commit();
        } else {
            nowPlayingFragment = (NowPlayingFragment) nowPlaying;
        }
	}

    public void setupRateNag()
    {
        // currentBuildRated is only logged; whether the nag is set up depends on
        // SessionManager.isCurrentBuildUnrated.
        boolean currentAppBuildRated = LocalDataManager.isCurrentBuildRated(this);
        AppUtils.logVerbose("RateNag: Last rated build is: " + LocalDataManager.getLastRatedBuild(this)
                + " Any:" + LocalDataManager.hasRatedBefore(this) + " This:"
                + currentAppBuildRated);

        if (SessionManager.isCurrentBuildUnrated(getApplicationContext()))
        {
            AppUtils.logVerbose("RateNag: Setting up rate nagger...");
            // monitor() only records launches against these thresholds (three days after install,
            // ten launches, a two-day reminder interval). The dialog itself is shown from onEvent
            // through showRateDialogIfMeetsConditions when playback starts.
            AppRate.with(this)
                    .setInstallDays(3)
                    .setLaunchTimes(10)
                    .setRemindInterval(2)
                    .setShowLaterButton(true)
                    .setDebug(false)
                    .setCustomRateAction(this::openStoreForRating)
                    .setOnClickButtonListener(this)
                    .monitor();
        } else {
            AppUtils.logVerbose("RateNag: User has already rated this build. Will not set up nagger.");
        }
    }

    public boolean isGroupingListShown()
    {
        // False until the grouping fragment has a view attached to a parent, so a fragment that
        // was never shown counts as hidden.
        return groupingFragment.getView() != null && groupingFragment.getView().getParent() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The creation time is later passed to DataManager.mustShowInterstitial.
        createdTime = new Date().getTime();

        AppUtils.logDebug("MainActivity onCreate "+
                (savedInstanceState!=null?(" savedState:"+savedInstanceState):"")
                +" NightMode: "+
                LocalDataManager.getNightModeSetting(this.getApplicationContext()));

        if (savedInstanceState == null)
        {
            AppUtils.logDebug("MainActivity creating...");
            // A fresh start opens favorites if the start-with-favorites setting is on, otherwise
            // all stations. A recreation takes the saved tag, defaulting to all stations.
            lastSelectedTab = LocalDataManager.isStartWithFavoritesEnabled(this.getApplicationContext())? 21996 : 21995;
        } else {
            AppUtils.logDebug("MainActivity recreating...");
            lastSelectedTab = savedInstanceState.getInt("mLastSelectedTabTag", 21995);


        }

        // Initialises the session here if the app did not do it earlier on this launch path.
        if (!SessionManager.isInitialized())
        {
            SessionManager.onApplicationLaunch(RKApplication.getAppContext(), "MainActivity");
        }

        setupLayoutAndDrawer();
        setupRateNag();

        initFragments();
        setupTabs();


        // Android 10 and later draw edge to edge and place content through the insets listener;
        // older versions use the base class's legacy window setup.
        if(AppUtils.AndroidQCheck.isAndroid10OrLater()) {
            setupEdgeToEdge();
        } else {
            setupLegacyWindow();
        }

        View searchButton = findViewById(R.id.search_button);
        if (searchButton != null)
        {
            searchButton.setOnClickListener(this::onSearchClicked);
        }

        setupBannerAdView();

        // Registered here and unregistered in onDestroy, so events also arrive while the activity
        // is paused; the resumed flag decides what those events may show.
        EventBus.getDefault().register(this);

        AdConsentManager.initializeConsentAndAds(this);

        AppUtils.logVerbose("LawOps: [LaunchCheck] This is a non-CAKED flavor: kuleHuaweiAppGallery. No gatekeeping needed.");
    }

    private void setupEdgeToEdge() {
        Window win = getWindow();
        // The views and the peek height in pixels are looked up once and captured, and
        // applyWindowInsets reuses them on every inset dispatch.
        View decorView = findViewById(R.id.main_root);
        super.setupEdgeToEdgeWindow(win, decorView);

        View appBar = findViewById(R.id.app_bar);
        View mainContent = findViewById(R.id.main_content2);
        View nowPlayingSheet = findViewById(R.id.container_bottom_sheet_station);
        int nowPlayingPeekHeight = getResources().getDimensionPixelSize(R.dimen.now_playing_peek_height);
        View navigationView = findViewById(R.id.nav_view);
        View searchView = findViewById(R.id.rkSearchView);

        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> applyWindowInsets(appBar, mainContent, navigationView, searchView, nowPlayingSheet, nowPlayingPeekHeight, v,  insets));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Stored so updateSortIcon can find the sort item later. The search view is also set up
        // here, so searchView stays null until the menu is created.
        optionsMenu=menu;

        setupSearchView();
        updateSortIcon(null, stationListFragment.isDragAllowed());
        return true;
    }

    @Override
    @SuppressLint("ShowToast")
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();


        if (id == R.id.action_search)
        {
            openSearch();
            return true;
        }

        // This item is consumed even while the grouping list is showing, where it does nothing. In
        // drag mode (favorites) it toggles reordering; otherwise it flips the sort order and shows
        // a toast.
        if(id== R.id.action_sorting_mode)
        {
            if (!isGroupingListShown())
            {
                boolean dragAllowed = stationListFragment.isDragAllowed();
                if (dragAllowed)
                {
                    stationListFragment.toggleSortingMode();
                } else {
                    SessionManager.toggleSortOrder();
                    int labelId = SessionManager.getSortOrder() == SessionManager.StationSortOrder.Popularity ? R.string.message_sorting_mode_popularity : R.string.message_sorting_mode_alphabetical;

                    String s = getString(labelId);
                    // One Toast is reused, so rapid taps replace its text instead of queueing
                    // several toasts.
                    if (toast != null)
                    {
                        toast.setText(s);
                    } else {
                        toast = Toast.makeText(getApplicationContext(),s,Toast.LENGTH_SHORT);
                        AppUtils.positionToastAboveBottom(toast);
                    }
                    toast.show();
                    SessionManager.logAnalyticsEvent("Sorting Order Change", null, null);
                    // dragAllowed is false in this branch, so the sort order icon is
                    // set.
                    updateSortIcon(item, dragAllowed);
                }
            }


            return true;
        }

        // After showing the dialog, control still falls through to the superclass.
        if(id== R.id.action_random)
        {
            showRandomSeekDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showRandomSeekDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag check keeps a second tap from opening a second dialog.
        if (fragmentManager.findFragmentByTag("random_seek_fragment") == null)
        {
            if (stationListFragment != null)
            {
                // we need an adapter to seek on stationlist.
                StationListAdapter adapter = stationListFragment.obtainListAdapter(this);
                // An empty list, such as empty favorites, switches to the all-stations tab first,
                // and the dialog is then titled with getListName.
                if (adapter.getCount() == 0)
                {
                    categoryTabs.selectTabByTag(21995);
                }

                RandomSeekerDialog dialog = RandomSeekerDialog.newInstance(getListName());
                dialog.show(fragmentManager, "random_seek_fragment");
            }
        } else {
            AppUtils.logError("Not showing randomseek dialog, because it is probably already on and this is an accidental double tap.");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the popularity order is corrected when the menu is prepared; other orders keep the
        // inflated icon.
        if(SessionManager.getSortOrder()== SessionManager.StationSortOrder.Popularity) {
            AppUtils.logVerbose("Restoring correct navbar icon (popularity sort)");
            menu.findItem(R.id.action_sorting_mode).setIcon(R.drawable.sort_off);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void openSearch()
    {
        AppUtils.logDebug("Search button pressed");
        // When feature sampling is on, each search opening also sends an enforcement request.
        requestLawfulAction();
        SessionManager.logAnalyticsEvent("Search Opened", null, null);
        searchContainer.setVisibility(View.VISIBLE);
        // The container is raised above its siblings here; onSearchViewClosed moves it back to
        // index 0.
        searchContainer.getParent().bringChildToFront(searchContainer);

        // Each opening gets a new adapter and click listener, and closing removes both.
        searchView.setAdapter(new StationSearchAdapter(MainActivity.this));
        searchView.setOnItemClickListener(this::onSuggestionClick);
        searchView.setTintViewVisible(true);
        searchView.showSearch();
    }

    private void requestLawfulAction()
    {
	    // Only when feature sampling is enabled is ALLOW_ACTION requested; the result is applied
	    // in onEnforcementResult.
	    if (DataManager.isFeatureSamplingEnabled())
	    {
            AppStarter.Action requestedAction = AppStarter.Action.ALLOW_ACTION;
            AppStarter.requestAction(this, requestedAction, () -> onEnforcementResult(requestedAction));
	    }
    }

    private void onSuggestionClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A null item plays nothing, but the search closes in every case.
        Station c = (Station) parent.getItemAtPosition(position);
        if(c!=null){
            playSearchResult(c);
        }

        searchView.closeSearch();
    }

    private void setupSearchView() {
        searchView = findViewById(R.id.rkSearchView);
        searchView.setOnQueryTextListener(new RKMaterialSearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submitting plays the first suggestion and returns false. With no suggestion, it
                // shows a short toast and returns true.
                Station first = (Station) searchView.getFirstSuggestionIfExists();
                if (first != null)
                {
                    playSearchResult(first);
                    return false;
                }

                AppUtils.logDebug("No station containing keyword '" + query + "' could be found.");

                Toast.makeText(getApplicationContext(), "Sonuç bulunamadı. Aramanızı gözden geçirip tekrar deneyin.", Toast.LENGTH_SHORT).show();

                //should return isHandled
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnSearchViewListener(new RKMaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewClosed()
            {
                AppUtils.logDebug("Search view closed.");
                searchView.setOnItemClickListener(null);
                searchView.setAdapter(null);
                searchView.setTintViewVisible(false);

                //put back search container view on the parent (dismiss search view overlay)
                ViewGroup parent = (ViewGroup) searchContainer.getParent();
                parent.removeView(searchContainer);
                parent.addView(searchContainer,0);

                searchContainer.setVisibility(View.GONE);

                setNowPlayingHidden(false);
            }

            @Override
            public void onSearchViewShown()
            {
                setNowPlayingHidden(true);
            }
        });

        searchView.setHint(getString(R.string.action_search));
    }

    private void setNowPlayingHidden(boolean hidden)
    {
        //hack: find the nowplayingfragment's view and hide it.
        try {
            // Before Android 10 the player view itself is hidden. On all versions, the list
            // container's bottom margin becomes 0 while hidden and the peek height otherwise, so
            // the list uses the freed space.
            if(!AppUtils.AndroidQCheck.isAndroid10OrLater())
            {
                View v = nowPlayingFragment.getView();
                if(v!=null) {
                    v.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
                }
            }
            LinearLayout listFragmentContainer = findViewById(R.id.content_frame);
            // The cast requires content_frame to be a LinearLayout inside a RelativeLayout; any
            // exception here is only logged.
            RelativeLayout.LayoutParams container_params = (RelativeLayout.LayoutParams) listFragmentContainer.getLayoutParams();
            container_params.bottomMargin = hidden ? 0 : (int) getResources().getDimension(R.dimen.now_playing_peek_height);
            listFragmentContainer.setLayoutParams(container_params);
        } catch (Exception e) {
            AppUtils.logError("couldn't find nowplaying fragment OR listfragmentcontainer view? "+e.getMessage());
        }
    }

    private void showInterstitial(boolean managePlayback)
    {
        // If no ad is loaded, nothing is shown now and a load starts. If one is loaded, the
        // callback is set before show, which also marks the ad as used for loadInterstitial. With
        // managePlayback, playback pauses while the ad is on screen and resumes when it is closed.
        InterstitialAd ad = interstitialAd;
        if (ad != null)
        {
            ad.setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdDismissedFullScreenContent()
                {
                    AppUtils.logDebug("Interstitial ad closed. Loading next interstitial ad...");
                    requestNextInterstitial();

                    if(managePlayback)
	                {
					    PlayingManager.resumeAfterInterstitial();
	                }
                    super.onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError)
                {
                    AppUtils.logError("INTERSTITIAL FAILED TO SHOW: " + adError.getMessage() + " - " + adError.getCode());
                    requestNextInterstitial();

                    super.onAdFailedToShowFullScreenContent(adError);
                }

                @Override
                public void onAdShowedFullScreenContent()
                {
                    DataManager.markInterstitialShown();
                    if(managePlayback)
                    {
                        PlayingManager.pauseForInterstitial();
                    }
                    super.onAdShowedFullScreenContent();
                }
            });

            ad.show(this);
        } else {
            loadInterstitial();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        AppUtils.logInfo("MainActivity got onNewIntent: " + intent);

        // setIntent makes onResume see the terminate extra and return early while the activity
        // finishes and leaves the task.
        boolean terminatedIntent = intent.getBooleanExtra("STARTING_PARAM_APP_IS_BEING_TERMINATED",false);
        if(terminatedIntent)
        {
            setIntent(intent);
            AppUtils.logDebug("MainActivity terminating itself due to terminate intent received.");
            finishAndRemoveTask();
            return;
        }

        // Any other new intent is handled right away. Since getIntent still returns the old one,
        // which was cleared after it was handled, onResume does not run it again.
        handleStarterIntent(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        RKMaterialSearchView v=searchView;
        // Closes an open search on stop; onSearchViewClosed then restores the layout and the
        // player.
        if ((v!=null) && v.isSearchOpen())
        {
            searchView.closeSearch();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through these steps in order: close the drawer, leave the full-screen player,
        // close search, then leave the grouping list for all stations. A genre or province station
        // list goes back to its grouping list, then the fragment back stack is popped. Last, the
        // task moves to the back instead of finishing. While tab touches are blocked, the grouping
        // steps do nothing.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(Gravity.START))
        {
            drawer.closeDrawer(Gravity.START);
        } else if(nowPlayingFragment.isFullScreen()){
	        nowPlayingFragment.setFullScreen(false);
        } else if (searchView != null && searchView.isSearchOpen())
        {
            searchView.closeSearch();
        } else if (isGroupingListShown())
        {
            if(!categoryTabs.interceptAllTouches)
            {
                categoryTabs.selectTabByTag(21995);
            }
        } else {
            int selectedTab = categoryTabs.getSelectedTabTag();
            if (selectedTab == 21997)
            {
                if (!categoryTabs.interceptAllTouches)
                {
                    setGroupingMode(true, FilterType.Genre);
                }
            } else if (selectedTab == 21998) {
                if (!categoryTabs.interceptAllTouches)
                {
                    setGroupingMode(true, FilterType.Province);
                }
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else if (moveTaskToBack(false)) {
                AppUtils.logDebug("onBackPressed: Task was moved to back.");
            } else {
                super.onBackPressed();
            }
        }
    }

    private boolean handleAppLinkIntent(Intent intent)
    {
        String action = intent.getAction();
        Uri data = intent.getData();

        // Any ACTION_VIEW intent with data returns true, whether a station played or not, so a bad
        // link is consumed and later cleared.
        if(action==null || data==null)
        {
            return false;
        }

        if (Intent.ACTION_VIEW.equals(action))
        {
            List<String> pathSegments = data.getPathSegments();
            if(!pathSegments.isEmpty())
            {
                String firstPart = pathSegments.get(0);
                if(firstPart.equals("dinle"))
                {
                    if(pathSegments.size()>=2){
                        try {
                            // app links carry the station id in an encoded form
                            int stationId = (Integer.parseInt(pathSegments.get(1)) / 124) - 1942;
                            // Before station data has loaded, the link is ignored and still
                            // counted as handled.
                            if (DataManager.hasStations())
                            {
                                Station s = DataManager.getStationById(stationId);
                                if(s!=null)
                                {
                                    PlayingManager.setStation(s, true, false);
                                    AppUtils.logError("[handleAndroidAppLinkIntent] got 'dinle' applink " + data + ", and found the corresponding station: "+s.getName()+". Playing it.");
                                }else {
                                    AppUtils.logError("[handleAndroidAppLinkIntent] got 'dinle' applink " + data + ", but station with id "+stationId+" was not found. not handling.");
                                }
                            }
                        }catch (NumberFormatException ne)
                        {
                            AppUtils.logError("[handleAndroidAppLinkIntent] got 'dinle' applink " + data + ", but it has a non-numeric station id. not handling.");
                        }
                    }else {
                        AppUtils.logError("[handleAndroidAppLinkIntent] got 'dinle' applink " + data + ", but it does not have a station id. not handling.");
                    }
                }
            }else {
                AppUtils.logError("[handleAndroidAppLinkIntent] got applink " + data + ", but it does not seem to have any path components. not handling.");
            }

            return true;
        }else {
            return false;
        }
    }
	
	private boolean handleMediaSearchIntent(Intent intent)
	{
		String action = intent.getAction();
		if (action != null && action.equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH))
		{
			// A query plays the top fuzzy search result. An empty or missing query starts the
			// current station, or the first loaded station when there is none. Without station
			// data, the intent is ignored. Each case is reported in the same analytics event.
			String query = intent.getStringExtra(SearchManager.QUERY);
			
			AppUtils.logDebug("INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH intent received with query: "+query);
			
			String whatHappened;
			if(DataManager.hasStations()) {
				if (query != null && !query.isEmpty())
				{
					//user searched for some text, search for it.
					
					ArrayList<BoundExtractedResult<Station>> searchResults = DataManager.searchStations(query, 1, null);//limit 1 to get the most relevant result
					
					if (searchResults != null && !searchResults.isEmpty())
					{
						Station s = searchResults.get(0).getReferent();
						AppUtils.logDebug("INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH: found station based on query (" + query + "): " + s);
						PlayingManager.setStation(s, true, false);
						whatHappened = "Queried-FoundResults";
					} else {
						AppUtils.logDebug("INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH: Couldn't find any stations based on query '" + query + "'");
						whatHappened = "Queried-NoResults";
					}
				}else {
					//user didn't query anything but said "play something".
					if(PlayingManager.getCurrentStation()==null)
					{
						PlayingManager.playStation(DataManager.getStations().get(0));
					}
					
					if(!PlayingManager.isPlaying())
					{
						PlayingManager.beginPlayingCurrentStation(false);
					}
					
					whatHappened="NoQuery-PlayMostRecentStation";
				}
			}else {
				AppUtils.logDebug("INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH: Station data was not ready, ignoring intent.");
				whatHappened="Ignored-NoStationData";
			}
			
			AppUtils.sendAnalyticsEvent(this,"External_Search",new String[]{"source","query","result"},new String[]{"INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH",query,whatHappened});
			
			return true;
		}else {
			return false;
		}
	}
	
	private void handleStarterIntent(Intent intent)
    {
        AppUtils.logDebug(this + " handleStarterIntentIfAny: " + intent+" "+intent.getAction());

        // Order: media search first, then app links, then the app's own "type" extras. Any
        // non-null type counts as handled, even a value other than "play_station".
        boolean handled = handleMediaSearchIntent(intent);//first try to handle intent incoming from external sources:
	    if(!handled){
		    handled = handleAppLinkIntent(intent);//then try to handle uris:
	    }
	    if(!handled)
		{
			//if still not handled, handle the intent coming from within the app:
        
			String starterType = intent.getStringExtra("type");

			if (starterType != null)
			{
				if (starterType.equals("play_station"))
				{
					AppUtils.logDebug("MainActivity started with a station to autoplay.");
					// A missing station_id (-1) only opens the app, and an unknown id is logged
					// and ignored.
					int appLaunchedStationId = intent.getIntExtra("station_id", -1);

					if (appLaunchedStationId != -1)
					{
						Station appLaunchedStation = DataManager.getStationById(appLaunchedStationId);

						if (appLaunchedStation != null)
						{
							AppUtils.logDebug("handleStarterIntentIfAny: WE GOT THE INTENT " + intent + " with station " + appLaunchedStation.getName());

							PlayingManager.setStation(appLaunchedStation, true, false);
							String subtype = intent.getStringExtra("subtype");
							
							
							AppUtils.sendAnalyticsEvent(getApplicationContext(), "Intent_Launch", new String[]{"Station", "Subtype"},
									new String[]{PlayingManager.getCurrentStation().getName(),subtype==null? "N/A" : subtype});
						} else {
							AppUtils.logError("MainActivity got starter intent with play_station, but with non-existing station id " + appLaunchedStationId + ". Just launched the intent and doing nothing.");
						}
					}//else: not passed a station, just launching the app
				}
				handled=true;
			}
        }

        if(handled)
        {
            // Handled intents lose their extras, action, data and flags, so a later onResume on
            // the same intent does nothing.
            intent.replaceExtras(new Bundle());
            intent.setAction("");
            intent.setData(null);
            intent.setFlags(0);
        }
    }
	
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        /* remember last selected column */
        if (lastSelectedTab >= 0)
        {
            // The tag is saved only after one was chosen; onCreate reads it back with the same
            // key.
            savedInstanceState.putInt("mLastSelectedTabTag", lastSelectedTab);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed =true;

	    if(DataManager.isFeatureSamplingEnabled())
		{
			AppStarter.refresh();
		}

        Intent intent = getIntent();
        // A terminating launch returns before any intent handling, startup work or banner resume.
        if(intent.getBooleanExtra("STARTING_PARAM_APP_IS_BEING_TERMINATED",false)){
            return;
        }

		handleStarterIntent(intent);
        AppUtils.logDebug("MainActivity resuming...");

        boolean dataReady = DataManager.hasStations();

	    // Without station data, interaction stays locked until EVENT_INIT_DATA_UPDATED unlocks it.
	    if(!dataReady)
	    {
		    setUserInteractionEnabled(false);
	    }
	    
        if(!startupDone)
        {
		    if(dataReady) {
			    restoreLastPlayedStation();
		    }
            startupDone = true;
        }

        if(bannerAd!=null){
            AppUtils.logDebug("Resuming banner...");
            bannerAd.resume();
        }

	    int lastSelTab = this.lastSelectedTab;
        // The last tab is reselected only after data is ready; until then the init-data event
        // selects all stations if no tab is selected.
        if (dataReady && lastSelTab !=-1 && categoryTabs.getSelectedTabTag() != lastSelTab)
        {
            AppUtils.logDebug("Restoring last selected tab (even though we may not be needing it at this time) "+lastSelTab);
            categoryTabs.selectTabByTag(lastSelTab);
        }

        SessionManager.logBag.resume();

        SessionManager.onMainActivityResume(this);

        DrawerController manager = drawerManager;
        if(manager!=null){
            manager.refreshDrawerState();
        }
    }
	
	@Override
	protected void onDestroy()
	{
        AppUtils.logDebug(this + " onDestroy");
        // The background-playback tip runs before EventBus is unregistered and the banner is torn
        // down.
        showPendingNotice();
        EventBus.getDefault().unregister(this);

        if(bannerAd!=null){
            // The parent is read before destroy and then passed to detach.
            ViewGroup bannerLayout=(ViewGroup)bannerAd.getAdView().getParent();
            bannerAd.destroy();
            bannerAd.detach(this, bannerLayout);
            bannerAd=null;
        }

        super.onDestroy();
        if(drawerManager!=null){
            drawerManager.onDestroy(); drawerManager.unregisterBus();
            drawerManager=null;
        }
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
        // From here on, playback events produce toasts instead of dialogs, and no rate nag or
        // interstitial.
        resumed=false;

        if(bannerAd!=null){
            AppUtils.logDebug("Pausing banner...");
            bannerAd.pause();
        }

        SessionManager.logBag.pause();

        DrawerController manager=drawerManager;
        if(manager !=null){
            manager.onPause();
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        AppUtils.logDebug("[PokeNotification] MainActivity: onRequestPermissionsResult called for notification permission request.");
        // Only request code 1001 is handled, and only a granted first result schedules the poke.
        if (requestCode == 1001)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                AppUtils.logDebug("[PokeNotification] MainActivity: Notification permission granted by user.");
                pokeTask.run();
            } else {
                AppUtils.logDebug("[PokeNotification] MainActivity: Notification permission denied by user. Not scheduling poke notification.");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Subscribe
    public void onEvent(MessageEvent event)
    {
	    // Messages are matched by exact string. Unknown messages, and alert events that are not
	    // TitledMessageEvents, are ignored.
	    switch (event.getMessage())
        {
	        case "EVENT_SHOW_ALERT_DIALOG_IN_MAIN_ACTIVITY":
                if(event instanceof AppUtils.TitledMessageEvent)
                {
                    AppUtils.TitledMessageEvent titledEvent =(AppUtils.TitledMessageEvent)event;
                    AppUtils.logDebug("MainActivity received alert dialog event: " + titledEvent.getTitle());
	                runOnUiThread(() -> showAlertDialog(titledEvent));
                }
	            break;

		    case "EVENT_PLAYING_STATE_CHANGED":
            {
                PlayingManager.PlayerState newState= PlayingManager.getState();
                if(newState==PlayingManager.PlayerState.PLAYING)
                {
                    // Only while resumed and with no ad on screen. A rate nag that is enabled and
                    // passes AppRate.showRateDialogIfMeetsConditions takes the place of an interstitial. Otherwise ad-free users
                    // get none, and others get one only when both the time check and the playback
                    // check allow.
                    if (resumed && !PlayingManager.isAdShowing())
                    {
                        if (SessionManager.isCurrentBuildUnrated(getApplicationContext()) && AppRate.showRateDialogIfMeetsConditions(this))
                        {
                            AppUtils.logDebug("Showing rate nag..");
                        } else {
                            if(!AppUtils.isAdFree(this))
                            {
                                if(DataManager.mustShowInterstitial(createdTime) && PlayingManager.isInterstitialsAllowed())
                                {
                                    AppUtils.logDebug("Time for interstitial. Showing interstitial if available...");
                                    showInterstitial(true);
                                }
                            }
                        }
                    }
                    SessionManager.showBatterySaverWarning(this);
                } else if (newState == PlayingManager.PlayerState.LOADING) {
                    // Loading a station checks for the high bitrate warning, and stopping closes
                    // any open one.
                    checkHighBitrateWarning("very_high_bitrate_warning");
                } else if (newState == PlayingManager.PlayerState.STOPPED) {
                    dismissHighBitrateWarning();
                }

                break;
            }
	        case "EVENT_STATION_CHANGED":
            {
                // Any warning for the previous station is closed. A new check runs only if the new
                // station is already playing, because otherwise the LOADING state triggers it.
                dismissHighBitrateWarning();
                if(PlayingManager.getCurrentStation() != null)
                {
                    if(PlayingManager.isPlaying())
                    {
                        checkHighBitrateWarning("very_high_bitrate_warning");
                    }
                }

                break;
            }
	        case "EVENT_FAVORITES_EDITED":
		        // The favorites hint is updated only while the station list is visible.
		        if(!isGroupingListShown())
		        {
			        updateFavoritesEmptyState();
		        }
		        break;
	        case "EVENT_INIT_DATA_UPDATED":
            {
                // Order matters here: hide progress, set up the banner, load an interstitial,
                // restore the last station, unlock interaction, then select a default tab.
                setProgressBarVisible(false);

                setupBannerAdView();
                loadInterstitial();

                restoreLastPlayedStation();
                setUserInteractionEnabled(true);

                // -1 means no tab is selected yet.
                if (categoryTabs.getSelectedTabTag() == -1)
                {
                    categoryTabs.selectTabByTag(21995);
                }
		
	            updateStationNotification();

                HashMap<String, String> alertData = DataManager.getLaunchAlertData();
                if (alertData != null)
                {
                    AppUtils.logDebug("Launch alert exists. Showing alert...");
                    showLaunchAlert(alertData);
                }else {
                    AppUtils.logDebug("No launch alert found in init data.");
                }
                break;
            }
	        default:
		        break;
        }
    }
    
    private void updateStationNotification()
    {
	    Station s = PlayingManager.getCurrentStation();

		// Schedules for the current station when inactivity notifications are on, and cancels
		// everything scheduled otherwise. Unlike schedulePokeNotification, it never asks for
		// permission.
		boolean notificationUpdateNeeded = s!=null && DataManager.isInactivityNotificationsEnabled();
		if(notificationUpdateNeeded)
		{
			PokeNotificationScheduler.schedule(getApplicationContext(), s.getName(),s.getId(),0);
			
		}else {
			PokeNotificationScheduler.cancelAllScheduled(getApplicationContext());
		}
	}

    private void schedulePokeNotification() {
        // When this returns false nothing is scheduled here; a later grant arrives through
        // onRequestPermissionsResult.
        boolean permissionGranted = NotificationPermissions.requestNotificationPermission(this);
        if (permissionGranted)
        {
            AppUtils.logDebug("[PokeNotification] MainActivity: Notification permission already granted. Scheduling poke notification.");
            pokeTask.run();
        }
    }

    /**
     * Public method to schedule poke notification for current station.
     */
    public static void schedulePokeForActivity(Activity activity)
    {
        AppUtils.logVerbose("[PokeNotification] schedulePokeNotificationsForCurrentStation called on behalf of activity: " + activity.getClass().getSimpleName());
        // Only a MainActivity can schedule; calls for any other activity are only logged.
        if (activity instanceof MainActivity)
        {
            ((MainActivity) activity).schedulePokeNotification();
        } else {
            AppUtils.logError("[PokeNotification] schedulePokeNotificationsForCurrentStation called from non-MainActivity context!");
        }
    }

    public void setListFilter(int filter)
    {
        boolean dragAllowed;

        // With no adapter, nothing changes. Only 991 (drag off) and 992 (drag on) are accepted,
        // and anything else throws AssertionError. The filter is set before refresh so the refresh
        // uses it.
        StationListAdapter l = stationListFragment.obtainListAdapter(this);

        if (l != null)
        {
            switch (filter)
            {
                case 991:
                    dragAllowed = false;
                    break;
                case 992:
                    dragAllowed = true;
                    break;
                default:
                    throw new AssertionError("invalid filter type");
            }

            l.setFilter(filter);

            l.refresh();
            stationListFragment.setDragAllowed(dragAllowed);
        }
    }

    public void applyFilter(FilterType filterType, int entityId)
    {
        // Genre and province filters always turn drag reordering off.
        StationListAdapter adapter = stationListFragment.obtainListAdapter(this);
        adapter.setGroupingFilter(filterType, entityId);
        adapter.refresh();

        stationListFragment.setDragAllowed(false);
    }

    private void setupLayoutAndDrawer()
    {
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before DrawerController receives it. The navigation
        // view must exist, because its menu is read straight away.
        setSupportActionBar(toolbar);

        if(toolbar!=null)
        {
            toolbar.setOnClickListener(this::onToolbarClicked);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        drawerManager=new DrawerController(this, findViewById(R.id.drawer_layout),toolbar,navigationView.getMenu());

        progressBar = findViewById(R.id.task_progressbar);
        navigationView.setNavigationItemSelectedListener(MainActivity.this);

        searchContainer=findViewById(R.id.rkSearchContainer);
    }
	
	/**
	 * Does nothing while getSupportActionBar() returns null. When active, the drawer toggle runs onBackPressed.
	 */
	public void updateBackNavigation(boolean active)
	{
		if (getSupportActionBar() == null)
		{
			return;
		}

        // When active, the toggle's press runs onBackPressed; otherwise the toggle returns to
        // opening the drawer.
        drawerManager.setToggleEnabled(active, this::onBackPressed);
	}

    private void setupBannerAdView()
    {
        AppUtils.logDebug("setupBannerAdView");
        // The old banner is detached first, so calling this again from the init-data event
        // rebuilds the banner with current settings.
        detachBannerAd();

        if(DataManager.isBannerAdsEnabled())
        {
	        // Setting 1 makes the ad view use the adaptive banner height, converted from dp to
	        // pixels, before the banner is created.
	        if(DataManager.getBannerSetting()==1)
	        {
	        	//recalculate&fix height for adaptive banner
	        	View adView = findViewById(R.id.ad_view_bottom_container).findViewById(R.id.ad_view);
	        	ViewGroup.LayoutParams params = adView.getLayoutParams();
	        	int adaptiveBannerHeight = AdConfig.getAdaptiveBannerSize(this).getHeight();
	        	AppUtils.logDebug("MainActivity banner: setting adaptive banner height to "+adaptiveBannerHeight);
	        	params.height = AppUtils.dpToPixels(this,adaptiveBannerHeight);
	        	adView.setLayoutParams(params);
            }
	
	        showBannerAd(null);
        }else {
	        // With banners disabled, the container reserves no height and the ad view is hidden.
	        findViewById(R.id.ad_view_bottom_container).setMinimumHeight(0);

	        View view = findViewById(R.id.ad_view_bottom_container);
	        if (view != null)
	        {
		        view.findViewById(R.id.ad_view).setVisibility(View.GONE);
	        }
        }
    }

    private void loadInterstitial()
    {
        if (!DataManager.isInterstitialEnabled())
        {
            // With interstitials off, any held ad is dropped.
            AppUtils.logDebug("Interstitials seem to be switched off. Scrapping existing interstitial if any.");
            dismissInterstitial();
            return;
        }

        // An ad with a callback was already passed to showInterstitial, so it is replaced; an ad
        // without one is still unused and kept.
        if (interstitialAd != null && interstitialAd.getFullScreenContentCallback() == null)
        {
            AppUtils.logDebug("beginLoadingInterstitial: Interstitial is already loaded and in place. Doing nothing.");
	        return;
        }
        interstitialAd = null;

        String adUnitId = AdConfig.getInterstitialAdUnitId(this);
        AppUtils.logDebug("Loading interstitial (ad unit: " + adUnitId + ")... (BTW This is " + this + ") ");

        // The field is set when loading succeeds and cleared when it fails, so showInterstitial
        // only ever finds a loaded ad or null.
        InterstitialAd.load(this, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad)
            {
                interstitialAd = ad;
                AppUtils.logDebug("Interstitial ad loaded.");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                interstitialAd = null;
                AppUtils.logDebug("Interstitial ad failed to load. " + loadAdError.getMessage());
            }
        });
    }

    private void dismissInterstitial()
    {
        if (interstitialAd != null)
        {
            AppUtils.logDebug("Scrapping existing interstitial...");
            // The callback is cleared before the reference is dropped, so the dropped ad no longer
            // calls back into this activity.
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
    }
}
