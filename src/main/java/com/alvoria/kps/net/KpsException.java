package com.alvoria.kps.net;

/*
 * Base class of the KPS SDK exceptions.
 * 
 * The semantics of each exception can be inferred from its name.
 */
public class KpsException extends Exception {
    private static final long serialVersionUID = -2502584303631738519L;
    
    public KpsException() {
        super();
    }

    /**
     * Package-private subclasses can be caught outside this package only as KpsException.
     */
    public KpsException(String msg) {
        super(msg);
    }
}
