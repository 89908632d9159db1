package com.melvenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvenor.stubs.Counter;
import com.melvenor.stubs.Hosts;
import com.melvenor.stubs.PasteSite;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Plays the device's part for the tests and the start: serves a pastes folder and the counter through
// the stand-ins, launches MainActivity under Robolectric and waits for the app's background threads.
class Device {
    static final String INDEX = "file:///android_asset/index.html";
    static final String ANSWERING = "@@V@@\n{}\n@@/V@@";
    static Counter counter;
    static ActivityController<MainActivity> controller; // the last launch; holds the activity after a recreate
    private static HttpServer pasteSite, counterService;

    // a pastes folder: id, then text or bytes, for each paste
    static File pastes(Object... idAndBody) throws Exception {
        File dir = Files.createTempDirectory("pastes").toFile();
        for (int i = 0; i < idAndBody.length; i += 2) {
            Object body = idAndBody[i + 1];
            Files.write(new File(dir, (String) idAndBody[i]).toPath(), body instanceof byte[]
                    ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    static void serve(File pastes) throws Exception {
        if (pasteSite != null) { pasteSite.stop(0); counterService.stop(0); }
        pasteSite = PasteSite.start(pastes);
        counter = new Counter();
        counterService = counter.start();
        Hosts.point(pasteSite.getAddress().getPort(), counterService.getAddress().getPort());
    }

    static MainActivity launch() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(before);
        return controller.get();
    }

    // waits for the app's threads started since before, and for what they post
    static void settle(Set<Thread> before) throws InterruptedException {
        for (boolean again = true; again; ) {
            again = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (before.contains(t) || !t.getName().startsWith("Thread-")) continue;
                t.join(60000);
                again = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // the screen: 0 the web view, 1 the splash, 2 the banner
    static View view(MainActivity a, int i) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    static WebView web(MainActivity a) {
        return (WebView) view(a, 0);
    }

    static TextView banner(MainActivity a) {
        return (TextView) view(a, 2);
    }

    static File cache() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "content-cache.json");
    }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("Melvenor");
    }
}
