package com.alvoria.sdk.db;

/**
 * 定义生成数据表的接口
 */
public interface ICreateTableSQLs {

	/**
	 * 获取生成数据表的SQL语句
	 * 
	 * @return 类型{@code String}，输入数据表的SQL语句
	 */
	public String[] getSQLs();

}
