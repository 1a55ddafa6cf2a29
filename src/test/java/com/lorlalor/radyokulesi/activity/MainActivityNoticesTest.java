/*
 * Checks notices the main screen shows without being asked: a server-sent launch alert, a one-time
 * note when the screen closes while playback goes on, and the ad consent, banner and interstitial.
 * serverSends takes the init answer the host server is serving, adds one setting, gives it a new
 * sequence and applies it through DataManager the way a fetch would, then idles the looper so the
 * screen reacts. launch stores the controller that tearDown passes to HostRunner.closeMain.
 */
package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlalor.radyokulesi.API.InitResponse;
import com.lorlalor.radyokulesi.API.UncalculatedInitResponse;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.android.ump.UserMessagingPlatform;

/** What the main screen shows by itself (issue 15 item 6), but the rate prompt. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityNoticesTest {
    /**
     * Set by each launch; the notice test launches three times, so it holds the last controller.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        HostRunner.closeMain(controller);
    }

    private MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        controller = HostRunner.launchMain();
        return controller.get();
    }

    private static void playFirstStation(MainActivity main) {
        ListView list = main.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 20000));
    }

    /** The server's next init data: what it served, with one setting added, applied as a fetch applies it. */
    private static void serverSends(String setting, Object value) throws IOException {
        // Reads the raw init answer from the host server's init endpoint and parses it with Gson.
        UncalculatedInitResponse served = new Gson().fromJson(new String(new URL(HostRunner.server().baseUrl() + "get.php?act=init")
                .openStream().readAllBytes(), StandardCharsets.UTF_8), UncalculatedInitResponse.class);
        // The calculated response string is JSON; the setting is added to it as a tree, so a value
        // of any type, map or number, goes in.
        JsonObject data = JsonParser.parseString(served.getCalculatedResponseString()).getAsJsonObject();
        data.add(setting, new Gson().toJsonTree(value));
        InitResponse next = new Gson().fromJson(data, InitResponse.class);
        assertTrue(next.isValid());
        // The new sequence is the served one with "-next" added, so it differs from the one the
        // app already holds.
        next.init(served.getSequence() + "-next");
        DataManager.applyInitResponse(next);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void launchAlertFromTheServer() throws IOException {
        MainActivity main = launch();
        // As the checks below show, t becomes the title, m the message, au the link the positive
        // button opens, and hcb "1" keeps a negative button.
        serverSends("art", Map.of("t", "Duyuru", "m", "Yeni sürüm çıktı.", "bt", "Güncelle", "hcb", "1", "au", "https://radyokulesi.net/yeni"));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Duyuru", text(alert, androidx.appcompat.R.id.alertTitle));
        assertEquals("Yeni sürüm çıktı.", text(alert, android.R.id.message));
        // The alert cannot be dismissed with back or a touch outside.
        assertFalse(shadowOf(alert).isCancelable());
        // The negative button uses the platform's "No" text, not a server-sent label.
        assertEquals(main.getString(android.R.string.no), alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://radyokulesi.net/yeni", link.getDataString());

        // hcb "0": no "No" button; no au: the button only closes.
        serverSends("art", Map.of("t", "Bilgi", "m", "Bakım var.", "bt", "Tamam", "hcb", "0"));
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bilgi", text(alert, androidx.appcompat.R.id.alertTitle));
        // The negative button exists but is not shown.
        assertFalse(alert.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no link the positive button starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void keepsPlayingNoticeOnceWhenTheScreenClosesWhilePlaying() {
        Context context = RuntimeEnvironment.getApplication();
        String notice = "♫ " + context.getString(R.string.welcomeToastNotice);
        // commit writes synchronously, so the setting is in place before the screen starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setting_suppress_notices", true).commit();
        // The station started here keeps playing after the screen is destroyed, which the two
        // later launches rely on.
        playFirstStation(launch());
        controller.pause().stop().destroy();
        assertEquals("suppressed by the setting", 0, ShadowToast.shownToastCount());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setting_suppress_notices", false).commit();
        // This launch starts nothing new; closing it while the earlier playback continues shows
        // the notice.
        launch();
        controller.pause().stop().destroy();
        assertEquals(notice, ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // A third close while playing adds no toast, so the count stays at one.
        launch();
        controller.pause().stop().destroy();
        assertEquals("once only", 1, ShadowToast.shownToastCount());
    }

    @Test
    public void adConsentAtStartThenBannerAndInterstitialWithNoFillAndPlaybackGoesOn() throws IOException {
        MainActivity main = launch();
        // Consent is already gathered when launch returns, so ads may be requested.
        assertTrue("consent gathered at start", UserMessagingPlatform.getConsentInformation(main).canRequestAds());
        ViewGroup bottom = main.findViewById(R.id.ad_view_bottom_container);
        AdView banner = null;
        // Searches the bottom container for an AdView child; the last one found is kept.
        for (int i = 0; i < bottom.getChildCount(); i++)
            if (bottom.getChildAt(i) instanceof AdView) banner = (AdView) bottom.getChildAt(i);
        assertTrue("bottom banner in place", banner != null && bottom.getMinimumHeight() > 0);

        serverSends("interstitial_m_period", 0); // an interstitial is due at the next play
        // With a zero period, an interstitial counts as due for a time one second ago.
        assertTrue(DataManager.mustShowInterstitial(System.currentTimeMillis() - 1000));
        playFirstStation(main);
        // The condition is never true, so this only waits two seconds; with no ad to fill,
        // playback must go on and no ad be showing.
        HostRunner.runUntil(() -> false, 2000);
        assertEquals(PlayingManager.PlayerState.PLAYING, PlayingManager.getState());
        assertFalse(PlayingManager.isAdShowing());
    }
}
