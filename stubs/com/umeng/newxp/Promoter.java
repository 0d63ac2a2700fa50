// Stand-in for the Umeng exchange SDK's Promoter: one promoted app or item, with the fields the wall
// reads; the host fills them in (nothing comes from an ad server).
package com.umeng.newxp;

public class Promoter {

	public String icon;
	public String app_package_name;
	public int landing_type;
	public String price;
	public String title;
	public String ad_words;
	public long size;
	public String url;
	public int new_tip;

	public enum Scheme {
		TEL
	}
}
