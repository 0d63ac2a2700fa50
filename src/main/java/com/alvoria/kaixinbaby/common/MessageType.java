package com.alvoria.kaixinbaby.common;

/**
 * Type codes grouped by range: 0–6 requests, 20–33 notices, 40–41 comments, 60 private messages.
 */
public class MessageType {
	//邀请
	public static int request_friend_request_receive = 0;//有人加你为朋友 发给B
	public static int request_friend_request_passed = 1;//加好友被通过（发给A）
	public static int request_friend_agree_family = 2;//有人邀请你为宝宝的亲属（发给B）
	public static int request_family_succeed = 3;//拉你入伙成功（发给A） 接受加亲属（发给B）
	public static int request_family_removed = 4;//被亲属(与宝宝的关系)解除(发给B)
	public static int request_family_request_receive = 5;//有人邀请你成为宝宝的亲属（发给B）
	public static int request_family_interacts_succeed = 6;//对方同意成为宝宝亲属（发给A）
	//通知
	public static int notice_action_bewith = 20;// 被@到我
	public static int notice_action_like = 21;// 有人给你点赞
	public static int notice_action_gift = 22;// 有人给你送花r
	public static int notice_baobao_gift = 23;// 有人给宝宝送鲜花

	public static int notice_sys_alert = 24;//system alert, 系统通知
	
	public static int notice_user_gift = 25;// 有人给你送花
	
	public static int notice_action_photo = 26;// 有人转photo到我的album post
	
	public static int notice_action_note = 27;// 有人转note到我的album post
	
	public static int notice_action_sound = 28;// 有人新建sound到我的album post
	
	public static int notice_action_video = 29;// 有人新建video到我的album post
	
	public static int notice_action_album = 30;
	
	public static int notice_bbs_reply_to_sender = 31;// new comment 
	
	public static int notice_bbs_reply_to_fav = 32;// new reply
	//评论
	public static int comment_to_owner = 40; // 有人对帖子发表评论 发给A
	public static int comment_to_joiner = 41; // 有人在跟帖后评论了 发给B
	//私信
	public static int message_send = 60;	//新的私信
	
	//请求的处理结果, 未处理, 已添加为朋友, 已添加为亲属关系, 忽略
	public static int requeset_unprocess = 0;
	/**
	 * The requeset_* values describe how a request was handled, not its type. They reuse the
	 * numbers 0–3 that the request_* types also use.
	 */
	public static int requeset_yes_add_friend = 1;
	public static int requeset_yes_add_family = 2;
	public static int requeset_ignore = 3;

}
