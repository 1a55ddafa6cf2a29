package com.lorlalor.radyokulesi.fragment.nowplaying;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.model.Station;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Drives the launcher screen's list, now-playing sheet and station menu as a user would. */
public final class NowPlayingDriver {
    private NowPlayingDriver() {
    }

    /** Starts MainActivity from the launcher intent and waits for the server's stations. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = HostRunner.launchMain();
        HostRunner.runUntil(() -> false, 300);
        return c;
    }

    public static NowPlayingFragment fragment(MainActivity a) {
        return (NowPlayingFragment) a.getSupportFragmentManager().findFragmentById(R.id.nowPlayingFragment);
    }

    /** Taps the station's row in the list and waits until it plays. */
    public static Station play(MainActivity a, int stationId) {
        ListView list = a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Station s = (Station) list.getItemAtPosition(i);
            if (s.getId() == stationId) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                assertTrue(HostRunner.runUntil(() -> PlayingManager.getCurrentStation() == s
                        && PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));
                HostRunner.runUntil(() -> false, 300);
                return s;
            }
        }
        throw new AssertionError("no row for station " + stationId);
    }

    /** Taps the menu button and returns the station menu's items, or null when no menu opened. */
    public static ListView openMenu(MainActivity a, int menuButtonId) {
        a.findViewById(menuButtonId).performClick();
        HostRunner.runUntil(() -> false, 100);
        List<View> windows = ReflectionHelpers.callInstanceMethod(WindowManagerGlobal.getInstance(), "getWindowViews");
        for (View w : windows) {
            if (w.getClass().getName().endsWith("PopupDecorView") && w.isAttachedToWindow()) {
                return first(w, ListView.class);
            }
        }
        return null;
    }

    /** Closes the menu opened by openMenu, as the back key does. */
    public static void closeMenu(ListView items) {
        items.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        items.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        HostRunner.runUntil(() -> false, 100);
    }

    /** Opens the station menu and picks the item with this title. */
    public static void pick(MainActivity a, int menuButtonId, String title) {
        ListView items = openMenu(a, menuButtonId);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                HostRunner.runUntil(() -> false, 300);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The first view of this type in v's tree, v included. */
    public static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The names of the stations a list shows, in its order. */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((Station) list.getItemAtPosition(i)).getName());
        return names;
    }
}
