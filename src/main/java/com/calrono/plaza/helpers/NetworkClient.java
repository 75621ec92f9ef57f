/*
 * Talks to the portal over HTTP: it posts the stored credentials to log in, fetches the schedule
 * page, posts a password change and downloads pages or images. Every instance method goes through
 * one DefaultHttpClient, whose cookie store keeps the session that login() opens, so login() runs
 * before login2() and getSchedulePage() on the same instance. Results come back as status-like
 * ints or page text, with null or an error code in place of exceptions.
 */
package com.calrono.plaza.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NetworkClient {

    private Context context;
    /**
     * Shared by every request of this instance so cookies from the login reach later requests;
     * drawableFromUrl does not use it.
     */
    private DefaultHttpClient httpclient;
    /**
     * Becomes true when a login response carries the expired-password text; nothing in this class
     * sets it back to false.
     */
    private boolean changePass = false;
    // Retries left for a schedule page without the schedule table
    private int scheduleRetries = 3;
    
    public NetworkClient(Context ct) {
        context = ct;
        httpclient = new DefaultHttpClient();
    }

    // Tells if device is connected to a network
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null);
    }
    

    /**
     * Posts the same form as login() but judges only the HTTP status: any 200 reply counts as
     * reachable, even when the page rejects the credentials, and any exception, such as no
     * network, gives false; the expired-password text still sets changePass.
     */
    public boolean checkServer() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String gebrNaam = pref.getString("username", "");
        String ww = pref.getString("password", "");
        
        try {
            HttpPost httppost = new HttpPost(UrlData.loginURL);
            httppost.addHeader("User-Agent", UrlData.USER_AGENT);
            List<NameValuePair> nameValuePairs = new ArrayList<>(3);
            nameValuePairs.add(new BasicNameValuePair("username", gebrNaam));
            nameValuePairs.add(new BasicNameValuePair("password", ww));
            nameValuePairs.add(new BasicNameValuePair("login-form-type", "pwd"));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            HttpResponse resp = httpclient.execute(httppost);
            String page = EntityUtils.toString(resp.getEntity());
            
            if(page.contains("Verlopen wachtwoord")) {
                changePass = true;
            }
            if(resp.getStatusLine().getStatusCode() == 200) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    // Login
    public int login() {
        int ret = -1;
         
        // Get preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String gebrNaam = pref.getString("username", "");
        String ww = pref.getString("password", "");
         
        // Check if username and password is filled in
        if (!(gebrNaam.equals("") || ww.equals(""))) {
            try {
                // Set up data that needs to be posted to the login page and the user agent
                HttpPost httppost = new HttpPost(UrlData.loginURL);
                httppost.addHeader("User-Agent", UrlData.USER_AGENT);
                List<NameValuePair> nameValuePairs = new ArrayList<>(3);
                nameValuePairs.add(new BasicNameValuePair("username", gebrNaam));
                nameValuePairs.add(new BasicNameValuePair("password", ww));
                nameValuePairs.add(new BasicNameValuePair("login-form-type", "pwd"));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Log in and get response
                HttpResponse resp = httpclient.execute(httppost);
                String page = EntityUtils.toString(resp.getEntity());

                // Check response with expected response
                if (page.contains("location.replace")) {
                    ret = 200;
                } else if(page.contains("Verlopen wachtwoord")) {
                    ret = 401;
                    changePass = true;
                } else {
                    ret = 403;
                }
            } catch (Exception e) {
                ret = 404;
                e.printStackTrace();
            }
        } else {
            ret = 0;
        }
        return ret;
    }
    
    // Request the schedule page to make sure the session is active
    public int login2() {
        // Returns 200 whenever the request completes, whatever page comes back, and 404 on any
        // exception; the response body is not inspected.
        int ret = 0;
         
        try {
            HttpGet httpget = new HttpGet(UrlData.scheduleURL);
            httpget.addHeader("User-Agent", UrlData.USER_AGENT);
            // The page is read to its end, so the connection is free for the next request
            EntityUtils.consume(httpclient.execute(httpget).getEntity());
            ret = 200;
        } catch (Exception e) {
            ret = 404;
        }
        
        return ret;
    }
    
    // Get schedule webpage
    public String getSchedulePage()  {
        String ret = null;
        try {
            // Set request
            HttpGet httpget = new HttpGet(UrlData.scheduleURL);
            httpget.addHeader("User-Agent", UrlData.USER_AGENT);
            
            // Retrieve response
            HttpResponse resp = httpclient.execute(httpget);
            ret = EntityUtils.toString(resp.getEntity());
            
            // Retry if HTML is corrupted, a few times at most
            if(ret.contains("rooster_week_dataTable") == false) {
                Log.i("Retry", "Schedule fail");
                // The post-decrement tests the old value: starting at 3 this allows three further
                // requests, four in all, before null is returned.
                ret = scheduleRetries-- > 0 ? getSchedulePage() : null;
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }
    
    // Post new password
    public int postPassword(String gebrNaam, String oldPass, String newPass) {
        int ret = 0;
        try {
            // Set data that needs to be posted and user agent
            HttpPost httppost = new HttpPost(UrlData.passURL);
            httppost.addHeader("User-Agent", UrlData.USER_AGENT);
            List<NameValuePair> nameValuePairs = new ArrayList<>(3);
            nameValuePairs.add(new BasicNameValuePair("old", oldPass));
            nameValuePairs.add(new BasicNameValuePair("new", newPass));
            nameValuePairs.add(new BasicNameValuePair("new2", newPass));
            nameValuePairs.add(new BasicNameValuePair("username", gebrNaam));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            // Send Post request
            HttpResponse resp = httpclient.execute(httppost);
            String page = EntityUtils.toString(resp.getEntity());
            
            // Check if new webpage is returned
            if(page.contains("Wachtwoord wijzigen") == false) {
                ret = 200;
            } else {
                ret = 403;
            }
        } catch (Exception e) {
            ret = 0;
            e.printStackTrace();
        }
        return ret;
    }
    
    // Get html source of an external URL
    public String getUrlSource(String url) {
        String ret;
        try {
            HttpGet httpget = new HttpGet(url);
            httpget.addHeader("User-Agent", UrlData.USER_AGENT);

            HttpResponse response = httpclient.execute(httpget);
            // Returns the whole body as text, or null after any exception; it goes through the
            // session client, so pages behind the login can be read once login() has run.
            ret = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }
    
    //Get an image from an url
    @SuppressWarnings("deprecation")
    public static Drawable drawableFromUrl(String url) {
        // Static and outside the session: it opens its own HttpURLConnection, so it sends no login
        // cookies, and returns null on any failure.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return new BitmapDrawable(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public boolean getChangePass() {
        return changePass;
    }
}
