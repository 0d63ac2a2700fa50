/*
 * KpsException subtype thrown by KpsConn.initToken when the token is still empty.
 */
package com.alvoria.kps.net;

class KpsTokenInitException extends KpsException {
    private static final long serialVersionUID = -6517906733029696997L;

    public KpsTokenInitException() {
        super();
    }

    public KpsTokenInitException(String msg) {
        super(msg);
    }
}
