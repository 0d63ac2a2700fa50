/*
 * Relays start requests to the KpsMan singleton. Creation calls onInit with this service, each
 * startService intent passes its extras to onServiceStart, and bound clients can send MSG_INIT
 * messages whose data Bundle reaches the same method.
 */
package com.alvoria.kps.core;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.alvoria.kps.util.KXLog;

public class KpsService extends Service {
	
    public static final String PUSH_SERVICE_IDENTIFIER	= "com.alvoria.kps.core.KpsService";
    /**
     * Start-type values the receiver stores under START_TYPE_KEY when it starts this service.
     */
    public static String START_TYPE_KEY = "starttype";
	public static int START_TYPE_APPINIT = 1;
	public static int START_TYPE_PING = 2;
	public static int START_TYPE_CHECK = 3;
	public static int START_TYPE_CONN_CHANGE = 4;
	public static int START_TYPE_REQUEST_TOKEN = 5;
	
	public static final int MSG_INIT = 1;
	private static String TAG = "KpsService";
    /**
     * Built with the service, so its handler uses the looper of the thread that constructs the
     * service.
     */
    final Messenger mMessenger = new Messenger(new IncommingHandler());

	@Override
	public void onCreate() {
		super.onCreate();
		KXLog.w(TAG, "oncreate");
        KpsMan.getInstance().onInit(this);
	}
	
    static class IncommingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
        	KXLog.e(TAG, "onInit Message received", null);
            switch (msg.what) {
                case MSG_INIT:
                	Bundle data = msg.getData();
                    KpsMan.getInstance().onServiceStart(data);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		KXLog.w(TAG, "onStartCommand id" + String.valueOf(startId));
		// START_STICKY lets the system restart the service with a null intent, so the extras are
		// forwarded only when an intent is present.
		if (intent != null) {
			KpsMan.getInstance().onServiceStart(intent.getExtras());
		}
		return START_STICKY;
	}

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	KXLog.w(TAG, "onBind");
        return mMessenger.getBinder();
    }

}
