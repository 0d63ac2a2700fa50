/*
 * KpsException subtype thrown by KpsConn.rehost when the endpoint list is still empty.
 */
package com.alvoria.kps.net;

class KpsRehostException extends KpsException {
    private static final long serialVersionUID = 8906245784537068518L;

    public KpsRehostException() {
        super();
    }

    public KpsRehostException(String msg) {
        super(msg);
    }
}
