/*
 * Marks which messages show a time: the last always, and any later item whose ctime is more than
 * 300 below the last marked one.
 */
package com.alvoria.kaixinbaby.chat.logic;

import com.alvoria.kaixinbaby.message.KBMessageDetailItem;

import java.util.ArrayList;

public class KBChatHelper {
	public static int SECTION_INTERVAL = 5 * 60;
	public static void formateListTime(ArrayList<KBMessageDetailItem> list)
	{
		if(list == null || list.size() == 0)
			return;
		
		int count = list.size();
		if(count == 1)
		{
			list.get(0).bShowTime = true;
			return;
		}
		
		// The first item only sets the anchor and its flag is left as is, e.g. ctimes 1000, 900,
		// 600 mark only 600.
		long timeValue = -1;
		for(int i = 0; i < count; i ++)
		{
			KBMessageDetailItem item = list.get(i);
			long time = item.ctime;
			
			if(timeValue < 0)
			{
				timeValue = time;
				continue;
			}
			
			long timeInterval = timeValue - time;
			if(timeInterval > SECTION_INTERVAL)
			{
				item.bShowTime = true;
				timeValue = time;
			}
			else
			{
				item.bShowTime = false;
			}
			
			if(i == count - 1)
			{
				item.bShowTime = true;
			}
		}
		
		
	}
}
