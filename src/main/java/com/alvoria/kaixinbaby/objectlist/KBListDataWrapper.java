package com.alvoria.kaixinbaby.objectlist;

import java.util.ArrayList;

/**
 * What a KBListDataProvider hands to its handler: the whole list as it now stands, why it was
 * handed over, and whether the server has a further page.
 */
public class KBListDataWrapper {
	/**
	 * The live list of the data object's cache: HashMap rows from the server, or the objects a
	 * caller put in itself (such as KBMessageDetailItem).
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList dataList;
	public KBListDataProvider.ListDataType dataType;
	public boolean hasMore;
}
