/*
 * Package-private KpsException subtype with a message constructor and a no-message constructor,
 * and no fields of its own.
 */
package com.alvoria.kps.net;

class KpsUnsupportedCommandException extends KpsException {
    private static final long serialVersionUID = 2054779822158254878L;

    public KpsUnsupportedCommandException() {
        super();
    }

    public KpsUnsupportedCommandException(String msg) {
        super(msg);
    }
}
