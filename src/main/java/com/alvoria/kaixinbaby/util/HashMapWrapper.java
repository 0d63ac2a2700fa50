package com.alvoria.kaixinbaby.util;

import org.json.simple.JSONObject;

import java.util.HashMap;

/**
 * Builds a nested HashMap for a JSON body: getChild gives the map under a key (made on first
 * use), getData the map itself, toJsonString its JSON text.
 */
public class HashMapWrapper {

	private HashMap<String, Object> mData;

	public HashMapWrapper() {
		this(new HashMap<String, Object>());
	}

	private HashMapWrapper(HashMap<String, Object> data) {
		mData = data;
	}

	public void put(String key, Object value) {
		mData.put(key, value);
	}

	/**
	 * The child shares its map with this wrapper, so what is put into it shows in getData().
	 */
	@SuppressWarnings("unchecked")
	public HashMapWrapper getChild(String key) {
		Object child = mData.get(key);
		if (!(child instanceof HashMap)) {
			child = new HashMap<String, Object>();
			mData.put(key, child);
		}
		return new HashMapWrapper((HashMap<String, Object>) child);
	}

	public HashMap<String, Object> getData() {
		return mData;
	}

	public String toJsonString() {
		return JSONObject.toJSONString(mData);
	}
}
