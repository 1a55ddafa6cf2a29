/*
 * Drives NowPlayingFragment's full-screen player in MainActivity through NowPlayingDriver. It
 * covers opening the player from the mini player, the detail banner, next and previous station,
 * and play and pause. It also covers share, the off timer, keep-screen-on, volume and mute,
 * favorite, and the menu's genre filter. Each test plays a station before opening full screen,
 * then waits on PlayingManager's state or on the fragment's isFullScreen after each action that
 * changes them.
 */
package com.lorlalor.radyokulesi.fragment.nowplaying;

import static com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.github.nikartm.button.FitButton;
import com.google.android.gms.ads.AdView;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.activity.OffTimerSelectorActivity;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.PlayingManager.PlayerState;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FullScreenPlayerControllerTest {
    /**
     * Tapping the mini player's root view expands it. isFullScreen must turn true within 3 s, and
     * a further 300 ms lets the expansion settle before views are queried.
     */
    private static void open(MainActivity a) {
        fragment(a).getView().performClick();
        assertTrue(HostRunner.runUntil(() -> fragment(a).isFullScreen(), 3000));
        HostRunner.runUntil(() -> false, 300);
    }

    /**
     * Only direct children are scanned, so an AdView nested deeper is not found.
     */
    private static boolean hasBanner(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof AdView) return true;
        return false;
    }

    @Test
    public void opensPlaysStepsThroughTheListAndCloses() {
        MainActivity a = launch().get();
        ListView list = a.findViewById(android.R.id.list);
        // Stepping is checked against list order: starting from row 0, next must pick row 1, and
        // previous must return to the same Station object.
        Station first = (Station) list.getItemAtPosition(0);
        play(a, first.getId());
        open(a);
        ViewGroup banner = a.findViewById(R.id.layout_banner_container);
        // The banner assertion depends on detail-screen banners being enabled in DataManager, so
        // that is asserted first.
        assertTrue(DataManager.isDetailScreenBannersEnabled());
        assertTrue(banner.isShown() && hasBanner(banner));

        a.findViewById(R.id.nowPlayingFullScreenNextStation).performClick();
        assertSame(list.getItemAtPosition(1), PlayingManager.getCurrentStation());
        a.findViewById(R.id.nowPlayingFullScreenPreviousStation).performClick();
        assertSame(first, PlayingManager.getCurrentStation());
        // After the two station changes, playback must reach PLAYING within 15 s before play and
        // pause are tested.
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayerState.PLAYING, 15000));

        ImageButton playPause = a.findViewById(R.id.nowPlayingFullScreenPlayPause);
        playPause.performClick();
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayerState.STOPPED, 5000));
        // The icon is read back from the drawable's resource id: stopped shows ic_play_button and
        // playing shows ic_pause_button.
        assertEquals(R.drawable.ic_play_button, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayerState.PLAYING, 15000));
        assertEquals(R.drawable.ic_pause_button, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Leaving through the bottom back button must also remove the AdView from the banner
        // container.
        a.findViewById(R.id.nowPlayingFullScreenNavBackBottom).performClick();
        assertTrue(HostRunner.runUntil(() -> !fragment(a).isFullScreen(), 3000));
        HostRunner.runUntil(() -> false, 300);
        assertFalse(hasBanner(banner));
    }

    @Test
    public void controlsShareMenuSleepScreenSoundAndFavorite() {
        MainActivity a = launch().get();
        Station s = play(a, 1);
        open(a);
        a.findViewById(R.id.nowPlayingFullScreenButtonShare).performClick();
        // Share goes through a chooser, so the text intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(s.getName()));

        FitButton clock = a.findViewById(R.id.nowPlayingFullScreenButtonClock);
        clock.performClick();
        assertEquals(OffTimerSelectorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The clock button only opens the selector. Starting a 600 s timer through SessionManager
        // is what must mark the button selected.
        SessionManager.startOffTimer(a, 600);
        assertTrue(clock.isSelected());

        FitButton screen = a.findViewById(R.id.nowPlayingFullScreenButtonFlashlight);
        screen.performClick();
        assertTrue(screen.isSelected());
        // Keep-screen-on is checked both on the window flags and on the toast text.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(a.getString(R.string.full_screen_player_techo_screen_on), ShadowToast.getTextOfLatestToast());

        AudioManager audio = (AudioManager) a.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = a.findViewById(R.id.nowPlayingStationPlayerVolumeSeekBar);
        // Invokes the seek bar's listener as a user change to step 4, which must set STREAM_MUSIC
        // to 4.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 4, true);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        FitButton mute = a.findViewById(R.id.nowPlayingFullScreenButtonMute);
        // Mute drops the stream to 0, and the second tap restores the previous value of 4.
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(mute.isSelected());
        mute.performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // A volume change made outside the seek bar reaches it through a change on this settings
        // URI. After 100 ms the bar must read 7.
        a.getContentResolver().notifyChange(Uri.parse("content://settings/system/volume_music_speaker"), null);
        HostRunner.runUntil(() -> false, 100);
        assertEquals(7, volume.getProgress());

        FitButton favorite = a.findViewById(R.id.nowPlayingFullScreenButtonFavorite);
        favorite.performClick();
        assertTrue(LocalDataManager.isFavorite(a, 1) && favorite.isSelected());

        // Picking the Pop filter from the full-screen menu must show genre 1's stations and close
        // full screen, which also clears FLAG_KEEP_SCREEN_ON.
        pick(a, R.id.nowPlayingFullScreenButtonMenu, a.getString(R.string.app_station_filter_title, "Pop"));
        assertEquals(DataManager.getStationsByGenre(1).size(), ((ListView) a.findViewById(android.R.id.list)).getCount());
        assertTrue(HostRunner.runUntil(() -> !fragment(a).isFullScreen(), 3000));
        HostRunner.runUntil(() -> false, 300);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
