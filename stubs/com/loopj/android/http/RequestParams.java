// Stand-in for loopj's RequestParams as the app uses it: string fields plus files and streams.
// Without files or streams a POST body is url-encoded; with them it is multipart/form-data.
package com.loopj.android.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class RequestParams {

	private static final String ENCODING = "UTF-8";

	private final LinkedHashMap<String, String> urlParams = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, FileWrapper> fileParams = new LinkedHashMap<String, FileWrapper>();

	/**
	 * Entries with a null key or value are skipped.
	 */
	public RequestParams(Map<String, String> source) {
		if (source != null) {
			for (Map.Entry<String, String> entry : source.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	/**
	 * The file is opened now; its name is sent as the part's file name.
	 */
	public void put(String key, File file) throws FileNotFoundException {
		if (key != null) {
			fileParams.put(key, new FileWrapper(new FileInputStream(file), file.getName(), null, file.length()));
		}
	}

	public void put(String key, InputStream stream) {
		put(key, stream, null, null);
	}

	public void put(String key, InputStream stream, String fileName, String contentType) {
		if (key != null && stream != null) {
			fileParams.put(key, new FileWrapper(stream, fileName, contentType, -1));
		}
	}

	String getParamString() {
		StringBuilder result = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				if (result.length() > 0) {
					result.append('&');
				}
				result.append(URLEncoder.encode(entry.getKey(), ENCODING)).append('=')
						.append(URLEncoder.encode(entry.getValue(), ENCODING));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return result.toString();
	}

	/**
	 * Writes the POST body to conn, reporting progress to handler as it goes.
	 */
	void writeBody(HttpURLConnection conn, AsyncHttpRequest request, AsyncHttpResponseHandler handler) throws IOException {
		// Here the body is written straight into the HttpURLConnection; loopj's RequestParams
		// writes to no connection and instead builds an HttpEntity that its client sends.
		ArrayList<Object> parts = new ArrayList<Object>();
		if (fileParams.isEmpty()) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			parts.add(getParamString().getBytes(ENCODING));
		} else {
			String boundary = "----AsyncHttpBoundary" + UUID.randomUUID().toString().replace("-", "");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				parts.add(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
						+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
						+ entry.getValue() + "\r\n").getBytes(ENCODING));
			}
			for (Map.Entry<String, FileWrapper> entry : fileParams.entrySet()) {
				FileWrapper file = entry.getValue();
				parts.add(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
						+ (file.fileName != null ? file.fileName : "nofilename") + "\"\r\n"
						+ "Content-Type: " + (file.contentType != null ? file.contentType : "application/octet-stream")
						+ "\r\n\r\n").getBytes(ENCODING));
				// A stream of unknown length is read in whole first, so the total is known.
				parts.add(file.length >= 0 ? file : readAll(file.inputStream));
				parts.add("\r\n".getBytes(ENCODING));
			}
			parts.add(("--" + boundary + "--\r\n").getBytes(ENCODING));
		}

		long total = 0;
		for (Object part : parts) {
			total += part instanceof byte[] ? ((byte[]) part).length : ((FileWrapper) part).length;
		}
		conn.setFixedLengthStreamingMode(total);

		OutputStream out = conn.getOutputStream();
		long written = 0;
		try {
			for (Object part : parts) {
				if (part instanceof byte[]) {
					out.write((byte[]) part);
					written += ((byte[]) part).length;
				} else {
					InputStream in = ((FileWrapper) part).inputStream;
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							written += n;
							handler.sendProgressMessage(written, total, request);
						}
					} finally {
						in.close();
					}
				}
			}
			handler.sendProgressMessage(written, total, request);
		} finally {
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static class FileWrapper {
		final InputStream inputStream;
		final String fileName;
		final String contentType;
		final long length;

		FileWrapper(InputStream inputStream, String fileName, String contentType, long length) {
			this.inputStream = inputStream;
			this.fileName = fileName;
			this.contentType = contentType;
			this.length = length;
		}
	}
}
