/*
 * Tests the payslip screen against a local PortalServer stub. A WebView shadow records what the
 * screen posts, since Robolectric's own web view drops it. The test then drives the page flow by
 * calling the screen's WebViewClient.onPageFinished with chosen URLs and checks what is loaded or
 * posted next. It covers the login post of saved credentials, the path to the main and salary
 * pages, the injected script, and the refresh and salary-dates menu items.
 */
package com.calrono.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrono.plaza.activities.Loon;
import com.calrono.plaza.activities.Salary;
import com.calrono.plaza.helpers.UrlData;
import com.calrono.plaza.stubs.PortalServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoonTest.PostingWebView.class)
public class LoonTest {

    /** Keeps what the web view posts, which Robolectric's own web view drops. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Only the latest post is kept; each postUrl overwrites both fields.
         */
        String postedUrl, postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decoded as UTF-8 so the form body can be compared as a string.
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void postsTheSavedCredentialsAndWalksToTheSalaryPage() throws Exception {
        PortalServer portal = PortalServer.start();
        portal.pointUrlData();
        // The & and the space check that the form is URL-encoded: "a&b c" is posted as
        // "a%26b%20c".
        Async.prefs().edit().putString("username", "jan").putString("password", "a&b c").commit();
        Loon loon = Robolectric.buildActivity(Loon.class).setup().get();
        WebView web = (WebView) loon.findViewById(R.id.webView);
        PostingWebView shadow = (PostingWebView) shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        String finalPage = "https://plaza.ah.nl/cgi-bin/final.pl";
        // Setup has already loaded the login page before any page has finished.
        assertEquals(UrlData.loginURL, shadow.getLastLoadedUrl());

        // When the login page finishes loading, the saved credentials are posted back to that same
        // URL.
        client.onPageFinished(web, UrlData.loginURL);
        assertEquals(UrlData.loginURL, shadow.postedUrl);
        assertEquals("username=jan&password=a%26b%20c&login-form-type=pwd", shadow.postedData);

        // After the final, login and final pages in this order, the screen has moved on to the
        // main URL.
        client.onPageFinished(web, finalPage);
        client.onPageFinished(web, UrlData.loginURL);
        client.onPageFinished(web, finalPage);
        assertEquals(UrlData.mainURL, shadow.getLastLoadedUrl());
        client.onPageFinished(web, UrlData.mainURL);
        assertEquals(UrlData.salaryURL, shadow.getLastLoadedUrl());
        // The URL contains the payslip path with a fragment; the screen responds by loading a
        // javascript: URL and hiding its progress bar.
        client.onPageFinished(web, "https://example.invalid/mijn-loonstrook#overview");
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));
        assertEquals(View.GONE, loon.findViewById(R.id.loon_progressBar).getVisibility());

        // Refresh starts the whole flow again at the login page.
        loon.onOptionsItemSelected(new RoboMenuItem(R.id.menu_loonRefresh));
        assertEquals(UrlData.loginURL, shadow.getLastLoadedUrl());
        loon.onOptionsItemSelected(new RoboMenuItem(R.id.menu_salaryDates));
        // The salary-dates item starts Salary.
        assertEquals(Salary.class.getName(), shadowOf(loon).getNextStartedActivity().getComponent().getClassName());
        portal.stop();
    }
}
