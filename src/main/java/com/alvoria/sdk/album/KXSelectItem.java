package com.alvoria.sdk.album;

/**
 * 表示一个可选择的对象
 *
 * @param <T> 存放对象的结构
 */
public abstract class KXSelectItem<T> {
	
	/**
	 * 选择某个对象，页面被选择是不用维护这个列表，可以通过这个函数发送过来
	 * 
	 * @param objs 被选的对象列表，用{@code T}类型
	 */
	public void setSelectedItem(T objs) {
		
	}
	
	/**
	 * 选择某个对象
	 * 
	 * @param selected 某选择对象
	 */
	public void addSelectedItem(T selected) {
		
	}
	
	/**
	 * 去掉某个被选择的选择对象
	 * 
	 * @param selected 被选择的对象
	 */
	public void removeSelectedItem(T selected) {
		
	}

}
