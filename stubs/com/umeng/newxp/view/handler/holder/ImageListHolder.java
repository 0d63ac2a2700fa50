// Stand-in for the Umeng exchange SDK's ImageListHolder: a row of the picture list, GridItemHolder's
// picture item.
package com.umeng.newxp.view.handler.holder;

public class ImageListHolder extends GridItemHolder {
}
