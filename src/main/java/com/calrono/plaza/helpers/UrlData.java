package com.calrono.plaza.helpers;

/**
 * Fields are public and not final, so any class can reassign them at runtime.
 */
public class UrlData {

    public static String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko";
    public static String loginURL = "https://plaza.ah.nl/pkmslogin.form";
    public static String passURL = "https://plaza.ah.nl/pkmspasswd.form";
    public static String startURL = "https://plaza.ah.nl/";
    public static String mainURL = "https://plaza.ah.nl/store_rendering_p2/wps/myportal/ahplaza";
    public static String scheduleURL = "https://plaza.ah.nl/store_rendering_p2/wps/myportal/ahplaza/rooster";
    public static String salaryURL = "https://plaza.ah.nl/store_rendering_p2/wps/AppLaunch2/ClearPayServlet";
    
    public static String newsPlazaBaseURL = "https://plaza.ah.nl";
    /**
     * Page URLs are built from the base URLs when the class loads; a base URL changed later does
     * not change them.
     */
    public static String newsPlazaURL = newsPlazaBaseURL + "/store_rendering_p2/wps/myportal/ahplaza/MijnWerk";
    
    public static String newsAHBaseUrl = "http://www.ah.nl";
    public static String newsAHURL = newsAHBaseUrl + "/acties";
}
