/*
 * Shows four fixed category tabs, each with an inflated custom view whose title TextView carries a
 * left icon and an optional right-hand drawable. Tabs are found by integer tags 21995 to 21998
 * rather than by position, and findTabByTag underlies selecting, retitling and re-iconing them. On
 * API 23 and up icon colour comes from a tint list set when a tab is created. Below that,
 * drawables are mutated and colour-filtered by hand through updateTabTextColor, which setTabIcon
 * calls again after swapping icons.
 */
package com.lorlalor.radyokulesi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CategoryTabLayout extends TabLayout {
    /**
     * When true, onInterceptTouchEvent claims every touch, so the tabs never receive it; false
     * leaves interception to TabLayout.
     */
    public boolean interceptAllTouches = false;

    public CategoryTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tabs are built here, and setupTabs clears existing ones first, so any tabs declared
        // in XML are replaced.
        setupTabs();
    }

    /**
     * Only acts below API 23; SRC_IN replaces each drawable's colour with the given one while
     * keeping its alpha, which relies on the drawables having been mutated so the filter stays on
     * this tab.
     */
    private void tintTabText(TextView textView, int color) {
        if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
            // Below API 23 the compound drawables are tinted with a color filter
            for (Drawable drawable : textView.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    // Tabs are tagged with the fixed ids 21995..21998
    private int getTabIconRes(int tabId) {
        // An unknown tag maps to 0, which the compound-drawable setters treat as no icon.
        return switch (tabId) {
            case 21995 -> R.drawable.ic_library_music_black_24dp;
            case 21996 -> R.drawable.ic_favorite_24dp;
            case 21997 -> R.drawable.ic_category_black_24dp;
            case 21998 -> R.drawable.ic_location_city_black_24dp;
            default -> 0;
        };
    }

    /**
     * Picks the right-hand drawable in setTabIconMode: None removes it, Arrow and Cancel_X pick
     * the arrow and clear icons.
     */
    public enum TabIconMode {
        None,
        Arrow,
        Cancel_X
    }

    private void setupTabs() {
        AppUtils.logVerbose("Setting up categoryTabLayout...");

        removeAllTabs();

        // All and Favorites start with no right drawable (0), while Genres and Cities start with
        // the arrow.
        final Tab tabAll = createTab(R.string.tab_all, null, getTabIconRes(21995), 0, 21995);
        final Tab tabFavs = createTab(R.string.tab_favorites, null, getTabIconRes(21996), 0, 21996);
        final Tab tabGenres = createTab(R.string.tab_genres, null, getTabIconRes(21997), R.drawable.ic_tab_arrow, 21997);
        final Tab tabCities = createTab(R.string.tab_cities, null, getTabIconRes(21998), R.drawable.ic_tab_arrow, 21998);

        // Passing false means adding a tab does not select it.
        addTab(tabAll, false);
        addTab(tabFavs, false);
        addTab(tabGenres, false);
        addTab(tabCities, false);

        // Every tab starts with the unselected colour.
        for (int i = 0; i < getTabCount(); ++i) {
            final Tab tab = getTabAt(i);
            updateTabTextColor(tab, false);
        }
    }

    private void scrollToEdge() {
        // The end of the strip is on the left in right-to-left layouts and on the right otherwise.
        fullScroll(AppUtils.isRtl(getContext()) ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
    }

    /**
     * A non-zero labelRes wins over label; the tag is what findTabByTag matches later.
     */
    private Tab createTab(int labelRes, @Nullable @SuppressLint("SupportAnnotationUsage") CharSequence label, int leftIconId, int rightDrawableRes, int tabId) {
        final Tab tab = newTab().setTag(tabId);
        @SuppressLint("InflateParams") LinearLayout tabView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.category_tab, null);
        final TextView tabText = tabView.findViewById(R.id.a_tab_title);
        if (labelRes != 0) {
            tabText.setText(labelRes);
        } else {
            tabText.setText(label);
        }
        // A missing icon resource throws here; it is logged and sent to Crashlytics as non-fatal,
        // and the tab still gets its custom view.
        try {
            tabText.setCompoundDrawablesRelativeWithIntrinsicBounds(leftIconId, 0, rightDrawableRes, 0);
            tabText.setCompoundDrawablePadding(AppUtils.dpToPixels(getContext(), 7));
        } catch (Resources.NotFoundException e) {
            AppUtils.logError("Exception while setting tab icons. (" + e.getMessage() + ") This used to be a crash! Now will get reported as a non-fatal exception. (I have no idea how this tab looks after this)");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        tab.setCustomView(tabView);

        // Context.getColorStateList(int) needs API 23, hence this branch.
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
            TextViewCompat.setCompoundDrawableTintList(tabText, getContext().getColorStateList(R.color.tab_icon_tint));
        } else {
            // Below API 23 the drawables are tinted manually, so each one is mutated first
            for (Drawable drawable : tabText.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.mutate();
                }
            }
        }
        return tab;
    }

    /**
     * The left icon is re-derived from tabId, so only the right drawable changes. The new
     * drawables are fresh, so below API 23 they are mutated and re-tinted for the tab's current
     * selection state.
     */
    private void setTabIcon(int tabId, int rightDrawableRes) {
        final Tab tab = findTabByTag(tabId);
        if (tab != null) {
            try {
                TextView tabTitleView = tab.getCustomView().findViewById(R.id.a_tab_title);
                int iconRes = getTabIconRes(tabId);
                tabTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, rightDrawableRes, 0);
                if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
                    for (Drawable drawable : tabTitleView.getCompoundDrawables()) {
                        if (drawable != null) {
                            drawable.mutate();
                        }
                    }
                    updateTabTextColor(tab, tab.isSelected());
                }
            } catch (NullPointerException e) {
                AppUtils.logError("Error while getting tab textview!");
            }
        }
    }

    private void setTabIconMode(int tabId, TabIconMode iconMode) {
        setTabIcon(tabId, switch (iconMode) {
            case None -> 0;
            case Arrow -> R.drawable.ic_tab_arrow;
            case Cancel_X -> R.drawable.ic_tab_clear;
        });
    }

    @Nullable
    public Tab findTabByTag(int tabId) {
        // Linear search that returns the first tab whose tag is an Integer equal to tabId; other
        // tags are skipped.
        for (int i = 0, tabCount = getTabCount(); i < tabCount; i++) {
            final Tab tab = getTabAt(i);
            if (tab != null && tab.getTag() instanceof Integer && ((int) tab.getTag()) == tabId) {
                return tab;
            }
        }
        return null;
    }

    /**
     * A missing tag is only logged; nothing is selected.
     */
    public void selectTabByTag(int tabId) {
        final Tab wantedTab = findTabByTag(tabId);
        if (wantedTab != null) {
            AppUtils.logVerbose("Selecting tab: " + wantedTab.getText());
            wantedTab.select();
        } else {
            AppUtils.logError("Wanted to select a tab but couldn't found one with tag " + tabId);
        }
    }

    /**
     * Reads the selected colour, or the colour for neither selected nor focused, from
     * getTabTextColors, falling back to its default colour; any exception, such as a tab without a
     * custom view, is logged and swallowed.
     */
    public void updateTabTextColor(Tab tab, boolean selected) {
        // Only needed below API 23; newer versions use the tint list set in createTab
        if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
            try {
                TextView textView = tab.getCustomView().findViewById(R.id.a_tab_title);
                int[] state_selected = {android.R.attr.state_selected};
                int[] state_default = {-android.R.attr.state_selected, -android.R.attr.state_focused};
                tintTabText(textView, selected
                        ? getTabTextColors().getColorForState(state_selected, getTabTextColors().getDefaultColor())
                        : getTabTextColors().getColorForState(state_default, getTabTextColors().getDefaultColor()));
            } catch (Exception e) {
                AppUtils.logError("Error while getting tab textview!");
            }
        }
    }

    /**
     * Returns -1 when no tab is selected or the selected tab has no Integer tag; the fixed tags
     * are positive, so -1 cannot be mistaken for one.
     */
    public int getSelectedTabTag() {
        for (int i = 0, tabCount = getTabCount(); i < tabCount; ++i) {
            final Tab tab = getTabAt(i);
            if (tab != null && tab.isSelected() && tab.getTag() instanceof Integer) return (int) tab.getTag();
        }
        return -1;
    }

    public void setTabTitle(int tabId, int labelRes, TabIconMode iconMode) {
        // Resolves the string and delegates to the CharSequence overload.
        setTabTitle(tabId, getContext().getString(labelRes), iconMode);
    }

    public void setTabTitle(int tabId, CharSequence label, TabIconMode iconMode) {
        final Tab tab = findTabByTag(tabId);
        if (tab != null) {
            AppUtils.logInfo("Tab title updated " + tab + " to " + label);
            try {
                TextView tabTitleView = tab.getCustomView().findViewById(R.id.a_tab_title);
                tabTitleView.setText(label);
                setTabIconMode(tabId, iconMode);

                // Only for the last tab, e.g. Cities at position 3 of 4. post waits until the new
                // text has been laid out, so the scroll reaches the new width.
                if (tab.getPosition() == getTabCount() - 1) {
                    // The last tab was updated: scroll to the end once layout is done
                    post(this::scrollToEdge);
                }
            } catch (NullPointerException e) {
                AppUtils.logError("Error while getting tab textview!");
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(@SuppressLint("SupportAnnotationUsage") MotionEvent ev) {
        // The || short-circuits, so TabLayout's own logic is skipped while the flag is set.
        return interceptAllTouches || super.onInterceptTouchEvent(ev);
    }
}
