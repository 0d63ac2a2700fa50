/*
 * Declares a callback that receives a selected position as an int.
 */
package com.alvoria.kaixinbaby.chat;

public interface DotViewCallback {
    public void selected(int position);

}
