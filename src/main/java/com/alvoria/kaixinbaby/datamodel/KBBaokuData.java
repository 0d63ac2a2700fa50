/*
 * List data for two baoku lists, the user's app list and the recommended list, chosen by data id.
 * mergeData either starts the cached list over (request type 0) or appends the new page to it.
 */
package com.alvoria.kaixinbaby.datamodel;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.util.HashMapWrapper;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;

public class KBBaokuData extends KBListData {

	@Override
	public KXDataRequest getDataRequestForTask(KXDataTask task)
	{
		KXDataRequest request = super.getDataRequestForTask(task);
		request.requestParams.putAll(task.args);
		request.httpMethod = HttpMethod.Get;

		// Other data ids keep whatever URL the base request carries.
		if (task.dataId == DataIdType.Baoku_List.getValue())
		{
			request.url = "baoku/userapplist.json";
		}
		else if (task.dataId == DataIdType.Baoku_Add_List.getValue())
		{
			request.url = "baoku/recommendlist.json";
		}
		return request;
	}

	@Override
	protected void mergeData(KXJson oldData, KXJson newData, KXDataTask task)
	{
		ArrayList<Object> listold = (ArrayList<Object>)oldData.getJsonForKey("list").json;
		KXJson listnewKxjson = getListFromKxJsonData(newData);

		if (task.dataRequestType == 0)
			listold.clear();
		
		// After the user's own items, every merge for this list appends one extra entry. That
		// entry holds only conf.type = -1 and no product fields.
		if (task.dataId == DataIdType.Baoku_List.getValue())
		{
			for (int index = 0; index < listnewKxjson.count(); index ++)
			{
				KXJson product = listnewKxjson.getJsonForIndex(index);
				listold.add(product.json);
			}

			HashMapWrapper softTag = new HashMapWrapper();
			softTag.getChild("conf").put("type", -1);

			listold.add(softTag.getData());
		}
		else if (task.dataId == DataIdType.Baoku_Add_List.getValue())
		{
			// The recommended list receives the products alone, with no trailing entry. Any other
			// id appends the raw list as a whole.
			for (int index = 0; index < listnewKxjson.count(); index ++)
			{
				KXJson product = listnewKxjson.getJsonForIndex(index);
				listold.add(product.json);
			}
		}
		else
			listold.addAll((ArrayList<Object>)listnewKxjson.json);
	}
}
