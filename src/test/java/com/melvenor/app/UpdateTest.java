/*
 * Tests the content update, the merge of a base paste with its parts, the app update and the
 * install counter against local pastes. Every payload sits in a marker block: @@V@@ for the
 * version paste, @@M@@ for base and parts, and @@B64@@ for base64 pieces. Each case serves a paste
 * set, launches, and lets Device wait out the background work. It then reads the bridge's content,
 * the cache file, web view reloads, counter totals or the started intents.
 */
package com.melvenor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the content and app updates and the install counter, against the stand-ins in stubs/
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * VERSION is served in every test. BASE is served next to an empty version answer in the merge
     * and base64 tests.
     */
    static final String VERSION = "p8m5zebw", BASE = "uw7srx67";

    static JSONObject bundled() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/content.json")), StandardCharsets.UTF_8));
    }

    static JSONArray subjects(JSONObject content, int grade) throws Exception {
        return content.getJSONArray("grades").getJSONObject(grade).getJSONArray("groups").getJSONObject(0)
                .getJSONArray("subjects");
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Gives lowercase two-digit hex per byte, 64 characters in all, the form the pastes carry.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    /**
     * The url is paired in each test with the paste file of the same name, for example /c2/raw
     * with c2.
     */
    static String contentPaste(int version, String url, String sha) {
        return "@@V@@\n{\"content\": {\"url\": \"" + url + "\", \"sha256\": \"" + sha + "\", \"version\": " + version + "}}\n@@/V@@";
    }

    static int shownVersion(MainActivity a) throws Exception {
        return new JSONObject(Device.bridge(a).content()).getInt("version");
    }

    @Test
    public void aNewerGzipContentFileIsCheckedCachedAndShown() throws Exception {
        JSONObject next = bundled().put("version", 2);
        JSONArray lessons = subjects(next, 0).getJSONObject(0).getJSONArray("chapters").getJSONObject(0).getJSONArray("lessons");
        for (int i = 0; i < 60; i++) {
            String id = UUID.randomUUID().toString();
            lessons.put(new JSONObject().put("id", id).put("name", "درس " + i).put("url", "https://platform.example/" + id));
        }
        // The file is gzip-compressed, and the SHA-256 in the paste is taken over the compressed
        // bytes, not the JSON.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz);
        out.write(next.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        byte[] file = gz.toByteArray();

        Device.serve(Device.pastes(VERSION, contentPaste(2, "https://rentry.co/c2/raw", sha256(file)), "c2", file));
        MainActivity a = Device.launch();
        // The cache holds the decompressed JSON, which the bridge returns verbatim, and the page
        // is reloaded once to show it.
        String cached = new String(Files.readAllBytes(Device.cache().toPath()), StandardCharsets.UTF_8);
        assertEquals(cached, Device.bridge(a).content());
        JSONObject shown = new JSONObject(cached);
        assertEquals(2, shown.getInt("version"));
        assertEquals(60, subjects(shown, 1).getJSONObject(0).getJSONArray("chapters").getJSONObject(0)
                .getJSONArray("lessons").length());
        assertEquals(1, shadowOf(Device.web(a)).getReloadInvocations());
    }

    @Test
    public void aWrongShaOrAnOlderContentFileChangesNothing() throws Exception {
        // The hash of a single zero byte does not match this file, so version 2 is rejected.
        byte[] file = bundled().put("version", 2).toString().getBytes(StandardCharsets.UTF_8);
        Device.serve(Device.pastes(VERSION, contentPaste(2, "https://rentry.co/c2/raw", sha256(new byte[1])), "c2", file));
        assertEquals(1, shownVersion(Device.launch()));

        // Version 1 is not newer than the bundled 1. A correct hash and 1000 characters of padding
        // still leave the bundled content and write no cache.
        file = bundled().put("version", 1).put("note", "x".repeat(1000)).toString().getBytes(StandardCharsets.UTF_8);
        Device.serve(Device.pastes(VERSION, contentPaste(1, "https://rentry.co/c1/raw", sha256(file)), "c1", file));
        assertEquals(1, shownVersion(Device.launch()));
        assertFalse(Device.cache().exists());
    }

    /**
     * Builds the base at version 2 listing two part URLs, plus both parts. part2 is fixed at
     * version 2, so passing 3 for part1 makes the versions disagree.
     */
    static Object[] baseWithParts(int partVersion) throws Exception {
        JSONObject base = bundled().put("version", 2)
                .put("parts", new JSONArray().put("https://rentry.co/part1").put("https://rentry.co/part2"));
        JSONObject part1 = new JSONObject().put("version", partVersion).put("grades", new JSONArray().put(
                new JSONObject().put("id", "g12").put("name", "الصف الثالث الثانوي").put("stage", "ثانوي")));
        JSONObject lesson = new JSONObject().put("id", "l1").put("name", "المبتدأ والخبر").put("url", "https://platform.example/l1");
        // part2 reaches existing grade g10 and subject ar10 by id, sets ready and adds lesson l1
        // to chapter ar10-1. The bundled chapter keeps its name.
        JSONObject subject = new JSONObject().put("id", "ar10").put("ready", true).put("chapters", new JSONArray().put(
                new JSONObject().put("id", "ar10-1").put("lessons", new JSONArray().put(lesson))));
        JSONObject part2 = new JSONObject().put("version", 2).put("grades", new JSONArray().put(new JSONObject().put("id", "g10")
                .put("groups", new JSONArray().put(new JSONObject().put("label", "عام").put("subjects", new JSONArray().put(subject))))));
        // The base is pretty-printed across lines inside its markers, while the parts sit flush
        // against theirs, so both block layouts are covered.
        return new Object[] {VERSION, Device.ANSWERING, BASE, "@@M@@\n" + base.toString(2) + "\n@@/M@@",
                "part1", "@@M@@" + part1 + "@@/M@@", "part2", "@@M@@" + part2 + "@@/M@@"};
    }

    @Test
    public void theBasePasteAndItsPartsAreMergedCachedAndShown() throws Exception {
        Device.serve(Device.pastes(baseWithParts(2)));
        MainActivity a = Device.launch();
        JSONObject shown = new JSONObject(Device.bridge(a).content());
        // Both sides are parsed and reserialised, so spacing does not affect the comparison.
        assertEquals(shown.toString(), new JSONObject(new String(Files.readAllBytes(Device.cache().toPath()), StandardCharsets.UTF_8)).toString());
        assertEquals(2, shown.getInt("version"));
        // part1's new grade is appended after the existing ones, at index 2.
        assertEquals("g12", shown.getJSONArray("grades").getJSONObject(2).getString("id"));
        JSONObject arabic = subjects(shown, 0).getJSONObject(0);
        assertTrue(arabic.getBoolean("ready"));
        JSONObject chapter = arabic.getJSONArray("chapters").getJSONObject(0);
        assertEquals("النحو", chapter.getString("name"));
        assertEquals("l1", chapter.getJSONArray("lessons").getJSONObject(0).getString("id"));
        // One chapter afterwards shows the part's chapter was merged into the existing one, not
        // added beside it.
        assertEquals(1, arabic.getJSONArray("chapters").length());
        assertEquals(1, shadowOf(Device.web(a)).getReloadInvocations());
    }

    @Test
    public void partsOfDifferingVersionsChangeNothing() throws Exception {
        // part1 at version 3 against 2 elsewhere drops the whole merge, keeping the bundled
        // version and writing no cache.
        Device.serve(Device.pastes(baseWithParts(3)));
        assertEquals(1, shownVersion(Device.launch()));
        assertFalse(Device.cache().exists());
    }

    @Test
    public void theTotalCountsEachInstallOnce() throws Exception {
        Device.serve(Device.pastes(VERSION, Device.ANSWERING));
        Device.launch();
        // The per-install key uses the id kept in the inst preferences. It counts every launch,
        // while installs-v2 counts only the first.
        String key = "melvenor/i-" + RuntimeEnvironment.getApplication().getSharedPreferences("inst", 0).getString("id", "");
        assertEquals(1, (int) Device.counter.counts.get(key));
        assertEquals(1, (int) Device.counter.counts.get("melvenor/installs-v2"));

        Device.launch();
        assertEquals(2, (int) Device.counter.counts.get(key));
        assertEquals(1, (int) Device.counter.counts.get("melvenor/installs-v2"));
    }

    /**
     * Two distinct signatures. OURS is set as the installed app's signer, so an archive signed
     * with THEIRS fails the signer check.
     */
    static final Signature OURS = new Signature("3082aa01"), THEIRS = new Signature("3082bb02");

    // the device's part: the installed app's signer, and what the downloaded archive holds
    static byte[] apk(Signature signer) {
        // The package manager reports the archive at the provider's file as signed by signer. The
        // returned bytes are what the paste serves, fixed by the seed so runs repeat.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo("com.melvenor.app").signatures = new Signature[] {OURS};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.melvenor.app";
        archive.signatures = new Signature[] {signer};
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "melvenor-update.apk");
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        byte[] bytes = new byte[4096];
        new Random(25).nextBytes(bytes);
        return bytes;
    }

    static String appPaste(String sha) {
        // versionCode 25 is treated as newer than the running build, and the apk URL pairs with
        // the local paste apk25.
        return "@@V@@\n{\"versionCode\": 25, \"apk\": \"https://rentry.co/apk25/raw\", \"sha256\": \"" + sha + "\"}\n@@/V@@";
    }

    static void assertInstallerGets(MainActivity a, byte[] apk) throws Exception {
        // Reading the provider URI back must give exactly the downloaded bytes, which proves the
        // file was saved where ApkProvider opens it.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.melvenor.app.apk/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, a.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void aNewerAppFromTheVersionPasteReachesTheInstallerOnce() throws Exception {
        byte[] apk = apk(OURS);
        Device.serve(Device.pastes(VERSION, appPaste(sha256(apk)), "apk25", apk));
        assertInstallerGets(Device.launch(), apk);
        // The second launch starts no installer, so the same update is offered once.
        assertNull(shadowOf(Device.launch()).getNextStartedActivity());
    }

    @Test
    public void anUpdateOfAnotherSignerOrShaInstallsNothing() throws Exception {
        byte[] apk = apk(THEIRS);
        Device.serve(Device.pastes(VERSION, appPaste(sha256(apk)), "apk25", apk));
        MainActivity a = Device.launch();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(Device.banner(a).getText().toString().startsWith("ملف التحديث مش مطابق"));

        // The right signer with a wrong hash ends the same way: nothing is started and the same
        // banner shows.
        apk = apk(OURS);
        Device.serve(Device.pastes(VERSION, appPaste(sha256(new byte[1])), "apk25", apk));
        a = Device.launch();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(Device.banner(a).getText().toString().startsWith("ملف التحديث مش مطابق"));
    }

    @Test
    public void theContentsAppBlockJoinsBase64PartsForTheInstaller() throws Exception {
        byte[] apk = apk(OURS);
        // 4096 bytes encode to 5464 base64 characters (1366 groups of four), split at 3000 into
        // two pastes. The app must join and decode them and check the hash before the installer
        // gets the result.
        String b64 = Base64.getEncoder().encodeToString(apk);
        String app = "{\"versionCode\": 25, \"sha256\": \"" + sha256(apk) + "\","
                + " \"parts\": [\"https://rentry.co/b1\", \"https://rentry.co/b2\"]}";
        // The app block comes from the base content here, since the version paste answers an empty
        // object.
        Device.serve(Device.pastes(VERSION, Device.ANSWERING,
                BASE, "@@M@@\n{\"version\": 1, \"app\": " + app + ", \"grades\": []}\n@@/M@@",
                "b1", "@@B64@@\n" + b64.substring(0, 3000) + "\n@@/B64@@", "b2", "@@B64@@\n" + b64.substring(3000) + "\n@@/B64@@"));
        assertInstallerGets(Device.launch(), apk);
    }
}
