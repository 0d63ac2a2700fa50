/*
 * Reports the number of columns in a grid and the width of each column by index.
 */
package com.umeng.newxp.view.handler.ewall;

public interface GridSizeProvider {
    int getColumnWidth(int column);

    int getSpanCount();
}
