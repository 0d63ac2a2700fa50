/*
 * Integer codes and enums shared across the forum for section roles, topic types, reply operations
 * and moderation actions.
 */
package com.alvoria.kaixinbaby.forum;

/**
 * 社区常量对象
 * */
public class KBForumConsts{
	public static int SectionRoleManager = 1;
	public static int SectionRoleMember = 2;
	public static int SectionRoleVisitor = 3;

	public static int TopicTypeNormal = 0;
	/**
	 * Chained values give normal 0, help 1 and share 2.
	 */
	public static int TopicTypeHelp = TopicTypeNormal + 1;
	public static int TopicTypeShare = TopicTypeHelp + 1; 
	
	public static int ReplyOperateTypeDig = 1;
	public static int ReplyOperateTypeDelete = 2;
	
	public enum ReplyOnlineType{
		Normal,
		Deleted
	}
	public enum OperateType {
		MakeTop, DeleteTop, MakeElite, DeleteElite, MakeDelete, CancelDelete, MakeReport, MakeSink;
		public int getValue() {
			// Numbering starts at 1, so MakeTop gives 1 and MakeSink gives 8; reordering the
			// constants changes every value after the change.
			return ordinal() + 1;
		}
	}
	/**
	 * 收藏/取消收藏
	 * */
	public enum FavOperateType {
		MakeFav, CancelFav
	}
}
