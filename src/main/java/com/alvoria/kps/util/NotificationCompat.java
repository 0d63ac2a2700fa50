/*
 * Wraps a platform Notification.Builder: each setter passes its value straight through and returns
 * the same Builder so calls chain, and build hands back the platform's Notification.
 */
package com.alvoria.kps.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Builds the push notifications over the platform Notification.Builder.
 */
public class NotificationCompat {

	public static class Builder {

		private Notification.Builder mBuilder;

		public Builder(Context context) {
			// Made once per Builder from the given context; every setter writes into this one
			// builder, so a chain like new
			// Builder(ctx).setSmallIcon(id).setContentTitle(t).build() yields a single
			// notification.
			mBuilder = new Notification.Builder(context);
		}

		public Builder setWhen(long when) {
			mBuilder.setWhen(when);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			mBuilder.setTicker(tickerText);
			return this;
		}

		public Builder setDefaults(int defaults) {
			mBuilder.setDefaults(defaults);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mBuilder.setLargeIcon(icon);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}
}
