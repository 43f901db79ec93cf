/*
 * Tests the library through the surfaces an app and its page use: the static Umeng4Aplus calls,
 * and JSON commands sent to the bridge's CALL method, found through Robolectric's shadow WebView.
 * Replies are read back as the last script the view evaluated, after idling the main looper.
 * Analytics events are read as MobclickAgent log lines. Each assertion pins either an exact reply
 * string or key=value pieces that an event's map must contain.
 */
package com.umeng.umeng4aplus.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the library as an app and its page do. Umeng4AplusImpl and PageManager are singletons,
 * so setUp ends whatever page an earlier test left open and each test checks only its own pages.
 */
@RunWith(RobolectricTestRunner.class)
public class Umeng4AplusTest {
    /**
     * Every evaluated script starts with this prefix, so its body runs only in a page that defines
     * Aplus4Native with isAvailable set.
     */
    private static final String GUARD = "javascript:if(window.Aplus4Native && window.Aplus4Native.isAvailable)";
    /**
     * Replies are compared as exact strings, so key order matters; replies that carry data list
     * msg and code before result instead.
     */
    private static final String EMPTY_SUCCESS = "{\"result\":{},\"msg\":\"UA_SUCCESS\",\"code\":0}";

    private Application app;
    private WebView webView;
    /**
     * The object attach registered under the name Umeng4Aplus; null would mean attach refused the
     * view.
     */
    private Object bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Umeng4Aplus.init(app);
        PageManager.getInstance().h5PageEnd();
        Umeng4Aplus.pageEnd(app);
        Umeng4Aplus.updateNextPageProperties(null);
        webView = new WebView(app);
        Umeng4Aplus.attach(webView);
        bridge = shadowOf(webView).getJavascriptInterface("Umeng4Aplus");
        // Cleared last, so events logged while setUp ends earlier pages do not count in events().
        ShadowLog.clear();
    }

    /**
     * Matches a method whose parameters are all String, one per argument, so it serves both
     * CALL(json) and env(); setAccessible(true) turns off Java access checks for the call.
     */
    private Object invoke(Object target, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = String.class;
        }
        Method m = target.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** Sends one page command and returns the script the page gets back, or null. */
    private String call(String method, String params) throws Exception {
        // Every command here uses sid 1, which is why reply() hard-codes "1".
        return send("{\"className\":\"Aplus\",\"methodName\":\"" + method + "\",\"sid\":\"1\",\"params\":"
                + params + "}");
    }

    private String send(String json) throws Exception {
        invoke(bridge, "CALL", json);
        return script();
    }

    /** Runs what the library posted to the main thread and returns the last script run in the view. */
    private String script() {
        // Replies and notices only reach the view once the main looper runs what was posted; the
        // value is the last script ever evaluated, or null if none was.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * For example, reply(EMPTY_SUCCESS) is GUARD followed by
     * {Aplus4Native.onCallBack("1",{"result":{},"msg":"UA_SUCCESS","code":0});}.
     */
    private static String reply(String result) {
        return GUARD + "{Aplus4Native.onCallBack(\"1\"," + result + ");}";
    }

    /** The events the analytics stand-in logged since setUp, as "name {map}". */
    private static List<String> events() {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Fails unless exactly one event was logged; the space after the name keeps _$page_end from
     * matching a longer event name.
     */
    private static String onlyEvent(String name) {
        List<String> events = events();
        assertEquals(events.toString(), 1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith(name + " "));
        return events.get(0);
    }

    /**
     * Plain substring checks against the map's toString, so entry order doesn't matter, and an
     * entry such as _$page_duration= checks only the key, since the value varies.
     */
    private static void assertHas(String event, String... entries) {
        for (String entry : entries) {
            assertTrue(entry + " in " + event, event.contains(entry));
        }
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    /**
     * Sets the three values an H5 _$page_end reports as _$cur_page_name, _$spm_cnt and _$url.
     */
    private void h5Page(String name, String spm, String url) throws Exception {
        call("updatePageName", "{\"pageName\":\"" + name + "\"}");
        call("updatePageProperties", "{\"spm-cnt\":\"" + spm + "\"}");
        call("updatePageURL", "{\"pageURL\":\"" + url + "\"}");
    }

    @Test
    public void attachBindsTheBridgeAndSendsPageShowAfterTheFirstLoad() throws Exception {
        assertNotNull(bridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(";Umeng4Aplus/1.0.0"));

        // The first finished load sends onPageShow.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/");
        assertEquals(GUARD + "{window.Aplus4Native.onPageShow();}", script());

        // After h5PageOnPause, a later finished load sends onPageHide instead of onPageShow.
        Umeng4Aplus.h5PageOnPause();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/next");
        assertEquals(GUARD + "{window.Aplus4Native.onPageHide();}", script());
    }

    @Test
    public void attachIsRefusedWithoutAViewOrBeforeInit() throws Exception {
        // A null view is ignored: the bridge attached in setUp still answers below.
        Umeng4Aplus.attach(null);
        assertEquals(reply(EMPTY_SUCCESS), call("updatePageUtparam", "{}"));

        // Clearing mAppContext by reflection makes attach run as if before init; the other view
        // then never gets the interface, even after init runs again.
        Field context = Umeng4AplusImpl.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        context.set(Umeng4AplusImpl.getInstance(), null);
        WebView other = new WebView(app);
        Umeng4Aplus.attach(other);
        Umeng4Aplus.init(app);
        assertNull(shadowOf(other).getJavascriptInterface("Umeng4Aplus"));
        // env answers with the view's class name, and the bridge from setUp still works after init
        // was called again.
        assertEquals("android.webkit.WebView", invoke(bridge, "env"));
    }

    @Test
    public void detachDropsRepliesAndNotices() throws Exception {
        // This command has no params, and its reply is only posted; detaching before the looper
        // runs drops that reply and the later show notice, so the view evaluates nothing.
        invoke(bridge, "CALL", "{\"className\":\"Aplus\",\"methodName\":\"updatePageUtparam\",\"sid\":\"1\"}");
        Umeng4Aplus.detach();
        Umeng4Aplus.h5PageOnResume();
        assertNull(script());
    }

    @Test
    public void pageResumeAndPauseSendShowAndHide() {
        Umeng4Aplus.h5PageOnResume();
        assertEquals(GUARD + "{window.Aplus4Native.onPageShow();}", script());
        Umeng4Aplus.h5PageOnPause();
        assertEquals(GUARD + "{window.Aplus4Native.onPageHide();}", script());
    }

    @Test
    public void commandsAnswerTheSidThroughTheNamedOrDefaultCallback() throws Exception {
        // Any non-empty className is accepted, as the "A" commands below show; an empty one gets
        // no answer at all.
        assertEquals(reply(EMPTY_SUCCESS), call("updateNextPageUtparam", "{}"));
        // A callback naming a function, such as page.cb_1, receives the reply with the command's
        // sid.
        assertEquals(GUARD + "{page.cb_1(\"7\"," + EMPTY_SUCCESS + ");}", send(
                "{\"className\":\"A\",\"methodName\":\"updatePageUtparam\",\"sid\":\"7\",\"callback\":\"page.cb_1\"}"));
        // A callback such as alert(1) is not used; the reply falls back to
        // Aplus4Native.onCallBack.
        assertEquals(GUARD + "{Aplus4Native.onCallBack(\"8\"," + EMPTY_SUCCESS + ");}", send(
                "{\"className\":\"A\",\"methodName\":\"updatePageUtparam\",\"sid\":\"8\",\"callback\":\"alert(1)\"}"));
        assertEquals(reply("{\"result\":{},\"msg\":\"UNKNOWN_API\",\"code\":1}"), call("noSuchMethod", "{}"));
    }

    @Test
    public void malformedCommandsAnswerNothing() throws Exception {
        // An empty className, a missing methodName and text that is not JSON all give no reply
        // rather than an error code; null holds because this view has evaluated nothing yet.
        assertNull(send("{\"className\":\"\",\"methodName\":\"getAplusParams\",\"sid\":\"1\"}"));
        assertNull(send("{\"className\":\"A\",\"sid\":\"1\"}"));
        assertNull(send("not json"));
    }

    @Test
    public void spmQueriesReadPreAndUrlFromTheLastPages() throws Exception {
        // With C as the current page, pre is the spm of the page two back (a.1) and url is the spm
        // of the previous page (b.1).
        Umeng4Aplus.pageBegin(app, "A", "a.1", null);
        Umeng4Aplus.pageBegin(app, "B", "b.1", null);
        Umeng4Aplus.pageBegin(app, "C", "c.1", null);
        assertEquals("a.1", Umeng4Aplus.getPageSpmPre());
        assertEquals("b.1", Umeng4Aplus.getPageSpmUrl());
        assertEquals(reply("{\"msg\":\"UA_SUCCESS\",\"code\":0,\"result\":{\"pageSpmPre\":\"a.1\"}}"),
                call("getPageSpmPre", "{}"));
        assertEquals(reply("{\"msg\":\"UA_SUCCESS\",\"code\":0,\"result\":{\"pageSpmUrl\":\"b.1\"}}"),
                call("getPageSpmUrl", "{}"));
    }

    @Test
    public void aplusParamsAreStoredReadAndRemoved() throws Exception {
        assertEquals(reply(EMPTY_SUCCESS), call("setAplusParams", "{\"k\":\"v\"}"));
        String stored = reply("{\"msg\":\"UA_SUCCESS\",\"code\":0,\"result\":{\"k\":\"v\"}}");
        assertEquals(stored, call("getAplusParams", "{}"));
        // setAplusParams without params keeps the stored k=v instead of clearing it.
        send("{\"className\":\"A\",\"methodName\":\"setAplusParams\",\"sid\":\"1\"}");
        assertEquals(stored, call("getAplusParams", "{}"));
        // After removeAplusParams the next read answers an empty result.
        call("removeAplusParams", "{}");
        assertEquals(reply("{\"msg\":\"UA_SUCCESS\",\"code\":0,\"result\":{}}"), call("getAplusParams", "{}"));
    }

    @Test
    public void h5PageReportsOnePageEnd() throws Exception {
        // The params of pageAppear (from=tab) and of pageDisAppear (extra=1) both end up in the
        // one _$page_end event.
        call("pageAppear", "{\"from\":\"tab\"}");
        h5Page("Home", "a.b.c", "https://x/home");
        call("pageDisAppear", "{\"extra\":\"1\"}");
        assertHas(onlyEvent("_$page_end"), "_$cur_page_name=Home", "_$url=https://x/home", "_$spm_cnt=a.b.c",
                "_$page_duration=", "from=tab", "extra=1");
    }

    @Test
    public void pageEndAfterPauseReportsThePageAsItWasAtThePause() throws Exception {
        h5Page("Snap", "s.1", "https://x/snap");
        // The pause takes a snapshot: the first pageDisAppear reports Snap although Live was set
        // later, and only the second reports Live.
        Umeng4Aplus.h5PageOnPause();
        h5Page("Live", "l.1", "https://x/live");
        call("pageDisAppear", "{}");
        assertHas(onlyEvent("_$page_end"), "_$cur_page_name=Snap", "_$spm_cnt=s.1");
        ShadowLog.clear();
        call("pageDisAppear", "{}");
        assertHas(onlyEvent("_$page_end"), "_$cur_page_name=Live", "_$spm_cnt=l.1");
    }

    @Test
    public void h5CustomEventNeedsAnEventId() throws Exception {
        // Without an eventId no event is logged; with one, eventId becomes _$event_type and the
        // other params are added to the event's map.
        call("customEvent", "{\"sku\":\"9\"}");
        assertTrue(events().isEmpty());
        assertEquals(reply(EMPTY_SUCCESS), call("customEvent", "{\"eventId\":\"buy\",\"sku\":\"9\"}"));
        assertHas(onlyEvent("_$custom_event"), "_$event_type=buy", "sku=9");
    }

    @Test
    public void sessionAndNextPagePropertiesShowInLaterEvents() throws Exception {
        // Both session properties come back joined in one reserves entry, in the exact form
        // asserted below.
        call("updateSessionProperties", "{\"aplus_flag\":\"1\",\"aplus_work_no\":\"7\"}");
        // spm-pre and spm-url replace the computed values for the next page, and other keys such
        // as _aplusinsource and k are added to its event.
        call("updateNextPageProperties",
                "{\"spm-pre\":\"p.1\",\"spm-url\":\"u.1\",\"_aplusinsource\":\"push\",\"k\":\"v\"}");
        h5Page("Next", "n.1", "https://x/next");
        assertEquals("p.1", Umeng4Aplus.getPageSpmPre());
        assertEquals("u.1", Umeng4Aplus.getPageSpmUrl());
        call("pageDisAppear", "{}");
        assertHas(onlyEvent("_$page_end"), "reserves=reserves=aplus_flag=1,aplus_work_no=7", "_$spm_pre=p.1",
                "_$spm_url=u.1", "_$spm_cnt=n.1", "_aplusinsource=push", "k=v");

        // On the following page the values shift: _$spm_pre becomes the last page's spm-url (u.1)
        // and _$spm_url its spm-cnt (n.1); k=v is gone, since next-page properties apply to one
        // page only.
        ShadowLog.clear();
        h5Page("After", "f.1", "https://x/after");
        call("pageDisAppear", "{}");
        String after = onlyEvent("_$page_end");
        assertHas(after, "_$spm_pre=u.1", "_$spm_url=n.1");
        assertFalse(after, after.contains("k=v"));
    }

    @Test
    public void nativeNextPagePropertiesApplyToTheNextNativePage() {
        // Native pages use next-page properties too: u.2 becomes _$spm_url and also shows under
        // its own key spm-url.
        Umeng4Aplus.updateNextPageProperties(map("spm-url", "u.2"));
        Umeng4Aplus.pageBegin(app, "Detail", "d.1", null);
        Umeng4Aplus.pageEnd(app);
        assertHas(onlyEvent("_$page_end"), "_$spm_url=u.2", "_$spm_cnt=d.1", "spm-url=u.2");
    }

    @Test
    public void nativePageReportsOnePageEndWithItsOwnProperties() {
        Umeng4Aplus.pageBegin(app, "Cart", "c.1", map("a", "1"));
        // setPageProperty adds only to the page whose name matches, so the map given for Other,
        // with c=3, is dropped.
        Umeng4Aplus.setPageProperty(app, "Cart", map("b", "2"));
        Umeng4Aplus.setPageProperty(app, "Other", map("c", "3"));
        // The name and spm can change while the page is open; the event reports the latest values,
        // Cart2 and c.2.
        Umeng4Aplus.updateCurPageName(app, "Cart2");
        Umeng4Aplus.updateCurSpm(app, "c.2");
        Umeng4Aplus.pageEnd(app);
        String event = onlyEvent("_$page_end");
        assertHas(event, "_$cur_page_name=Cart2", "_$spm_cnt=c.2", "a=1", "b=2", "_$page_duration=");
        assertFalse(event, event.contains("c=3"));

        ShadowLog.clear();
        // A pageEnd with no page begun still logs an event, without the ended page's properties.
        Umeng4Aplus.pageEnd(app);
        assertFalse(onlyEvent("_$page_end").contains("a=1"));

        // With a null page name, setPageProperty for Cart matches no page, so d=4 never reaches
        // the event.
        Umeng4Aplus.pageBegin(app, null, "n.1", null);
        Umeng4Aplus.setPageProperty(app, "Cart", map("d", "4"));
        ShadowLog.clear();
        Umeng4Aplus.pageEnd(app);
        assertFalse(onlyEvent("_$page_end").contains("d=4"));
    }

    @Test
    public void nativeCustomEventReportsItsProperties() {
        Umeng4Aplus.customEvent(app, "share", map("to", "wx"));
        assertHas(onlyEvent("_$custom_event"), "_$event_type=share", "to=wx");
    }
}
