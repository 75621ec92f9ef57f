package com.calrono.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrono.plaza.activities.News;
import com.calrono.plaza.stubs.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        ViewGroup scroller = (ViewGroup) ((ViewGroup) news.findViewById(R.id.news_layout)).getChildAt(0);
        return (ViewGroup) scroller.getChildAt(0);
    }

    @Test
    public void showsOffersThenPortalNewsOnTheSecondTab() {
        final News news = Robolectric.buildActivity(News.class).setup().get();
        Async.until(() -> articles(news).getChildCount() == 2);

        ViewGroup offer = (ViewGroup) articles(news).getChildAt(0);
        assertEquals("Apples\nTwo bags for 3 euro.\n", Async.texts(offer));
        assertNotNull(((ImageView) offer.getChildAt(0)).getDrawable());

        long now = SystemClock.uptimeMillis();
        news.findViewById(R.id.news_plazaButton).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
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
        assertEquals(portal.url() + "/acties/2", intent.getDataString());
    }
}
