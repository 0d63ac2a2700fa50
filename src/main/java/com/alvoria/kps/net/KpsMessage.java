/*
 * Holds one protocol message: a header, a status byte and a parameter map encoded by Vbs.
 * toByteArray builds the frame from a 6-byte big-endian header, then a status byte for odd command
 * codes only, then the encoded params, with len counting everything. The bytes are built once and
 * cached, so changes to the header or params after the first toByteArray call are not reflected.
 * The typed accessors cast whatever object is stored: the want variants throw when the key is
 * absent, and the get variants fall back to a default.
 */
package com.alvoria.kps.net;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KpsMessage implements Serializable {

    private static final long serialVersionUID = 6801728782403071074L;

    /**
     * Written into the header of every new message by the constructor.
     */
    public static final byte VERSION = 0x1;

    public static class Header {
        /**
         * Total frame length including the header; toByteArray sets it on outgoing messages, and
         * KpsConn.readMsg reads it from incoming ones.
         */
        public short len;
        public byte version;
        public byte command;
        public short txid;

        public int size() {
            // 2 (len) + 1 (version) + 1 (command) + 2 (txid).
            return 6;
        }
    }

    public Header header;
    /**
     * Only serialized for odd command codes.
     */
    private byte status;

    private Map<String, Object> _params;
    /**
     * Cache for toByteArray, filled on its first call and never cleared.
     */
    private byte[] _paramsBytes;
    private String _charset;

    public KpsMessage() {
        this("UTF-8");
    }

    public KpsMessage(String charset) {
        _charset = charset;
        header = new Header();
        header.version = VERSION;
        status = 0;
        _params = new HashMap<String, Object>();
        _paramsBytes = null;
    }

    /*
     * Methods for modification
     */
    public void param(String key, Object value) {
        _params.put(key, value);
    }

    public Map<String, Object> params() {
        return _params;
    }

    public void setParams(Map<String, Object> params) {
        _params = params;
    }

    /*
     * Methods for getting value of a specific key. The ones with prefix "want"
     * will throw KpsParameterMissingException if the requested key is not
     * there.
     */
    public Object wantObject(String key) throws KpsParameterMissingException {
        // A key that is present but mapped to null returns null rather than throwing.
        if (!_params.containsKey(key)) {
            throw new KpsParameterMissingException();
        }
        return _params.get(key);
    }

    public boolean wantBool(String key) throws KpsParameterMissingException {
        // A stored value of another type throws ClassCastException, and a null value throws
        // NullPointerException on unboxing; every typed getter below works the same way.
        return (Boolean) wantObject(key);
    }

    public short wantShort(String key) throws KpsParameterMissingException {
        return (Short) wantObject(key);
    }

    public int wantInt(String key) throws KpsParameterMissingException {
        return (Integer) wantObject(key);
    }

    public long wantLong(String key) throws KpsParameterMissingException {
        return (Long) wantObject(key);
    }

    public String wantString(String key) throws KpsParameterMissingException {
        return (String) wantObject(key);
    }

    public List wantList(String key) throws KpsParameterMissingException {
        return (List) wantObject(key);
    }

    public Map wantMap(String key) throws KpsParameterMissingException {
        return (Map) wantObject(key);
    }

    public Object getObject(String key, Object dft) {
        // The default is used only when the key is absent; a key mapped to null still returns
        // null.
        return (_params.containsKey(key)) ? _params.get(key) : dft;
    }

    public boolean getBool(String key, boolean dft) {
        return (Boolean) getObject(key, dft);
    }

    public short getShort(String key, short dft) {
        return (Short) getObject(key, dft);
    }

    public int getInt(String key, int dft) {
        return (Integer) getObject(key, dft);
    }

    public long getLong(String key, long dft) {
        return (Long) getObject(key, dft);
    }

    public String getString(String key, String dft) {
        return (String) getObject(key, dft);
    }

    public List getList(String key, List dft) {
        return (List) getObject(key, dft);
    }

    public Map getMap(String key, Map dft) {
        return (Map) getObject(key, dft);
    }

    /*
     * Some helper methods
     */
    public byte[] toByteArray() {
        if (_paramsBytes == null) {
            byte[] params = Vbs.encode(_params, _charset);
            // For example, an odd command with 10 param bytes gives 6 + 10 + 1 = 17. A total above
            // 32767 wraps in the short cast, and a negative result makes the array allocation
            // below throw.
            short length = (short) (header.size() + params.length);
            if (header.command % 2 != 0) {
                ++length;
            }
            header.len = length;

            byte[] result = new byte[length];
            ByteBuffer buffer = ByteBuffer.wrap(result);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.putShort(header.len);
            buffer.put(header.version);
            buffer.put(header.command);
            buffer.putShort(header.txid);
            if (header.command % 2 != 0) {
                buffer.put(status);
            }
            buffer.put(params);

            _paramsBytes = buffer.array();
        }

        return _paramsBytes;
    }

    /*
     * Setters and getters of private members
     */
    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public String getCharset() {
        return _charset;
    }

    public void setCharset(String charset) {
        _charset = charset;
    }
}
