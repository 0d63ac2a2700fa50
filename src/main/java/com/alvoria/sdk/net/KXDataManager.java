package com.alvoria.sdk.net;

import com.alvoria.sdk.utils.LogUtil;

import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Holds one live data object per category. A category is the simple name of a KXBaseData
 * subclass in the package given to initialize; its object is made on first use.
 */
public class KXDataManager {

	private static KXDataManager sInstance;

	private String mPackageName;

	private final HashMap<String, KXBaseData> mDatas = new HashMap<String, KXBaseData>();

	private KXDataManager() {
	}

	public static synchronized KXDataManager getInstance() {
		if (sInstance == null)
			sInstance = new KXDataManager();
		return sInstance;
	}

	/** Starts afresh: objects of an earlier initialize are dropped. */
	public synchronized void initialize(String packageName) {
		mPackageName = packageName;
		mDatas.clear();
	}

	/**
	 * The same object on every call until removeDataForCategory; null for a name that is not a
	 * data class of the package.
	 */
	public synchronized KXBaseData getDataForCategory(String category) {
		if (category == null)
			return null;
		KXBaseData data = mDatas.get(category);
		if (data == null) {
			data = createData(category);
			if (data != null)
				mDatas.put(category, data);
		}
		return data;
	}

	/**
	 * Drops the category's object; the next getDataForCategory makes a new one.
	 */
	public synchronized void removeDataForCategory(String category) {
		mDatas.remove(category);
	}

	private KXBaseData createData(String category) {
		try {
			Class<?> cls = Class.forName(mPackageName + "." + category);
			if (!KXBaseData.class.isAssignableFrom(cls) || Modifier.isAbstract(cls.getModifiers()))
				return null;
			return (KXBaseData) cls.newInstance();
		} catch (Exception e) {
			LogUtil.e(this, "no data for category " + category, e);
			return null;
		}
	}
}
