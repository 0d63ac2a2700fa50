// Stand-in for the Umeng exchange SDK's BaseHolder: the view of one promoter in the wall's list or grid.
package com.umeng.newxp.view.handler.holder;

import android.content.Context;
import android.view.View;

import com.umeng.newxp.Promoter;

import java.lang.reflect.Constructor;

public abstract class BaseHolder {

	public View rootView;

	/** A new holder of the class, with its view made. */
	public static BaseHolder createHolder(Class<? extends BaseHolder> cls, Context context) {
		try {
			Constructor<? extends BaseHolder> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			BaseHolder holder = constructor.newInstance();
			holder.createView(context);
			return holder;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(cls.getName(), e);
		}
	}

	protected abstract View createView(Context context);

	public abstract <T extends Promoter> void bindPromoter(T promoter, Object... params);
}
