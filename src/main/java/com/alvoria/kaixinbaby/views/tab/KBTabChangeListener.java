package com.alvoria.kaixinbaby.views.tab;

/**
 * Tab切换时通知监听接口
 */
public interface KBTabChangeListener {

	/**
	 * 当前Tab已改变，可更新子页面数据
	 * 
	 * @param curSelected
	 *            当前tab索引
	 */
	public void onTabChanged(int curSelected);

	/**
	 * 未切换tab之前触发，用来保存上一个状态
	 * 
	 * @param lastTabIndex
	 *            将要离开的tab索引
	 */
	public void beforeTabChanged(int lastTabIndex);
}
