// Stand-in for the push service that com.alvoria.kps connects to (push1..3.service.example:8000).
// It speaks the kps frame format (see KpsConn/KpsMessage): int16 total length | 0x01 version |
// int8 command | int16 txid | status byte (odd commands only) | body, a map in com.alvoria.kps.net.Vbs
// (UTF-8). It answers INIT, REHOST, LOGON, BIND, UNBIND and PING, can send PUSH frames to the
// logged-on client and records the client's push replies. All state is kept in memory.
package standin.push;

import com.alvoria.kps.net.Vbs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushServer {

	private static final String CHARSET = "UTF-8";

	private static final int CMD_PING = 0x00;
	private static final int RSP_PING = 0x01;
	private static final int CMD_PUSH = 0x22;
	private static final int RSP_PUSH = 0x23;
	private static final int CMD_INIT = 0x80;
	private static final int CMD_REHOST = 0x82;
	private static final int CMD_BIND = 0x84;
	private static final int CMD_UNBIND = 0x86;
	private static final int CMD_LOGON = 0xA0;

	/** A push reply (0x23) from the client. */
	public static class Reply {
		public final int txid;
		public final int status;

		Reply(int txid, int status) {
			this.txid = txid;
			this.status = status;
		}

		@Override
		public String toString() {
			return "Reply{txid=" + txid + ", status=" + status + "}";
		}
	}

	private final int requestedPort;
	private final String endpointHost;
	private ServerSocket serverSocket;
	private final List<Socket> sockets = new ArrayList<Socket>();

	// Shared by all instances, so a restarted server hands out a new token.
	private static int tokenCounter = 0;
	private String token;
	private String deviceInfo;
	private Socket logonSocket;
	private final Set<String> boundAppKeys = new LinkedHashSet<String>();
	private final List<Reply> replies = new ArrayList<Reply>();
	private int txid = 0;
	private int pings = 0;

	/** Host list entries are "push1.service.example:<port>". */
	public PushServer(int port) {
		this(port, "push1.service.example");
	}

	/** Host list entries are "<endpointHost>:<port>". Port 0 picks a free port. */
	public PushServer(int port, String endpointHost) {
		this.requestedPort = port;
		this.endpointHost = endpointHost;
	}

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		server.start();
		System.out.println("Push stand-in listening on port " + server.getPort());
	}

	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread("push-accept") {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						synchronized (PushServer.this) {
							sockets.add(socket);
						}
						Thread reader = new Thread("push-conn") {
							@Override
							public void run() {
								serve(socket);
							}
						};
						reader.setDaemon(true);
						reader.start();
					}
				} catch (IOException e) {
					// Closed by stop()
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// Ignored
		}
		for (Socket socket : sockets) {
			closeQuietly(socket);
		}
		sockets.clear();
		logonSocket = null;
	}

	/** Closes the clients' connections, as a lost network would; the server keeps listening. */
	public synchronized void disconnect() {
		for (Socket socket : sockets) {
			closeQuietly(socket);
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The last token handed out by INIT, or null. */
	public synchronized String getToken() {
		return token;
	}

	/** The "info" string of the last INIT, or null. */
	public synchronized String getDeviceInfo() {
		return deviceInfo;
	}

	public synchronized Set<String> getBoundAppKeys() {
		return new LinkedHashSet<String>(boundAppKeys);
	}

	/** How many PINGs clients have sent. */
	public synchronized int getPings() {
		return pings;
	}

	public synchronized boolean isLoggedOn() {
		return logonSocket != null;
	}

	/** Waits up to timeoutMillis for a client to be logged on. */
	public synchronized boolean waitForLogon(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (logonSocket == null && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return logonSocket != null;
	}

	/**
	 * Sends a PUSH frame {info: info} to the logged-on client and returns its txid. Throws
	 * IllegalStateException if no client is logged on.
	 */
	public int push(Map<String, Object> info) throws IOException {
		Socket socket;
		int id;
		synchronized (this) {
			socket = logonSocket;
			if (socket == null) {
				throw new IllegalStateException("No client logged on.");
			}
			if (++txid > 32767) {
				txid = 1;
			}
			id = txid;
		}
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("info", info);
		writeFrame(socket, CMD_PUSH, id, 0, body);
		return id;
	}

	/** All push replies received so far, oldest first. */
	public synchronized List<Reply> getReplies() {
		return new ArrayList<Reply>(replies);
	}

	/** Waits up to timeoutMillis for the reply to the push with this txid; null if none came. */
	public synchronized Reply waitForReply(int pushTxid, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			for (Reply reply : replies) {
				if (reply.txid == pushTxid) {
					return reply;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	@SuppressWarnings("unchecked")
	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int len = in.readUnsignedShort();
				if (len < 6) {
					throw new IOException("Invalid frame length " + len);
				}
				in.readUnsignedByte(); // version
				int cmd = in.readUnsignedByte();
				int id = in.readUnsignedShort();
				int status = 0;
				int bodyLen = len - 6;
				if (cmd % 2 != 0) {
					status = in.readUnsignedByte();
					bodyLen--;
				}
				byte[] bodyBytes = new byte[bodyLen];
				in.readFully(bodyBytes);
				Map<String, Object> body = (Map<String, Object>) Vbs.decode(bodyBytes, CHARSET);
				if (body == null) {
					body = new HashMap<String, Object>();
				}
				handle(socket, cmd, id, status, body);
			}
		} catch (IOException e) {
			// Connection closed
		} finally {
			synchronized (this) {
				sockets.remove(socket);
				if (logonSocket == socket) {
					logonSocket = null;
				}
				notifyAll();
			}
			closeQuietly(socket);
		}
	}

	private void handle(Socket socket, int cmd, int id, int status, Map<String, Object> body) throws IOException {
		Map<String, Object> rsp = new HashMap<String, Object>();
		switch (cmd) {
		case CMD_PING:
			synchronized (this) {
				pings++;
			}
			writeFrame(socket, RSP_PING, id, 0, rsp);
			break;
		case CMD_INIT:
			synchronized (this) {
				token = "standin-dk-" + (++tokenCounter);
				deviceInfo = (String) body.get("info");
				rsp.put("dk", token);
			}
			rsp.put("h", hostList());
			writeFrame(socket, CMD_INIT + 1, id, 0, rsp);
			break;
		case CMD_REHOST:
			rsp.put("h", hostList());
			writeFrame(socket, CMD_REHOST + 1, id, 0, rsp);
			break;
		case CMD_LOGON:
			synchronized (this) {
				logonSocket = socket;
				notifyAll();
			}
			writeFrame(socket, CMD_LOGON + 1, id, 0, rsp);
			break;
		case CMD_BIND:
		case CMD_UNBIND:
			List<Object> keys = body.get("ak") instanceof List ? (List<Object>) body.get("ak") : new ArrayList<Object>();
			synchronized (this) {
				for (Object key : keys) {
					if (cmd == CMD_BIND) {
						boundAppKeys.add(String.valueOf(key));
					} else {
						boundAppKeys.remove(String.valueOf(key));
					}
				}
			}
			rsp.put("ok_list", keys);
			writeFrame(socket, cmd + 1, id, 0, rsp);
			break;
		case RSP_PUSH:
			synchronized (this) {
				replies.add(new Reply(id, status));
				notifyAll();
			}
			break;
		default:
			// RSP_PING and anything else need no answer
			break;
		}
	}

	private List<Object> hostList() {
		return new ArrayList<Object>(Arrays.asList(endpointHost + ":" + getPort()));
	}

	private void writeFrame(Socket socket, int cmd, int id, int status, Map<String, Object> body) throws IOException {
		byte[] bodyBytes = Vbs.encode(body, CHARSET);
		boolean odd = cmd % 2 != 0;
		int len = 6 + (odd ? 1 : 0) + bodyBytes.length;
		if (len > 32767) {
			throw new IOException("Frame too long: " + len);
		}
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.putShort((short) len);
		buffer.put((byte) 0x01);
		buffer.put((byte) cmd);
		buffer.putShort((short) id);
		if (odd) {
			buffer.put((byte) status);
		}
		buffer.put(bodyBytes);
		OutputStream out = socket.getOutputStream();
		synchronized (socket) {
			out.write(buffer.array());
			out.flush();
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// Ignored
		}
	}
}
