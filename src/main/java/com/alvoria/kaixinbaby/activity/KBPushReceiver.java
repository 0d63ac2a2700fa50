/*
 * Receives broadcasts for two actions whose names come from string resources. The token action
 * stores the push token in KBGlobalVars, and the push action parses JSON content and posts a
 * notification. The title comes from "title" with the app name as fallback, and the text comes
 * from "msg". Tapping the notification opens KBMainViewActivity with the push action and the "a"
 * value, which its fromPush reads. Sound and vibration are added only when no main activity
 * instance exists.
 */
package com.alvoria.kaixinbaby.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.KBConsts;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;

import java.util.Random;

import org.json.simple.JSONValue;

public class KBPushReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (intent.getAction().equals(context.getString(R.string.push_receiver_token))) {
            // The token is stored only when the extras carry a non-null token.
            if (bundle != null && bundle.getString("token") != null) {
                KBGlobalVars.getInstance().setPushToken(bundle.getString("token"));
                Log.w("KBPushReceiver", "token received");
            }
        } else if (intent.getAction().equals(context.getString(R.string.push_receiver_push))) { 
            showNtfUI(bundle.getString("content"), context);
        }
    }
    
    private void showNtfUI(String content, Context context) {
        // Empty content, or content that JSON parsing returns as null, posts nothing.
        if (!Utils.isNullOrEmpty(content)) {
            Object parsed = JSONValue.parse(content);
            if (parsed != null) {
                KXJson json = KXJson.createJson(parsed);
                
                String title = context.getString(R.string.app_name);
                String desc = "";
                long when = System.currentTimeMillis();
                
                // An empty title also falls back to the app name.
                if (json.haveStringValueForKey("title") && json.getStringForKey("title").length() > 0) {
                    title = json.getStringForKey("title");
                }
                if (json.haveStringValueForKey("msg")) {
                    desc = json.getStringForKey("msg");
                }
                
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                
                builder.setWhen(when);
                builder.setTicker(title);
                int defaults = 0;
                // INSTANCE is null before the main activity is created and after it is destroyed,
                // so the notification is silent while the app is open.
                if (KBMainViewActivity.INSTANCE == null) {
                    defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                }
                builder.setDefaults(defaults);
                
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setContentTitle(title);
                builder.setContentText(desc);
                
                // One random value serves as both the PendingIntent request code and the
                // notification id. Each push therefore gets its own notification and tap intent
                // instead of replacing an earlier one, unless two values collide.
                int val = nextValue();

                Intent intent = new Intent(context, KBMainViewActivity.class);
                intent.setAction(KBConsts.MAIN_INTENT_ACTION_PUSH);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("a", json.getStringForKey("a"));
                PendingIntent contentIntent = PendingIntent.getActivity(context, val, intent, 0);
                builder.setContentIntent(contentIntent);

                Notification ntf = builder.build();
                
                // Replaces any flags set by the builder, so the notification is removed when
                // tapped.
                ntf.flags = Notification.FLAG_AUTO_CANCEL;
                NotificationManager ntfManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                ntfManager.notify(val, ntf);
            }
        }
    }

    public static int nextValue() {
        // A new Random is created on each call.
        Random random = new Random();
        return random.nextInt();
    }
}
