/*
 * Bridges a WebView and native page tracking in both directions. attach prepares one WebView,
 * exposes an object named Umeng4Aplus to page script, and installs a client that signals the first
 * page show. Script then sends JSON requests through CALL; handle decodes them, dispatches by
 * methodName to a processor in a static table, and answers by posting a guarded script call back
 * into the WebView through a Handler. The processors turn request params into maps or strings for
 * the PageManager singleton and build the reply JSON. The single instance holds the application
 * context, the current WebView and the Handler, and init must precede attach.
 */
package com.umeng.umeng4aplus.ext;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Umeng4AplusImpl {
    private static final String TAG = "U4AA";
    private static final String JS_INTERFACE_NAME = "Umeng4Aplus";
    private static final String UMENG_USER_AGENT = "Umeng4Aplus/1.0.0";

    /**
     * Every script sent to the page starts with this guard, so nothing runs when the page has not
     * defined Aplus4Native or has not marked it available.
     */
    private static final String JS_OBJECT_CHECKER = "if(window.Aplus4Native && window.Aplus4Native.isAvailable)";
    private static final String CMD_ON_PAGE_SHOW = "{window.Aplus4Native.onPageShow();}";
    private static final String CMD_ON_PAGE_HIDE = "{window.Aplus4Native.onPageHide();}";

    private static final String CMD_JS_CALLBACK_PREFIX = "javascript:";
    private static final String CMD_DEFAULT_CALLBACK_NAME = "Aplus4Native.onCallBack";
    private static final String CALLBACK_RESULT_EMPTY_SUCCESS = "{\"result\":{},\"msg\":\"UA_SUCCESS\",\"code\":0}";
    /**
     * Reply used when methodName has no entry in mFunTable or its processor returns null; code 1
     * sets it apart from the code 0 success replies.
     */
    private static final String CALLBACK_UNKNOWN_API_ERROR = "{\"result\":{},\"msg\":\"UNKNOWN_API\",\"code\":1}";

    /**
     * Static dispatch table keyed by the methodName sent from script; it is filled once in the
     * static block, only read afterwards, and shared by the single instance.
     */
    private static Map<String, IProcesser> mFunTable = new HashMap<String, IProcesser>();
    private static IProcesser mStubFun = new StubProcesser();
    private Context mAppContext = null;
    private WebView mWebView = null;
    private Handler mHandler = null;

    static {
        mFunTable.put("pageAppear", new PageAppear());
        mFunTable.put("updatePageName", new updatePageName());
        mFunTable.put("updatePageURL", new updatePageURL());
        mFunTable.put("updatePageProperties", new updatePageProperties());
        mFunTable.put("customEvent", new customEvent());
        mFunTable.put("updateSessionProperties", new updateSessionProperties());
        mFunTable.put("updateNextPageProperties", new updateNextPageProperties());
        mFunTable.put("getPageSpmPre", new getPageSpmPre());
        mFunTable.put("getPageSpmUrl", new getPageSpmUrl());
        mFunTable.put("pageDisAppear", new pageDisAppear());
        mFunTable.put("getAplusParams", new getAplusParams());
        mFunTable.put("setAplusParams", new setAplusParams());
        mFunTable.put("removeAplusParams", new removeAplusParams());

        // Both names share the one stub processor instance, so these requests get whatever reply
        // the stub builds.
        mFunTable.put("updatePageUtparam", mStubFun);
        mFunTable.put("updateNextPageUtparam", mStubFun);
    }

    /**
     * attach creates a new instance each time, so the first-load flag starts false for every
     * WebView attached.
     */
    private class UmengWebviewClient extends WebViewClient {
        private boolean firstUrlLoadComplete = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Only the first finished load sends the show notification; later navigations in the
            // same WebView do not, since the flag is never reset.
            if (!firstUrlLoadComplete) {
                firstUrlLoadComplete = true;
                Umeng4Aplus.h5PageOnResume();
            }
        }
    }

    /**
     * Object exposed to page script under the name Umeng4Aplus, so script calls
     * Umeng4Aplus.CALL(json) and Umeng4Aplus.env(). Its methods run on the WebView's bridge
     * thread, not on the thread that called attach.
     */
    private class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void CALL(String opts) {
            Umeng4Aplus.CALL(opts);
        }

        @JavascriptInterface
        public String env() {
            return Umeng4Aplus.env();
        }
    }

    /**
     * Runs cmd at once on the calling thread and hands its result to the given callback; before
     * KitKat, or with no WebView attached, nothing runs and the callback is never invoked.
     */
    private void callbackWithResult(final String cmd, final ValueCallback<String> result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mWebView != null) {
            mWebView.evaluateJavascript(cmd, result);
        }
    }

    /**
     * Posts cmd to the Handler created by attach, so the script runs on that thread even when the
     * request came from the bridge thread. Before the first attach there is no Handler, and the
     * command is dropped.
     */
    private void callbackWithoutResult(final String cmd) {
        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The WebView is read when the task runs, not when it is posted, so a detach in
                // between drops the command; evaluateJavascript needs KitKat, so older releases
                // run nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mWebView != null) {
                    mWebView.evaluateJavascript(cmd, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            }
        });
    }

    public void init(Context context) {
        if (context != null) {
            // Only the application context is kept, so the singleton holds no Activity; a null
            // context leaves the state unchanged, and attach keeps refusing.
            mAppContext = context.getApplicationContext();
            PageManager.getInstance().init(mAppContext);
        }
    }

    private Umeng4AplusImpl() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    private static class HOLDER {
        private static final Umeng4AplusImpl INSTANCE = new Umeng4AplusImpl();
    }

    public static Umeng4AplusImpl getInstance() {
        return HOLDER.INSTANCE;
    }

    public void attach(WebView v) {
        // Without init there is no context for the cache path, the debuggable flag or the bridge
        // object, so attach does nothing.
        if (null == mAppContext) {
            LogUtil.i("U4ALOG", "--->>> Umeng4AplusImpl:attach mAppContext is null, pls call init first.");
            return;
        }

        if (v == null || !(v instanceof WebView)) {
            LogUtil.i("U4ALOG",
                    "--->>> Umeng4AplusImpl:attach: parameter is null or it is not a webview object, pls check.");
            return;
        }

        // Only one WebView is tracked; attaching another replaces the reference, and replies go to
        // whichever WebView is attached when they run.
        mWebView = v;

        // api constraint
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebView.removeJavascriptInterface("accessibility");
            mWebView.removeJavascriptInterface("accessibilityTraversal");
        }

        // new Handler() binds to the looper of the thread calling attach and throws on a thread
        // without one; later attaches reuse the same Handler.
        if (null == mHandler) {
            mHandler = new Handler();
        }

        // api constraint
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Remote debugging of WebView contents is turned on only for debuggable builds; the
            // app cache goes under the app's cache directory with an 8 MiB cap (8 * 1024 * 1024 =
            // 8388608 bytes).
            if ((mAppContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAppCacheEnabled(true);
            String appCachePath = mAppContext.getCacheDir().getAbsolutePath();
            mWebView.getSettings().setAppCachePath(appCachePath);
            mWebView.getSettings().setDatabaseEnabled(true);
        }

        // Script must be enabled for the page to see the bridge object and for the guarded
        // callbacks to run.
        mWebView.getSettings().setJavaScriptEnabled(true);

        String oldUA = mWebView.getSettings().getUserAgentString();
        // Appends to the existing agent: an agent X becomes X;Umeng4Aplus/1.0.0.
        String UA = oldUA + ";" + UMENG_USER_AGENT;
        mWebView.getSettings().setUserAgentString(UA);
        JavaScriptInterface jsInterface = new JavaScriptInterface(mAppContext);
        mWebView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);

        // A WebView holds one client, so this replaces any client the app set earlier.
        mWebView.setWebViewClient(new UmengWebviewClient());
    }

    public void detach() {
        // Drops only the WebView reference; the Handler and the static table stay, and commands
        // posted afterwards are discarded when they run.
        mWebView = null;
    }

    /**
     * Expects a JSON object with className, methodName, sid, callback and params. className only
     * has to be non-empty, and dispatch uses methodName alone. Malformed JSON or any other
     * exception is printed, and no reply is sent.
     */
    public void handle(String opts) {
        try {
            JSONObject obj = new JSONObject(opts);
            String className = obj.optString("className");
            String method = obj.optString("methodName");
            String sid = obj.optString("sid");
            String callback = obj.optString("callback");

            JSONObject params = obj.optJSONObject("params");

            if (TextUtils.isEmpty(className) || TextUtils.isEmpty(method)) {
                LogUtil.i("U4ALOG", "--->>> className or method is empty.");
                return;
            }

            JSONObject processResult = null;
            if (mFunTable.containsKey(method)) {
                IProcesser proc = mFunTable.get(method);
                processResult = proc.process(sid, callback, params);
            }

            // Example: methodName getPageSpmPre, sid "7" and callback "cb.done" give
            // javascript:if(window.Aplus4Native &&
            // window.Aplus4Native.isAvailable){cb.done("7",{...reply...});}. Without a valid
            // callback, the name is Aplus4Native.onCallBack.
            String jsCmdPrefix = CMD_JS_CALLBACK_PREFIX + JS_OBJECT_CHECKER + "{";
            String jsCmdPostfix = ";}";
            String callbackName = CMD_DEFAULT_CALLBACK_NAME;
            // The callback name is spliced into script text, so it is used only when every
            // dot-separated part is an identifier; anything else falls back to the default name.
            if (!TextUtils.isEmpty(callback) && isCallbackName(callback)) {
                callbackName = callback;
            }

            // quote adds the surrounding double quotes and escapes the content, so any sid string
            // becomes a string literal in the script.
            String quotedSid = JSONObject.quote(sid);
            String funCall = null;
            if (processResult != null) {
                funCall = callbackName + "(" + quotedSid + "," + processResult.toString() + ")";
            } else {
                funCall = callbackName + "(" + quotedSid + "," + CALLBACK_UNKNOWN_API_ERROR + ")";
            }

            String cmd = jsCmdPrefix + funCall + jsCmdPostfix;
            callbackWithoutResult(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the runtime class of the attached WebView, so a WebView subclass shows its own name.
     */
    public String getWebViewName() {
        return mWebView.getClass().getName();
    }

    /**
     * Checks each dot-separated part against Java identifier rules: "cb.done" passes, while "cb.",
     * "a..b" and "cb()" fail. The limit of -1 keeps trailing empty parts, so split cannot drop a
     * trailing dot and let it pass.
     */
    private static boolean isCallbackName(String name) {
        String[] parts = name.split("\\.", -1);
        for (String part : parts) {
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tells the page it became visible by calling Aplus4Native.onPageShow, through the same guard
     * and Handler that replies use.
     */
    public void h5PageShow() {
        String cmd = CMD_JS_CALLBACK_PREFIX + JS_OBJECT_CHECKER + CMD_ON_PAGE_SHOW;
        callbackWithoutResult(cmd);
    }

    public void h5PageHide() {
        // The snapshot is taken synchronously, before the posted script can run the page's
        // onPageHide.
        PageManager.getInstance().takeSnapshot();

        String cmd = CMD_JS_CALLBACK_PREFIX + JS_OBJECT_CHECKER + CMD_ON_PAGE_HIDE;
        callbackWithoutResult(cmd);
    }

    /**
     * Each processor below logs its params, converts them as needed, calls PageManager and returns
     * the reply object that handle passes to the page callback; params is null when the request
     * has no params object.
     */
    private static class PageAppear extends StubProcesser {
        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>PageAppear: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>PageAppear: params = null");
            }
            Map<String, Object> map = JSonObj2Map(obj);
            PageManager.getInstance().pageAppear(map);
            return makeEmptySuccessResult();
        }
    }

    private static class updatePageName extends StubProcesser {
        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>updatePageName: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>updatePageName: params = null");
            }
            Map<String, Object> map = JSonObj2Map(obj);
            PageManager.getInstance().updatePageName(map);
            return makeEmptySuccessResult();
        }
    }

    private static class updatePageURL extends StubProcesser {
        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>updatePageURL: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>updatePageURL: params = null");
            }
            Map<String, Object> map = JSonObj2Map(obj);
            PageManager.getInstance().updatePageURL(map);
            return makeEmptySuccessResult();
        }
    }

    private static class updatePageProperties extends StubProcesser {
        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>updatePageProperties: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>updatePageProperties: params = null");
            }
            Map<String, Object> map = JSonObj2Map(obj);
            PageManager.getInstance().updatePageProperties(map);
            return makeEmptySuccessResult();
        }
    }

    private static class customEvent extends StubProcesser {
        private static final String EVENT_ID_NAME = "eventId";

        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>customEvent: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>customEvent: params = null");
            }
            Map<String, Object> map = JSonObj2Map(obj);
            // The event is recorded only when params contain eventId, and the whole map, eventId
            // included, goes on as properties. A non-string eventId is sent as an empty id, and
            // the reply is success even when nothing is recorded.
            if (null != map && map.size() > 0 && map.containsKey(EVENT_ID_NAME)) {
                Object o = map.get(EVENT_ID_NAME);
                String eventID = "";
                if (o instanceof String) {
                    eventID = (String) o;
                }
                PageManager.getInstance().customEvent(eventID, map);
            }

            return makeEmptySuccessResult();
        }
    }

    private static class updateSessionProperties extends StubProcesser {
        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>updateSessionProperties: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>updateSessionProperties: params = null");
            }
            Map<String, Object> map = JSonObj2Map(obj);
            PageManager.getInstance().updateSessionProperties(map);
            return makeEmptySuccessResult();
        }
    }

    private static class updateNextPageProperties extends StubProcesser {
        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>updateNextPageProperties: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>updateNextPageProperties: params = null");
            }
            Map<String, Object> map = JSonObj2Map(obj);
            PageManager.getInstance().updateNextPageProperties(map);
            return makeEmptySuccessResult();
        }
    }

    private static class getPageSpmPre extends StubProcesser {
        private static final String PAGE_SPM_PRE = "pageSpmPre";

        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>getPageSpmPre: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>getPageSpmPre: params = null");
            }

            // The value goes under pageSpmPre in result; JSONObject.put with a null value removes
            // the key, so a null spm gives an empty result object.
            String spmPre = PageManager.getInstance().getPageSpmPre();
            JSONObject result = new JSONObject();
            try {
                result.put(PAGE_SPM_PRE, spmPre);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject reply = new JSONObject();
            try {
                // Builds msg, code 0 and the result object; handle serialises this reply as the
                // callback's second argument.
                reply.put("msg", "UA_SUCCESS");
                reply.put("code", 0);
                reply.put("result", result);
            } catch (Exception e) {
                // do nothing
            }

            return reply;
        }
    }

    private static class getPageSpmUrl extends StubProcesser {
        private static final String PAGE_SPM_URL = "pageSpmUrl";

        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>getPageSpmUrl: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>getPageSpmUrl: params = null");
            }

            // Works like getPageSpmPre, with the key pageSpmUrl.
            String spmUrl = PageManager.getInstance().getPageSpmUrl();
            JSONObject result = new JSONObject();
            try {
                result.put(PAGE_SPM_URL, spmUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject reply = new JSONObject();
            try {
                reply.put("msg", "UA_SUCCESS");
                reply.put("code", 0);
                reply.put("result", result);
            } catch (Exception e) {
                // do nothing
            }

            return reply;
        }
    }

    private static class pageDisAppear extends StubProcesser {
        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>pageDisAppear: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>pageDisAppear: params = null");
            }
            Map<String, Object> map = JSonObj2Map(obj);
            PageManager.getInstance().pageDisAppear(map);
            return makeEmptySuccessResult();
        }
    }

    private static class getAplusParams extends StubProcesser {
        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>getAplusParams: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>getAplusParams: params = null");
            }
            String aplusParams = PageManager.getInstance().getAplusParams();
            JSONObject aplusObject = null;
            // The params are stored as a JSON string; a string that does not parse as a JSON
            // object yields an empty object, so the page still gets a success reply.
            try {
                aplusObject = new JSONObject(aplusParams);
            } catch (JSONException e) {
                aplusObject = new JSONObject();
            }
            JSONObject reply = new JSONObject();
            try {
                reply.put("msg", "UA_SUCCESS");
                reply.put("code", 0);
                reply.put("result", aplusObject);
            } catch (Exception e) {
                // do nothing
            }
            return reply;
        }
    }

    private static class setAplusParams extends StubProcesser {
        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>setAplusParams: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>setAplusParams: params = null");
            }
            String aplusParams = null;
            // The whole params object is stored as one JSON string; without params, null is passed
            // to PageManager.
            if (null != obj) {
                aplusParams = obj.toString();
            }
            PageManager.getInstance().setAplusParams(aplusParams);
            return makeEmptySuccessResult();
        }
    }

    private static class removeAplusParams extends StubProcesser {
        @Override
        public JSONObject process(String sid, String callback, JSONObject obj) {
            if (obj != null) {
                LogUtil.i("U4ALOG", "--->>>removeAplusParams: params = " + obj.toString());
            } else {
                LogUtil.i("U4ALOG", "--->>>removeAplusParams: params = null");
            }
            // Params are only logged; the removal call takes no arguments.
            PageManager.getInstance().removeAplusParams();
            return makeEmptySuccessResult();
        }
    }

}
