/*
 * Handles broadcasts for the push component: each call first makes sure KpsService is running,
 * then dispatches on the action. Three actions come from notification taps built by KpsUI and open
 * an app, a named activity or a link. The ping, check and connectivity-change actions start
 * KpsService with a start type in its extras, which the service passes to KpsMan.onServiceStart.
 */
package com.alvoria.kps.core;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvoria.kps.util.KXLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class KpsReceiver extends BroadcastReceiver 
{
	private static final String Tag = "PushReceiver";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    // Runs before the null and action checks, so even an actionless broadcast starts the
	    // service if it is absent.
	    if (!isPushServiceRunning(context)) {
	        Intent serviceIntent = new Intent("com.alvoria.kps.core.KpsService");
	        serviceIntent.setPackage(context.getPackageName());
	        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startService(serviceIntent);
	    }

	    if(intent == null || TextUtils.isEmpty(intent.getAction()))
	    {
	    	return;
	    }
	    
		KXLog.d(Tag, "PushReceiver received " + intent.getAction());
		
		// The package name is put in by KpsUI for its "d" action; if the package has no launch
		// intent, nothing opens.
		if(intent.getAction().equals(KpsUI.OPEN_LAUNCHAPP_ACTION))
		{
			String packageName = intent.getExtras().getString("packagename");
			if(packageName != null)
			{
				PackageManager manager = context.getPackageManager();
			    Intent it = manager.getLaunchIntentForPackage(packageName);
			    if(it != null)
			    {
			    	context.startActivity(it);
			    }
			}			
		}
		else if(intent.getAction().equals(KpsUI.OPEN_SPECIAL_ACTIVITY_ACTION))
		{
			String params = intent.getExtras().getString("params");
			String activityName = intent.getExtras().getString("activity_name");
			Intent activityIntent = null;
			try {
				// The activity is loaded by class name, and a missing class ends the broadcast
				// with nothing opened. The fixed action marks the intent for the receiving
				// activity.
				activityIntent = new Intent(context,Class.forName(activityName));
				activityIntent.setAction("kaixin001_is_from_pushsdk");
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
				return;
			}
			
			try
			{
				// For example, params {"id":5,"ok":true} become extras id="5" and ok="true"; if
				// params is not valid JSON, the activity is not started.
				JSONObject jsonObject = new JSONObject(params);
				
				// every JSON field is passed on as a string extra
				Iterator<String> keyIter = jsonObject.keys();
				while(keyIter.hasNext())
				{
					String key = keyIter.next();
					Object value = jsonObject.opt(key);
					activityIntent.putExtra(key, String.valueOf(value));
				}
				
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(activityIntent);
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				KXLog.w(Tag, "params is not JSONObject, params is " + params);
			}
		}
		else if(intent.getAction().equals(KpsUI.OPEN_LINK_ACTION))
		{
			String link = intent.getExtras().getString("link");
			Uri uri = Uri.parse(link); 
			Intent it = new Intent(Intent.ACTION_VIEW, uri); 
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
		else if(intent.getAction().equals("com.alvoria.kps.ping"))
		{
			// All three service branches build the same start intent, differing only in the
			// start-type value stored under START_TYPE_KEY.
			Intent service = new Intent(KpsService.PUSH_SERVICE_IDENTIFIER);
			service.setPackage(context.getPackageName());
			Bundle data = new Bundle();
			data.putInt(KpsService.START_TYPE_KEY, KpsService.START_TYPE_PING);
			service.putExtras(data);
			context.startService(service);			
		}
		else if(intent.getAction().equals("com.alvoria.kps.check"))
		{
			Intent service = new Intent(KpsService.PUSH_SERVICE_IDENTIFIER);
			service.setPackage(context.getPackageName());
			Bundle data = new Bundle();
			data.putInt(KpsService.START_TYPE_KEY, KpsService.START_TYPE_CHECK);
			service.putExtras(data);
			context.startService(service);
		}
		else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			Intent service = new Intent(KpsService.PUSH_SERVICE_IDENTIFIER);
			service.setPackage(context.getPackageName());
			Bundle data = new Bundle();
			data.putInt(KpsService.START_TYPE_KEY, KpsService.START_TYPE_CONN_CHANGE);
			service.putExtras(data);
			context.startService(service);
		}
	}
	private boolean isPushServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // The service is found because PUSH_SERVICE_IDENTIFIER equals KpsService's fully qualified
	    // class name.
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (KpsService.PUSH_SERVICE_IDENTIFIER.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
