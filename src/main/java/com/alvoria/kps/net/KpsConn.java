/*
 * Keeps one persistent TCP connection to a push message service, with a reader thread and a writer
 * thread. Construction runs init, which joins a setup thread. That thread gets a token (CMD_INIT)
 * and endpoints (CMD_REHOST) from the bootstrap hosts when they are missing, then connects to a
 * random endpoint. init then starts both threads and sends logon. Outgoing messages go through
 * sendKpsMsg into a queue guarded by _lock, which the writer drains. The reader passes each
 * incoming message to the CmdExecutor and queues any reply. When either thread fails it logs out
 * and interrupts the other, and the next sendKpsMsg reconnects by running init again.
 */
package com.alvoria.kps.net;

import com.alvoria.kps.util.KXLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class KpsConn {
    
    /**
     * Bootstrap hosts, used only by initToken and rehost on PORT; the array form of pickChannel
     * copies them, so failed hosts are skipped per call without changing this array.
     */
    private final String[] HOSTS = {
            "push1.service.example",
            "push2.service.example",
            "push3.service.example",
    };
    
    private final int PORT = 8000;
    
    private CmdExecutor _executor;
    private SocketChannel _msgChannel;
    private String _token;
    /**
     * Entries are "host:port" strings, and pickChannel removes any entry that fails to connect, so
     * the list shrinks across reconnects; rehost expects the reply processing to replace it.
     */
    private List<String> _msgEndPointList;
    /**
     * Set by init to the connected socket's "ip:port" after a successful connect.
     */
    private String _currentMsgEndPoint;
    private String _deviceInfo;
    
    /**
     * Guarded by _lock; the writer removes the head only after its write succeeds, so a message
     * whose write throws stays queued until logout clears the queue.
     */
    private LinkedList<KpsMessage> _msgQueue;
    /**
     * logon only becomes true through setLogon; logout resets it to false.
     */
    private boolean _isLogon;
    
    private ReentrantLock _lock;
    /**
     * Signalled once per enqueued message; the write thread awaits it while the queue is empty.
     */
    private Condition _cond;
    
    /**
     * Each thread sets its own field to null when it exits, and destroy polls these fields to tell
     * whether the thread has ended.
     */
    private Thread _readThread;
    private Thread _writeThread;
    
    /**
     * Kept in 1..32767 by inctxid.
     */
    private short _txid;
    private Random _rnd;
    private int _pingPongTime;
    private String _sdk_version;
    
    /**
     * No token and an empty endpoint list, so init first requests a token and then endpoints from
     * the bootstrap hosts.
     */
    public KpsConn(CmdExecutor executor, String deviceInfo, String version) throws KpsException {
        this(executor, null, new ArrayList<String>(), deviceInfo, version);
    }

    /**
     * The empty endpoint list makes init ask for endpoints using the given token.
     */
    public KpsConn(CmdExecutor executor, String token, String deviceInfo, String version) throws KpsException {
        this(executor, token, new ArrayList<String>(), deviceInfo, version);
    }

    public KpsConn(CmdExecutor executor, String token, String msgEndPoint, String deviceInfo, String version)
            throws KpsException {
        // Arrays.asList gives a fixed-size list, but the main constructor copies it into an
        // ArrayList, so pickChannel can still remove entries.
        this(executor, token, Arrays.asList(msgEndPoint), deviceInfo, version);
        // This runs after init has recorded the resolved "ip:port", and replaces it with the
        // endpoint string exactly as passed.
        _currentMsgEndPoint = msgEndPoint;
    }

    public KpsConn(CmdExecutor executor, String token, List<String> msgEndPointList, String deviceInfo, String version)
            throws KpsException {
        _executor = executor;
        _token = token;
        // The copy keeps pickChannel's removals off the caller's list.
        _msgEndPointList = msgEndPointList == null ? null : new ArrayList<String>(msgEndPointList);
        _deviceInfo = deviceInfo;
        _msgQueue = new LinkedList<KpsMessage>();
        _isLogon = false;
        _lock = new ReentrantLock();
        _cond = _lock.newCondition();
        _txid = 0;
        _rnd = new Random();
        _sdk_version = version;
        
        try {
            init();
        }
        catch (KpsException e) {
            // destroy stops any thread init already started and closes the channel before the
            // error is rethrown.
            destroy();
            throw e;
        }
    }
    
    /**
     * Goes through the same queue as any other message, so it is only written once the write
     * thread takes it.
     */
    public void pingServer() throws KpsException {
        KpsMessage msg = new KpsMessage();
        msg.header.command = CmdCode.CMD_PING;
        sendKpsMsg(msg);
    }
    
    // Queue a msg for the write thread, reconnecting first if needed.
    public void sendKpsMsg(KpsMessage cmdMsg) throws KpsException {
        // A dropped connection is rebuilt in place: destroy stops the old threads, then init
        // reconnects and logs on, which can block for the whole setup plus up to about 20 s of
        // logon wait.
        if ( !isConnected() ) {
            destroy();
            try {
                init();
            }
            catch (KpsException e) {
                destroy();
                throw e;
            }
        }
        
        _lock.lock();
        _msgQueue.addLast(cmdMsg);
        // Wakes the write thread if it is awaiting on an empty queue.
        _cond.signal();
        _lock.unlock();
    }
    
    // Destroy message channel
    public void destroy() {
        // Closing the channel first makes the threads' blocking reads and writes fail, so they
        // exit and clear their fields.
        logout();
        
        // Each thread is interrupted up to 10 times, 200 ms apart (about 2 s), and the loop stops
        // early once the thread sets its field to null.
        int cnt = 10;
        while (_readThread != null && cnt-- > 0) {
            _readThread.interrupt();
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
                // Ignored
            }
        }
        if (_readThread != null)
            KXLog.w("KPS_SDK", "Read thread cannot be destroyed.");
        
        cnt = 10;
        while (_writeThread != null && cnt-- > 0) {
            _writeThread.interrupt();
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
                // Ignored
            }
        }
        if (_writeThread != null)
            KXLog.w("KPS_SDK", "Write thread cannot be destroyed.");
    }
    
    public boolean isConnected() {
        return _msgChannel != null && _msgChannel.isConnected();
    }
    
    /**
     * Returns the live list, not a copy, and pickChannel may remove entries from it.
     */
    public List<String> getMsgEndPointList() {
        return _msgEndPointList;
    }
    
    /**
     * Stored as given; pickChannel later removes from this list, so it must be modifiable.
     */
    public void setMsgEndPointList(List<String> endPointList) {
        _msgEndPointList = endPointList;
    }
    
    public String getCurrentMsgEndPoint() {
        return _currentMsgEndPoint;
    }
    
    public String getToken() {
        return _token;
    }
    
    public void setToken(String token) {
        _token = token;
    }
    
    public void setLogon(boolean isLogon) {
        _isLogon = isLogon;
    }
    
    public boolean isLogon() {
        return _isLogon;
    }
    
    public int getPingPongTime() {
        return _pingPongTime;
    }

    public void setPingPongTime(int time) {
        _pingPongTime = time;
    }

    public CmdExecutor getCmdExecutor() {
        return _executor;
    }
    
    public void setCmdExecutor(CmdExecutor executor) {
        _executor = executor;
    }

    public String getSdkVersion() {
        return _sdk_version;
    }
    
    public void setSdkVersion(String sdkVersion) {
        _sdk_version = sdkVersion;
    }
    
    /************************************************************************
     * Private methods
     ************************************************************************/
    private void init() throws KpsException {
        // Exceptions in this setup thread are logged and kept; a KpsException is rethrown by init
        // after the join. A missing connection also makes init fail before the threads start.
        final Exception[] setupError = new Exception[1];
        // The caller blocks on join until this thread finishes, so init behaves like inline setup
        // but collects failures in setupError.
        Thread initConnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_token == null || _token.length() == 0) {
                        initToken();
                    }
                    
                    boolean rehosted = false;
                    // Endpoints are fetched up front only when none are known; rehosted records
                    // this so that a failure on fresh endpoints is not retried.
                    if (_msgEndPointList == null || _msgEndPointList.isEmpty()) {
                        rehost();
                        rehosted = true;
                    }
                    
                    try {
                        _msgChannel = pickChannel(_msgEndPointList);
                    }
                    catch (KpsNoHostAvailableException e) {
                        // Every known endpoint failed and was dropped, so new ones are asked for
                        // once.
                        if (rehosted)
                            throw e;
                        rehost();
                        _msgChannel = pickChannel(_msgEndPointList);
                    }
                    _currentMsgEndPoint = _msgChannel.socket().getInetAddress().getHostAddress()
                            + ":" + _msgChannel.socket().getPort();
                    KXLog.i("KPS_SDK", "Connected.");
                }
                catch (Exception e) {
                    setupError[0] = e;
                    KXLog.i("KPS_SDK", "Connected failed");
                }
            }
        });
        
        initConnThread.start();
        try {
            // If the join is interrupted, init skips the wait and goes on to the checks below with
            // whatever state the setup thread has produced so far.
            initConnThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        // Errors that are not KpsException, such as a malformed endpoint port, are not rethrown.
        // They end up as KpsNoHostAvailableException through the isConnected check, unless the
        // channel was already set.
        if (setupError[0] instanceof KpsException)
            throw (KpsException) setupError[0];
        if (!isConnected())
            throw new KpsNoHostAvailableException();
        
        // Both threads must be running before logon, because its message goes out through the
        // queue and the reply comes back through the reader.
        startReadThread();
        startWriteThread();
        logon();
    }

    /**
     * Sends CMD_INIT (with "info" only when device info is non-empty) on its own bootstrap
     * channel. Nothing here sets _token, so success depends on processing the reply setting it.
     */
    private void initToken() throws KpsException {
        SocketChannel channel = pickChannel(HOSTS, PORT);

        KpsMessage msg = new KpsMessage();
        msg.header.command = CmdCode.CMD_INIT;
        // The txid is set here because this message is written directly and never passes through
        // the write thread.
        msg.header.txid = inctxid();
        if (_deviceInfo != null && _deviceInfo.length() != 0) {
            msg.param("info", _deviceInfo);
        }
        
        // At most 3 attempts: retry goes 3→2→1→0, and the loop breaks after the third failure;
        // readMsg returns null on any read error, which counts as a failure.
        int retry = 3;
        do {
            try {
                writeMsg(channel, msg);

                KpsMessage responseMsg = readMsg(channel);
                if (responseMsg != null) {
                    _executor.process(this, responseMsg);
                    break;
                }
            }
            catch (Exception e) {
                KXLog.w("KPS_SDK", "Initiating token failed.");
            }
            
            if (--retry <= 0)
                break;
        } while (true);
        
        closeChannel(channel);
        
        if (_token == null || _token.length() == 0) {
            throw new KpsTokenInitException();
        }
    }
    
    /**
     * Sends CMD_REHOST with the token as "dk" on a bootstrap channel. It succeeds only if
     * processing the reply leaves a non-empty endpoint list.
     */
    private void rehost() throws KpsException {
        SocketChannel channel = pickChannel(HOSTS, PORT);
        
        KpsMessage msg = new KpsMessage();
        msg.header.command = CmdCode.CMD_REHOST;
        msg.header.txid = inctxid();
        msg.param("dk", _token);

        int retry = 3;
        do {
            try {
                writeMsg(channel, msg);

                KpsMessage responseMsg = readMsg(channel);
                if (responseMsg != null) {
                    _executor.process(this, responseMsg);
                    break;
                }
            }
            catch (Exception e) {
                KXLog.w("KPS_SDK", "Rehost failed.", e);
            }
            
            if (--retry <= 0)
                break;
        } while (true);
        
        closeChannel(channel);
        
        if (_msgEndPointList == null || _msgEndPointList.isEmpty()) {
            throw new KpsRehostException();
        }
    }
    
    /**
     * The loop always sleeps at least once, then polls _isLogon every 200 ms for up to 100 rounds
     * (about 20 s); something must call setLogon(true) in that time, for example the executor when
     * the read thread passes it the reply.
     */
    private void logon() throws KpsException {
        KpsMessage msg = new KpsMessage();
        msg.header.command = CmdCode.CMD_LOGON;
        msg.param("dk", _token);
        msg.param("v", _sdk_version);
        sendKpsMsg(msg);
        
        int retry = 100;
        do {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {}
            
            if (--retry <= 0)
                break;
        } while (!_isLogon);
        if (!_isLogon) {
            throw new KpsLogonException();
        }
        
        KXLog.i("KPS_SDK", "Logon.");
    }
    
    private void logout() {
        // The guard makes repeated calls from destroy and from both threads do nothing once the
        // connection is already torn down; clearing the queue drops any unsent messages.
        if (isLogon() || isConnected()) {
            closeChannel(_msgChannel);
            _msgChannel = null;
            _isLogon = false;
            _lock.lock();
            try {
                _msgQueue.clear();
            } finally {
                _lock.unlock();
            }
            KXLog.i("KPS_SDK", "Logout.");
        }
    }
        
    /**
     * Tries hosts in random order, removing each one that fails, so each host is tried at most
     * once per call; it throws only when all of them fail.
     */
    private SocketChannel pickChannel(String[] hostArr, int port) throws KpsNoHostAvailableException {
        List<String> hosts = new ArrayList<String>();
        Collections.addAll(hosts, hostArr);
        
        SocketChannel channel = null;
        while (!hosts.isEmpty()) {
            int i = _rnd.nextInt(hosts.size());
            channel = openChannel(hosts.get(i), port);
            
            if (channel != null) {
                break;
            }
            
            hosts.remove(i);
        }
        
        if (channel == null) {
            throw new KpsNoHostAvailableException();
        }
        
        return channel;
    }

    /**
     * Works in place on the given list, so endpoints that fail are permanently removed from
     * _msgEndPointList. An entry without ":port" or with a non-numeric port throws an unchecked
     * exception, which is not caught here.
     */
    private SocketChannel pickChannel(List<String> endpoints) throws KpsNoHostAvailableException {
        SocketChannel channel = null;
        while (!endpoints.isEmpty()) {
            int i = _rnd.nextInt(endpoints.size());
            
            String[] hostPort = endpoints.get(i).split(":");
            channel = openChannel(hostPort[0], Integer.parseInt(hostPort[1]));
            
            if (channel != null) {
                break;
            }
            
            endpoints.remove(i);
        }
        
        if (channel == null) {
            throw new KpsNoHostAvailableException();
        }
        
        return channel;
    }

    // Returns null if the channel cannot be opened.
    private SocketChannel openChannel(String host, int port) {
        SocketChannel channel = null;

        try {
            channel = SocketChannel.open();
            channel.configureBlocking(true);
            channel.connect(new InetSocketAddress(host, port));
            channel.socket().setKeepAlive(true);
            channel.socket().setSoTimeout(15 * 60 * 1000);
        } catch (Exception e) {
            KXLog.e("KPS_SDK", "Cannot open channel to " + host + ":" + port, e);
            closeChannel(channel);
            channel = null;
        }

        return channel;
    }

    // Close a channel safely. Never throws an exception.
    private void closeChannel(SocketChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {
                KXLog.w("KPS_SDK", "Closing channel failed.", e);
            }
        }
    }

    // Read a kps msg. Returns null on failure instead of throwing.
    private KpsMessage readMsg(SocketChannel channel) throws Exception {
        try {
            KpsMessage msg = new KpsMessage();
            ByteBuffer header = ByteBuffer.allocate(msg.header.size());
            header.order(ByteOrder.BIG_ENDIAN);
            readFull(channel, header);
            header.rewind();
            // The header is 6 big-endian bytes: len (2), version (1), command (1), txid (2), where
            // len counts the whole frame including the header.
            msg.header.len = header.getShort();
            msg.header.version = header.get();
            msg.header.command = header.get();
            msg.header.txid = header.getShort();
            KXLog.d("KPS_SDK", String.format("Header read, cmd:%x, txid:%d, len:%d.", msg.header.command,
                    msg.header.txid, msg.header.len));

            // For example, len 20 gives a 14-byte body, and a len above 32767 reads as a negative
            // short, which closes the channel.
            int bodyLen = msg.header.len - msg.header.size();
            if (bodyLen < 0) {
                closeChannel(channel);
                throw new Exception("Invalid message length: " + msg.header.len);
            }
            ByteBuffer bodyBuf = ByteBuffer.allocate(bodyLen);
            readFull(channel, bodyBuf);
            bodyBuf.rewind();
            
            int offset = 0;
            // Odd command codes carry a one-byte status at the start of the body, matching how
            // KpsMessage.toByteArray writes them.
            if (msg.header.command % 2 != 0) {
                msg.setStatus(bodyBuf.get());
                offset++;
            }
            
            byte[] bodyBytes = null;
            // With no status byte, the whole backing array is the body, so no copy is needed.
            if (offset == 0) {
                bodyBytes = bodyBuf.array();
            }
            else {
                bodyBytes = new byte[bodyBuf.remaining()];
                bodyBuf.get(bodyBytes, 0, bodyBuf.remaining());
            }

            KXLog.d("KPS_SDK", String.format("Body read: %s", new String(bodyBytes, "UTF-8")));

            @SuppressWarnings("unchecked")
            Map<String, Object> paramMap = (Map<String, Object>) Vbs.decode(bodyBytes, msg.getCharset());
            if (paramMap == null)
                throw new Exception("Decode body failed.");
            msg.setParams(paramMap);

            return msg;
        } catch (Exception e) {
            KXLog.w("KPS_SDK", "Channel read failed.", e);
        }

        return null;
    }

    // Write a kps msg.
    private void writeMsg(SocketChannel channel, KpsMessage cmdMsg) throws IOException {
        byte[] tosend = cmdMsg.toByteArray();
        
        KXLog.d("KPS_SDK", String.format("Starting to send msg, cmd:%x, txid:%d, bytestring:%s",
                cmdMsg.header.command, cmdMsg.header.txid, new String(tosend, cmdMsg.getCharset())));

        int r = channel.write(ByteBuffer.wrap(tosend));
        if (r != tosend.length) {
            KXLog.w("KPS_SDK",
                    String.format("Channel write failed, r:%d < tosend:%d", r, tosend.length));
            throw new IOException("Channel write failed.");
        }
    }

    /**
     * Reads until the buffer is full, writing straight into the heap buffer's backing array at
     * arrayOffset plus position; end of stream closes the channel and throws.
     */
    private void readFull(SocketChannel channel, ByteBuffer bb) throws Exception {
        InputStream in = channel.socket().getInputStream();
        while (bb.hasRemaining()) {
            int n = in.read(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
            if (n == -1) {
                closeChannel(channel);
                throw new Exception("The connection is closed.");
            }
            bb.position(bb.position() + n);
        }
    }

    /**
     * Synchronized because the setup thread and the write thread both draw ids. Wrapping keeps ids
     * positive: 32767 plus one overflows to -32768 and is reset to 1, and the first call returns
     * 1.
     */
    private synchronized short inctxid() {
        if (++_txid <= 0)
            _txid = 1;
        return _txid;
    }

    private void startReadThread() {
        // Reads until an exception ends the loop: each message goes to the executor and any reply
        // is queued, and on exit the thread logs out and interrupts the writer so that it stops
        // awaiting.
        _readThread = new Thread("read_fiber") {

            @Override
            public void run() {
                try {
                    while (true) {
                        KpsMessage msg = readMsg(_msgChannel);
                        if (msg != null) {
                            KpsMessage res = _executor.process(KpsConn.this, msg);
                            if (res != null) {
                                sendKpsMsg(res);
                            }
                        }
                        else if (!isConnected()) {
                            throw new Exception("Read kps message returned null and the connection is closed.");
                        }
                        else {  // Ping when reading times out
                            // A null result while the channel is still open means the read timed
                            // out, so a ping is queued to keep the connection active.
                            pingServer();
                        }
                    }
                } catch (Exception e) {
                    KXLog.w("KPS_SDK", "Read thread exited.", e);
                    logout();
                    _readThread = null; // Signal write thread not to
                                        // interrupt the read thread
                    if (_writeThread != null)
                        _writeThread.interrupt();
                }
            }
        };
        _readThread.start();
    }

    private void startWriteThread() {
        // Holds _lock for the whole loop except while awaiting, so sendKpsMsg callers wait while a
        // write is in progress.
        _writeThread = new Thread("write_fiber") {

            @Override
            public void run() {
                _lock.lock();
                try {
                    while (true) {
                        if (_msgQueue.isEmpty()) {
                            _cond.await();
                            continue;
                        }

                        KpsMessage msg = _msgQueue.getFirst();
                        // Even commands get a fresh txid at send time, and odd commands keep the
                        // txid already set on them.
                        if (msg.header.command % 2 == 0) {
                            msg.header.txid = inctxid();
                        }
                        writeMsg(_msgChannel, msg);
                        _msgQueue.removeFirst();
                    }
                } catch (Exception e) {
                    KXLog.w("KPS_SDK", "Write thread exited.", e);

                    // await can throw after reacquiring the lock; if it were not released here, a
                    // lock held by an exited thread would block every later sendKpsMsg.
                    if (_lock.isHeldByCurrentThread())
                        _lock.unlock();

                    logout();
                    _writeThread = null; // Signal read thread not to
                                         // interrupt the write thread
                    if (_readThread != null)
                        _readThread.interrupt();
                }
            }
        };
        _writeThread.start();
    }

}
