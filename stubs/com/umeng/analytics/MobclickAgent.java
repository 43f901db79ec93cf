/*
 * Only logs each event as its name and map.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK, which is outside code that can't be had here. It holds only the
 * method PageManager calls by reflection and logs each event it receives, its name and its map.
 * An app puts the real SDK in its place.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onEventObjectMap(Context context, String eventId, Map<String, Object> map) {
		Log.i(TAG, eventId + " " + map);
	}
}
