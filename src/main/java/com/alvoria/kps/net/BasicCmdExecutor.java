/*
 * Dispatches incoming messages to a handler chosen by the header's command byte: process looks
 * first in a table of method names invoked by reflection, then in a table of delegate CmdExecutor
 * objects. The constructor registers this class's own handlers, and addProcessMethod or
 * addProcessExecutor replace them so a code lives in only one table. Handlers update the shared
 * KpsConn state (token, endpoint list, logon flag, ping time) and return a reply message or null
 * when they build none.
 */
package com.alvoria.kps.net;

import com.alvoria.kps.util.KXLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BasicCmdExecutor implements CmdExecutor {
	/**
	 * Mapping the command code and the process method
	 * */
	protected Map<Byte, String> _cmdMethodMap = new HashMap<Byte, String>();
	/**
	 * Mapping the command code and the {CmdExecutor}
	 * */
	protected Map<Byte, CmdExecutor> _cmdExecutorMap = new HashMap<Byte, CmdExecutor>();

	public BasicCmdExecutor() {

		// Seven codes get built-in handlers; any other code, such as RSP_BIND, reaches the warning
		// at the end of process unless registered later.
		addProcessMethod(CmdCode.RSP_INIT, "processInitRsp");
		addProcessMethod(CmdCode.RSP_REHOST, "processRehostRsp");
		addProcessMethod(CmdCode.RSP_LOGON, "processLogonRsp");
		
		addProcessMethod(CmdCode.CMD_PING, "processPingCmd");
		addProcessMethod(CmdCode.RSP_PING, "processPingRsp");
		
		addProcessMethod(CmdCode.CMD_PUSH, "processPushCmd");
		addProcessMethod(CmdCode.SIG_PUSH, "processPushSig");
	}
	
	/**
	 * Common process method
	 * */
	@Override
	public KpsMessage process(KpsConn connection, KpsMessage request) throws Exception {
		if (connection == null || request == null) {
			throw new NullPointerException();
		}
		Iterator<Map.Entry<Byte, String>> iterator = _cmdMethodMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Byte, String> entry = iterator.next();
			byte cmd = entry.getKey();
			if (request.header.command == cmd) {
				String mtdnam = entry.getValue();
				// Resolved on the runtime class, so a subclass method with the same name and
				// parameters is found before the one here.
				Method mtd = findMethod(this.getClass(), mtdnam, KpsConn.class, KpsMessage.class);
				KXLog.d("KPS_SDK", "Invoking command process method:" + mtdnam);
				return (KpsMessage) mtd.invoke(this, connection, request);
			}
		}
		Iterator<Map.Entry<Byte, CmdExecutor>> executorIterator = _cmdExecutorMap.entrySet().iterator();
		while (executorIterator.hasNext()) {
			Map.Entry<Byte, CmdExecutor> entry = executorIterator.next();
			byte cmd = entry.getKey();
			if (request.header.command == cmd) {
				CmdExecutor cf = entry.getValue();
				KXLog.d("KPS_SDK", "Invoking command process executor:" + cf.getClass().getName());
				return cf.process(connection, request);
			}
		}
		// The cast prints the signed byte, so RSP_INIT (0x81) is logged as -127.
		KXLog.w("KPS_SDK", "Unsupported command:" + (int) request.header.command);
		return null;
	}
	
	public void addProcessMethod(byte cmdcod, String mtdnam) {
		// Dropping the code from the other table first keeps one handler per code; otherwise the
		// method table would win in process.
		_cmdExecutorMap.remove(cmdcod);
		_cmdMethodMap.put(cmdcod, mtdnam);
	}
	
	public void addProcessExecutor(byte cmdcod, CmdExecutor cf) {
		_cmdMethodMap.remove(cmdcod);
		_cmdExecutorMap.put(cmdcod, cf);
	}
	
	public KpsMessage processInitRsp(KpsConn conn, KpsMessage rsp) throws Exception {

		KXLog.d("KPS_SDK", "Token:" + rsp.wantString("dk"));
		conn.setToken(rsp.wantString("dk"));
		conn.setMsgEndPointList(rsp.wantList("h"));
		return null;
	}

	public KpsMessage processRehostRsp(KpsConn conn, KpsMessage rsp) throws Exception {

		conn.setMsgEndPointList(rsp.wantList("h"));
		return null;
	}

	public KpsMessage processLogonRsp(KpsConn conn, KpsMessage rsp) throws Exception {
		if (rsp.getStatus() == 0) {
			conn.setLogon(true);
		}
		return null;
	}

	public KpsMessage processPingCmd(KpsConn conn, KpsMessage req) throws Exception {
	
		KpsMessage rsp = new KpsMessage();
		rsp.header.command = CmdCode.RSP_PING;
		// Copying the txid lets the peer match this pong to its ping.
		rsp.header.txid = req.header.txid;
		return rsp;
	}

	public KpsMessage processPingRsp(KpsConn conn, KpsMessage rsp) throws Exception {
		KXLog.i("KPS_SDK", "Ping server OK, txid:" + (int) rsp.header.txid);
		// Stored as whole seconds since the epoch, truncated to int.
		conn.setPingPongTime((int)(System.currentTimeMillis()/1000));
		return null;
	}

	public KpsMessage processPushCmd(KpsConn conn, KpsMessage req) throws Exception {

		KpsMessage rsp = new KpsMessage();
		rsp.header.command = CmdCode.RSP_PUSH;
		rsp.header.txid = req.header.txid;
		rsp.setStatus((byte) 1);
		return rsp;
	}

	public KpsMessage processPushSig(KpsConn conn, KpsMessage sig) throws Exception {

		return null;
	}
	
	
	private Method findMethod(Class clz, String mtdnam, Class<?> ... types) throws Exception {
		if (clz == null) {
			throw new NoSuchMethodException("No class");
		}
		if (mtdnam == null) {
			throw new NoSuchMethodException("No method name");
		}
		Method mtd = null;
		try {
			// getDeclaredMethod sees only methods declared on this exact class, so a miss recurses
			// into the superclass; past Object the superclass is null and the search ends with
			// NoSuchMethodException.
			mtd = clz.getDeclaredMethod(mtdnam, types);
		} catch (NoSuchMethodException e) {
			// Ignore it, the superclass is searched below
		} catch (Exception e) {
			throw e;
		}
		if (mtd == null) {
			mtd = findMethod(clz.getSuperclass(), mtdnam, types);
		}
		return mtd;
	}
}
