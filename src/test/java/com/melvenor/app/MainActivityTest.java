/*
 * Drives MainActivity under Robolectric against a local paste folder whose version paste answers
 * an empty JSON object, so launches show the bundled content unless a test writes a cache first.
 * Each test starts with Device.launch, which joins the app's new threads and idles the main
 * looper. The test then checks views, WebViewClient decisions, bridge calls and started intents
 * through Robolectric shadows.
 */
package com.melvenor.app;

import static com.melvenor.app.Device.INDEX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs before every test and restarts both local servers. p8m5zebw is the same paste id
     * UpdateTest calls VERSION.
     */
    @Before
    public void serve() throws Exception {
        Device.serve(Device.pastes("p8m5zebw", Device.ANSWERING));
    }

    @Test
    public void startShowsTheBundledContentOnceThePageHasFinished() throws Exception {
        MainActivity a = Device.launch();
        WebView web = Device.web(a);
        assertEquals(INDEX, shadowOf(web).getLastLoadedUrl());
        JSONObject c = new JSONObject(Device.bridge(a).content());
        assertEquals(1, c.getInt("version"));
        // Walks grades[1].groups[0].subjects[0] of the bundled content. Reordering the bundled
        // file breaks this test even if its data stays intact.
        JSONObject ref = c.getJSONArray("grades").getJSONObject(1).getJSONArray("groups").getJSONObject(0)
                .getJSONArray("subjects").getJSONObject(0);
        assertEquals("ar11", ref.getString("id"));
        assertEquals("النحو", ref.getJSONArray("chapters").getJSONObject(0).getString("name"));
        // Robolectric never fires onPageFinished by itself, so the page stays hidden behind the
        // splash until the test calls the callback.
        assertEquals(View.INVISIBLE, web.getVisibility());

        shadowOf(web).getWebViewClient().onPageFinished(web, INDEX);
        // Idling for a second lets posts delayed up to that long run. Without it the visibility
        // checks would still see the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, Device.view(a, 1).getVisibility());
    }

    @Test
    public void aCacheOfAHundredCharactersOrMoreIsPreferred() throws Exception {
        File cache = Device.cache();
        // This cache is 28 characters, under the hundred in the test name. It is ignored, and the
        // bundled content comes back serialised without spaces at version 1.
        String small = "{\"version\": 5, \"grades\": []}";
        Files.write(cache.toPath(), small.getBytes(StandardCharsets.UTF_8));
        assertTrue(Device.bridge(Device.launch()).content().startsWith("{\"version\":1,"));

        // Eighty repeated letters bring this to 131 characters, so the cache wins and reaches the
        // page exactly as written, version 5 included.
        String big = "{\"version\": 5, \"grades\": [{\"id\": \"g\", \"name\": \"" + "ص".repeat(80) + "\"}]}";
        Files.write(cache.toPath(), big.getBytes(StandardCharsets.UTF_8));
        assertEquals(big, Device.bridge(Device.launch()).content());
    }

    @Test
    public void outsideLinksGoToAnotherAppAndOwnPagesStay() throws Exception {
        MainActivity a = Device.launch();
        WebView web = Device.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Own pages and the about:, javascript: and data: schemes stay in the web view and start
        // no activity.
        for (String u : new String[] {INDEX, "about:blank", "javascript:void(0)", "data:text/html,x"}) {
            assertFalse(u, client.shouldOverrideUrlLoading(web, u));
        }
        assertNull(shadowOf(a).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/page"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // From here Robolectric refuses starts that nothing resolves. The same link then fails,
        // and the banner shows its error text instead of the app crashing.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/page"));
        TextView banner = Device.banner(a);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().startsWith("مش قادر أفتح الرابط ده"));
    }

    @Test
    public void backGoesBackInTheHistoryElseLeaves() throws Exception {
        MainActivity a = Device.launch();
        WebView web = Device.web(a);
        // With two history entries only the first press can go back. The second press finds no
        // earlier entry, so goBack stays at one call and the activity finishes.
        shadowOf(web).pushEntryToHistory(INDEX);
        shadowOf(web).pushEntryToHistory("https://platform.example/course");
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aDeadRenderProcessLoadsTheIndexPageAgainInANewWebView() throws Exception {
        WebView web = Device.web(Device.launch());
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Returning true tells the WebView the crash was handled. Recovery is posted, so the
        // looper is idled and new app threads are joined before any check.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        shadowOf(Looper.getMainLooper()).idle();
        Device.settle(before);
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Device.controller holds the activity after the recreate. It must carry a fresh web view
        // with the index loaded again.
        MainActivity again = Device.controller.get();
        assertFalse(again.isFinishing());
        assertNotSame(web, Device.web(again));
        assertEquals(INDEX, shadowOf(Device.web(again)).getLastLoadedUrl());
    }

    @Test
    public void openInAppKeepsPlatformLinksInsideUntilOwnPageFinishes() throws Exception {
        MainActivity a = Device.launch();
        WebView web = Device.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        Device.bridge(a).openInApp("intent://platform.example/course");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(INDEX, shadowOf(web).getLastLoadedUrl());

        Device.bridge(a).openInApp(" https://platform.example/course ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://platform.example/course", shadowOf(web).getLastLoadedUrl());
        // While the platform page is open, links on its host stay inside, but a .pdf there still
        // goes out through a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://platform.example/lesson"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://platform.example/book.pdf"));
        assertEquals("https://platform.example/book.pdf", shadowOf(a).getNextStartedActivity().getDataString());

        // Once the index finishes loading again, the same lesson link is handed to another app.
        client.onPageFinished(web, INDEX);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://platform.example/lesson"));
    }

    @Test
    public void shareOpensAChooserForPlainText() throws Exception {
        MainActivity a = Device.launch();
        // The chooser is started only after the looper is idled, so the bridge call alone shows
        // nothing.
        Device.bridge(a).share("مسارات: المواد والدروس");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("شارك مسارات", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("مسارات: المواد والدروس", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
