package com.alvoria.kps.net;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description
 * 
 * Binary encoding of message bodies. Every value starts with a one-byte type tag:
 * 
 * <pre>
 * 0x00 null
 * 0x01 false
 * 0x02 true
 * 0x03 integer   int64 big-endian
 * 0x04 string    int32 byte length, then the bytes in the given charset
 * 0x05 bytes     int32 length, then the bytes
 * 0x06 list      int32 count, then count values
 * 0x07 map       int32 count, then count pairs of key (a string value) and value
 * </pre>
 * 
 * Byte, Short, Integer and Long are written as integers and always read back as Long. Maps are read
 * back as HashMap and lists as ArrayList.
 * */
public final class Vbs {

	private static final byte TAG_NULL = 0x00;
	private static final byte TAG_FALSE = 0x01;
	private static final byte TAG_TRUE = 0x02;
	private static final byte TAG_INTEGER = 0x03;
	private static final byte TAG_STRING = 0x04;
	private static final byte TAG_BYTES = 0x05;
	private static final byte TAG_LIST = 0x06;
	private static final byte TAG_MAP = 0x07;

	private Vbs() {
	}

	/**
	 * Encodes the map as one map value. A value of any other type throws IllegalArgumentException.
	 */
	public static byte[] encode(Map<String, Object> map, String charset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encodeValue(out, map, Charset.forName(charset));
		return out.toByteArray();
	}

	/**
	 * Decodes one value that must fill the whole array. Returns null if the bytes are not a valid
	 * encoding.
	 */
	public static Object decode(byte[] data, String charset) {
		if (data == null) {
			return null;
		}
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.BIG_ENDIAN);
			Object value = decodeValue(buffer, Charset.forName(charset));
			if (buffer.hasRemaining()) {
				return null;
			}
			return value;
		} catch (BufferUnderflowException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static void encodeValue(ByteArrayOutputStream out, Object value, Charset charset) {
		if (value == null) {
			out.write(TAG_NULL);
		} else if (value instanceof Boolean) {
			out.write(((Boolean) value) ? TAG_TRUE : TAG_FALSE);
		} else if (value instanceof Long || value instanceof Integer || value instanceof Short
				|| value instanceof Byte) {
			out.write(TAG_INTEGER);
			writeLong(out, ((Number) value).longValue());
		} else if (value instanceof String) {
			out.write(TAG_STRING);
			writeBytes(out, ((String) value).getBytes(charset));
		} else if (value instanceof byte[]) {
			out.write(TAG_BYTES);
			writeBytes(out, (byte[]) value);
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			out.write(TAG_LIST);
			writeInt(out, list.size());
			for (Object item : list) {
				encodeValue(out, item, charset);
			}
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			out.write(TAG_MAP);
			writeInt(out, map.size());
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if (!(entry.getKey() instanceof String)) {
					throw new IllegalArgumentException("Map key is not a string: " + entry.getKey());
				}
				encodeValue(out, entry.getKey(), charset);
				encodeValue(out, entry.getValue(), charset);
			}
		} else {
			throw new IllegalArgumentException("Unsupported type: " + value.getClass().getName());
		}
	}

	private static Object decodeValue(ByteBuffer buffer, Charset charset) {
		byte tag = buffer.get();
		switch (tag) {
		case TAG_NULL:
			return null;
		case TAG_FALSE:
			return Boolean.FALSE;
		case TAG_TRUE:
			return Boolean.TRUE;
		case TAG_INTEGER:
			return buffer.getLong();
		case TAG_STRING:
			return new String(readBytes(buffer), charset);
		case TAG_BYTES:
			return readBytes(buffer);
		case TAG_LIST: {
			int count = readCount(buffer);
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < count; i++) {
				list.add(decodeValue(buffer, charset));
			}
			return list;
		}
		case TAG_MAP: {
			int count = readCount(buffer);
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < count; i++) {
				Object key = decodeValue(buffer, charset);
				if (!(key instanceof String)) {
					throw new IllegalArgumentException("Map key is not a string.");
				}
				map.put((String) key, decodeValue(buffer, charset));
			}
			return map;
		}
		default:
			throw new IllegalArgumentException("Unknown type tag: " + tag);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static void writeLong(ByteArrayOutputStream out, long v) {
		writeInt(out, (int) (v >>> 32));
		writeInt(out, (int) v);
	}

	private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
		writeInt(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	/**
	 * A count or length below zero or beyond the remaining bytes is invalid. Every element takes at
	 * least one byte, so this also bounds list and map counts.
	 */
	private static int readCount(ByteBuffer buffer) {
		int count = buffer.getInt();
		if (count < 0 || count > buffer.remaining()) {
			throw new IllegalArgumentException("Invalid length: " + count);
		}
		return count;
	}

	private static byte[] readBytes(ByteBuffer buffer) {
		byte[] bytes = new byte[readCount(buffer)];
		buffer.get(bytes);
		return bytes;
	}
}
