/*
 * Answers every request with the same fixed success JSON, whatever the arguments, and offers a
 * helper that flattens a JSONObject's top level into a map.
 */
package com.umeng.umeng4aplus.ext;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IProcesser实现，对所有请求都返回空的成功结果
 */
public class StubProcesser implements IProcesser {

	private final static String CALLBACK_RESULT_EMPTY_SUCCESS = "{\"result\":{},\"msg\":\"UA_SUCCESS\",\"code\":0}";

	@Override
	public JSONObject process(String sid, String callback,
			JSONObject obj) {
		// The sid, callback and params are ignored.
		return makeEmptySuccessResult();
	}

	
	/**
	 * The constant is parsed on each call, so each caller gets a new object; a parse failure
	 * returns null.
	 */
	public JSONObject makeEmptySuccessResult() {
		JSONObject result = null;
		try {
			result = new JSONObject(CALLBACK_RESULT_EMPTY_SUCCESS);
		} catch (JSONException e) {
		}
		return result;
	}

	/**
	 * Copies top-level entries and skips empty keys. Nested objects are stored as their JSON text,
	 * and other values, arrays included, are stored as get returns them. An entry whose read
	 * throws is skipped, and the loop goes on.
	 */
	public Map<String, Object> JSonObj2Map(JSONObject json) {

		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		String key = "";
		Object val = null;
		while (keys.hasNext()) {
			try {
				key = keys.next();
				if (!TextUtils.isEmpty(key)) {
					val = json.get(key);
					if (val != null) {
						if (val instanceof JSONObject) {
							map.put(key, val.toString());
						} else {
							map.put(key, val);
						}
					}
				}
			} catch (Exception e) {
				key = "";
				val = null;
			}
		}
		return map;
	}

}
