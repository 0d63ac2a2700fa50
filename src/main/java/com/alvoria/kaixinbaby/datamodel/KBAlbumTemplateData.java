/*
 * Album template list data that regroups the server's flat template list into rows of two. The
 * cached list is rebuilt from each response.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;

public class KBAlbumTemplateData extends KBListData {

	@Override
	public boolean isAutoCache()
	{
		return true;
	}

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task)
	{
		KXDataRequest request = super.getDataRequestForTask(task);
		request.requestParams.putAll(task.args);
		request.httpMethod = HttpMethod.Get;

		// For the Album_Template id, cate is put after the task args, so it is always 1 for this
		// URL.
		if (task.dataId == DataIdType.Album_Template.getValue())
		{
			request.url = "album/templates.json";
			request.requestParams.put("cate", "1");
		}

		return request;
	}

	@Override
	protected void mergeData(KXJson oldData, KXJson newData, KXDataTask task)
	{
		ArrayList<Object> listold = (ArrayList<Object>)oldData.getJsonForKey("list").json;
		ArrayList<Object> listnew = (ArrayList<Object>)newData.getJsonForKey("data").getJsonForKey("list").json;

		// Copies the response list, then refills it with an empty first entry followed by pairs.
		// For example, 5 templates give ceil(2.5) = 3 rows, [t0,t1], [t2,t3] and [t4], so 4
		// entries in all.
		ArrayList<Object> tempList = (ArrayList<Object>)listnew.clone();
		listnew.clear();
		listnew.add(KXJson.createJson(new ArrayList<Object>()));
		double max = Math.ceil((double)tempList.size() / 2);
		for (int index = 0; index < max; index ++)
		{
			ArrayList<Object> item = new ArrayList<Object>();
			item.add(tempList.get(index * 2));
			if (index * 2 + 1 < tempList.size())
				item.add(tempList.get(index * 2 + 1));
			listnew.add(item);
		}

		// The cached list is replaced on every response, whatever the request type. Pages are not
		// appended.
		listold.clear();
		listold.addAll(listnew);
	}

}
