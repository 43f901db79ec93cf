/*
 * A static facade that forwards each call to one of two singletons. WebView work goes to
 * Umeng4AplusImpl: init, attach, detach, page show and hide, script requests, and env. Native page
 * tracking goes to PageManager. init must run before attach, because attach returns early while no
 * application context is stored. h5PageOnPause also asks PageManager for a snapshot before the
 * page is notified.
 */
package com.umeng.umeng4aplus.ext;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

public class Umeng4Aplus {
    private static final String TAG = "Umeng4Aplus";
    
    public static void init(Context context) {
        Umeng4AplusImpl.getInstance().init(context);
    }

    public static void attach(WebView v) {
        Umeng4AplusImpl.getInstance().attach(v);
    }

    public static void detach() {
        Umeng4AplusImpl.getInstance().detach();
    }

    /**
     * Maps to h5PageShow, which posts a script calling Aplus4Native.onPageShow in the attached
     * page; the WebView client also calls this once, after the first page load finishes.
     */
    public static void h5PageOnResume() {
        Umeng4AplusImpl.getInstance().h5PageShow();
    }

    public static void h5PageOnPause() {
        Umeng4AplusImpl.getInstance().h5PageHide();
    }

    /**
     * Entry point for JSON requests that page script sends through the bridge object's CALL; the
     * reply is posted back into the WebView later, not returned here.
     */
    public static void CALL(String opts) {
        Umeng4AplusImpl.getInstance().handle(opts);
    }

    /**
     * Returns the class name of the attached WebView; the bridge exposes it to script as env().
     */
    public static String env() {
        return Umeng4AplusImpl.getInstance().getWebViewName();
    }

    public static void pageBegin(Context context, String pageName, String spm_cnt, Map<String, Object> pageProperty) {
        PageManager.getInstance().pageBegin(pageName, "", spm_cnt, pageProperty);
    }

    public static void updateCurSpm(Context context, String currentSpm) {
        PageManager.getInstance().updateCurrentSpm(currentSpm);
    }

    public static void updateCurPageName(Context context, String currentPageName) {
        PageManager.getInstance().updateCurrentPageName(currentPageName);
    }

    public static void setPageProperty(Context context, String pageName, Map<String, Object> pageProperty) {
        PageManager.getInstance().setPageProperty(pageName, pageProperty);
    }

    public static void pageEnd(Context context) {
        PageManager.getInstance().pageEnd();
    }

    public static void customEvent(Context context, String eventID, Map<String, Object> property) {
        PageManager.getInstance().customEvent(eventID, property);
    }

    public static void updateNextPageProperties(Map<String, Object> params) {
        PageManager.getInstance().updateNextPageProperties(params);
    }
    
    public static String getPageSpmPre() {
        return PageManager.getInstance().getPageSpmPre();
    }

    public static String getPageSpmUrl() {
        return PageManager.getInstance().getPageSpmUrl();
    }



}
