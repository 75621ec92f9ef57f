/*
 * Tests the news screen against the local PortalServer stub with saved login credentials. Offers
 * are shown first, and a touch on the Plaza tab shows portal news. Each loads on its own thread
 * and adds NewsArticle views to the row inside news_layout's scroller, which articles() finds. Two
 * tests reach the private ahNews thread by reflection so they can join the offers fetch. One
 * collects uncaught exceptions from that thread. The other holds the fetch on a silent socket so a
 * tab switch can overtake it.
 */
package com.calrono.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrono.plaza.activities.News;
import com.calrono.plaza.helpers.UrlData;
import com.calrono.plaza.stubs.PortalServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = PortalServer.start();
        portal.pointUrlData();
        Async.prefs().edit().putString("username", "jan").putString("password", "Rooster2015").commit();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private static ViewGroup articles(News news) {
        // news_layout's first child is the scroller, whose first child is the row of articles.
        ViewGroup scroller = (ViewGroup) ((ViewGroup) news.findViewById(R.id.news_layout)).getChildAt(0);
        return (ViewGroup) scroller.getChildAt(0);
    }

    @Test
    public void showsOffersThenPortalNewsOnTheSecondTab() {
        final News news = Robolectric.buildActivity(News.class).setup().get();
        // Offers arrive from another thread, so the main looper is pumped until two articles are
        // present.
        Async.until(() -> articles(news).getChildCount() == 2);

        ViewGroup offer = (ViewGroup) articles(news).getChildAt(0);
        // Title then body, each on its own line; the image adds no text.
        assertEquals("Apples\nTwo bags for 3 euro.\n", Async.texts(offer));
        // The first child of an article is its ImageView, and it has received a drawable.
        assertNotNull(((ImageView) offer.getChildAt(0)).getDrawable());

        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the tab switches on touch down, not on a full click.
        news.findViewById(R.id.news_plazaButton).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The offers list also has two items, so the wait also requires a portal headline.
        Async.until(() -> articles(news).getChildCount() == 2 && Async.texts(articles(news)).contains("New tills"));
        assertEquals("New tills\nFrom Monday every till runs the new system.\n"
                + "Summer schedule\nHand in your holiday wishes before 1 May.\n", Async.texts(articles(news)));
    }

    @Test
    public void aTapOnAnArticleOpensItsLink() {
        final News news = Robolectric.buildActivity(News.class).setup().get();
        Async.until(() -> articles(news).getChildCount() == 2);

        articles(news).getChildAt(1).performClick();

        Intent intent = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The second offer links to the stub's /acties/2.
        assertEquals(portal.url() + "/acties/2", intent.getDataString());
    }

    // The fetch of the offers that the screen started last
    private static Thread offersFetch(News news) throws Exception {
        // ahNews holds the thread of the latest offers fetch; joining it waits for that fetch to
        // end.
        Field field = News.class.getDeclaredField("ahNews");
        field.setAccessible(true);
        return (Thread) field.get(news);
    }

    @Test
    public void aPageWithoutOffersShowsNoneAndDoesNotCrash() throws Exception {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on the fetch thread would not fail the test by itself, so it is captured
        // here and checked below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            // Sends the offers fetch to the login form page, which holds no offers.
            UrlData.newsAHURL = portal.url() + "/pkmslogin.form";
            News news = Robolectric.buildActivity(News.class).setup().get();
            offersFetch(news).join();
            // Runs whatever the finished fetch posted back to the main thread.
            ShadowLooper.idleMainLooper();

            assertNull(crash.get());
            assertEquals(0, articles(news).getChildCount());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void switchingBackDuringTheFirstFetchShowsTheOffersOnce() throws Exception {
        String offers = UrlData.newsAHURL;
        // A socket that accepts but does not answer holds the first fetch open; port 0 picks a
        // free port.
        try (ServerSocket held = new ServerSocket(0)) {
            UrlData.newsAHURL = "http://127.0.0.1:" + held.getLocalPort() + "/acties";
            final News news = Robolectric.buildActivity(News.class).setup().get();
            // Read right after setup, before the tab switch replaces the field with a new fetch.
            Thread first = offersFetch(news);
            try (Socket request = held.accept()) {
                // Pointed back at the stub, so the fetch started by the tab switch gets real
                // offers.
                UrlData.newsAHURL = offers;
                long now = SystemClock.uptimeMillis();
                news.findViewById(R.id.news_plazaButton).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
                // Plaza then offers: a second offers fetch starts while the first is still
                // waiting.
                news.findViewById(R.id.news_ahButton).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
                Async.until(() -> articles(news).getChildCount() == 2);

                // Only now the first fetch gets its page
                BufferedReader head = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
                // Reads the request head up to its blank line before replying.
                while (!head.readLine().isEmpty()) {
                }
                // The stub's real offers page, so the late answer would add two more articles if
                // it were not dropped.
                String page = new String(new URL(offers).openStream().readAllBytes(), StandardCharsets.UTF_8);
                // A minimal HTTP/1.0 reply; closing the socket at the end of the try block marks
                // the end of the body.
                request.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + page).getBytes(StandardCharsets.UTF_8));
            }
            first.join();
            ShadowLooper.idleMainLooper();

            // Still two, so the late result of the first fetch was not added.
            assertEquals(2, articles(news).getChildCount());
        }
    }
}
