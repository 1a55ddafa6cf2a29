/*
 * Hosts the station list screen. onCreate inflates the layout and installs the toolbar, attaches
 * the list fragment and, when showNowPlaying is set, the now-playing fragment, then picks
 * edge-to-edge or legacy window setup depending on the Android version. The options menu creates
 * the search view and drives a search overlay whose container is brought to the front on open and
 * moved back to index 0 on close, plus a sort-order toggle that reuses one toast. Choosing a
 * search result starts playback through PlayingManager and scrolls the list to that station.
 */
package com.lorlalor.radyokulesi.activity;

import base.BaseActivity;

import app.radio.GroupingListFragment;
import app.radio.StationListFragment;
import app.stations.StationSearchAdapter;

import android.os.Build;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingFragment;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.view.search.RKMaterialSearchView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * UI bileşenleri (NowPlayingFragment, Fab vb.) üzerinde mantık yürütür
 * Fragmentlerin etkileşimde olduğu bir koordinator
 **/
public class StationListActivity extends BaseActivity {
    /**
     * The search overlay, found in onCreate. Search moves it to the front, and closing search puts
     * it back at index 0.
     */
    FrameLayout searchContainer;
    /**
     * Either the fragment restored into listfragment_container or one made by createListFragment;
     * playStation relies on it being set by initFragments.
     */
    StationListFragment listFragment;
    GroupingListFragment groupingFragment;
    NowPlayingFragment nowPlayingFragment;
    RKMaterialSearchView searchView;
    /**
     * Both are fixed in the constructor; only showNowPlaying is read by initFragments and the
     * search listeners.
     */
    protected final boolean isFullscreen;
    protected final boolean hasNowPlaying;
    /**
     * Read in initFragments during onCreate, so a change only affects which fragments are attached
     * if it is made before onCreate runs.
     */
    protected boolean showNowPlaying;
    protected FloatingActionButton fab;
    protected SmoothProgressBar progressBar;
    /**
     * A single toast reused by the sort toggle, so repeated taps change its text instead of
     * queueing new toasts.
     */
    private Toast toast;

    public StationListActivity() {
        isFullscreen = false;
        hasNowPlaying = true;
        showNowPlaying = true;
    }

    /**
     * Used when there is no now-playing bar; a missing view or non-RelativeLayout params throws,
     * and the error is only logged.
     */
    private void hideListBottomMargin() {
        try
        {
            final LinearLayout listFragmentContainer = findViewById(R.id.listfragment_container);
            final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) listFragmentContainer.getLayoutParams();
            p.bottomMargin = 0;
            listFragmentContainer.setLayoutParams(p);
        }
        catch (Exception e)
        {
            AppUtils.logError("couldn't find  listfragmentcontainer view? " + e.getMessage());

        }
    }

    private void initFragments(int fragmentViewId) {
        AppUtils.logDebug("Initializing MainActivity fragments...");

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the previous fragment into
        // this container, so this lookup returns it instead of null.
        final Fragment fragment = fragmentManager.findFragmentById(fragmentViewId);

        // istasyon listesi
        if (fragment instanceof StationListFragment)
            listFragment = (StationListFragment) fragment;
        else
            listFragment = createListFragment();

        if (fragment instanceof GroupingListFragment)
            groupingFragment = (GroupingListFragment) fragment;
        else
            groupingFragment = new GroupingListFragment();

        // Adding only when the container is empty keeps a restored fragment from getting a
        // duplicate stacked on top of it.
        if (fragment == null)
            fragmentManager.beginTransaction().add(R.id.listfragment_container, listFragment).commit();

        // NowPlaying - oynatıcı
        if (showNowPlaying == true) {
            // Checked by container id, so a restored NowPlayingFragment is not added twice; the
            // field is only assigned when a new one is created here.
            if (fragmentManager.findFragmentById(R.id.nowplaying_container) == null) {
                AppUtils.logDebug("Creating NowPlaying...");
                this.nowPlayingFragment = new NowPlayingFragment();
                fragmentManager.beginTransaction().add(R.id.nowplaying_container, nowPlayingFragment).commit();
            }
        }
        else {
            // The null check covers layouts without this container; bottom_shadow is then expected
            // to exist alongside it.
            if (findViewById(R.id.nowplaying_container) != null) {
                findViewById(R.id.nowplaying_container).setVisibility(View.GONE);
                findViewById(R.id.bottom_shadow).setVisibility(View.GONE);
            }

            hideListBottomMargin();
        }
    }

    /**
     * Runs on every inset dispatch to the drawer layout: it sets the system bar look, then pads
     * the toolbar, list and search view, moves the fab, and passes the left and right insets to
     * the base class. The insets are returned unconsumed, so child listeners still receive them.
     */
    private WindowInsetsCompat applyEdgeInsets(
            View drawerLayout,
            View toolbar,
            View listFragmentContainer,
            View searchContainer,
            View searchView,
            int fabBaseMargin,
            View rootView,
            WindowInsetsCompat insets) {
        AppUtils.logVerbose("StationListActivity applying edge-to-edge insets: " + insets);

        final Window window = getWindow();
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.dark_background));

        final WindowInsetsControllerCompat windowInsetsController =
                ViewCompat.getWindowInsetsController(drawerLayout);
        if (windowInsetsController != null) {
            windowInsetsController.setAppearanceLightStatusBars(true);
        }

        // Navigation bar contrast enforcement exists only on API 29 and up, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        final Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        // The larger of the navigation bar and keyboard insets: with a 48 px bar and an 800 px
        // keyboard this is 800; with the keyboard hidden the IME inset is 0, so it is 48.
        final int bottomInset = Math.max(systemBars.bottom, imeInsets.bottom);

        // Apply top inset to Toolbar
        if (toolbar != null) {
            // The top padding is replaced, not added to, so repeated dispatches do not stack the
            // status bar height.
            toolbar.setPadding(
                toolbar.getPaddingLeft(),
                systemBars.top,
                toolbar.getPaddingRight(),
                toolbar.getPaddingBottom()
            );
        }

        if (listFragmentContainer != null) {
            // Math.max keeps any larger existing padding: existing 0 with a 48 px bar gives 48.
            // This container also has its own bottom-inset listener, set in setupEdgeToEdge.
            listFragmentContainer.setPadding(
                listFragmentContainer.getPaddingLeft(),
                listFragmentContainer.getPaddingTop(),
                listFragmentContainer.getPaddingRight(),
                Math.max(listFragmentContainer.getPaddingBottom(), systemBars.bottom)
            );

            // With clipToPadding off, the list content can scroll under the padded area instead of
            // being cut at it.
            if (listFragmentContainer instanceof ViewGroup)
                ((ViewGroup) listFragmentContainer).setClipToPadding(false);
        }

        if (searchContainer instanceof ViewGroup) {
            ((ViewGroup) searchContainer).setClipToPadding(false);
        }

        // Apply top and bottom insets to search view padding
        if (searchView != null) {
            // Only update padding if it actually changed
            final int left = searchView.getPaddingLeft();
            final int right = searchView.getPaddingRight();
            final int totalTop = systemBars.top;
            final int totalBottom = bottomInset;
            // setPadding requests a new layout, so it is skipped when both values already match.
            if (searchView.getPaddingTop() != totalTop || searchView.getPaddingBottom() != totalBottom)
                searchView.setPadding(
                        left,
                        totalTop,
                        right,
                        totalBottom
                );
        }

        // Apply bottom margin to fab
        if (fab != null)
        {
            final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            // Always computed from the base margin, never the current one, so repeated dispatches
            // do not grow it: a 16 px base with a 48 px bar gives 64, and with an 800 px keyboard
            // it gives 816.
            mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, fabBaseMargin + bottomInset);
            fab.setLayoutParams(mlp);
        }

        // Left and right system bar insets are handled by BaseActivity on the root view.
        super.applyHorizontalInsets(rootView, systemBars.left, systemBars.right);

        return insets;
    }

    /**
     * Applies bottom padding for fragment bottom spacing.
     *
     * @param view The view to apply insets to
     * @param insets The window insets from the system
     * @return The same insets
     */
    private static WindowInsetsCompat applyBottomInsets(View view, WindowInsetsCompat insets) {
        final Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

        // Apply the larger bottom inset as bottom padding
        final int bottom = Math.max(imeInsets.bottom, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);

        if (view instanceof ViewGroup)
            ((ViewGroup) view).setClipToPadding(false);

        return insets;
    }

    /**
     * Handles search result item clicks.
     *
     * @param parent The AdapterView where the click happened
     * @param view The view within the AdapterView that was clicked
     * @param position The position of the view in the adapter
     * @param id The row id of the item that was clicked
     */
    private void onSearchItemClick(AdapterView parent, View view, int position, long id) {
        // The cast relies on the StationSearchAdapter set in onSearchPressed holding Station
        // items.
        final Station selected = (Station) parent.getItemAtPosition(position);
        playStation(selected);

        // Close the search view
        searchView.closeSearch();
    }

    /**
     * Called from onCreateOptionsMenu, so searchView is null until the menu exists; onBackPressed
     * checks for that.
     */
    private void setupSearchView() {
        searchView =  findViewById(R.id.search_view);
        searchView.setVisibility(View.VISIBLE);

        // set query submission listener
        searchView.setOnQueryTextListener(new RKMaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // get first matching station
                final Station selectedStation = (Station)searchView.getFirstSuggestionIfExists();

                // A match plays the first suggestion and returns false; with no match a toast is
                // shown and true is returned.
                if (selectedStation != null) {
                    playStation(selectedStation);
                    return false;
                }

                AppUtils.logDebug("No station containing keyword '" + query +"' could be found.");

                Toast.makeText(
                        getApplicationContext(),
                        "Sonu\u00e7 bulunamad\u0131. Araman\u0131z\u0131 g\u00f6zden ge\u00e7irip tekrar deneyin.",
                        Toast.LENGTH_SHORT).show();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // auto suggestion may be implemented
                return false;
            }
        });

        // set search view closed/opened listener
        searchView.setOnSearchViewListener(new RKMaterialSearchView.SearchViewListener() {

            @Override
            public void onSearchViewShown() {
                // The now-playing bar is hidden while search is open and shown again in
                // onSearchViewClosed.
                if (showNowPlaying) {
                    try
                    {
                        findViewById(R.id.nowplaying_container).setVisibility(View.GONE);
                    }
                    catch (NullPointerException e)
                    {
                        AppUtils.logError("couldn't find nowplaying fragment view?");
                    }
                }
            }

            @Override
            public void onSearchViewClosed() {
                AppUtils.logDebug("Search view closed.");

                // Clearing the listener and adapter undoes onSearchPressed, which sets fresh ones
                // on every open.
                searchView.setOnItemClickListener(null);

                // clear search view adapter
                searchView.setAdapter(null);
                searchView.setTintViewVisible(false);

                // move the frame back to its old place
                ViewGroup parent = (ViewGroup) searchContainer.getParent();
                parent.removeView(searchContainer);
                // Re-adding at index 0 puts the container first in its parent's child order,
                // reversing bringChildToFront from onSearchPressed; it is then hidden.
                parent.addView(searchContainer, 0);
                searchContainer.setVisibility(View.GONE);

                if (showNowPlaying) {
                    try
                    {
                        findViewById(R.id.nowplaying_container).setVisibility(View.VISIBLE);
                    }
                    catch (NullPointerException e)
                    {
                        AppUtils.logError("couldn't find nowplaying fragment view?");
                    }
                }
            }
        });

        searchView.setHint(getString(R.string.action_search_hint));
    }

    /**
     * Only used on Android 10 and later; older versions go through setupLegacyWindow.
     */
    private void setupEdgeToEdge() {
        // The views are looked up once here and captured by the listeners below.
        final View drawerLayout = findViewById(R.id.nav_drawer);
        super.setupEdgeToEdgeWindow(getWindow(), drawerLayout);

        final View toolbar = findViewById(R.id.action_bar);
        final View listFragmentContainer = findViewById(R.id.listfragment_container);
        final View searchContainer = findViewById(R.id.rkSearchContainer);
        final View searchView = findViewById(R.id.search_view);

        // The base fab margin is read once, outside the listener, so applyEdgeInsets always adds
        // the inset to the same starting value.
        final int fabBaseMargin = getResources().getDimensionPixelSize(R.dimen.app_bar_margin);

        ViewCompat.setOnApplyWindowInsetsListener(
            drawerLayout,
            (v, insets) -> applyEdgeInsets(drawerLayout, toolbar, listFragmentContainer, searchContainer, searchView, fabBaseMargin, v, insets)
        );

        // Apply insets to fragment bottom padding (for scrollable content)
        if (listFragmentContainer != null)
            ViewCompat.setOnApplyWindowInsetsListener(
                listFragmentContainer,
                (view, insets) -> applyBottomInsets(view, insets)
            );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up below all come from this layout.
        setContentView(R.layout.app_bar_main);

        final Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        final FloatingActionButton fabL =  findViewById(R.id.fab);
        fabL.setOnClickListener(this::onFabClick);
        fab = fabL;

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Fragments are attached before the progress bar and search container are looked up; both
        // rely on the layout set above.
        initFragments(R.id.listfragment_container);

        findViewById(R.id.snackbar_msg).setVisibility(View.GONE);
        progressBar = findViewById(R.id.smooth_progress_bar);
        progressBar.setVisibility(View.GONE);

        // Must be assigned before the search is opened or closed, since onSearchPressed and
        // onSearchViewClosed use it directly.
        searchContainer = findViewById(R.id.rkSearchContainer);

        // Android 10 and later use the edge-to-edge setup.
        if (AppUtils.AndroidQCheck.isAndroid10OrLater()) {
            setupEdgeToEdge();
        } else {
            setupLegacyWindow();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The search view is only set up once the menu is inflated, which ties searchView's
        // lifetime to the options menu.
        setupSearchView();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            onSearchPressed();
            return true;
        }
        else if (id == R.id.action_sorting_mode) {
            // Toggled first and read back afterwards, so the icon and toast show the new order.
            SessionManager.toggleSortOrder();

            final boolean isSortedByPopularity = SessionManager.getSortOrder() ==  SessionManager.StationSortOrder.Popularity;

            item.setIcon(isSortedByPopularity ? R.drawable.ic_sort_by_popularity : R.drawable.ic_sort_by_name);
            final String stationCountOrderText = getString(isSortedByPopularity ? R.string.sort_by_popularity_toast : R.string.sort_by_name_toast);

            // workaround to prevent showing multiple toasts
            if (toast != null)
            {
                // Reusing the existing toast updates its text in place when the user taps
                // repeatedly.
                toast.setText(stationCountOrderText);
            }
            else
            {
                toast = Toast.makeText(getApplicationContext(), stationCountOrderText, Toast.LENGTH_SHORT);
                AppUtils.positionToastAboveBottom(toast);
            }
            toast.show();

            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onBackPressed() {
        // if search view is visible, close it
        if (searchView != null && searchView.isSearchOpen()) {
            // Back closes an open search first, and only otherwise goes to the default behaviour.
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }


    private void onSearchPressed() {
        AppUtils.logDebug("Search button pressed");

        // move the frame to top so it is shown above other content
        searchContainer.setVisibility(View.VISIBLE);
        // Bringing the container to the front draws the search overlay above its siblings.
        searchContainer.getParent().bringChildToFront(searchContainer);
        searchView.setAdapter(new StationSearchAdapter(this));
        searchView.setOnItemClickListener((parent, view, position, id) -> onSearchItemClick(parent, view, position, id));

        // show tintview and open the search view
        searchView.setTintViewVisible(true);
        // The adapter, click listener and tint are set before showSearch, so they are in place
        // when the search view appears.
        searchView.showSearch();
    }

    /**
     * Default fab action: a placeholder snackbar; subclasses can override it.
     */
    protected void onFabClick(View view) {
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    /**
     * Factory used by initFragments when no list fragment is restored; a subclass can override it
     * to supply a different list.
     */
    protected StationListFragment createListFragment() {
        return new StationListFragment();
    }

    /**
     * Searchview linki veya parametre verilen station'a göre istasyon oynatıcı başlatır
     * @param station istasyon
     */
    public void playStation(Station station) {
        AppUtils.logDebug("Clicked search result: " + station.getName());
        // Selects the station, then starts playback; the list is scrolled to it afterwards.
        PlayingManager.playStation(station);
        PlayingManager.beginPlayingCurrentStation(true);

        listFragment.scrollToStation(station);
    }

    /**
     * Lets other fragments add a view above the list fragment
     */
    public void addViewAboveListFragment(View view) {
        ((ViewGroup)findViewById(R.id.fragment_container)).addView(view);
    }
}
