/*
 * Base for the network tests: before each test it serves the catalog on a free port, points
 * RequestSuggestionUtils' URL property at it and initialises NewPipe with a fresh DownloaderImpl.
 * After each test it stops the server and clears the property. waitFor lets tests await callbacks
 * that background work posts to the main looper.
 */
package com.lanbefen.musicvideoplayer.netutils;

import android.app.Application;

import com.lanbefen.musicvideoplayer.baseapp.pipeutils.DownloaderImpl;
import com.lanbefen.youtubeservice.YoutubeStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

import java.io.File;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertTrue;

/** Starts the stand-in YouTube service on a free port with the sample catalog and points the app at it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class StandInServiceBase {
    @Before
    public void startService() throws Exception {
        File catalog = new File(getClass().getResource("/youtube/catalog.json").toURI());
        // Port 0 asks for any free port; the port actually bound is returned and used for the URL.
        int port = YoutubeStandInServer.start(0, catalog);
        System.setProperty(RequestSuggestionUtils.URL_PROPERTY, "http://localhost:" + port);
        // The downloader is replaced before NewPipe.init so extractor requests go through this new
        // instance.
        DownloaderImpl.instance = new DownloaderImpl(new OkHttpClient.Builder());
        NewPipe.init(DownloaderImpl.instance, new Localization("en", "US"), ContentCountry.DEFAULT);
    }

    @After
    public void stopService() {
        YoutubeStandInServer.stop();
        // Clearing the property keeps this test's server URL from reaching later tests.
        System.clearProperty(RequestSuggestionUtils.URL_PROPERTY);
    }

    /** Runs the main looper until the background work has called back. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 10 ms for up to 10 seconds, idling the main looper each pass so posted
        // callbacks run.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The final check re-reads done, so a condition that turned true on the last pass still
        // succeeds.
        assertTrue("no answer in time", done.getAsBoolean());
    }
}
