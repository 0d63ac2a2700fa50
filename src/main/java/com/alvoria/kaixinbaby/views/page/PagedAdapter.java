package com.alvoria.kaixinbaby.views.page;

import android.widget.BaseAdapter;

/**
 * Gives a PagedView its pages, one view per position; notifyDataSetChanged rebuilds them.
 */
public abstract class PagedAdapter extends BaseAdapter {
}
