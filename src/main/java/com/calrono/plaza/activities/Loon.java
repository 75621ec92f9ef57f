/*
 * Shows a payslip web page inside a WebView and signs in automatically with the username and
 * password kept in default shared preferences. onCreate clears cookies and cache, then loads the
 * login URL. From then on, the nested WebViewClient drives a chain of loads from onPageFinished,
 * choosing the next URL by which page just finished: post the credentials, reload the login page,
 * open the main URL, open the salary URL, then restyle the salary page with injected JavaScript.
 * The flags post and loggedIn are shared between login() and the client and decide which step
 * runs.
 */
package com.calrono.plaza.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrono.plaza.R;
import com.calrono.plaza.helpers.ThemeHelper;
import com.calrono.plaza.helpers.UrlData;

import org.apache.http.util.EncodingUtils;

public class Loon extends ActionBarActivity {
    private ThemeHelper theme;
    private WebView browser;
    /**
     * loggedIn keeps onPageFinished from calling login() again once a POST has been answered. post
     * is true from the POST until the next matching page finishes. Both start false, and the
     * refresh item clears loggedIn.
     */
    private boolean loggedIn, post;
    private ProgressBar progress;
    private TextView loading;

    @SuppressLint( "SetJavaScriptEnabled" )
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Set theme
        this.theme = new ThemeHelper( this );
        this.theme.setSavedTheme();

        // Initialize xml & title
        setContentView( R.layout.loon );
        this.theme.setTitle( this.getString( R.string.mainMenu_salaryButton ), true );
        this.progress = ( ProgressBar ) this.findViewById( R.id.loon_progressBar );
        this.loading = ( TextView ) this.findViewById( R.id.loon_loading );

        // Load Web view
        this.browser = ( WebView ) this.findViewById( R.id.webView );
        this.browser.getSettings().setAllowFileAccess( true );
        // JavaScript has to be on for the script injected once the salary page has finished
        // loading.
        this.browser.getSettings().setJavaScriptEnabled( true );
        this.browser.setWebViewClient( new MyWebViewClient() );
        // Dropping cookies and cache means the session carries no earlier login, so the chain
        // starts with both flags false and login() posting the credentials.
        CookieManager.getInstance().removeAllCookie();
        this.browser.clearCache( true );
        this.browser.loadUrl( UrlData.loginURL );
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Load menu
        this.getMenuInflater().inflate( R.menu.loon_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Back button
        if ( item.getItemId() == android.R.id.home ) finish();

        // Salary dates
        if ( item.getItemId() == R.id.menu_salaryDates ) {
            Intent nextScreen = new Intent( this.getApplicationContext(), Salary.class );
            startActivity( nextScreen );
        }

        // Refresh
        if ( item.getItemId() == R.id.menu_loonRefresh ) {
            // Refresh repeats the onCreate start and resets loggedIn, so the next finished login
            // page posts the credentials again.
            CookieManager.getInstance().removeAllCookie();
            this.browser.clearCache( true );
            this.loggedIn = false;
            this.browser.loadUrl( UrlData.loginURL );
        }

        return super.onOptionsItemSelected( item );
    }

    private void login() {
        // Load login data
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
        // Missing keys give empty strings, which are still posted.
        String username = preferences.getString( "username", "" );
        String password = preferences.getString( "password", "" );

        // Login url & post data
        String postData = "username=" + Uri.encode( username ) + "&password=" + Uri.encode( password ) + "&login-form-type=pwd";
        // Uri.encode percent-encodes each value so characters such as & or = cannot split the form
        // body; a password a&b goes out as a%26b. Setting post makes the page that finishes next
        // take the reload branch instead of calling login() again.
        this.browser.postUrl( UrlData.loginURL, EncodingUtils.getBytes( postData, "UTF-8" ) );
        this.post = true;
        Log.i( "Debug", "Logging in" );
        this.progress.setProgress( 10 );
    }

    /**
     * Keeps every navigation inside this WebView and, in onPageFinished, maps each finished URL to
     * the next load, so the pages are visited in a fixed order.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            // Loading the URL here and returning true keeps followed links in this view, where
            // onPageFinished sees them.
            view.loadUrl( url );
            return true;
        }

        @Override
        public void onPageFinished( WebView view, String url ) {
            super.onPageFinished( view, url );
            // A title containing Error sends the view to the main URL, but the branches below
            // still run for the same url, so a second load can start for that page.
            Log.i( "Debug", "Finished loading: " + url );

            // Get error page
            if ( view.getTitle().contains( "Error" ) ) view.loadUrl( UrlData.mainURL );

            // Post
            if ( url.equals( UrlData.loginURL ) || ( url.equals( "https://plaza.ah.nl/cgi-bin/final.pl" ) && Loon.this.post ) ) {
                // On a first visit, the login URL finishes with both flags false, so login()
                // posts. The page finishing after the POST, either the login URL or the final
                // page, lands here with post true: this reloads the login URL and sets loggedIn.
                // When the login URL finishes again, neither branch posts. The final page with
                // post false goes to the next branch.
                if ( Loon.this.post ) {
                    view.loadUrl( UrlData.loginURL );
                    Loon.this.post = false;
                    Loon.this.loggedIn = true;
                } else if ( !Loon.this.loggedIn ) Loon.this.login();
            }

            // Login finished
            else if ( url.equals( "https://plaza.ah.nl/cgi-bin/final.pl" ) ) {
                // Each later step sets the bar and loads the next URL: 25 here, 55 on the main
                // page, 80 on other salary pages and 100 once the overview shows.
                Loon.this.progress.setProgress( 25 );
                view.loadUrl( UrlData.mainURL );
            }

            // Load page
            else if ( url.equals( UrlData.mainURL ) ) {
                Loon.this.progress.setProgress( 55 );
                view.loadUrl( UrlData.salaryURL );
            }

            // Salary page
            else if ( url.contains( "mijn-loonstrook" ) && url.contains( "#overview" ) ) {
                // Only a URL holding both "mijn-loonstrook" and "#overview" counts as the finished
                // salary page.
                Loon.this.progress.setProgress( 100 );
                // After 500 ms the script hides three elements and clears or replaces inline
                // styles on others. It then sets scrolling styles every 500 ms on the first tab
                // panel body and grid scroller when they exist, so parts added or restyled later
                // still get them.
                Loon.this.browser.loadUrl( "javascript:(setTimeout(function() { " +
                        "document.getElementById('x-auto-2').style.display=\"none\"; " +
                        "document.getElementById('x-auto-4').style.display=\"none\"; " +
                        "document.getElementById('x-auto-6').style.display=\"none\"; " +
                        "document.documentElement.setAttribute('style', ''); " +
                        "document.getElementById('x-auto-0').setAttribute('style', ''); " +
                        "document.getElementById('x-auto-1').setAttribute('style', 'position: relative'); " +
                        "document.getElementById('x-auto-3').setAttribute('style', 'padding:0; border:0 !important; position: relative'); " +
                        "document.getElementById('x-auto-5').setAttribute('style', 'padding:0'); " +
                        "document.getElementById('x-auto-7').setAttribute('style', ''); " +
                        "document.getElementById('x-auto-21').setAttribute('style', ''); " +
                        "document.getElementById('x-auto-24').setAttribute('style', ''); " +
                        "document.getElementById('x-auto-24').childNodes[1].childNodes[0].setAttribute('style', ''); " +
                        "document.getElementById('x-auto-26').setAttribute('style', ''); " +
                        "document.getElementById('x-auto-26').childNodes[0].setAttribute('style', ''); " +
                        "setInterval( function(){ " +
                        "if(document.getElementsByClassName('x-tab-panel-body')[0]) " +
                        "document.getElementsByClassName('x-tab-panel-body')[0].setAttribute('style', " +
                        "'overflow: auto');" +
                        "if(document.getElementsByClassName('x-tab-panel-body')[0]) " +
                        "document.getElementsByClassName('x-tab-panel-body')[0].childNodes[0].setAttribute('style', " +
                        "'');" +
                        "if(document.getElementsByClassName('x-grid3-scroller')[0]) " +
                        "document.getElementsByClassName('x-grid3-scroller')[0].setAttribute('style', 'overflow-x: auto');" +
                        "if(document.getElementsByClassName('x-grid3')[0]) " +
                        "document.getElementsByClassName('x-grid3')[0].setAttribute('style', '');" +
                        "}, 500)}, 500))()" );

                // The bar is removed from the layout, while the loading text is only made
                // invisible and keeps its space.
                Loon.this.progress.setVisibility( View.GONE );
                Loon.this.loading.setVisibility( View.INVISIBLE );
            } else if ( url.contains( "mijn-loonstrook" ) ) {
                Loon.this.progress.setProgress( 80 );
            }
        }
    }
}
