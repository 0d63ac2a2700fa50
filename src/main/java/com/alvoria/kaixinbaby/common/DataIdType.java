package com.alvoria.kaixinbaby.common;

public enum DataIdType {
	Config_All, 

	Message_Request, // 朋友请求消息
	Message_Notice, // 系统消息
	Message_Comment, // 最新消息（回复，提醒，私信 私信查看后读取）
	Message_Message, // 私信，点击朋友后读取
	Message_CHAT_LIST,	// 回话列表
	
	Album_Template, // 获得成长相册的模板
	Album_Template_Detail, // 成长相册模版内容

	Friend_Bewith, // 与宝宝有关的成员列表
	Friend_Friends, // 取得我的好友列表
	Friend_IndexByPinyin, // 取得好友拼音检索列表
	Friend_RequestList, // 请求列表
	Friend_ActionList, // 取得我添加好友的请求
	Friend_Recommened, // 推荐好友列表
	Friend_Sns_Invite_List, // 社交好友邀请列表
	Friend_Family_Invite_List, // 家人邀请列表
	Friend_Others_Friend_List, // 他人的好友列表
	Friend_Search, // 搜索
	Friend_Request, // 发好友请求
	Friend_Delete, // 删除朋友
	Firend_Remove_Family, // 删除家人

	Action_Detail, // 动态详情

	Ugc_Comment_List, // 评论列表
	Ugc_Comment_Send_Gift, // 评论PPT
	Ugc_Comment_Poke, // 评论"拍一拍"

	ACCESS_TOKEN, // 获取access_token
	ACCESS_REFRESH_TOKEN, // 刷新access_token
	ACCESS_CHECKCAPTCHA, // 检验验证码

	USER_INFO_MY, // 用户信息
	USER_BABY_ADD, // 添加宝宝
	USER_BABY_UPDATE, // 修改宝宝信息
	USER_LOGOUT, // 退出登陆
	USER_ACTIVATE, // 激活用户
	USER_CREATE, // 创建用户

	EARNING_LIST,

	SNS_UNBIND, // 解除绑定
	SNS_CONFIRM_EXPIRED, // 取得更新过期令牌

	USERCONF_ALL,
	USERCONF_PUSHSET,
	USERCONF_SUGGEST, // 用户建议

	Square_ActionList, // 广场展现列表

	Baoku_List, // 宝酷列表
	Baoku_Add, // 宝酷添加页面
	Baoku_Add_List, // 宝酷素材列表
	Ugc_Location_Poi, // ugc 发送,最近地点
	
	SNS_BIND_LIST,	// 获取绑定列表
	Common_Request, // 通用请求
	
	Forum_CateList,		// 论坛板块分类列表
	Forum_SectionList,	// 论坛板块小类列表
	Forum_FavList,		// 论坛收藏列表
	Forum_RepliedList,	// 论坛回复列表
	Forum_TopicList,	// 论坛帖子列表
	Forum_CreateList,	// 论坛发表列表
	Forum_SectionMember,	// 版块成员
	Forum_ReplyList,	// 板块回复列表
	Lottry_List,		// 抽奖列表
	
	Kid_Access_Token, // 宝宝生长记获取access_token

	ID_Nerver_Used; // 万一想维护了理论上不该适用的ID归Null Object
	
	public int getValue() {
		return this.ordinal() + 100;
	}
}
