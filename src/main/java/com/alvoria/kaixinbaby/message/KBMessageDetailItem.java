package com.alvoria.kaixinbaby.message;

import com.alvoria.kaixinbaby.common.KBChatUser;

/**
 * One private message, as MessageStorage keeps it. The conversation is filed under related_fuid,
 * the partner. In the message box, sinfo is the partner and unreadCount counts the partner's
 * unread messages; otherwise sinfo is the sender.
 */
public class KBMessageDetailItem {
	/** Receiver: the partner for a sent message, the current user for a received one. */
	public long ruid = -1;
	/** Seconds. */
	public long ctime;
	public long news_id = -1;
	public long related_fuid = -1;
	/** Rich JSON (see RichTextViewHolder). */
	public String content;
	public int has_read;
	public int unreadCount;
	/** -1 while a sent message is still on its way. */
	public int status;
	public KBChatUser sinfo;
	/** Whether the chat shows the time above this message. */
	public boolean bShowTime;

	/**
	 * True for a message the current user sent: it is filed under its own receiver.
	 */
	public boolean sendToOthers() {
		return ruid == related_fuid;
	}
}
