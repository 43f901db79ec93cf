/*
 * Runs ExampleActivity under Robolectric and acts as the page's script. It fires onPageFinished by
 * hand, then sends a fixed list of commands through the bridge's CALL method. After each step,
 * show idles the main looper so that posted replies run. It then prints the last script evaluated
 * in the view and any new MobclickAgent log lines.
 */
package com.umeng.umeng4aplus.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part for ExampleActivity: Robolectric plays the device, and this class plays the
 * page's script, which Robolectric's WebView does not run. It prints each answer the page gets and
 * each event the analytics stand-in receives. Run it with: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private ShadowWebView page;
    /**
     * Counts the MobclickAgent log items already printed; show moves it forward, so each event
     * prints once over the whole run.
     */
    private int eventsShown = 0;

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        WebView view = (WebView) content.getChildAt(0);
        page = shadowOf(view);
        // Robolectric's WebView never finishes a load on its own, so the installed client's
        // onPageFinished is called here, which sends the page-show notice.
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
        show("page loaded " + page.getLastLoadedUrl());

        Object bridge = page.getJavascriptInterface("Umeng4Aplus");
        Method call = bridge.getClass().getMethod("CALL", String.class);
        call.setAccessible(true);
        // noSuchMethod is answered with UNKNOWN_API, and pageDisAppear ends the H5 page, which
        // logs one _$page_end event.
        String[][] commands = {
                {"updatePageName", "{\"pageName\":\"Shop\"}"},
                {"updatePageProperties", "{\"spm-cnt\":\"a.shop.0\"}"},
                {"updatePageURL", "{\"pageURL\":\"https://example.com/shop.html\"}"},
                {"customEvent", "{\"eventId\":\"add_to_cart\",\"sku\":\"42\"}"},
                {"getPageSpmUrl", "{}"},
                {"noSuchMethod", "{}"},
                {"pageDisAppear", "{\"items\":\"1\"}"},
        };
        int sid = 1;
        for (String[] command : commands) {
            // sid counts 1 to 7 across the commands, so each printed onCallBack reply can be
            // matched to the command that caused it.
            String json = "{\"className\":\"Aplus\",\"methodName\":\"" + command[0] + "\",\"sid\":\"" + sid++
                    + "\",\"params\":" + command[1] + "}";
            call.invoke(bridge, json);
            show("page -> Umeng4Aplus.CALL(" + json + ")");
        }

        // Pausing sends the hide notice and ends the native page begun in onResume; show then
        // prints that _$page_end event.
        controller.pause();
        show("activity paused");
        controller.stop().destroy();
    }

    private void show(String step) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step);
        System.out.println("  page <- " + page.getLastEvaluatedJavascript());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("MobclickAgent");
        for (; eventsShown < events.size(); eventsShown++) {
            System.out.println("  event: " + events.get(eventsShown).msg);
        }
    }
}
