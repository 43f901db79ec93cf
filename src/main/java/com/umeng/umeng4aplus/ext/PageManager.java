/*
 * Tracks page views for native and H5 (web) pages and reports them through the analytics agent,
 * which is loaded by reflection. One shared instance keeps small index-addressed caches of page
 * names, URLs and SPM values, plus a property map for each kind of page. pageBegin or h5PageBegin
 * fill this state, and pageEnd or h5PageEnd read it into one event map with the elapsed time, send
 * it, then reset the page state. H5 data arrives piecewise: pageAppear and the update* calls merge
 * into a temporary map, updatePageURL starts the H5 page, and pageDisAppear ends it.
 * updateNextPageProperties stages values that the next page begin consumes once.
 */
package com.umeng.umeng4aplus.ext;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class PageManager {
	private static final String TAG = "PM";
	/**
	 * The name and URL caches have a referring slot (index 0) and a current slot (index 1). The
	 * SPM cache has three slots: index 0 is read as the value before the referrer, index 1 as the
	 * referring SPM and index 2 as the current one.
	 */
	private static final int PAGENAME_CACHE_SIZE = 2;
	private static final int URL_CACHE_SIZE = 2;
	private static final int SPM_CACHE_SIZE = 3;
	private static final String UNKNOWN = "unknown";
	/**
	 * The keys below are the names under which values are written into the map passed to the
	 * analytics agent. PV_EVENT_NAME is the event id for both native and H5 page ends.
	 */
	private static final String PV_EVENT_NAME = "_$page_end";
	private static final String CUSTOM_EVENT_NAME = "_$custom_event";
	private static final String CUSTOM_USER_EVENT_KEY = "_$event_type";
	private static final String PAGE_DURATION_KEY = "_$page_duration";
	private static final String CURR_PAGE_NAME_KEY = "_$cur_page_name";
	private static final String REF_PAGE_NAME_KEY = "_$ref_page_name";
	private static final String CURR_PAGE_URL_KEY = "_$url";
	private static final String REF_PAGE_URL_KEY = "_$pre";
	private static final String CURR_SPM_KEY = "_$spm_cnt";
	private static final String REF_SPM_KEY = "_$spm_url";
	private static final String PRE_SPM_KEY = "_$spm_pre";
	/**
	 * Keys read from the merged H5 data map to pick out the current page name, URL and SPM.
	 */
	private static final String H5_PAGE_NAME = "pageName";
	private static final String H5_PAGE_URL = "pageURL";
	private static final String H5_PAGE_SPM = "spm-cnt";
	/**
	 * These start as UNKNOWN and go back to it in resetH5PageData. The update* methods store
	 * whatever the temporary map holds under the matching key, which may be null.
	 */
	private String mCurrentH5PageName = UNKNOWN;
	private String mCurrentH5PageURL = UNKNOWN;
	private String mCurrentH5PageSPM = UNKNOWN;
	private String mCurrentPageName = UNKNOWN;
	/**
	 * Start time in epoch milliseconds, or 0 when no native page is open. pageEnd subtracts it
	 * from the current time.
	 */
	private long mTsOfPageBegin = 0;
	/**
	 * Each map and each cache has its own lock object. Where code needs two, it takes them nested;
	 * for example, pageBegin holds mNextPageSpmParamsLock while it takes mPagePropertyLock and
	 * mSpmCacheLock.
	 */
	private Object mPagePropertyLock = new Object();
	private Map<String, Object> mPageProperty = new HashMap<String, Object>();
	private long mTsOfH5PageBegin = 0;
	private Object mTemporaryH5DataLock = new Object();
	private Map<String, Object> mTemporaryH5Data = new HashMap<String, Object>();
	private Object mH5PagePropertyLock = new Object();
	private Map<String, Object> mH5PageProperty = new HashMap<String, Object>();
	private Object mNextPageSpmParamsLock = new Object();
	/**
	 * Null when nothing is staged. updateNextPageProperties sets it, and the next pageBegin or
	 * h5PageBegin copies it and then sets it back to null.
	 */
	private Map<String, Object> mNextPageSpmParams = null;

	private Object mPageNameCacheLock = new Object();
	private FixedQueue<String> mPageNameCache = new FixedQueue<String>(
			PAGENAME_CACHE_SIZE);

	private Object mUrlCacheLock = new Object();
	private FixedQueue<String> mUrlCache = new FixedQueue<String>(
			URL_CACHE_SIZE);

	/**
	 * Holds the cache values captured by takeSnapshot. When present, h5PageEnd reports this map
	 * instead of the live caches and then drops it, so a snapshot is used at most once.
	 */
	private Map<String, Object> mSnapshot = null;
	
	/**
	 * Session values that updateSessionProperties formats into one string. H5 page ends and custom
	 * events add that string under RESERVES.
	 */
	private static final String RESERVES = "reserves";
	private static final String RESERVES_KEY1 = "aplus_flag";
	private static final String RESERVES_KEY2 = "aplus_track_debug_id";
	private static final String RESERVES_KEY3 = "aplus_work_no";
	/**
	 * The _aplusinsource value is taken from staged next-page parameters in h5PageBegin. Nothing
	 * here clears it, so it is attached to every later H5 page end and custom event.
	 */
	private static final String APLUS_IN_SOURCE = "_aplusinsource";
	private static final String NEXT_PAGE_PRE = "pre";
	private static final String NEXT_SPM_PRE = "spm-pre";
	private static final String NEXT_SPM_URL = "spm-url";
	private String mReserves = "";
	private String mAplusInSource = "";
	/**
	 * Only held for callers through setAplusParams and getAplusParams; no event built here
	 * includes it.
	 */
	private String mAplusParam = "";
	private Object mSpmCacheLock = new Object();
	private FixedQueue<String> mSpmCache = new FixedQueue<String>(
			SPM_CACHE_SIZE);
	private Context mAppContext = null;

	/**
	 * The JVM initialises INSTANCE exactly once, on the first getInstance call, under
	 * class-initialisation locking.
	 */
	private static class HOLDER {
		private static final PageManager INSTANCE = new PageManager();
	}

	public static PageManager getInstance() {
		return HOLDER.INSTANCE;
	}

	/**
	 * Stores the Context used for every report. Until it is set, pageEnd and h5PageEnd still reset
	 * their page state but send nothing, and customEvent does nothing.
	 */
	public void init(Context context) {
		mAppContext = context;
	}

	/**
	 * Calls the static MobclickAgent.onEventObjectMap(Context, String, Map) by reflection, so the
	 * analytics library need not be present. A missing class or method, or any exception from the
	 * call, is logged and swallowed, and the event is dropped.
	 */
	private void reflectOnEvent(Context context, String key,
			Map<String, Object> arg) {
		// 使用Class.forName反射加载MobclickAgent类
		Class UMAgent;
		try {
			UMAgent = Class.forName("com.umeng.analytics.MobclickAgent");
			Method onEventAgent;
			try {
				onEventAgent = UMAgent.getMethod("onEventObjectMap",
						Context.class, String.class, Map.class);
				// The target is null because the method is static.
				onEventAgent.invoke(null, context, key, arg);
			} catch (NoSuchMethodException e) {
				LogUtil.i("U4ALOG",
						"--->>> Can not find method com.umeng.analytics.MobclickAgent.onEvent .");
			} catch (SecurityException e) {
				LogUtil.i("U4ALOG",
						"--->>> Security exception is thrown when we find onEvent method !");
			} catch (Exception e) {
				LogUtil.i("U4ALOG",
						"--->>> Exception is thrown when onEvent method is called !");
			}
		} catch (ClassNotFoundException e) {
			// 若没导入umeng_analytics，会找不到对应的类，所以，只能写代码try一下。
			LogUtil.i("U4ALOG",
					"--->>> Can not find class com.umeng.analytics.MobclickAgent .");
		}
	}

	/**
	 * Fills every cache slot with an empty string, so each index that the getters and
	 * getPageCacheData read has a value from the start.
	 */
	private PageManager() {
		// 页面缓存初始化
		for (int i = 0; i < PAGENAME_CACHE_SIZE; i++) {
			synchronized (mPageNameCacheLock) {
				mPageNameCache.offer("");
			}
		}
		// url缓存初始化
		for (int i = 0; i < URL_CACHE_SIZE; i++) {
			synchronized (mUrlCacheLock) {
				mUrlCache.offer("");
			}
		}
		// spm缓存初始化
		for (int i = 0; i < SPM_CACHE_SIZE; i++) {
			synchronized (mSpmCacheLock) {
				mSpmCache.offer("");
			}
		}
	}

	/**
	 * Called after each H5 page end, so the next H5 page starts from an empty temporary map.
	 */
	private void resetTemporaryH5Data() {
		synchronized (mTemporaryH5DataLock) {
			mTemporaryH5Data.clear();
		}
	}

	/**
	 * Copies each src entry into dest, replacing equal keys; a null or empty map makes it a no-op.
	 * It always locks mTemporaryH5DataLock, whichever map dest is.
	 */
	private void mergeMapData(Map<String, Object> dest, Map<String, Object> src) {
		synchronized (mTemporaryH5DataLock) {
			if (dest != null && src != null) {
				if (src.size() > 0) {
					Iterator<Entry<String, Object>> iter = src.entrySet()
							.iterator();
					while (iter.hasNext()) {
						Map.Entry<String, Object> entry = iter.next();
						String key = entry.getKey();
						dest.put(key, src.get(key));
					}
				}
			}
		}
	}

	/**
	 * Only stages the data: nothing is reported and no timing starts until updatePageURL.
	 */
	public void pageAppear(Map<String, Object> pageData) {
		// 页面出现数据暂存
		if (pageData != null && pageData.size() > 0) {
			mergeMapData(mTemporaryH5Data, pageData);
		}
	}

	/**
	 * The name is read from the merged map, so pageData without pageName keeps a name staged
	 * earlier. If none was ever staged, the field becomes null.
	 */
	public void updatePageName(Map<String, Object> pageData) {
		if (pageData != null && pageData.size() > 0) {
			mergeMapData(mTemporaryH5Data, pageData);

			// 当前页面名称更新
			synchronized (mTemporaryH5DataLock) {
				mCurrentH5PageName = (String) mTemporaryH5Data.get(H5_PAGE_NAME);
			}
		}
	}

	/**
	 * Starts the H5 page even when pageData is null or empty. It uses the current name, URL and
	 * SPM, and passes the temporary map as page properties. Values from earlier updatePageName and
	 * updatePageProperties calls therefore become part of this begin.
	 */
	public void updatePageURL(Map<String, Object> pageData) {
		if (pageData != null && pageData.size() > 0) {
			mergeMapData(mTemporaryH5Data, pageData);
			// 当前页面URL更新
			synchronized (mTemporaryH5DataLock) {
				mCurrentH5PageURL = (String) mTemporaryH5Data.get(H5_PAGE_URL);
			}
		}

		h5PageBegin(mCurrentH5PageName, mCurrentH5PageURL, mCurrentH5PageSPM,
				mTemporaryH5Data);
	}

	public void updatePageProperties(Map<String, Object> pageData) {
		if (pageData != null && pageData.size() > 0) {
			mergeMapData(mTemporaryH5Data, pageData);
			// 当前页面SPM更新
			synchronized (mTemporaryH5DataLock) {
				mCurrentH5PageSPM = (String) mTemporaryH5Data.get(H5_PAGE_SPM);
			}
		}

	}

	/**
	 * Final properties go into mH5PageProperty so that h5PageEnd includes them. The temporary map
	 * is cleared only after the event is sent.
	 */
	public void pageDisAppear(Map<String, Object> pageData) {
		if (pageData != null && pageData.size() > 0) {
			mergeMapData(mH5PageProperty, pageData);
		}
		h5PageEnd();
		resetTemporaryH5Data();
	}

	/**
	 * Rebuilds mReserves from three keys and skips empty values. For example, aplus_flag=1 and
	 * aplus_work_no=7 with no debug id give reserves=aplus_flag=1,aplus_work_no=7. Null or empty
	 * input keeps the previous string, and each value must be a String or the cast throws.
	 */
	public void updateSessionProperties(Map<String, Object> sessionData) {
		if (sessionData != null && sessionData.size() > 0) {
			String flag = (String) sessionData.get(RESERVES_KEY1);
			String id = (String) sessionData.get(RESERVES_KEY2);
			String code = (String) sessionData.get(RESERVES_KEY3);
			StringBuilder sb = new StringBuilder();
			sb.append(RESERVES).append("=");
			if (!TextUtils.isEmpty(flag)) {
				sb.append(RESERVES_KEY1).append("=").append(flag).append(",");
			}
			if (!TextUtils.isEmpty(id)) {
				sb.append(RESERVES_KEY2).append("=").append(id).append(",");
			}
			if (!TextUtils.isEmpty(code)) {
				sb.append(RESERVES_KEY3).append("=").append(code);
			}
			mReserves = sb.toString();
		}
	}

	/**
	 * Reads SPM index 0, the value before the referring page.
	 */
	public String getPageSpmPre() {
		synchronized (mSpmCacheLock) {
			return mSpmCache.at(0);
		}
	}

	/**
	 * Reads SPM index 1, the referring page's SPM.
	 */
	public String getPageSpmUrl() {
		synchronized (mSpmCacheLock) {
			return mSpmCache.at(1);
		}
	}

	private void setPageSpmPre(String pre) {
		synchronized (mSpmCacheLock) {
			mSpmCache.setAt(0, pre);
		}
	}

	private void setPageSpmUrl(String url) {
		synchronized (mSpmCacheLock) {
			mSpmCache.setAt(1, url);
		}
	}

	private void setPageSpmCnt(String cnt) {
		synchronized (mSpmCacheLock) {
			mSpmCache.setAt(2, cnt);
		}
	}

	private void setPagePre(String pre) {
		synchronized (mUrlCacheLock) {
			mUrlCache.setAt(0, pre);
		}
	}

	private void setPageUrl(String url) {
		synchronized (mUrlCacheLock) {
			mUrlCache.setAt(1, url);
		}
	}

	private void setPageNameCnt(String cnt) {
		synchronized (mPageNameCacheLock) {
			mPageNameCache.setAt(1, cnt);
		}
	}

	private void setPageNamePre(String pre) {
		synchronized (mPageNameCacheLock) {
			mPageNameCache.setAt(0, pre);
		}
	}

	/**
	 * Stores the caller's map itself, not a copy. A null or empty map clears anything staged.
	 */
	public void updateNextPageProperties(Map<String, Object> pageData) {
		synchronized (mNextPageSpmParamsLock) {
			if (pageData != null && pageData.size() > 0) {
				mNextPageSpmParams = pageData;
			} else {
				mNextPageSpmParams = null;
			}
		}
	}

	/**
	 * Starts a native page. It records the name and start time, applies any staged next-page
	 * values, pushes the name, URL and SPM into the caches, and merges pageProperty into
	 * mPageProperty. An empty name, URL or SPM is stored as "".
	 */
	public void pageBegin(String pageName, String url, String spmCnt,
			Map<String, Object> pageProperty) {
		mCurrentPageName = pageName;
		mTsOfPageBegin = System.currentTimeMillis();

		// 保存nextprops到缓存结构
		synchronized (mNextPageSpmParamsLock) {
			// Staged spm-pre and spm-url overwrite SPM slots 1 and 2 before this page's own SPM is
			// offered. Every staged key is also copied into the native page properties, and the
			// staged map is then dropped so it applies to one page only.
			if (mNextPageSpmParams != null) {

				String tempData = (String) mNextPageSpmParams
						.get(NEXT_SPM_PRE);
				if (!TextUtils.isEmpty(tempData)) {
					setPageSpmUrl(tempData);
				}

				tempData = (String) mNextPageSpmParams.get(NEXT_SPM_URL);
				if (!TextUtils.isEmpty(tempData)) {
					setPageSpmCnt(tempData);
				}

				Iterator<Entry<String, Object>> iter = mNextPageSpmParams
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					synchronized (mPagePropertyLock) {
						mPageProperty.put(key, mNextPageSpmParams.get(key));
					}
				}

				mNextPageSpmParams = null;
			}
		}

		// 保存页面名到缓存结构
		synchronized (mPageNameCacheLock) {
			if (TextUtils.isEmpty(pageName)) {
				mPageNameCache.offer("");
			} else {
				mPageNameCache.offer(pageName);
			}
		}

		// 保存url到缓存结构
		synchronized (mUrlCacheLock) {
			if (TextUtils.isEmpty(url)) {
				mUrlCache.offer("");
			} else {
				mUrlCache.offer(url);
			}
		}

		// 保存spm到缓存结构
		synchronized (mSpmCacheLock) {
			if (TextUtils.isEmpty(spmCnt)) {
				mSpmCache.offer("");
			} else {
				mSpmCache.offer(spmCnt);
			}
		}
		LogUtil.i("U4ALOG", "--->>> pre_spm: " + mSpmCache.at(0)
				+ ";  url_spm: " + mSpmCache.at(1) + "; cnt_spm: "
				+ mSpmCache.at(2));
		LogUtil.i("U4ALOG", "--->>> ref_page: " + mPageNameCache.at(0)
				+ "; cur_page: " + mPageNameCache.at(1) + ";");
		LogUtil.i("U4ALOG", "--->>> pre: " + mUrlCache.at(0)
				+ ";  url: " + mUrlCache.at(1) + ";");

		// 页面属性
		if (pageProperty != null) {
			if (pageProperty.size() > 0) {
				Iterator<Entry<String, Object>> iter = pageProperty.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					synchronized (mPagePropertyLock) {
						mPageProperty.put(key, pageProperty.get(key));
					}
				}
			}
		}
	}

	/**
	 * Overwrites only the current slot (index 1) of the name cache without offering a new entry,
	 * so the referring name in slot 0 is kept.
	 */
	public void updateCurrentPageName(String cnt_page_name) {
		setPageNameCnt(cnt_page_name);
	}

	/**
	 * Overwrites only SPM slot 2, leaving the referring and earlier values as they are.
	 */
	public void updateCurrentSpm(String cnt_spm) {
		setPageSpmCnt(cnt_spm);
	}

	/**
	 * Follows the same steps as pageBegin for H5 pages, with three differences. Properties go to
	 * mH5PageProperty, the start time goes to mTsOfH5PageBegin, and a staged _aplusinsource is
	 * kept for later events. It does not change mCurrentH5PageName or the other mCurrentH5*
	 * fields.
	 */
	public void h5PageBegin(String pageName, String url, String spmCnt,
			Map<String, Object> pageProperty) {
		mTsOfH5PageBegin = System.currentTimeMillis();
		// 保存nextprops到缓存结构
		synchronized (mNextPageSpmParamsLock) {
			if (mNextPageSpmParams != null) {

				String tempData = (String) mNextPageSpmParams.get(APLUS_IN_SOURCE);
				if (!TextUtils.isEmpty(tempData)) {
					mAplusInSource = tempData;
				}

				tempData = (String) mNextPageSpmParams.get(NEXT_SPM_PRE);
				if (!TextUtils.isEmpty(tempData)) {
					setPageSpmUrl(tempData);
				}

				tempData = (String) mNextPageSpmParams.get(NEXT_SPM_URL);
				if (!TextUtils.isEmpty(tempData)) {
					setPageSpmCnt(tempData);
				}

				Iterator<Entry<String, Object>> iter = mNextPageSpmParams
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					synchronized (mH5PagePropertyLock) {
						mH5PageProperty.put(key, mNextPageSpmParams.get(key));
					}
				}

				mNextPageSpmParams = null;
			}
		}

		// 保存页面名到缓存结构
		synchronized (mPageNameCacheLock) {
			if (TextUtils.isEmpty(pageName)) {
				mPageNameCache.offer("");
			} else {
				mPageNameCache.offer(pageName);
			}
		}

		// 保存url到缓存结构
		synchronized (mUrlCacheLock) {
			if (TextUtils.isEmpty(url)) {
				mUrlCache.offer("");
			} else {
				mUrlCache.offer(url);
			}
		}

		// 保存spm到缓存结构
		synchronized (mSpmCacheLock) {
			if (TextUtils.isEmpty(spmCnt)) {
				mSpmCache.offer("");
			} else {
				mSpmCache.offer(spmCnt);
			}
		}
		LogUtil.i("U4ALOG", "--->>> pre_spm: " + mSpmCache.at(0)
				+ ";  url_spm: " + mSpmCache.at(1) + "; cnt_spm: "
				+ mSpmCache.at(2));
		LogUtil.i("U4ALOG", "--->>> ref_page: " + mPageNameCache.at(0)
				+ "; cur_page: " + mPageNameCache.at(1) + ";");
		LogUtil.i("U4ALOG", "--->>> pre: " + mUrlCache.at(0)
				+ ";  url: " + mUrlCache.at(1) + ";");

		// 页面属性
		if (pageProperty != null) {
			if (pageProperty.size() > 0) {
				Iterator<Entry<String, Object>> iter = pageProperty.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					synchronized (mH5PagePropertyLock) {
						mH5PageProperty.put(key, pageProperty.get(key));
					}
				}
			}
		}
	}

	/**
	 * Leaves the name, URL and SPM caches alone, so their values remain for the next begin and for
	 * customEvent.
	 */
	private void resetH5PageData() {
		mCurrentH5PageName = UNKNOWN;
		mCurrentH5PageURL = UNKNOWN;
		mCurrentH5PageSPM = UNKNOWN;
		mTsOfH5PageBegin = 0;
		synchronized (mH5PagePropertyLock) {
			mH5PageProperty.clear();
		}
	}

	/**
	 * Like the H5 reset, this does not touch the caches; only the native name, start time and
	 * properties are cleared.
	 */
	private void resetNativePageData() {
		mCurrentPageName = UNKNOWN;
		mTsOfPageBegin = 0;
		synchronized (mPagePropertyLock) {
			mPageProperty.clear();
		}
	}

	/**
	 * Builds a new map of the seven cache values under the event keys. Each cache is read under
	 * its own lock, so the three are not read as one atomic view.
	 */
	private Map<String, Object> getPageCacheData() {
		// 读取当前缓存的页面名、URL和SPM数据
		Map<String, Object> pageCache = new HashMap<String, Object>();

		String ref_page_name = "";
		String cur_page_name = "";
		synchronized (mPageNameCacheLock) {
			ref_page_name = mPageNameCache.at(0);
			cur_page_name = mPageNameCache.at(1);
		}

		String ref_url = "";
		String cur_url = "";
		synchronized (mUrlCacheLock) {
			ref_url = mUrlCache.at(0);
			cur_url = mUrlCache.at(1);
		}

		String spm_pre = "";
		String ref_url_spm = "";
		String cur_cnt_spm = "";
		synchronized (mSpmCacheLock) {
			spm_pre = mSpmCache.at(0);
			ref_url_spm = mSpmCache.at(1);
			cur_cnt_spm = mSpmCache.at(2);
		}

		// 添加URL和PageName
		pageCache.put(REF_PAGE_NAME_KEY, ref_page_name);
		pageCache.put(CURR_PAGE_NAME_KEY, cur_page_name);
		pageCache.put(REF_PAGE_URL_KEY, ref_url);
		pageCache.put(CURR_PAGE_URL_KEY, cur_url);
		pageCache.put(PRE_SPM_KEY, spm_pre);
		pageCache.put(REF_SPM_KEY, ref_url_spm);
		pageCache.put(CURR_SPM_KEY, cur_cnt_spm);
		return pageCache;
	}

	/**
	 * Copies every entry of property into data under the given lock, overwriting cache keys of the
	 * same name, and returns data itself. The size check is on data, not property. Data from
	 * getPageCacheData always has seven entries, so the copy always runs. Null data returns null.
	 */
	private Map<String, Object> makePvData(Map<String, Object> data, Object lock,
			Map<String, Object> property) {
		if (data != null) {
			// 添加自定义页面属性数据
			synchronized (lock) {
				if (data.size() > 0) {
					Iterator<Entry<String, Object>> iter = property.entrySet()
							.iterator();
					while (iter.hasNext()) {
						Map.Entry<String, Object> entry = iter.next();
						String key = entry.getKey();
						data.put(key, property.get(key));
					}
				}
			}
		}
		return data;
	}

	/**
	 * Freezes the current cache values; the next h5PageEnd reports them instead of the caches as
	 * they are at that moment.
	 */
	public void takeSnapshot() {
		LogUtil.i("U4ALOG", "--->>> takeSnapshot enter...");
		mSnapshot = getPageCacheData();
	}

	/**
	 * The duration is now minus mTsOfPageBegin, sent as a string: a begin at 10000 and an end at
	 * 12500 give "2500". Page properties replace cache keys of the same name.
	 */
	public void pageEnd() {
		if (mAppContext != null) {
			long duration = System.currentTimeMillis() - mTsOfPageBegin;
			String durationStr = Long.toString(duration);
			Map<String, Object> cacheData = getPageCacheData();
			Map<String, Object> pvData = makePvData(cacheData, mPagePropertyLock,
					mPageProperty);
			if (pvData != null) {
				pvData.put(PAGE_DURATION_KEY, durationStr);
				reflectOnEvent(mAppContext, PV_EVENT_NAME, pvData);
			}
		}
		// 销毁当前页面
		resetNativePageData();
	}

	/**
	 * Works like pageEnd, but uses the snapshot when one exists and adds reserves and
	 * _aplusinsource when set. These are put after the properties, so they replace same-named
	 * properties.
	 */
	public void h5PageEnd() {
		if (mAppContext != null) {
			long duration = System.currentTimeMillis() - mTsOfH5PageBegin;
			String durationStr = Long.toString(duration);

			Map<String, Object> cacheData = getPageCacheData();

			Map<String, Object> pvData = null;
			// The snapshot map itself is filled and sent, then the field is cleared.
			if (mSnapshot != null) {
				pvData = makePvData(mSnapshot, mH5PagePropertyLock,
						mH5PageProperty);
				mSnapshot = null;
			} else {
				pvData = makePvData(cacheData, mH5PagePropertyLock,
						mH5PageProperty);
			}
			if (pvData != null) {
				pvData.put(PAGE_DURATION_KEY, durationStr);

				if (!TextUtils.isEmpty(mReserves)) {
					pvData.put(RESERVES, mReserves);
				}

				if (!TextUtils.isEmpty(mAplusInSource)) {
					pvData.put(APLUS_IN_SOURCE, mAplusInSource);
				}

				reflectOnEvent(mAppContext, PV_EVENT_NAME, pvData);
			}
		}

		// 销毁当前页面
		resetH5PageData();
	}

	/**
	 * Merges into mPageProperty only when pageName equals the current native page name. Other
	 * names, empty names and null or empty maps are ignored.
	 */
	public void setPageProperty(String pageName,
			Map<String, Object> pageProperty) {
		// 保存当前页面属性到缓存结构
		if (pageProperty != null && pageProperty.size() > 0
				&& !TextUtils.isEmpty(pageName)) {
			// 只缓存当前页面属性
			if (pageName.equals(mCurrentPageName)) {
				Iterator<Entry<String, Object>> iter = pageProperty.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					synchronized (mPagePropertyLock) {
						mPageProperty.put(key, pageProperty.get(key));
					}
				}
			}
		}
	}

	/**
	 * Sends one event built from the current cache values, then the caller's properties (replacing
	 * equal keys), the event type ("" for an empty id), reserves and _aplusinsource. Unlike the
	 * page-end methods, it changes no page state.
	 */
	public void customEvent(String eventID, Map<String, Object> property) {
		if(!TextUtils.isEmpty(eventID)) {
			LogUtil.i("U4ALOG", "--->>>customEvent: eventID = " + eventID);
		}
		Map<String, Object> cacheData = getPageCacheData();
		if (mAppContext != null && cacheData != null) {
			if (property != null) {
				if (property.size() > 0) {
					Iterator<Entry<String, Object>> iter = property.entrySet()
							.iterator();
					while (iter.hasNext()) {

						Map.Entry<String, Object> entry = iter.next();
						String key = entry.getKey();

						cacheData.put(key, property.get(key));
					}
				}
			}
			if (TextUtils.isEmpty(eventID)) {
				cacheData.put(CUSTOM_USER_EVENT_KEY, "");
			} else {
				cacheData.put(CUSTOM_USER_EVENT_KEY, eventID);
			}

			if (!TextUtils.isEmpty(mReserves)) {
				cacheData.put(RESERVES, mReserves);
			}

			if (!TextUtils.isEmpty(mAplusInSource)) {
				cacheData.put(APLUS_IN_SOURCE, mAplusInSource);
			}
			LogUtil.i("U4ALOG", "--->>>customEvent: real invoke. ");
			reflectOnEvent(mAppContext, CUSTOM_EVENT_NAME, cacheData);
		}
	}

	/**
	 * Null or empty input is ignored, so removeAplusParams is the only way to clear the value.
	 */
	public void setAplusParams(String aplusParams) {
		if(!TextUtils.isEmpty(aplusParams)) {
			mAplusParam = aplusParams;
		}
	}
	
	public String getAplusParams() {
		return mAplusParam;
	}

	
	public void removeAplusParams() {
		mAplusParam = "";
	}

}
