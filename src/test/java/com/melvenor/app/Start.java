package com.melvenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// The start (README): launches the app on Robolectric, its host here, with the pastes folder -Dpastes=DIR
// served by the stand-ins, plays the WebView engine's part (the page-finished callback) and prints the screen.
// It plays the device's part too: -Dsigner=CERT is the installed app's signing certificate (DER), and a
// downloaded APK is read as the device reads it (v2-signed).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Archives.class)
public class Start {
    // lets Robolectric's package manager read a v2-signed APK from a plain file
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class Archives {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    @Test
    public void run() throws Exception {
        String signer = System.getProperty("signer");
        if (signer != null) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                    "com.melvenor.app").signatures = new Signature[] {new Signature(Files.readAllBytes(Paths.get(signer)))};
        }
        String pastes = System.getProperty("pastes");
        Device.serve(pastes != null ? new File(pastes) : Files.createTempDirectory("pastes").toFile());
        MainActivity a = Device.launch();
        WebView web = Device.web(a);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView banner = Device.banner(a);
        System.out.println("splash shown: " + (Device.view(a, 1).getVisibility() == View.VISIBLE));
        System.out.println("web view visible: " + (web.getVisibility() == View.VISIBLE));
        System.out.println("banner: " + (banner.getVisibility() == View.VISIBLE ? banner.getText() : "(none)"));
        System.out.println("url: " + shadowOf(web).getLastLoadedUrl());
        JSONObject content = new JSONObject(Device.bridge(a).content());
        JSONArray grades = content.getJSONArray("grades");
        System.out.println("content version: " + content.optInt("version"));
        for (int i = 0; i < grades.length(); i++) {
            System.out.println("grade: " + grades.getJSONObject(i).optString("name"));
        }
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i.getAction() + " " + i.getType() + " " + i.getData()
                    + " " + i.getStringExtra(Intent.EXTRA_TEXT));
        }
        System.out.println("counter: " + Device.counter.counts);
        System.out.println("cache written: " + Device.cache().exists());
    }
}
