/*
 * Loads the page into HtmlUnit with a script object injected at the top of head. It then checks
 * the text rendered into the list and that lesson clicks and the share button reach that object.
 * Each call to open writes a fresh temp file, so tests do not share page state.
 */
package com.melvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// assets/index.html in a headless browser, with a small JavaScript "Melvenor" in place of the app's bridge
// (under Robolectric only because the browser's JavaScript engine looks for android.os.Build)
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Holds one grade with a not-ready subject and a ready one. The ready subject has a chapter
     * lesson and a direct PDF lesson, enough for every string the first test looks for.
     */
    static final String CONTENT = "{\"version\": 3, \"grades\": [{\"id\": \"g10\", \"name\": \"الصف الأول الثانوي\","
            + " \"stage\": \"ثانوي\", \"groups\": [{\"label\": \"عام\", \"subjects\": ["
            + "{\"id\": \"ma10\", \"name\": \"الرياضيات\", \"ready\": false},"
            + "{\"id\": \"ar10\", \"name\": \"اللغة العربية\", \"chapters\": [{\"id\": \"c1\", \"name\": \"النحو\", \"lessons\": ["
            + "{\"id\": \"l1\", \"name\": \"المبتدأ والخبر\", \"url\": \"https://platform.example/l1\"}]}],"
            + " \"lessons\": [{\"id\": \"l2\", \"name\": \"ملخص\", \"url\": \"https://platform.example/sum.pdf\"}]}]}]}]}";

    static HtmlPage open(String content) throws Exception {
        String html = new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), StandardCharsets.UTF_8);
        // content is pasted in as raw JavaScript, so callers pass a quoted literal and the JSON
        // must hold no single quotes or line breaks. openInApp and share store their arguments on
        // window for later reading.
        String bridge = "<script>var Melvenor = {content: function () { return " + content + "; },"
                + " openInApp: function (u) { window.opened = u; }, share: function (t) { window.shared = t; }};</script>";
        File page = File.createTempFile("index", ".html");
        // Placing the script right after <head> makes Melvenor exist before any page script runs.
        // If index.html lacks that exact tag, nothing is injected.
        Files.write(page.toPath(), html.replace("<head>", "<head>" + bridge).getBytes(StandardCharsets.UTF_8));
        return new WebClient().getPage(page.toURI().toURL());
    }

    @Test
    public void showsEveryLevelAndOpensLessonsThroughTheBridge() throws Exception {
        HtmlPage page = open("'" + CONTENT + "'");
        String text = page.getElementById("list").getTextContent();
        for (String s : new String[] {"الصف الأول الثانوي", "ثانوي", "عام", "الرياضيات — قريبًا", "النحو", "المبتدأ والخبر"}) {
            assertTrue(s, text.contains(s));
        }
        // The direct lesson keeps its URL as the href. The chapter lesson's click instead passes
        // its URL to openInApp.
        assertEquals("https://platform.example/sum.pdf", page.getAnchorByText("ملخص").getHrefAttribute());

        page.getAnchorByText("المبتدأ والخبر").click();
        assertEquals("https://platform.example/l1", page.executeJavaScript("window.opened").getJavaScriptResult());
        page.getElementById("share").click();
        assertTrue(page.executeJavaScript("window.shared").getJavaScriptResult().toString().contains("مسارات"));
    }

    @Test
    public void saysSoWhenThereIsNoContent() throws Exception {
        // An empty string from content() is the no-content case, which fills the list with the
        // empty message.
        assertTrue(open("''").getElementById("list").getTextContent().contains("مفيش محتوى"));
    }
}
