/*
 * Maps an action's "type" string to a leaf class in this package and, by reflection, either builds
 * that leaf or calls its static measureSize. Both entry points resolve the class the same way.
 * Every class listed must therefore offer a public constructor taking a Context and a public
 * static measureSize(KXJson, AlignType, Context) that returns a Point.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.graphics.Point;

import com.alvoria.sdk.utils.KXJson;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

import junit.framework.Assert;

public class KBLeafFactory {
	/**
	 * Keys are the action "type" values; adding a leaf type needs an entry here naming a class in
	 * PACKAGENAME.
	 */
	static HashMap<String, String> UGC_CLASSNAME_MAP = new HashMap<String, String>() {{
		put("1", "KBLeafNote");
		put("2", "KBLeafVideo");
		put("3", "KBLeafAudio");
		put("4", "KBLeafPhoto");
		put("5", "KBLeafAlbum");
		put("6", "KBLeafCheckin");
		put("1000", "KBLeafCustom");
	}};
	
	static String PACKAGENAME = "com.alvoria.kaixinbaby.home";
	
	public static KBLeafView createLeafView(KXJson json, KBLeafView.LeafLayout layout, Context context) {
		KXJson action = json.getJsonForKey("action");
		String ugctype = action.getStringForKey("type");
		String classname = UGC_CLASSNAME_MAP.get(ugctype);
		// An unlisted type fails this assertion. A missing class or constructor, or a constructor
		// that throws, is rethrown as RuntimeException.
		Assert.assertNotNull("ugctype error", classname);
		Class<?> clz = null;
		try {
			clz = Class.forName(PACKAGENAME+"."+classname);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		 
		KBLeafView view = null;
		try {
			Constructor<?> c = clz.getConstructor(Context.class);
			// Only the constructor runs here; rebuild is not called.
			view = (KBLeafView)c.newInstance(context);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return view;
	}
	
	public static Point measureSize(KXJson json, KBLeafView.AlignType align, Context context) {
		KXJson action = json.getJsonForKey("action");
		String ugctype = action.getStringForKey("type");
		String classname = UGC_CLASSNAME_MAP.get(ugctype);
		Assert.assertNotNull("ugctype error", classname);
		Class<?> clz = null;
		try {
			clz = Class.forName(PACKAGENAME+"."+classname);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		
		Method m = null;
		try {
			m = clz.getMethod("measureSize", new Class<?>[]{KXJson.class, KBLeafView.AlignType.class, Context.class});
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		Point size = null;
		try {
			// The receiver is null because measureSize is static.
			size = (Point)m.invoke(null, new Object[]{json, align, context});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return size;
	}
}
