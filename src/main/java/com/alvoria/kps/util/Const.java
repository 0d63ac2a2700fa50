/*
 * Holds shared string constants: JSON field names for server responses, device registration and
 * push payloads, plus action codes that choose what a notification does. Several constants share
 * the same value, so a key's meaning depends on the object it is read from or written to.
 */
package com.alvoria.kps.util;

/**
 * 
 * @Description 长连接配置文件
 */

public class Const {

	/**原来本包pushsdk的aciton*/
	public static final String FROM_PUSHSDK_ACTION = "kaixin001_is_from_pushsdk";
	
	/** 请求返回状态码 */
	public final static String RESPONSE_STATUS = "status";
	/** 请求返回信息 */
	public final static String RESPONSE_INFO = "info";
	/**成功*/
	public final static String RESPONSE_OK_LIST = "ok_list";
	
	/** 请求失败时的错误代号 */
	public final static String RESPONSE_ERROR_CODE = "code";
	/** 请求失败时的错误信息 */
	public final static String RESPONSE_ERROR_MESSAGE = "msg";
	
	
	/** sdk 版本号 */
	public static String SDK_VERSION = "1.2";

	/** 长连接分配的app key */
	public static final String APP_KEY   	   = "ak";
	public static final String DEVICE_TOKEN   	   = "dk";
	/**
	 * Same value "info" as RESPONSE_INFO, so the two differ only by where they are used.
	 */
	public static final String DEVICE_INFO   	   = "info";

	/** 推送消息内容 json格式字段  */
	public static final String PUSH_KIND          = "k";
	public static final String PUSH_CONTENT       = "o";
	
	/** 推送消息 系统通知类型字段  */
	public static final String PUSH_KIND_NOTIFY = "n";
	/** 推送消息 透传类型字段 */
	public static final String PUSH_KIND_TOUCHUAN = "t";
	
	/** 推送消息 系统通知=>定制消息样式 */
	public static final String PUSH_UI_LOGO       = "logo";
	public static final String PUSH_UI_TITLE      = "tt";
	/**
	 * Shares the value "t" with PUSH_KIND_TOUCHUAN, so the value alone can't tell a timestamp
	 * field from that kind value.
	 */
	public static final String PUSH_UI_TIMESTAMP  = "t";
	public static final String PUSH_UI_SOUND      = "s";
	public static final String PUSH_UI_VIBRATE    = "v";
	
	/** 推送消息 系统通知=>消息内容及其响应 */
	public static final String PUSH_NOTIFY_ACTION = "a";
	/**
	 * Shares the value "d" with PUSH_NOTIFY_ACTION_DIRECT_OPEN_APP, so the two differ only by
	 * where they are used.
	 */
	public static final String PUSH_NOTIFY_DESC   = "d";
	
	/** 直接打开开心应用   d */
	public static final String PUSH_NOTIFY_ACTION_DIRECT_OPEN_APP  = "d";
	/** 打开开心特定页面   s */
	public static final String PUSH_NOTIFY_ACTION_SPECIAL_OPEN_APP = "s";
	public static final String PUSH_NOTIFY_ACTION_SPECIAL_OPEN_APP_PARAMS = "p";
	public static final String PUSH_NOTIFY_ACTION_SPECIAL_OPEN_DST = "dst";
	public final static String PUSH_NOTIFY_GROUP = "g";
	public final static String PUSH_NOTIFY_IS_CLEAR = "cl";
	/** 打开链接         l */
	public static final String PUSH_NOTIFY_ACTION_OPEN_LINK        = "l";

}
