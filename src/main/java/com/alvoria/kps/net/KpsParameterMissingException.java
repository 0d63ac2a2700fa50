/*
 * KpsException subtype thrown by KpsMessage's want accessors when the requested key is absent.
 */
package com.alvoria.kps.net;

class KpsParameterMissingException extends KpsException {
    private static final long serialVersionUID = -7786979024372278924L;

    public KpsParameterMissingException() {
        super();
    }

    public KpsParameterMissingException(String msg) {
        super(msg);
    }
}
