/*
 * KpsException subtype thrown by KpsConn.logon when logon is not confirmed in time.
 */
package com.alvoria.kps.net;

class KpsLogonException extends KpsException {
    private static final long serialVersionUID = -6574051219000089205L;

    public KpsLogonException() {
        super();
    }

    public KpsLogonException(String msg) {
        super(msg);
    }
}
