/*
 * Shows a bundled HTML page in a WebView and hands it a JSON curriculum through a JavaScript
 * bridge, while worker threads refresh that JSON and look for a newer APK. At start the JSON comes
 * from a cache file in app storage, or from a bundled asset when the cache is missing or too
 * short. A refresh first tries a version page that names one checksummed content file; failing
 * that, it fetches a paste page plus any listed parts, merges them by id and label, and expands
 * subject references. If the version has not gone back, it writes the cache and reloads the page.
 * App updates come either from that version page or from an "app" object in the content; both
 * paths share the updating flag and pendingCode, download the APK, check its SHA-256 and signer,
 * and then open the system installer.
 */
package com.melvenor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields marked volatile are written by the worker threads started in onCreate and read on the UI
 * thread or on the thread that serves bridge calls.
 */
public class MainActivity extends Activity {
    // الرابط الأساسي للمحتوى
    private static final String BASE_URL = "https://rentry.co/uw7srx67";
    // ملف الإصدار: JSON داخل @@V@@ ... @@/V@@ فيه بيانات تحديث التطبيق والمحتوى
    private static final String VERSION_URL =
        "https://rentry.co/p8m5zebw";
    /**
     * Name of the file under getFilesDir() that holds the last accepted content JSON. writeCache
     * replaces it whole, and onCreate ignores it when it is shorter than 100 characters.
     */
    private static final String CACHE_FILE = "content-cache.json";
    /**
     * MIME type sent with the install intent in installBytes.
     */
    static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Created in onCreate; the refresh paths check it for null before posting a reload.
     */
    private WebView web;
    /**
     * Written by showBanner from any thread, always through runOnUiThread. Nothing here hides it
     * again once it has been shown.
     */
    private TextView banner;
    // versionCode النسخة اللي بيتم تنزيلها — بتتسجل كمجرّبة لما شاشة التثبيت تتفتح
    private volatile int pendingCode = 0;
    /**
     * True when the code stored under "tried" in the "upd" preferences is at least vc. For
     * example, once 12 is stored, offers of 12 or lower are skipped but 13 still downloads. The
     * default of 0 means nothing has been tried yet.
     */
    private boolean alreadyTried(int vc) {
        return getSharedPreferences("upd", MODE_PRIVATE).getInt("tried", 0) >= vc;
    }
    /**
     * Overwrites the stored code with vc. commit() writes synchronously, so the record exists
     * before installBytes starts the installer.
     */
    private void markTried(int vc) {
        getSharedPreferences("upd", MODE_PRIVATE).edit().putInt("tried", vc).commit();
    }

    /**
     * Whole content JSON as last accepted. Bridge.content() returns it, and only onCreate and the
     * two refresh paths replace it. It starts empty so bridge calls never return null.
     */
    private volatile String content = "";      // JSON المحتوى
    private volatile boolean platformMode = false; // فعّال لما التطبيق يفتح رابط منصة خارجية جوه الـ WebView
    /**
     * Set to true when an app download starts and never reset in this class, so at most one
     * download starts per activity instance.
     */
    private volatile boolean updating = false;
    /**
     * Makes checkVersion run its fetch loop only once per instance; recreate() builds a new
     * instance with it false again.
     */
    private volatile boolean versionTried = false;

    /**
     * If the package lookup throws, this returns Integer.MAX_VALUE, so no offered versionCode can
     * be greater and no update starts.
     */
    private int installedCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) { return Integer.MAX_VALUE; }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The same background is used on the root, the WebView and the splash, so nothing
        // contrasting shows while the WebView is still invisible.
        final int BG = Color.parseColor("#FDFCFB");
        final int FG = Color.parseColor("#4D3533");

        // حمّل المحتوى من الـ cache لو فيه وإلا من الـ assets
        String cached = null;
        try { cached = readCache(); } catch (Throwable ex) { cached = null; }
        // A cache shorter than 100 characters is treated as unusable and the asset copy is used
        // instead, for example a 60-character file left by an interrupted write.
        if (cached != null && cached.length() >= 100) {
            content = cached;
        } else {
            content = readAsset("content.json");
        }
        // readAsset returns null on any failure; the empty string keeps the length checks below
        // and the bridge from ever seeing null.
        if (content == null) content = "";
                // Only strings over 40 characters are expanded. expandRefs returns its input
                // unchanged when the text has no "ref" key or fails to parse.
                if (content.length() > 40) content = expandRefs(content);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        // الويب في الخلفية
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setSupportZoom(false);
        web.setBackgroundColor(BG);
        // Stays hidden until onPageFinished plus 150 ms, so the splash covers the page while it
        // first renders.
        web.setVisibility(View.INVISIBLE);
        // Registers Bridge under the JavaScript name Melvenor. It is available to whatever page is
        // loaded in this WebView.
        web.addJavascriptInterface(new Bridge(), "Melvenor");
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // شاشة ترحيب فوق الويب هتختفي لوحدها
        final TextView splash = new TextView(this);
        splash.setText("مسارات");
        splash.setTextSize(36);
        splash.setTextColor(FG);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(BG);
        root.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // شريط رسائل صغير فوق الشاشة (تحديثات وأخطاء)
        banner = new TextView(this);
        banner.setTextSize(14);
        banner.setTextColor(Color.parseColor("#FFFFFF"));
        banner.setBackgroundColor(Color.parseColor("#8A3B2E"));
        banner.setPadding(28, 18, 28, 18);
        banner.setVisibility(View.GONE);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.TOP;
        root.addView(banner, bp);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return routeUrl(url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // A null request or URL returns false, which lets the WebView load it itself.
                return (req != null && req.getUrl() != null) ? routeUrl(req.getUrl().toString()) : false;
            }
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // لو عملية الويب اتقفلت: نشيل الويب الميت ونبني الشاشة من جديد بالصفحة الرئيسية بدل ما التطبيق يقفل
                root.removeView(v); v.destroy();
                recreate();
                // Returning true tells the system the crash was handled, so the app process is not
                // ended. recreate() runs onCreate again with fresh instance flags, which also
                // restarts the background threads.
                return true;
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // لما الصفحة الرئيسية تظهر نرجع الوضع الطبيعي
                if (url != null && url.startsWith("file://")) platformMode = false;
                // This runs after every finished page, not only the first. After the first fade
                // the splash is already GONE, so later runs only re-set visibility. The 150 ms
                // delay lets the page paint before the 200 ms fade.
                v.postDelayed(new Runnable() {
                    public void run() {
                        web.setVisibility(View.VISIBLE);
                        splash.animate().alpha(0f).setDuration(200)
                              .withEndAction(new Runnable() {
                                  public void run() { splash.setVisibility(View.GONE); }
                              });
                    }
                }, 150);
            }
        });

        // Content is already set above, so the bridge returns data from the page's first call.
        setContentView(root);
        web.loadUrl("file:///android_asset/index.html");

        // فحص تحديث التطبيق في الخلفية
        new Thread(new Runnable() { public void run() {
            // Any error ends this thread quietly; versionTried stays set, so there is no second
            // try in this instance.
            try { checkVersion(); } catch (Throwable ignored) {}
        }}).start();

    // ping عدّاد التنزيلات (العدّاد الإجمالي يزيد مرة واحدة لكل تنصيب) — مستقل عن التحديث
    countLaunch();
    // جلب أحدث محتوى من البيستبن في الخلفية (لو فيه تحديث يُحفظ ويُعاد تحميل الصفحة)
        new Thread(new Runnable() { public void run() {
            // Runs in parallel with checkVersion; both may start an app update, and the shared
            // updating flag lets only the first one proceed.
            try { refreshContent(); } catch (Throwable ignored) {}
        }}).start();
    }

    // توجيه الروابط: الـ HTML داخل التطبيق، والروابط الخارجية
    // تُفتح في تطبيق خارجي على الجهاز.
    private boolean routeUrl(String url) {
        // false means the WebView loads the URL itself; true means it was handed to another app or
        // dropped. A null or empty URL falls to the WebView.
        if (url == null || url.length() == 0) return false;
        // صفحاتنا الداخلية تفضل داخل التطبيق
        if (url.startsWith("file://")) return false;
        // These schemes need no outside app, so they stay in the WebView.
        if (url.startsWith("about:") || url.startsWith("javascript:") || url.startsWith("data:")) return false;
        // في وضع المنصة: روابط صفحات الويب تفضل داخل التطبيق، أما ملفات PDF وAPK
        // فتُفتح في تطبيق الجهاز (القارئ/المتصفح الخارجي).
        if (platformMode) {
            // Lower-cased so ".PDF" also matches. The test is a suffix test only, so a URL with a
            // query string after ".pdf" stays in the WebView.
            String low = url.toLowerCase();
            if (!(low.endsWith(".pdf") || low.endsWith(".apk"))) return false;
        }
        try {
            // Outside platform mode, every URL that reaches here, of any scheme, goes to an
            // external app.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            // مفيش تطبيق يفتح الرابط — نعرض رسالة
            showBanner("مش قادر أفتح الرابط ده، ممكن مفيش متصفح على الجهاز");
        }
        // Returns true even when starting the activity failed, so the WebView never loads that
        // link itself.
        return true;
    }

    /**
     * Posts to the UI thread so worker threads can call it. The null check covers a call made
     * before onCreate built the banner.
     */
    private void showBanner(final String msg) {
        runOnUiThread(new Runnable() { public void run() {
            if (banner == null) return;
            banner.setText(msg);
            banner.setVisibility(View.VISIBLE);
        }});
    }

    // يقرأ ملف الإصدار ويقارن versionCode الجديد بنسخة التطبيق المثبتة،
    // ولو أعلى ومجرّبش قبل كده بينزّل التحديث.
    private void checkVersion() {
        // Checked and set before the loop, so a second call on the same instance returns at once.
        if (versionTried) return;
        versionTried = true;
        // Up to four fetches. After each failed attempt, including the last, it sleeps 1.5 s, 3 s,
        // 4.5 s and 6 s, about 15 s in all.
        for (int attempt = 0; attempt < 4; attempt++) {
            String body = fetch(VERSION_URL);
            if (body != null) {
                // البيستبن بيلفّ المحتوى في @@V@@ ... @@/V@@ وبنمسح أي HTML
                int open = body.lastIndexOf("@@V@@");
                int close = body.lastIndexOf("@@/V@@");
                if (open >= 0 && close > open) {
                    // open + 5 skips the five-character opening marker. Tags are removed, then the
                    // text from the first '{' to the last '}' is parsed.
                    body = body.substring(open + 5, close).replaceAll("<[^>]+>", "").trim();
                    int s = body.indexOf('{'), e = body.lastIndexOf('}');
                    if (s >= 0 && e > s) {
                        try {
                            JSONObject o = new JSONObject(body.substring(s, e + 1));
                            int vc = o.optInt("versionCode", 0);
                            final String apk = o.optString("apk", "");
                            final String sha = o.optString("sha256", "");
                            // رقم النسخة الجديدة أكبر من النسخة المثبتة، ومجرّبش قبل كده → نزّل
                            if (vc > installedCode() && apk.length() > 10 && !updating && !alreadyTried(vc)) {
                                updating = true;
                                pendingCode = vc;
                                showBanner("فيه تحديث جديد للتطبيق، بيتم تنزيله دلوقتي…");
                                new Thread(new Runnable() { public void run() {
                                    // parts is null, so downloadAndInstall can only use its
                                    // single-file branch.
                                    downloadAndInstall(null, apk, sha);
                                }}).start();
                            }
                            // Returns after any successful parse, whether or not an update
                            // started. Retries happen only for a failed fetch, missing markers or
                            // braces, or bad JSON.
                            return;
                        } catch (Exception ignored) {}
                    }
                }
            }
            // محاولة مرة أخرى بعد تأخير
            try { Thread.sleep(1500L * (attempt + 1)); } catch (Exception ignored) {}
        }
    }

    // تحديث التطبيق من بيانات "app" في المحتوى — يقارن versionCode الحقيقي
    private void checkAppUpdate(JSONObject root) {
        // refreshContent calls this twice with the same root; once the first call has set
        // updating, the second returns early.
        try {
            JSONObject app = root.optJSONObject("app");
            if (app == null) return;
            int vc = app.optInt("versionCode", 0);
            // الإصدار مش أعلى من المثبت، أو اتجرب قبل كده → خلاص
            if (vc <= installedCode()) return;
            if (alreadyTried(vc)) return;
            if (updating) return;
            updating = true;
            pendingCode = vc;
            final String sha = app.optString("sha256", "");
            // A list of URLs, each holding one base64 chunk. It is used only when apk is empty or
            // 10 characters or shorter.
            final JSONArray parts = app.optJSONArray("parts");
            final String apkUrl = app.optString("apk", "");
            showBanner("فيه تحديث جديد للتطبيق، بيتم تنزيله دلوقتي…");
            new Thread(new Runnable() {
                public void run() {
                    downloadAndInstall(parts, apkUrl, sha);
                }
            }).start();
        } catch (Exception ignored) {}
    }

    // يعبّي مراجع المواد: أي مادة عندها "ref" بتاخد نسخة من المادة اللي
    // الـ id بتاعها بيساوي الـ ref (مع الاحتفاظ بالـ id بتاعها). يرجّع الـ JSON بعد التعبئة.
    private static String expandRefs(String txt) {
        // A plain text search skips parsing when no "ref" key appears anywhere.
        if (txt == null || txt.indexOf("\"ref\"") < 0) return txt;
        try {
            JSONObject root = new JSONObject(txt);
            JSONArray grades = root.optJSONArray("grades");
            if (grades == null) return txt;
            // Map of base subjects by id. When two non-ref subjects share an id, the last one in
            // document order wins.
            java.util.HashMap<String, JSONObject> refs = new java.util.HashMap<String, JSONObject>();
            // أولاً: المواد اللي بدون ref (دي المرجع)
            for (int gi = 0; gi < grades.length(); gi++) {
                JSONArray gs = grades.getJSONObject(gi).optJSONArray("groups");
                if (gs == null) continue;
                for (int g = 0; g < gs.length(); g++) {
                    JSONArray subs = gs.getJSONObject(g).optJSONArray("subjects");
                    if (subs == null) continue;
                    for (int j = 0; j < subs.length(); j++) {
                        JSONObject sub = subs.optJSONObject(j);
                        if (sub == null) continue;
                        String sid = sub.optString("id", "");
                        // Only subjects without a ref become targets, so a ref to another ref
                        // subject finds nothing and chains are not followed.
                        if (sid.length() > 0 && sub.optString("ref", "").length() == 0) {
                            refs.put(sid, sub);
                        }
                    }
                }
            }
            // ثانياً: أي مادة عندها ref → نسخة من المادة المرجع
            for (int gi = 0; gi < grades.length(); gi++) {
                JSONArray gs = grades.getJSONObject(gi).optJSONArray("groups");
                if (gs == null) continue;
                for (int g = 0; g < gs.length(); g++) {
                    JSONArray subs = gs.getJSONObject(g).optJSONArray("subjects");
                    if (subs == null) continue;
                    for (int j = 0; j < subs.length(); j++) {
                        JSONObject sub = subs.optJSONObject(j);
                        if (sub == null) continue;
                        String r = sub.optString("ref", "");
                        if (r.length() == 0) continue;
                        JSONObject base = refs.get(r);
                        if (base != null) {
                            // The string round trip gives each referencing subject its own copy,
                            // so editing one copy cannot change the base or the other copies.
                            JSONObject c = new JSONObject(base.toString());
                            // Keeps the subject's own id, or the ref when it has none, and
                            // restores the ref. For example, {"id":"b","ref":"a"} becomes a's
                            // fields with id "b" and ref "a".
                            c.put("id", sub.optString("id", r));
                            c.put("ref", r);
                            // Replaced at the same index. A subject whose ref matches no base is
                            // left as it was.
                            subs.put(j, c);
                        }
                    }
                }
            }
            // Any parse or put error returns the original text unchanged.
            return root.toString();
        } catch (Exception e) { return txt; }
    }

    // يستخرج محتوى base64 من لف "@@B64@@ ... @@/B64@@" كما كتبه البيستبن،
    // ويمسح أي علامات HTML ومسافات
    private String extractB64(String page) {
        // A null page, for example after failed retries, gives null, which downloadAndInstall
        // treats as a failed part.
        if (page == null) return null;
        String out = page;
        int s = out.lastIndexOf("@@B64@@");
        int e = out.lastIndexOf("@@/B64@@");
        // s + 7 skips the seven-character opening marker. Without both markers, the whole page is
        // used.
        if (s >= 0 && e > s) out = out.substring(s + 7, e);
        out = out.replaceAll("<[^>]+>", "");
        // All whitespace is removed, so line breaks in the page do not reach the base64 decoder.
        return out.replaceAll("\\s+", "");
    }

    // ينزّل APK (ملف apk واحد أو أجزاء base64)، يتحقق sha256، ويفتح شاشة تثبيت الأندرويد
    private void downloadAndInstall(JSONArray parts, String apkUrl, String sha) {
        try {
            byte[] apk;
            // A single apk URL longer than 10 characters takes priority; parts are used only
            // without one.
            if (apkUrl != null && apkUrl.length() > 10) {
                // ملف apk واحد
                apk = fetchBytesRetry(apkUrl);
                if (apk == null) { showBanner("التحديث مش نزل. افتح التطبيق تاني بعد شوية."); return; }
            } else if (parts != null && parts.length() > 0) {
                // أجزاء base64
                StringBuilder b64 = new StringBuilder();
                for (int i = 0; i < parts.length(); i++) {
                    String part = parts.optString(i, "");
                    // Entries shorter than 10 characters are skipped silently, but a listed part
                    // that yields nothing aborts the whole update.
                    if (part.length() < 10) continue;
                    String raw = extractB64(fetchRetry(part));
                    if (raw == null || raw.length() == 0) { showBanner("التحديث مش نزل كامل. افتح التطبيق تاني بعد شوية."); return; }
                    b64.append(raw);
                }
                // If every entry was skipped, this returns with no banner, and updating stays
                // true.
                if (b64.length() == 0) return;
                // Chunks are joined in list order before decoding. Malformed base64 throws
                // IllegalArgumentException, which the catch below turns into a banner.
                apk = Base64.decode(b64.toString(), Base64.DEFAULT);
            } else if (apkUrl != null && apkUrl.length() > 10) {
                apk = fetchBytes(apkUrl);
                if (apk == null) { showBanner("التحديث مش نزل. افتح التطبيق تاني بعد شوية."); return; }
            } else {
                return;
            }
            installBytes(apk, sha);
        } catch (Exception e) { showBanner("التحديث مش نزل. افتح التطبيق تاني بعد شوية."); }
    }

    private void installBytes(byte[] apk, String sha) {
        try {
            // تحقق SHA-256 (لو متاح) قبل ما تيجي شاشة التثبيت
            if (sha != null && sha.length() == 64) {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                StringBuilder hex = new StringBuilder();
                // Two lowercase hex digits per byte; the comparison ignores case, so an uppercase
                // sha also matches.
                for (byte x : md.digest(apk)) hex.append(String.format("%02x", x));
                if (!hex.toString().equalsIgnoreCase(sha)) { showBanner("ملف التحديث مش مطابق. هنعيد المحاولة بعدين."); return; }
            }
            // Fixed file name, overwritten by each download.
            File out = new File(getFilesDir(), "melvenor-update.apk");
            FileOutputStream fos = new FileOutputStream(out);
            try { fos.write(apk); } finally { fos.close(); }
            // الملف لازم يكون نفس الحزمة وموقّع بنفس توقيع التطبيق المثبت
            if (!sameSigner(out)) {
                out.delete();
                showBanner("ملف التحديث مش مطابق. هنعيد المحاولة بعدين.");
                return;
            }
            showBanner("التحديث نزل. اضغط تثبيت في الشاشة اللي هتظهر.");
            runOnUiThread(new Runnable() { public void run() {
                try {
                    // The version is recorded before the installer opens. If the user cancels,
                    // this code is not downloaded again automatically, but a higher one still is.
                    if (pendingCode > 0) markTried(pendingCode); // جرّبنا الإصدار ده
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    // The installer reads the APK through this content URI, with read access
                    // granted by the flag on the next line.
                    it.setDataAndType(Uri.parse("content://com.melvenor.app.apk/update.apk"), APK_MIME);
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) { showBanner("التحديث جاهز. افتح التطبيق تاني عشان يطلب التثبيت."); }
            }});
        } catch (Exception e) { showBanner("التحديث مش نزل. افتح التطبيق تاني بعد شوية."); }
    }

    // يتأكد إن ملف الـ APK ليه نفس اسم الحزمة ونفس توقيع التطبيق المثبت
    private boolean sameSigner(File f) {
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            // Reads the archive's package name and certificates; the result is null when the file
            // cannot be parsed as a package.
            android.content.pm.PackageInfo a = pm.getPackageArchiveInfo(f.getAbsolutePath(),
                    android.content.pm.PackageManager.GET_SIGNATURES);
            if (a == null || !getPackageName().equals(a.packageName)) return false;
            android.content.pm.PackageInfo b = pm.getPackageInfo(getPackageName(),
                    android.content.pm.PackageManager.GET_SIGNATURES);
            if (a.signatures == null || b.signatures == null
                    || a.signatures.length == 0 || b.signatures.length == 0) return false;
            // Compared as sets, so order does not matter: the same two certificates in reverse
            // order still match, while a different set fails.
            return new java.util.HashSet<android.content.pm.Signature>(java.util.Arrays.asList(a.signatures))
                    .equals(new java.util.HashSet<android.content.pm.Signature>(java.util.Arrays.asList(b.signatures)));
        } catch (Exception e) { return false; }
    }

    // يجلب بايتات ملف من رابط
    private byte[] fetchBytes(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            // 10 s to connect, and 60 s for each blocking read, which suits large APK bodies.
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "Melvenor/2.4 (Android)");
            // نطلب البيانات بدون ضغط (identity)
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setInstanceFollowRedirects(true);
            // Redirects are followed first. Any final status other than 200 gives null, as does
            // any exception.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    private byte[] fetchBytesRetry(String u) {
        for (int i = 0; i < 3; i++) {
            byte[] b = fetchBytes(u);
            // Bodies of 1024 bytes or less count as failures, for example a short error page.
            // Sleeps are 1.2, 2.4 and 3.6 s.
            if (b != null && b.length > 1024) return b;
            try { Thread.sleep(1200L * (i + 1)); } catch (Exception ignored) {}
        }
        return null;
    }

    // جلب مع إعادة محاولة
    private String fetchRetry(String u) {
        for (int i = 0; i < 3; i++) {
            String r = fetch(u);
            // Responses of 40 characters or fewer count as failures, with a fixed 1.2 s pause
            // between the three tries.
            if (r != null && r.length() > 40) return r;
            try { Thread.sleep(1200L); } catch (InterruptedException ignored) {}
        }
        return null;
    }

    // يقرأ ملف زي content.json من الـ assets
    private String readAsset(String name) {
        try {
            InputStream in = getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            // Decoded as UTF-8; null on any error, which onCreate turns into an empty string.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
    }

    // يقرأ الـ cache المحفوظ محليًا (لو موجود)
    private String readCache() {
        try {
            File f = new File(getFilesDir(), CACHE_FILE);
            // A missing file gives null, so onCreate falls back to the asset copy.
            if (!f.exists()) return null;
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Throwable t) { return null; }
    }

    private void writeCache(String s) {
        try {
            // Overwrites the whole file. Write errors are swallowed, so the in-memory content
            // still changes even if the cache does not.
            FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), CACHE_FILE));
            try { fos.write(s.getBytes("UTF-8")); } finally { fos.close(); }
        } catch (Exception e) {}
    }

    // عدّاد التنزيلات: معرّف ثابت لكل تنصيب (مخزّن محليًا)،
    // والعدّاد الإجمالي يزيد مرة واحدة لكل معرّف جديد.
    private void countLaunch() {
        try {
            SharedPreferences p = getSharedPreferences("inst", MODE_PRIVATE);
            // The id is created once and kept across launches; a stored value shorter than 8
            // characters is replaced by a new UUID.
            String iid = p.getString("id", "");
            if (iid == null || iid.length() < 8) {
                iid = java.util.UUID.randomUUID().toString();
                // commit() writes synchronously on the UI thread before the network thread starts.
                p.edit().putString("id", iid).commit();
            }
            final String theId = iid;
            new Thread(new Runnable() { public void run() {
                try {
                    // عدّاد منفصل لكل id: نعدّ بس لو المفتاح ده أول مرة (value=1)
                    String r = fetch("https://abacus.jasoncameron.dev/hit/melvenor/i-" + theId);
                    // After spaces are removed, the reply must contain the literal "value":1},
                    // meaning the per-id counter was just created. Any other count leaves the
                    // total counter untouched.
                    if (r != null && r.replace(" ", "").indexOf("\"value\":1}") >= 0) {
                        // مفتاح جديد: زوّد العدّاد الإجمالي.
                        fetch("https://abacus.jasoncameron.dev/hit/melvenor/installs-v2");
                    }
                } catch (Throwable ignored) {}
            }}).start();
        } catch (Throwable ignored) {}
    }

    private String fetch(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            // Shorter timeouts than fetchBytes, since this reads text pages. It returns null on a
            // non-200 status or any exception, so callers only test for null.
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "Melvenor/2.4 (Android)");
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    // Rentry بيضيف وسوم HTML داخل الصفحة. البيانات ملفوفة في:
    //   @@M@@ {json...} @@/M@@
    // بنستخرج اللي جوه، نمسح الوسوم ونفك الـ HTML entities.
    private static String extractContent(String page) {
        if (page == null) return null;
        String out = page;
        int s = out.lastIndexOf("@@M@@");
        int e = out.lastIndexOf("@@/M@@");
        // Without both markers, the page is only trimmed; tags and entities are left as they are.
        if (s >= 0 && e > s) {
            // s + 5 skips the opening marker. Tags are stripped before entities are decoded, so an
            // encoded &lt;b&gt; survives as literal text. &amp; is decoded last, so "&amp;quot;"
            // ends as "&quot;" rather than a quote.
            out = out.substring(s + 5, e);
            // strip any HTML tags inside
            out = out.replaceAll("<[^>]+>", "");
            // common entities
            out = out.replace("&quot;", "\"")
                     .replace("&#39;", "'").replace("&apos;", "'")
                     .replace("&lt;", "<").replace("&gt;", ">")
                 .replace("&nbsp;", " ").replace("&amp;", "&");
        }
        return out.trim();
    }

    /**
     * Returns the first element whose id equals the given one. An empty id matches the first
     * element that has no id, because optString defaults to "".
     */
    private static JSONObject findById(JSONArray arr, String id) {
        if (arr == null) return null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject x = arr.optJSONObject(i);
            if (x != null && id.equals(x.optString("id", ""))) return x;
        }
        return null;
    }

    /**
     * First group with an equal label; an empty label matches a group without one.
     */
    private static JSONObject findGroup(JSONArray groups, String label) {
        if (groups == null) return null;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g != null && label.equals(g.optString("label", ""))) return g;
        }
        return null;
    }

    private static JSONObject findByName(JSONArray arr, String name) {
        // An empty name returns null, so nameless chapters are never matched by name.
        if (arr == null || name == null || name.length() == 0) return null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject x = arr.optJSONObject(i);
            if (x != null && name.equals(x.optString("name", ""))) return x;
        }
        return null;
    }

    // Merge one subject's content from srcSubject into dstSubject.
    // If srcSubject has "chapters", merge chapter by chapter (matched by id, then name),
    // adding lessons missing by id. Subject-level "lessons" are merged only
    // when dstSubject has no chapters.
    private static void mergeSubject(JSONObject dstSubj, JSONObject srcSubj) {
        if (dstSubj == null || srcSubj == null) return;
        try {
            // --- chapters ---
            JSONArray srcCh = srcSubj.optJSONArray("chapters");
            if (srcCh != null) {
                JSONArray dstCh = dstSubj.optJSONArray("chapters");
                if (dstCh == null) {
                    dstSubj.put("chapters", srcCh);
                } else {
                    for (int c = 0; c < srcCh.length(); c++) {
                        JSONObject sc = srcCh.optJSONObject(c);
                        if (sc == null) continue;
                        // Matches by id first, then by name. A source chapter without an id can
                        // still match the first target chapter that also lacks one.
                        JSONObject dc = findById(dstCh, sc.optString("id", ""));
                        if (dc == null) dc = findByName(dstCh, sc.optString("name", ""));
                        if (dc == null) {
                            dstCh.put(sc);
                        } else {
                            // merge lessons inside matching chapter
                            JSONArray srcLess = sc.optJSONArray("lessons");
                            JSONArray dstLess = dc.optJSONArray("lessons");
                            if (srcLess != null) {
                                if (dstLess == null) {
                                    dc.put("lessons", srcLess);
                                } else {
                                    for (int l = 0; l < srcLess.length(); l++) {
                                        JSONObject sl = srcLess.optJSONObject(l);
                                        if (sl == null) continue;
                                        // Lessons are deduplicated by id only. A source lesson
                                        // whose id already exists is dropped, and the target's
                                        // version is kept unchanged.
                                        String lid = sl.optString("id", "");
                                        boolean found = false;
                                        for (int l2 = 0; l2 < dstLess.length(); l2++) {
                                            JSONObject dl = dstLess.optJSONObject(l2);
                                            if (dl != null && lid.equals(dl.optString("id", ""))) {
                                                found = true; break;
                                            }
                                        }
                                        if (!found) dstLess.put(sl);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // --- subject-level lessons ---
            JSONArray srcLess = srcSubj.optJSONArray("lessons");
            // Skipped whenever the target has chapters, including chapters put there by the block
            // above.
            if (srcLess != null && dstSubj.optJSONArray("chapters") == null) {
                // only merge subject-level lessons if no chapter structure
                JSONArray dstLess = dstSubj.optJSONArray("lessons");
                if (dstLess == null) {
                    dstSubj.put("lessons", srcLess);
                } else {
                    for (int l = 0; l < srcLess.length(); l++) {
                        JSONObject sl = srcLess.optJSONObject(l);
                        if (sl == null) continue;
                        String lid = sl.optString("id", "");
                        boolean found = false;
                        for (int l2 = 0; l2 < dstLess.length(); l2++) {
                            JSONObject dl = dstLess.optJSONObject(l2);
                            if (dl != null && lid.equals(dl.optString("id", ""))) {
                                found = true; break;
                            }
                        }
                        if (!found) dstLess.put(sl);
                    }
                }
            }
            // --- simple fields: "ready" from src wins, "name" only if missing ---
            if (srcSubj.has("ready")) dstSubj.put("ready", srcSubj.optBoolean("ready", true));
            if (srcSubj.has("name") && !dstSubj.has("name")) dstSubj.put("name", srcSubj.optString("name", ""));
        } catch (Exception e) {
            // best-effort; do not break the whole merge
        }
    }

    // دمج أجزاء المحتوى في أول جزء: الصفوف بالـ id، الشعب بالـ label، المواد بالـ id.
    // كل الأجزاء لازم يكون ليها نفس "version"، وإلا يرجع null.
    private static String mergeParts(java.util.List<JSONObject> parts) {
        try {
            // The first part defaults to -1 and the others to -2, so a part missing "version"
            // never matches. For example, versions 7 and 7 merge, while 7 and a missing version
            // return null.
            int expectVer = parts.get(0).optInt("version", -1);
            for (int i = 1; i < parts.size(); i++) {
                if (parts.get(i).optInt("version", -2) != expectVer) return null;
            }
            // A string round trip copies the first part, so the root object held by refreshContent
            // is not changed by the merge.
            JSONObject base = new JSONObject(parts.get(0).toString());
            JSONArray grades = base.optJSONArray("grades");
            if (grades == null) return null;
            int maxVer = base.optInt("version", 0);
            for (int k = 1; k < parts.size(); k++) {
                JSONObject part = parts.get(k);
                maxVer = Math.max(maxVer, part.optInt("version", 0));
                JSONArray addG = part.optJSONArray("grades");
                if (addG == null) continue;
                for (int gIdx = 0; gIdx < addG.length(); gIdx++) {
                    JSONObject addGrade = addG.optJSONObject(gIdx);
                    if (addGrade == null) continue;
                    String gid = addGrade.optString("id", "");
                    // Grades match by id; a grade not found is appended whole, with all its
                    // groups.
                    JSONObject gradeDst = findById(grades, gid);
                    if (gradeDst == null) {
                        // grade brand-new in this part
                        grades.put(addGrade);
                    } else {
                        // grade-level meta
                        if (addGrade.has("name")) gradeDst.put("name", addGrade.optString("name", gradeDst.optString("name","")));
                        if (addGrade.has("stage")) gradeDst.put("stage", addGrade.optString("stage", ""));
                        // merge groups
                        JSONArray addGs = addGrade.optJSONArray("groups");
                        if (addGs == null) continue;
                        JSONArray dstGs = gradeDst.optJSONArray("groups");
                        if (dstGs == null) { gradeDst.put("groups", addGs); continue; }
                        for (int gi = 0; gi < addGs.length(); gi++) {
                            JSONObject addGroup = addGs.optJSONObject(gi);
                            if (addGroup == null) continue;
                            String label = addGroup.optString("label", "");
                            // Groups match by label and subjects by id. Unmatched ones are
                            // appended; a matched subject is merged through mergeSubject.
                            JSONObject groupDst = findGroup(dstGs, label);
                            if (groupDst == null) { dstGs.put(addGroup); continue; }
                            // merge subjects inside group
                            JSONArray addSubs = addGroup.optJSONArray("subjects");
                            if (addSubs == null) continue;
                            JSONArray dstSubs = groupDst.optJSONArray("subjects");
                            if (dstSubs == null) { groupDst.put("subjects", addSubs); continue; }
                            for (int si = 0; si < addSubs.length(); si++) {
                                JSONObject addSubj = addSubs.optJSONObject(si);
                                if (addSubj == null) continue;
                                // Match subject by id, then deep-merge its content
                                String subjId = addSubj.optString("id", "");
                                int match = -1;
                                for (int di = 0; di < dstSubs.length(); di++) {
                                    JSONObject dS = dstSubs.optJSONObject(di);
                                    if (dS != null && subjId.equals(dS.optString("id", ""))) { match = di; break; }
                                }
                                if (match == -1) {
                                    // ما لقاش مطابق → نضيفه
                                    dstSubs.put(addSubj);
                                } else {
                                    JSONObject dstSubj = dstSubs.optJSONObject(match);
                                    mergeSubject(dstSubj, addSubj);
                                }
                            }
                        }
                    }
                }
            }
            // Because all parts were checked equal above, this writes back the common version.
            base.put("version", maxVer);
            return base.toString();
        } catch (Exception e) { return null; }
    }

    private static String sha256Hex(byte[] data) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(data);
            StringBuilder sb = new StringBuilder(d.length * 2);
            // & 0xff turns negative bytes into 0–255, and a zero is added before single hex
            // digits, so the result is always 64 lowercase characters.
            for (int i = 0; i < d.length; i++) { String h = Integer.toHexString(d[i] & 0xff); if (h.length() == 1) sb.append('0'); sb.append(h); }
            return sb.toString();
        } catch (Exception e) { return null; }
    }

    private static int versionOf(String s, int def) {
        try {
            if (s == null) return def;
            // Only the first 4000 characters are searched, and the first match wins, so "version"
            // must appear near the top. For example, {"version":12,"grades":[...]} gives 12. A
            // value too large for int throws, and def is returned.
            s = s.substring(0, Math.min(s.length(), 4000));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"version\"\\s*:\\s*(\\d+)").matcher(s);
            return m.find() ? Integer.parseInt(m.group(1)) : def;
        } catch (Throwable t) { return def; }
    }

    private int currentContentVersion() {
        // Gives -1 when content is empty or has no version near the top, so any positive new
        // version passes the rollback tests.
        return versionOf(content, -1);
    }

    // Versions file points to a full content file (optionally gzip-compressed), verified by sha256.
    private boolean refreshContentFromSingleFile() {
        // Reads the same page as checkVersion, once and without retry. false makes refreshContent
        // fall back to the paste path.
        String page = fetch(VERSION_URL);
        if (page == null) return false;
        int open = page.lastIndexOf("@@V@@");
        int close = page.lastIndexOf("@@/V@@");
        if (open < 0 || close <= open) return false;
        String body = page.substring(open + 5, close).replaceAll("<[^>]+>", "").trim();
        int s = body.indexOf('{'), e = body.lastIndexOf('}');
        if (s < 0 || e <= s) return false;
        final String cUrl;
        final String cSha;
        final int cVer;
        try {
            JSONObject o = new JSONObject(body.substring(s, e + 1));
            JSONObject c = o.optJSONObject("content");
            if (c == null) return false;
            cUrl = c.optString("url", "");
            cSha = c.optString("sha256", "");
            cVer = c.optInt("version", 0);
        } catch (Exception ex) { return false; }
        // A URL shorter than 10 characters or a hash shorter than 32 means there is no usable
        // single-file entry.
        if (cUrl.length() < 10 || cSha.length() < 32) return false;

        int cur = currentContentVersion();
        // Same/older content is fine; otherwise download and verify a replacement.
        if (cVer > 0 && cVer <= cur) return true;

        byte[] bytes = null;
        // A download is accepted only if it is over 1000 bytes and its SHA-256 matches. Sleeps
        // after misses are 2, 4 and 6 s.
        for (int attempt = 0; attempt < 3; attempt++) {
            byte[] downloaded = fetchBytes(cUrl);
            if (downloaded != null && downloaded.length > 1000) {
                String gotSha = sha256Hex(downloaded);
                if (gotSha != null && gotSha.equalsIgnoreCase(cSha)) {
                    bytes = downloaded;
                    break;
                }
            }
            try { Thread.sleep(2000L * (attempt + 1)); } catch (Exception ignored) {}
        }
        if (bytes == null) return false; // keep current content

        // Gzip content is decompressed; uncompressed content is used as is.
        if (bytes.length > 2 && (bytes[0] & 255) == 31 && (bytes[1] & 255) == 139) {
            try {
                GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(bytes));
                ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length * 5);
                byte[] buf = new byte[16384]; int r;
                while ((r = gin.read(buf)) > 0) bos.write(buf, 0, r);
                gin.close();
                bytes = bos.toByteArray();
            } catch (Exception ex) { return false; }
        }

        final String decoded;
        try { decoded = new String(bytes, "UTF-8"); } catch (Exception ex) { return false; }
        final String expanded = expandRefs(decoded);
        // The expanded text must be at least 500 characters, and below it must have a positive
        // version and a "grades" key.
        if (expanded == null || expanded.length() < 500) return false;
        int newV = versionOf(expanded, 0);
        if (newV <= 0 || !expanded.contains("\"grades\"")) return false;
        // Older content still returns true, so the paste fallback is not tried either.
        if (newV < cur) return true; // reject rollback
        if (expanded.equals(content)) return true;

        // The cache is written before content changes, so a restart after this point starts from
        // the new data.
        writeCache(expanded);
        content = expanded;
        runOnUiThread(new Runnable() { public void run() {
            if (web != null) web.reload();
        }});
        return true;
    }

    private void refreshContent() {
        // single file if it signals a valid full-content update; otherwise uw7srx67/parts fallback.
        if (refreshContentFromSingleFile()) return;
        // رابط ثابت → آخر revision دايمًا (JSON خام)
        String page = extractContent(fetch(BASE_URL));
        // The page must be at least 40 characters and mention "grades", or the refresh stops
        // without change.
        if (page == null || page.length() < 40 || !page.contains("\"grades\"")) return;
        JSONObject root;
        try { root = new JSONObject(page); } catch (Exception e) { return; }
        // Only the first part's "app" object is consulted for app updates.
        checkAppUpdate(root); // فحص تحديث التطبيق (silent لو مفيش جديد)
        // المحتوى ممكن يكون مقسوم لأجزاء. بنجيب الأجزاء بالتوازي.
        java.util.List<JSONObject> parts = new java.util.ArrayList<JSONObject>();
        parts.add(root);
        final JSONArray manifest = root.optJSONArray("parts");
        if (manifest != null) {
            int pn = manifest.length();
            final String[] urls = new String[pn];
            // Any part URL shorter than 8 characters aborts the whole refresh before anything is
            // fetched.
            for (int i = 0; i < pn; i++) { urls[i] = manifest.optString(i, ""); if (urls[i].length() < 8) return; }
            final String[] results = new String[pn];
            // Four threads. Each task writes only its own slot in results.
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(4);
            for (int i = 0; i < pn; i++) {
                final int idx = i;
                pool.submit(new Runnable() { public void run() { results[idx] = fetchRetry(urls[idx]); } });
            }
            pool.shutdown();
            // Waits up to 120 s. A part still unfinished leaves a null slot, which fails the check
            // below and aborts the refresh.
            try { pool.awaitTermination(120, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            for (int i = 0; i < pn; i++) {
                String pg = extractContent(results[i]);
                if (pg == null || pg.length() < 40 || !pg.contains("\"grades\"")) return;
                try { parts.add(new JSONObject(pg)); } catch (Exception e) { return; }
            }
        }
        // الدمج بمرجع = أول جزء — معتمد على id مش index. ولو فشل → نوقف.
        String merged = mergeParts(parts);
        if (merged != null) merged = expandRefs(merged);
        if (merged == null || merged.length() < 500) return;
        // Returns early when the first call already started a download or the versions are not
        // higher.
        checkAppUpdate(root); // silent لو نسخة التطبيق مساوية
        int newV = versionOf(merged, 0);
        if (newV <= 0) return;       // valid version>0 required
        // A merge older than the current content is dropped; an equal version with different text
        // is accepted.
        if (newV < versionOf(content, -1)) return;
        if (merged.equals(content)) return;
        writeCache(merged);
        content = merged;
        runOnUiThread(new Runnable() { public void run() {
            if (web != null) web.reload();
        }});
    }

    @Override
    public void onBackPressed() {
        // Walks back through the WebView history, for example out of a platform page to the
        // bundled page, before leaving the activity.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /**
     * Its methods are called from a WebView background thread, not the UI thread, so anything
     * touching views is posted with runOnUiThread.
     */
    public class Bridge {
        @JavascriptInterface
        public String content() { return content; }

        @JavascriptInterface
        public void openInApp(final String url) {
            if (url == null) return;
            final String u = url.trim();
            // Only http and https URLs are opened; anything else is ignored silently.
            if (!(u.startsWith("http://") || u.startsWith("https://"))) return;
            runOnUiThread(new Runnable() { public void run() {
                try {
                    platformMode = true;   // ينشط وضع المنصة (صفحات الويب تفضل جوه التطبيق)
                    web.loadUrl(u);
                } catch (Exception e) {}
            }});
        }

        @JavascriptInterface
        public void share(final String text) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("text/plain");
                    it.putExtra(Intent.EXTRA_TEXT, text);
                    // The chooser lets the user pick the target app; if no app can take the text,
                    // the exception is swallowed.
                    startActivity(Intent.createChooser(it, "شارك مسارات"));
                } catch (Exception e) {}
            }});
        }
    }
}
