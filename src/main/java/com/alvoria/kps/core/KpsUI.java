/*
 * Shows push notifications described by a map of short keys. showNPush downloads the "logo" URL on
 * the caller's thread when it is not cached, then posts the notification build to uiHandler, so
 * init must be called first on a thread with a looper. Logos live in an LruCache whose removed
 * entries move into a map of weak references, and getCachedLogo checks both. A shared atomic
 * counter supplies request codes and notification ids.
 */
package com.alvoria.kps.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.alvoria.kps.item.AppItem;
import com.alvoria.kps.util.KXLog;
import com.alvoria.kps.util.LruCache;
import com.alvoria.kps.util.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class KpsUI {
	
	public static final String OPEN_LAUNCHAPP_ACTION = "com.alvoria.kps.launchapp";
	public static final String OPEN_SPECIAL_ACTIVITY_ACTION = "com.alvoria.kps.openactivity";
	public static final String OPEN_LINK_ACTION = "com.alvoria.kps.openlink";

	private static Handler uiHandler = null;
	
	public static void init() {
		if (uiHandler == null) {
			uiHandler = new Handler();
		}
	}
	
    final static HashMap<String, WeakReference<Bitmap>> mMapImageCache = new HashMap<String, WeakReference<Bitmap>>();

    /**
     * 2 * 1024 * 1024 = 2,097,152 is given to the cache as its limit; sizeOf counts bytes, so a
     * 100x100 ARGB_8888 bitmap (400 row bytes) counts as 40,000.
     */
    static int hardCachedSize = 2 * 1024 * 1024;

    private static LruCache<String, Bitmap> sHardBitmapCache = new LruCache<String, Bitmap>(hardCachedSize) {

        @Override
        public int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            KXLog.d("tag", "hard cache is full , push to soft cache");
            synchronized (mMapImageCache) {
                mMapImageCache.put(key, new WeakReference<Bitmap>(oldValue));
            }
        }
    };
	
	public static void showNPush(final Context context, final Map<String, Object> info, final HashMap<String, AppItem> clientMap)
	{
    	// The download blocks the calling thread; a failed fetch is only logged, and the
    	// notification then falls back to the default app icon.
    	if(info.containsKey("logo") 
    			&& (getCachedLogo((String) info.get("logo")) == null))
    	{
    		HttpURLConnection conn = null;
    		InputStream is = null;
        	try 
        	{
    			URL url = new URL((String)info.get("logo"));
    			conn = (HttpURLConnection)url.openConnection();

    			conn.setDoInput(true);
    			conn.connect();
    			is = conn.getInputStream();
    			
    			Bitmap bmp = BitmapFactory.decodeStream(is);
    			sHardBitmapCache.put((String) info.get("logo"), bmp);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
    	}
    	
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				
				String title = "";
				String desc = "";
				// Times are in seconds: "t" must hold a Long, and both it and the default are
				// multiplied by 1000 for setWhen.
				long when = System.currentTimeMillis() / 1000;
				if(info.containsKey("tt"))
				{
					title = (String) info.get("tt");
				}
				if(info.containsKey("d"))
				{
					desc = (String) info.get("d");
				}	
				if(info.containsKey("t"))
				{
					when = (Long) info.get("t");
				}	
				
				NotificationCompat.Builder ntfBuilder = new NotificationCompat.Builder(context);
				ntfBuilder.setWhen(when * 1000);
				ntfBuilder.setTicker(title);
				int defaults = 0;
			    // "s" and "v" must be Booleans to add sound and vibration; lights are always on.
			    if(info.containsKey("s") && ((Boolean)info.get("s") == true))
			    {
			    	defaults |= Notification.DEFAULT_SOUND;
			    }
			    if(info.containsKey("v") && ((Boolean)info.get("v") == true))
			    {
			    	defaults |= Notification.DEFAULT_VIBRATE;
			    }
			    defaults |= Notification.DEFAULT_LIGHTS;
			    ntfBuilder.setDefaults(defaults);
			    
			    // Without "logo", the icon bytes come from the clientMap entry keyed by "ak", or
			    // the default app icon when that entry has none.
			    if(!info.containsKey("logo"))
			    {
			    	byte[] iconByte = clientMap.get(info.get("ak")).getIcon();
			    	if(iconByte == null)
			    	{
			    		ntfBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.sym_def_app_icon));
			    	}
			    	else
			    	{	    
			    		ntfBuilder.setLargeIcon(BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length));
			    	}
			    }
			    else if (getCachedLogo((String) info.get("logo")) != null) {
			    	ntfBuilder.setLargeIcon(getCachedLogo((String) info.get("logo")));
                } else {
			    	ntfBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.sym_def_app_icon));
                }
			    
			    ntfBuilder.setSmallIcon(android.R.drawable.sym_def_app_icon);

			    
			    ntfBuilder.setContentTitle(title);
			    ntfBuilder.setContentText(desc);
			    String packageName = clientMap.get(info.get("ak")).getPackageName();
			    // The tap goes to KpsReceiver. An "a" of "d", "s" or "l" picks launch-app,
			    // open-activity or open-link. "s" needs "p" and "dst", and "l" needs "dst",
			    // otherwise no notification is shown. Any other "a" leaves the intent without an
			    // action, so the receiver only checks the service.
			    Intent intent = new Intent(context, KpsReceiver.class);
			    if(info.containsKey("a"))
			    {
				    if("d".equals(info.get("a")))
				    {
				    	intent.setAction(OPEN_LAUNCHAPP_ACTION);
				    	intent.putExtra("packagename", packageName);
				    }
				    else if("s".equals(info.get("a")))
				    {
				    	intent.setAction(OPEN_SPECIAL_ACTIVITY_ACTION);
				    	
				    	if(!info.containsKey("p") || !info.containsKey("dst"))
				    	{
				    		return;
				    	}
				    	String params = (String)info.get("p");
				    	intent.putExtra("params", params);
				    	
				    	intent.putExtra("activity_name", (String)info.get("dst"));
				    }
				    else if("l".equals(info.get("a")))
				    {
				    	intent.setAction(OPEN_LINK_ACTION);
				    	if(!info.containsKey("dst"))
				    	{
				    		return;
				    	}
				    	String link = (String)info.get("dst");
				    	intent.putExtra("link", link);
				    }
			    }
		        // A fresh request code per notification keeps PendingIntents distinct, so
		        // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's extras.
		        PendingIntent contentIntent = PendingIntent.getBroadcast(context, nextValue(), intent,
		        		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			    ntfBuilder.setContentIntent(contentIntent);
			    
			    Notification ntf = ntfBuilder.build();
			    
			    // "cl" true or absent dismisses the notification on tap; false makes it ongoing.
			    if(info.containsKey("cl"))
			    {
				    if((Boolean)info.get("cl") == true)
				    {
				    	ntf.flags |= Notification.FLAG_AUTO_CANCEL;
				    }
				    else
				    {
				    	ntf.flags |= Notification.FLAG_ONGOING_EVENT;
				    }
			    }
			    else
			    {
			    	ntf.flags |= Notification.FLAG_AUTO_CANCEL;
			    }
			    
			    NotificationManager ntfManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			    // The tag is the "ak" value. With "g", the id is the group's hash, so a later push
			    // with the same "ak" and "g" replaces the earlier one; without "g", each push gets
			    // a new id.
			    if(info.containsKey("g"))
			    {
			    	String group = (String) info.get("g");
				    ntfManager.notify(String.valueOf(info.get("ak")), group.hashCode(), ntf);
			    }
			    else
			    {
				    ntfManager.notify(String.valueOf(info.get("ak")), nextValue(), ntf);
			    }

			}
		});
	}
	
    private static final AtomicInteger counter = new AtomicInteger();
    
    /**
     * Starts at 0 and wraps to negative after Integer.MAX_VALUE; ids and request codes share it.
     */
    public static int nextValue() {
        return counter.getAndIncrement();
    }

    private static Bitmap getCachedLogo(String key) {
        // The hard cache is checked first, then the weak map under its lock; null means neither
        // holds the key or its reference was cleared.
        Bitmap bmp = sHardBitmapCache.get(key);
        if (bmp == null) {
            synchronized (mMapImageCache) {
                WeakReference<Bitmap> ref = mMapImageCache.get(key);
                if (ref != null) {
                    bmp = ref.get();
                }
            }
        }
        return bmp;
    }
	
}
