/*
 * The sid and callback come from the page's command and address the reply.
 */
package com.umeng.umeng4aplus.ext;

import org.json.JSONObject;

/**
 * Handles one page command. Umeng4AplusImpl keeps one per methodName and sends its result back to
 * the page; a null result is answered as UNKNOWN_API.
 */
public interface IProcesser {
	JSONObject process(String sid, String callback, JSONObject obj);
}
