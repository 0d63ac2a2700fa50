// Stand-in for the Umeng exchange SDK's ListHolder: a row of the app list, BannerAppHolder's app banner.
package com.umeng.newxp.view.handler.holder;

public class ListHolder extends BannerAppHolder {
}
