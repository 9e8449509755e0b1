package com.elneren.wemaxerp;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The app's start: launches MainActivity under Robolectric, which is Android here, and prints the URL that its WebView loaded. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        awaitFirstPage(webView);
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }

    /** A first start pings the servers off the main thread, then loads the fastest: wait for that. */
    static void awaitFirstPage(WebView webView) throws InterruptedException {
        while (webView.getUrl() == null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void main(String[] args) {
        JUnitCore.main(Start.class.getName());
    }
}
