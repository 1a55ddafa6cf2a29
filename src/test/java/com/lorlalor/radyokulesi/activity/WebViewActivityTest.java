/*
 * Exercises WebViewActivity under Robolectric against HostRunner's local server. It covers
 * reaching the activity from a station's external-links dialog, its title, its one-time
 * disclaimer, its banner and its loaded URL. It also covers how its WebViewClient answers
 * intercepted media, WhatsApp and Facebook requests, and how resuming keeps the current page.
 * Intents come from AppUtils.createWebViewIntent, and each activity goes through setup() before
 * its views are read. Requests are handed straight to the client's shouldInterceptRequest instead
 * of going through a real page load.
 */
package com.lorlalor.radyokulesi.activity;

import static com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdView;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.model.Station;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test here runs on HostRunner with a fixed 360x640dp xhdpi screen.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebViewActivityTest {
    /**
     * Sends a GET for url to the WebViewClient that the Robolectric shadow of R.id.web_view holds.
     * A null result means the WebView loads the request itself; a non-null result means the client
     * answered or acted on it.
     */
    private static WebResourceResponse request(WebViewActivity w, String url) {
        WebView view = w.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Only getUrl varies: the request is never main-frame, a redirect or a gesture, and it
        // carries no headers.
        return client.shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /**
     * Builds the intent with the title Site, the given block-media flag and the other two flags
     * false, then returns the activity after setup().
     */
    private static WebViewActivity open(String url, boolean blockMedia) {
        Intent i = AppUtils.createWebViewIntent(RuntimeEnvironment.getApplication(), url, "Site", false, blockMedia, false);
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
    }

    /**
     * Follows a station's Web link from the mini player's menu into WebViewActivity and checks
     * that first visit end to end.
     */
    @Test
    public void externalLinkOpensInTheWebView() throws IOException {
        MainActivity a = launch().get();
        Station s = play(a, 1); // Facebook and Web links
        pick(a, R.id.button_station_menu, a.getString(R.string.app_station_options_external_links));
        // The links dialog is the DialogFragment under the tag random_seek_fragment. Its container
        // holds one row per link, and row 1 is the Web link, as the (Web) title below shows.
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment");
        ViewGroup links = dialog.getView().findViewById(R.id.dialog_external_links_container);
        assertEquals(2, links.getChildCount());
        links.getChildAt(1).findViewById(R.id.button_external_link).performClick();
        // With a condition that is never true, this lets 300 ms of queued work run, so the dialog
        // dismissal and the activity start finish before the checks.
        HostRunner.runUntil(() -> false, 300);
        assertFalse(dialog.isAdded());
        // The started intent is checked before any activity is built: its title is the station
        // name plus (Web), and media blocking is on for this link.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(s.getName() + " (Web)", web.getStringExtra("title"));
        assertTrue(web.getBooleanExtra("block_media_requests", false));

        // The dialog count taken here lets the disclaimer be checked as exactly one more shown
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(s.getName() + " (Web)", w.getSupportActionBar().getTitle().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(w.getString(R.string.content_disclaimer), ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        ViewGroup banner = w.findViewById(R.id.banner_ad_parent_view);
        // The banner parent must be visible, and its last child must be an AdView.
        assertTrue(banner.isShown() && banner.getChildAt(banner.getChildCount() - 1) instanceof AdView);
        WebView view = w.findViewById(R.id.web_view);
        assertEquals(web.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        // The page loaded is the intent's url, which points at the local server's metaurl.php with
        // a k parameter.
        assertTrue(web.getStringExtra("url").startsWith(HostRunner.server().baseUrl() + "metaurl.php?k="));

        // With blocking on, a stream URL gets a response whose body is the text Loading..., while
        // a non-media path returns null and loads normally.
        WebResourceResponse choked = request(w, "http://127.0.0.1:1/live/stream.mp3");
        assertEquals("Loading...", new String(choked.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertNull(request(w, "http://127.0.0.1:1/news/posts"));

        // A second WebViewActivity built within the same test leaves the shown-dialog count
        // unchanged.
        open("127.0.0.1:1/page", false); // the disclaimer only the first time
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Recreating MainActivity while the links dialog is up must bring the dialog back with its
     * title still formatted with the station's name.
     */
    @Test
    public void linksDialogComesBackWhenTheScreenIsRebuilt() {
        ActivityController<MainActivity> c = launch();
        Station s = play(c.get(), 1);
        pick(c.get(), R.id.button_station_menu, c.get().getString(R.string.app_station_options_external_links));
        HostRunner.runUntil(() -> false, 300);
        // recreate() rebuilds the activity, and the wait after it lets the restored dialog create
        // its view before it is read.
        MainActivity a = c.recreate().get();
        HostRunner.runUntil(() -> false, 300);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment");
        TextView title = dialog.getView().findViewById(R.id.dialog_external_links_title);
        assertEquals(a.getString(R.string.dialog_favorites_delete_external_links_title_format, s.getName()), title.getText().toString());
    }

    /**
     * A page reached after the first load must still be the last loaded URL after a pause and
     * resume. A reload of the intent's url in onResume would leave /page there instead.
     */
    @Test
    public void resumingKeepsThePageTheUserWentTo() {
        Intent i = AppUtils.createWebViewIntent(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/page", "Site", false, false, false);
        ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class, i).setup();
        WebView view = c.get().findViewById(R.id.web_view);
        view.loadUrl("http://127.0.0.1:1/next");
        c.pause().resume();
        assertEquals("http://127.0.0.1:1/next", shadowOf(view).getLastLoadedUrl());
    }

    /**
     * With blockMedia false, the same stream URL that was answered above comes back null.
     */
    @Test
    public void mediaIsBlockedOnlyWhenAsked() {
        assertNull(request(open("http://127.0.0.1:1/page", false), "http://127.0.0.1:1/live/stream.mp3"));
    }

    /**
     * Each case opens a fresh activity, because a handled app link finishes it.
     */
    @Test
    public void whatsAppAndFacebookLinksGoToTheirApps() {
        WebViewActivity w = open("http://127.0.0.1:1/page", true);
        // The send link becomes an explicit intent to com.whatsapp.Conversation. Its jid is the
        // phone number's digits, without the plus or the encoded spaces, followed by
        // @s.whatsapp.net.
        assertNotNull(request(w, "whatsapp://send?phone=+90%20555%20123%2045%2067"));
        Intent chat = shadowOf(w).getNextStartedActivity();
        assertEquals("com.whatsapp.Conversation", chat.getComponent().getClassName());
        assertEquals("905551234567@s.whatsapp.net", chat.getStringExtra("jid"));
        assertTrue(w.isFinishing());

        w = open("http://127.0.0.1:1/page", true);
        // A channel link is sent to the com.whatsapp package.
        assertNotNull(request(w, "whatsapp://channel/0029Va"));
        assertEquals("com.whatsapp", shadowOf(w).getNextStartedActivity().getPackage());
        assertTrue(w.isFinishing());

        // This send link, opened with blockMedia false, is not acted on: null comes back and the
        // activity stays open.
        w = open("http://127.0.0.1:1/page", false);
        assertNull(request(w, "whatsapp://send?text=hi"));
        assertFalse(w.isFinishing());

        w = open("http://127.0.0.1:1/page", false);
        // Even with blockMedia false, an fb link is handled and passed unchanged as data to
        // com.facebook.katana.
        assertNotNull(request(w, "fb://page/123"));
        Intent fb = shadowOf(w).getNextStartedActivity();
        assertEquals("com.facebook.katana", fb.getPackage());
        assertEquals("fb://page/123", fb.getDataString());
        assertTrue(w.isFinishing());

        // checkActivities(true) makes starting an unresolvable intent fail. The activity then
        // shows the service-not-available toast naming Facebook and still finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // the app is not installed
        w = open("http://127.0.0.1:1/page", false);
        assertNotNull(request(w, "fb://page/123"));
        assertEquals(w.getString(R.string.service_not_available, "Facebook"), ShadowToast.getTextOfLatestToast());
        assertTrue(w.isFinishing());
    }
}
