/*
 * Callbacks a refresh control gets when refreshing starts and finishes.
 */
package com.alvoria.kaixinbaby.views.refresh;

public interface RefreshHandler {

	/**
	 * 开始刷新
	 */
	void onDoRefresh();

	/**
	 * 刷新数据完成
	 */
	void onRefreshComplte();
}
