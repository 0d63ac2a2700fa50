/*
 * KpsException subtype thrown by KpsConn when no candidate host or endpoint accepts a connection.
 */
package com.alvoria.kps.net;

class KpsNoHostAvailableException extends KpsException {
    private static final long serialVersionUID = 4074118392373935443L;

    public KpsNoHostAvailableException() {
        super();
    }

    public KpsNoHostAvailableException(String msg) {
        super(msg);
    }
}
