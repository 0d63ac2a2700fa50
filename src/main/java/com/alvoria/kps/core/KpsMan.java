/*
 * Service-side coordinator: it loads stored data, owns the connection's command executor, and
 * turns service start requests into server commands and app broadcasts. An APPINIT start sends a
 * bind for any app key not yet registered and parks the app in the waiting map. The bind response
 * then moves it to the registered map and broadcasts the device token to that app. A CHECK start
 * unbinds registered apps whose package is no longer installed as a non-system app, and the unbind
 * response removes them from memory and the database. Server pushes are acknowledged and forwarded
 * to the target app as a broadcast or a notification.
 */
package com.alvoria.kps.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvoria.kps.db.BaseDBAdapter;
import com.alvoria.kps.item.AppItem;
import com.alvoria.kps.item.DeviceTokenHostListItem;
import com.alvoria.kps.net.BasicCmdExecutor;
import com.alvoria.kps.net.CmdCode;
import com.alvoria.kps.net.KpsConn;
import com.alvoria.kps.net.KpsException;
import com.alvoria.kps.net.KpsMessage;
import com.alvoria.kps.util.Config;
import com.alvoria.kps.util.KXLog;
import com.alvoria.kps.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KpsMan {
	private static final String ACTION_PREFIX = "com.alvoria.kps.action.";
	/**
	 * Set by onInit and used by the executor callbacks for broadcasts, alarms and provider access,
	 * so onInit must run before any server response arrives.
	 */
	private static Context mContext;
	private static String TAG = "KpsMan";

	private static KpsMainExecutor mExecutor = new KpsMainExecutor();

	private static class SingletonHolder {
		public static final KpsMan INSTANCE = new KpsMan();
	}

	public static KpsMan getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private KpsMan() {

	}

	/**
	 * Order matters: KpsData.init sets the provider URIs and Context that KpsConnMan reads for
	 * stored credentials. Any exception is logged and the remaining steps are skipped.
	 */
	public void onInit(Context context) {
		mContext = context;
		try {

			KpsData.getInstance().init(mContext);
			KpsConnMan.getKpsConn(mExecutor, mContext);
			KpsLifeCycle.startCheckBroadcast(mContext);
			
			KpsUI.init();
		} catch (Exception e) {
			KXLog.e(TAG, "error on init", e);
		}
	}

	/**
	 * The REQUEST_TOKEN branch runs even offline, since it only reads stored data. A REQUEST_TOKEN
	 * bundle still reaches the online block below, where it only fetches, or revives, the
	 * connection.
	 */
	public void onServiceStart(Bundle bundle) {
		if (bundle != null) {
			int startType = bundle.getInt(KpsService.START_TYPE_KEY, -1);
			if (startType == KpsService.START_TYPE_REQUEST_TOKEN) {
				String appKey = bundle.getString("appkey");
				Intent intent = new Intent();
				// Per-app action, e.g. "com.alvoria.kps.action.token.K1" for app key K1.
				String action = ACTION_PREFIX + "token" + "." + appKey;
				intent.setAction(action);
				String targetPackage = packageForAppKey(appKey);
				DeviceTokenHostListItem tokenItem = KpsData.getInstance()
						.getDeviceTokenAndHostList();
				String token = tokenItem == null ? null : tokenItem.getDevcieToken();
				// An unknown app key gives no target package; the broadcast then goes out without
				// a package restriction and with an empty token, so the stored token is not
				// delivered.
				if (token == null || targetPackage == null) {
					token = "";
				}
				if (targetPackage != null) {
					intent.setPackage(targetPackage);
				}
				intent.putExtra("token", token);
				mContext.sendBroadcast(intent);
			}
		}
		boolean isNetAvailable = NetworkHelper.isNetworkAvailable(mContext);
		if (isNetAvailable && bundle != null) {
			try {
				int startType = bundle.getInt(KpsService.START_TYPE_KEY, -1);
				if (startType == KpsService.START_TYPE_APPINIT) {
					boolean isDebugMode = bundle.getBoolean("debugmode",
							false);
					// Only an APPINIT start changes the global debug flag; other start types leave
					// it as it is.
					Config.DEBUG = isDebugMode;
				}
				KpsConn conn = KpsConnMan.getKpsConn(mExecutor, mContext);
				if (conn != null) {
					if (startType == KpsService.START_TYPE_APPINIT) {

						AppItem item = new AppItem(bundle.getString("appkey"),
								bundle.getString("packagename"), bundle
										.getByteArray("icon"));
						// Already registered keys send nothing. An app waiting for a bind answer
						// is re-added to the waiting map and a new bind is sent.
						if (!KpsData.getInstance().getAppMap()
								.containsKey(item.getAppKey())) {
							KpsData.getInstance().addWaitingInApp(
									item.getAppKey(), item);
							KpsMessage bindMsg = new KpsMessage();
							bindMsg.header.command = CmdCode.CMD_BIND;
							bindMsg.param("dk", conn.getToken());
							List<String> appkeylist = Arrays.asList(item
									.getAppKey());
							bindMsg.param("ak", appkeylist);
							try {
								conn.sendKpsMsg(bindMsg);
							} catch (KpsException e) {
								e.printStackTrace();
							}
						}
					} else if (startType == KpsService.START_TYPE_PING) {
						try {
							conn.pingServer();
						} catch (KpsException e) {
							e.printStackTrace();
						} 
					} else if (startType == KpsService.START_TYPE_CHECK) {
						HashMap<String, AppItem> unRegisterMap = new HashMap<String, AppItem>();
						unRegisterMap.putAll(KpsData.getInstance().getAppMap());
						List<PackageInfo> packageInfos;
						// The installed-package query runs only when at least one app is
						// registered.
						if (!unRegisterMap.isEmpty()) {
							packageInfos = mContext.getPackageManager()
									.getInstalledPackages(0);
							for (PackageInfo packageInfo : packageInfos) {
								// 非系统程序
								if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
									String packageName = packageInfo.packageName;
									for (AppItem app : KpsData.getInstance().getAppMap().values()) {
										if (packageName.equals(app.getPackageName())) {
											// Keeps only apps with no installed package: with
											// {A→com.x, B→com.y} and only com.x installed, B
											// remains and is unbound.
											unRegisterMap.remove(app.getAppKey());
										}
									}
								}
							}
						}
						
						if (!unRegisterMap.isEmpty()) {
							Set<String> unRegisterKeys = unRegisterMap.keySet();
							ArrayList<String> appKeys = new ArrayList<String>();
							for (String str : unRegisterKeys) {
								appKeys.add(str);
							}
							KpsMessage unbindMsg = new KpsMessage();
							unbindMsg.header.command = CmdCode.CMD_UNBIND;
							unbindMsg.param("dk", conn.getToken());
							unbindMsg.param("ak", appKeys);
							try {
								conn.sendKpsMsg(unbindMsg);
							} catch (KpsException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					KXLog.d(TAG, "construct conn failed");
				}
			} catch (Exception e) {
				KXLog.e(TAG, "error on init", e);
			}
		}
	}

	private static String packageForAppKey(String appKey) {
		AppItem item = KpsData.getInstance().getAppMap().get(appKey);
		if (item == null) {
			item = KpsData.getInstance().getWaitingInApp().get(appKey);
		}
		return item == null ? null : item.getPackageName();
	}

	/**
	 * Returns null, with no acknowledgement built, when the message has no usable "info" map.
	 * Otherwise the ack reuses the push's txid so the server can match it.
	 */
	private static KpsMessage onPushReceived(KpsConn kpsConn,
			KpsMessage cmdMsg) {
		Map<String, Object> info;
		try {
			info = cmdMsg.wantMap("info");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		KpsMessage pushack = new KpsMessage();
		pushack.header.command = CmdCode.RSP_PUSH;
		pushack.header.txid = cmdMsg.header.txid;
		String appKey = (String) info.get("ak");
		if (!KpsData.getInstance().getAppMap().containsKey(appKey)) {
			// Status 1 marks a push for an app key that is not registered; nothing is delivered.
			pushack.setStatus((byte) 1);
		}else {
			
			String type = (String) info.get("k");
			// "t" pushes go to the app as a broadcast with a "content" extra; "n" pushes are shown
			// by KpsUI; any other type is acknowledged with the default status and not delivered.
			if (type.equals("t")) {
				String action = ACTION_PREFIX + "push" + "." + appKey;
				Intent intent = new Intent(action);
				intent.setPackage(KpsData.getInstance().getAppMap().get(appKey).getPackageName());
				intent.putExtra("content", (String) info.get("o"));
				mContext.sendBroadcast(intent);
			} else if (type.equals("n")) {
				KpsUI.showNPush(mContext, info, KpsData.getInstance().getAppMap());
			}
		}
		
		return pushack;
	}

	/**
	 * Handles server responses and pushes for the shared connection; KpsConnMan passes this same
	 * instance to every KpsConn it builds.
	 */
	public static class KpsMainExecutor extends BasicCmdExecutor {
		public KpsMainExecutor() {
			// Maps the bind and unbind response codes to the handler methods of these names below.
			addProcessMethod(CmdCode.RSP_BIND, "processBindRsp");
			addProcessMethod(CmdCode.RSP_UNBIND, "processUnbindRsp");
		}

		@Override
		public KpsMessage processInitRsp(KpsConn kpsConn, KpsMessage cmdMsg) throws Exception {
			// Saves the device token and the comma-joined host list before super runs, so a
			// rebuilt connection can reuse them.
			List<String> hosts = cmdMsg.wantList("h");
			String str = TextUtils.join(",", hosts);
			KpsData.getInstance().setDeviceTokenAndHostList(cmdMsg.wantString("dk"), str);
			return super.processInitRsp(kpsConn, cmdMsg);
		}

		@Override
		public KpsMessage processLogonRsp(KpsConn kpsConn, KpsMessage cmdMsg)
				throws Exception {
			// A successful logon, status 0, starts the heartbeat alarm; the result of super is
			// discarded and null is returned.
			super.processLogonRsp(kpsConn, cmdMsg);
			if (cmdMsg.getStatus() == 0) {
				KpsLifeCycle.startPingBroadcast(mContext);
			}
			return null;
		}

		@Override
		public KpsMessage processPushCmd(KpsConn kpsConn, KpsMessage cmdMsg)
				throws Exception {
			return onPushReceived(kpsConn, cmdMsg);
		}

		@Override
		public KpsMessage processPushSig(KpsConn kpsConn, KpsMessage cmdMsg)
				throws Exception {
			return onPushReceived(kpsConn, cmdMsg);
		}

		public KpsMessage processBindRsp(KpsConn kpsConn, KpsMessage cmdMsg)
				throws Exception {
			if (cmdMsg.getStatus() == 0) {
				// Keys in ok_list that are not in the waiting map are skipped, so no token is
				// broadcast for them.
				List list = cmdMsg.wantList("ok_list");
				for (int i = 0; i < list.size(); i++) {
					String key = list.get(i).toString();
					AppItem item = KpsData.getInstance()
							.removeWaitingInApp(key);
					if (item != null) {
						// Moves the app from waiting to registered and persists it, then sends the
						// same token broadcast a REQUEST_TOKEN start would produce.
						KpsData.getInstance().addApp(key, item);
						Intent intent = new Intent();
						String action = ACTION_PREFIX + "token" + "." + key;
						intent.setAction(action);
						intent.setPackage(item.getPackageName());
						intent.putExtra("token", KpsData.getInstance()
								.getDeviceTokenAndHostList().getDevcieToken());
						mContext.sendBroadcast(intent);
					}
				}

			}
			return null;
		}

		public KpsMessage processUnbindRsp(KpsConn kpsConn, KpsMessage cmdMsg)
				throws Exception {
			if (cmdMsg.getStatus() == 0) {
				List list = cmdMsg.wantList("ok_list");
				for (int i = 0; i < list.size(); i++) {
					String key = list.get(i).toString();
					// The entry is removed from the live registered map first; the database row is
					// then deleted by app key, and a failed delete is only logged.
					AppItem item = KpsData.getInstance().getAppMap()
							.remove(key);
					if (item != null) {
						try {
							mContext.getContentResolver().delete(BaseDBAdapter.applicationUri,
									"appKey = ?", new String[] { item.getAppKey() });
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return null;
		}

	}

}
