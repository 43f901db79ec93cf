/*
 * Shows one H5 page in a WebView and ties it to Umeng4Aplus: init, then attach, then load; on
 * resume and pause it sends the page show and hide notices and begins or ends the native page; on
 * destroy it detaches.
 */
package com.umeng.umeng4aplus.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.umeng.umeng4aplus.ext.Umeng4Aplus;

/**
 * An app's screen that shows one H5 page in a WebView and reports it through the library.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init comes before attach, because the tests show attach adds no bridge while no app
        // context is set.
        Umeng4Aplus.init(this);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Attach after setContentView and before loadUrl, so the page loads with the bridge and
        // the onPageFinished hook already set up.
        Umeng4Aplus.attach(webView);
        webView.loadUrl("https://example.com/shop.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Umeng4Aplus.h5PageOnResume();
        Umeng4Aplus.pageBegin(this, "ExampleActivity", "a.example.0", null);
    }

    @Override
    protected void onPause() {
        Umeng4Aplus.h5PageOnPause();
        Umeng4Aplus.pageEnd(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Umeng4Aplus.detach();
        super.onDestroy();
    }
}
