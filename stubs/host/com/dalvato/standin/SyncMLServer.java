/*
 * Stand-in for the SyncML 1.2 contact sync server and its application-status page, the two hosts
 * that VoxSyncService writes into the default sync account. Tests and the start run it on
 * 127.0.0.1 with an ephemeral port and point the account's server and appstatus columns at it.
 *
 * It does the server's part of a two-way sync on its own (not with the client's engine classes):
 * users with passwords, contacts kept per user, per-device anchors and LUID-GUID map, slow and
 * fast two-way sync, Map, and a retried message answered with the cached reply. WbXmlParser and
 * WbXmlWriter carry the WBXML bytes.
 */
package com.dalvato.standin;

import static com.dalvato.sync.parser.SYNCMLENUM.XltTagID.*;

import com.dalvato.sync.parser.IWbXmlEvent;
import com.dalvato.sync.parser.SYNCMLENUM;
import com.dalvato.sync.parser.TOutputStream;
import com.dalvato.sync.parser.WbXmlParser;
import com.dalvato.sync.parser.WbXmlWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SyncMLServer {

	/** The only data store served: the client's remote contact database. */
	private static final String DATABASE = "./Address";

	private static final int SYNCML = SYNCMLENUM.Extension.SYNCML;
	private static final int METINF = SYNCMLENUM.Extension.METAINF;

	private final HttpServer _server;
	private final ExecutorService _executor;
	private final Map<String, User> _users = new HashMap<String, User>();
	/** Sessions keyed by the device (SyncHdr Source), since the client's SessionID is always "1". */
	private final Map<String, Session> _sessions = new HashMap<String, Session>();
	private int _appStatus = 1;
	private int _seq;
	private int _guid;
	private int _heldMsgId;
	private int _lostMsgId;
	private CountDownLatch _held;
	private CountDownLatch _release;

	/** A contact kept on the server. */
	private static class Record {
		byte[] data;
		int seq;
		boolean deleted;
	}

	private static class User {
		String password;
		Map<String, Record> contacts = new LinkedHashMap<String, Record>();
		Map<String, Device> devices = new HashMap<String, Device>();
	}

	/** What the server keeps between sessions for one device of one user. */
	private static class Device {
		Map<String, String> luidToGuid = new HashMap<String, String>();
		String anchor;
		int lastSeq;
	}

	private static class Session {
		User user;
		Device device;
		String packageId;
		byte[] lastRequest;
		byte[] lastReply;
		String alertSource = DATABASE;
		String nextAnchor;
		boolean slow;
		boolean syncing;
		boolean clientSyncSent;
		boolean serverSyncSent;
		int sentSeq;
		Set<String> touched = new HashSet<String>();
		Set<String> seenLuids = new HashSet<String>();
		Map<String, ByteArrayOutputStream> chunks = new HashMap<String, ByteArrayOutputStream>();
	}

	public SyncMLServer() throws IOException {
		_users.put("syncml", newUser("syncml"));
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		_executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "SyncMLServer");
			t.setDaemon(true);
			return t;
		});
		_server.setExecutor(_executor);
		_server.createContext("/sync", this::handleSync);
		_server.createContext("/appstatus", this::handleAppStatus);
	}

	public SyncMLServer start() {
		_server.start();
		return this;
	}

	public void stop() {
		synchronized (this) {
			if (_release != null) {
				_release.countDown();
			}
		}
		_server.stop(0);
		_executor.shutdownNow();
	}

	public String getSyncUrl() {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/sync";
	}

	public String getAppStatusUrl() {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/appstatus";
	}

	public synchronized void setAppStatus(int a_Status) {
		_appStatus = a_Status;
	}

	public synchronized void setPassword(String a_Login, String a_Password) {
		User user = _users.get(a_Login);
		if (user == null) {
			user = newUser(a_Password);
			_users.put(a_Login, user);
		}
		user.password = a_Password;
	}

	/** Adds a contact for the user and returns its GUID. */
	public synchronized String addContact(String a_Login, String a_VCard) {
		String guid = "g" + (++_guid);
		Record record = new Record();
		record.data = a_VCard.getBytes(StandardCharsets.UTF_8);
		record.seq = ++_seq;
		_users.get(a_Login).contacts.put(guid, record);
		return guid;
	}

	public synchronized void replaceContact(String a_Login, String a_Guid, String a_VCard) {
		Record record = _users.get(a_Login).contacts.get(a_Guid);
		record.data = a_VCard.getBytes(StandardCharsets.UTF_8);
		record.seq = ++_seq;
	}

	public synchronized void deleteContact(String a_Login, String a_Guid) {
		Record record = _users.get(a_Login).contacts.get(a_Guid);
		record.deleted = true;
		record.seq = ++_seq;
	}

	/** The user's live contacts, GUID to vCard. */
	public synchronized Map<String, String> getContacts(String a_Login) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Record> e : _users.get(a_Login).contacts.entrySet()) {
			if (!e.getValue().deleted) {
				result.put(e.getKey(), new String(e.getValue().data, StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	/** The reply to the next client message with this MsgID is lost after the message is applied. */
	public synchronized void loseReply(int a_MsgId) {
		_lostMsgId = a_MsgId;
	}

	/** Holds the reply to the client message with this MsgID until whenHeld() has run. */
	public synchronized void holdReply(int a_MsgId) {
		_heldMsgId = a_MsgId;
		_held = new CountDownLatch(1);
		_release = new CountDownLatch(1);
	}

	/** Waits for the held message, runs the action while its reply is held, then lets it go. */
	public void whenHeld(Callable<?> a_Action) throws Exception {
		CountDownLatch held;
		CountDownLatch release;
		synchronized (this) {
			held = _held;
			release = _release;
		}
		try {
			if (held != null && !held.await(30, TimeUnit.SECONDS)) {
				throw new IllegalStateException("message " + _heldMsgId + " never came");
			}
			a_Action.call();
		} finally {
			release.countDown();
		}
	}

	private User newUser(String a_Password) {
		User user = new User();
		user.password = a_Password;
		return user;
	}

	// ------------------------------------------------------------------------------------------
	// HTTP

	private void handleAppStatus(HttpExchange a_Exchange) throws IOException {
		int status;
		synchronized (this) {
			status = _appStatus;
		}
		reply(a_Exchange, Integer.toString(status).getBytes(StandardCharsets.US_ASCII), "text/plain");
	}

	private void handleSync(HttpExchange a_Exchange) throws IOException {
		try {
			byte[] body = readAll(a_Exchange.getRequestBody());
			String query = a_Exchange.getRequestURI().getQuery();
			String packageId = query == null ? "" : query.replaceAll(".*msgId=([0-9]+).*", "$1");
			Node message = Node.parse(body);
			int msgId = Integer.parseInt(message.text(TN_SYNCHDR, TN_MSGID));
			CountDownLatch release = null;
			synchronized (this) {
				if (_held != null && _held.getCount() > 0 && _heldMsgId == msgId) {
					_held.countDown();
					release = _release;
				}
			}
			if (release != null) {
				release.await(30, TimeUnit.SECONDS);
			}
			byte[] answer;
			boolean lost;
			synchronized (this) {
				answer = answer(message, packageId, body);
				lost = _lostMsgId == msgId;
				if (lost) {
					_lostMsgId = 0;
				}
			}
			if (lost) {
				a_Exchange.sendResponseHeaders(502, -1);
				a_Exchange.close();
				return;
			}
			reply(a_Exchange, answer, "application/vnd.syncml+wbxml");
		} catch (Exception e) {
			e.printStackTrace();
			a_Exchange.sendResponseHeaders(500, -1);
			a_Exchange.close();
		}
	}

	private static void reply(HttpExchange a_Exchange, byte[] a_Body, String a_Type) throws IOException {
		a_Exchange.getResponseHeaders().set("Content-Type", a_Type);
		a_Exchange.sendResponseHeaders(200, a_Body.length);
		OutputStream out = a_Exchange.getResponseBody();
		out.write(a_Body);
		out.close();
	}

	private static byte[] readAll(InputStream a_Input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = a_Input.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------------------------------------
	// SyncML

	private byte[] answer(Node a_Message, String a_PackageId, byte[] a_Body) throws IOException {
		Node hdr = a_Message.child(TN_SYNCHDR);
		Node body = a_Message.child(TN_SYNCBODY);
		String deviceId = hdr.text(TN_SOURCE, TN_LOCURI);
		int msgId = Integer.parseInt(hdr.text(TN_MSGID));
		Session session = _sessions.get(deviceId);

		// A retry carries the same bytes under the same package id: it gets the reply it missed.
		if (session != null && a_PackageId.equals(session.packageId) && Arrays.equals(a_Body, session.lastRequest)) {
			return session.lastReply;
		}

		Writer out = new Writer(hdr);
		int hdrStatus = 200;
		if (msgId == 1 || session == null) {
			session = authenticate(hdr.child(TN_CRED));
			if (session == null) {
				_sessions.remove(deviceId);
				out.status(msgId, 0, "SyncHdr", hdr, 401);
				return out.end(true);
			}
			hdrStatus = 212;
			User user = session.user;
			session.device = user.devices.get(deviceId);
			if (session.device == null) {
				session.device = new Device();
				user.devices.put(deviceId, session.device);
			}
			_sessions.put(deviceId, session);
		}
		out.status(msgId, 0, "SyncHdr", hdr, hdrStatus);

		boolean suspended = false;
		for (Node cmd : body.children) {
			switch (cmd.tag) {
			case TN_PUT:
			case TN_GET:
				out.status(msgId, cmd.intText(TN_CMDID), cmd.tag == TN_PUT ? "Put" : "Get", cmd.child(TN_ITEM), 200);
				break;
			case TN_ALERT:
				suspended |= alert(session, msgId, cmd, out);
				break;
			case TN_SYNC:
				sync(session, msgId, cmd, out);
				break;
			case TN_MAP:
				for (Node mapItem : cmd.children(TN_MAPITEM)) {
					session.device.luidToGuid.put(mapItem.text(TN_SOURCE, TN_LOCURI), mapItem.text(TN_TARGET, TN_LOCURI));
				}
				out.status(msgId, cmd.intText(TN_CMDID), "Map", cmd, 200);
				break;
			default:
				break;
			}
		}

		boolean clientFinal = body.child(TN_FINAL) != null;
		if (suspended) {
			_sessions.remove(deviceId);
		} else if (clientFinal && session.clientSyncSent && !session.serverSyncSent) {
			serverSync(session, out);
		} else if (clientFinal && session.serverSyncSent) {
			// The client has taken the server's changes: the session's anchor and sequence stand.
			session.device.anchor = session.nextAnchor;
			session.device.lastSeq = session.sentSeq;
		}
		byte[] reply = out.end(clientFinal);
		session.packageId = a_PackageId;
		session.lastRequest = a_Body;
		session.lastReply = reply;
		return reply;
	}

	private Session authenticate(Node a_Cred) {
		// Only a basic credential is accepted: Base64 "login:password", with its Meta type
		// unchecked. SyncML also defines MD5 credentials with a nonce, which fail here and get a
		// 401.
		if (a_Cred == null || a_Cred.text(TN_DATA) == null) {
			return null;
		}
		String login;
		String password;
		try {
			String pair = new String(Base64.getDecoder().decode(a_Cred.text(TN_DATA).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			login = pair.substring(0, colon);
			password = pair.substring(colon + 1);
		} catch (RuntimeException e) {
			return null;
		}
		User user = _users.get(login);
		if (user == null || !user.password.equals(password)) {
			return null;
		}
		Session session = new Session();
		session.user = user;
		return session;
	}

	/** Returns true when the client suspends the session (Alert 224). */
	private boolean alert(Session a_Session, int a_MsgId, Node a_Alert, Writer a_Out) {
		int mode = a_Alert.intText(TN_DATA);
		Node item = a_Alert.child(TN_ITEM);
		int code = 200;
		if (mode == 224) {
			a_Out.status(a_MsgId, a_Alert.intText(TN_CMDID), "Alert", item, code);
			return true;
		}
		String target = item == null ? null : item.text(TN_TARGET, TN_LOCURI);
		if (target == null || !target.toLowerCase().startsWith(DATABASE.toLowerCase())) {
			code = 404;
		} else {
			a_Session.syncing = true;
			a_Session.alertSource = item.text(TN_SOURCE, TN_LOCURI);
			Node anchor = item.child(TN_META) == null ? null : item.child(TN_META).child(TN_METINF_ANCHOR);
			String last = anchor == null ? null : anchor.text(TN_METINF_LAST);
			a_Session.nextAnchor = anchor == null ? null : anchor.text(TN_METINF_NEXT);
			a_Session.slow = mode != 200;
			// Any sync type other than two-way (200) and slow (201) is answered with 508 and run
			// as a slow sync. SyncML gives one-way and refresh syncs, from the client or from the
			// server, their own handling.
			if (mode != 200 && mode != 201) {
				code = 508;
			} else if (mode == 200 && (a_Session.device.anchor == null || !a_Session.device.anchor.equals(last))) {
				// The device's last anchor is not the one the server committed: both sides
				// must compare everything again.
				code = 508;
				a_Session.slow = true;
			}
		}
		// No Alert of the server's own, with its Last and Next anchors, goes back to the client.
		// In SyncML the server sends one in its reply to the client's Alert.
		a_Out.status(a_MsgId, a_Alert.intText(TN_CMDID), "Alert", item, code);
		return false;
	}

	private void sync(Session a_Session, int a_MsgId, Node a_Sync, Writer a_Out) {
		a_Out.status(a_MsgId, a_Sync.intText(TN_CMDID), "Sync", a_Sync, a_Session.syncing ? 200 : 404);
		if (!a_Session.syncing) {
			return;
		}
		a_Session.clientSyncSent = true;
		Map<String, Record> contacts = a_Session.user.contacts;
		Map<String, String> map = a_Session.device.luidToGuid;
		for (Node cmd : a_Sync.children) {
			if (cmd.tag != TN_ADD && cmd.tag != TN_REPLACE && cmd.tag != TN_DELETE) {
				continue;
			}
			String name = cmd.tag == TN_ADD ? "Add" : cmd.tag == TN_REPLACE ? "Replace" : "Delete";
			for (Node item : cmd.children(TN_ITEM)) {
				String luid = item.text(TN_SOURCE, TN_LOCURI);
				a_Session.seenLuids.add(luid);
				String guid = map.get(luid);
				int code;
				if (cmd.tag == TN_DELETE) {
					Record record = guid == null ? null : contacts.get(guid);
					if (record != null && !record.deleted) {
						record.deleted = true;
						record.seq = ++_seq;
						a_Session.touched.add(guid);
					}
					map.remove(luid);
					code = 200;
				} else {
					ByteArrayOutputStream chunk = a_Session.chunks.get(luid);
					if (chunk == null) {
						chunk = new ByteArrayOutputStream();
					}
					byte[] data = item.data(TN_DATA);
					chunk.write(data, 0, data.length);
					if (item.child(TN_MOREDATA) != null) {
						a_Session.chunks.put(luid, chunk);
						a_Out.status(a_MsgId, cmd.intText(TN_CMDID), name, item, 213);
						continue;
					}
					a_Session.chunks.remove(luid);
					Record record = guid == null ? null : contacts.get(guid);
					if (record == null && a_Session.slow) {
						guid = matchByName(a_Session, chunk.toByteArray());
						record = guid == null ? null : contacts.get(guid);
					}
					if (record == null || record.deleted) {
						guid = "g" + (++_guid);
						record = new Record();
						contacts.put(guid, record);
						code = 201;
					} else {
						code = 200;
					}
					record.data = chunk.toByteArray();
					record.seq = ++_seq;
					map.put(luid, guid);
					a_Session.touched.add(guid);
				}
				a_Out.status(a_MsgId, cmd.intText(TN_CMDID), name, item, code);
			}
		}
	}

	/** In a slow sync, an unknown LUID is first matched to an unmapped contact of the same name. */
	private String matchByName(Session a_Session, byte[] a_Data) {
		String name = nameOf(a_Data);
		Set<String> mapped = new HashSet<String>(a_Session.device.luidToGuid.values());
		for (Map.Entry<String, Record> e : a_Session.user.contacts.entrySet()) {
			if (!e.getValue().deleted && !mapped.contains(e.getKey()) && name != null && name.equals(nameOf(e.getValue().data))) {
				return e.getKey();
			}
		}
		return null;
	}

	private static String nameOf(byte[] a_VCard) {
		for (String line : new String(a_VCard, StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.startsWith("N:") || line.startsWith("N;")) {
				return line.substring(line.indexOf(':') + 1).replaceAll(";+$", "");
			}
		}
		return null;
	}

	/** The server's changes for the device, after the client's last Sync message. */
	private void serverSync(Session a_Session, Writer a_Out) {
		Map<String, String> map = a_Session.device.luidToGuid;
		Map<String, String> guidToLuid = new HashMap<String, String>();
		for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			if (a_Session.slow && !a_Session.seenLuids.contains(e.getKey())) {
				// The device no longer holds this LUID: its contact goes to it again as new.
				it.remove();
			} else {
				guidToLuid.put(e.getValue(), e.getKey());
			}
		}
		List<Object[]> commands = new ArrayList<Object[]>();
		for (Map.Entry<String, Record> e : a_Session.user.contacts.entrySet()) {
			String guid = e.getKey();
			Record record = e.getValue();
			String luid = guidToLuid.get(guid);
			if (a_Session.touched.contains(guid) || (!a_Session.slow && record.seq <= a_Session.device.lastSeq)) {
				continue;
			}
			if (record.deleted) {
				if (luid != null) {
					commands.add(new Object[] {"Delete", guid, luid, null});
					map.remove(luid);
				}
			} else if (luid == null) {
				commands.add(new Object[] {"Add", guid, null, record.data});
			} else if (!a_Session.slow) {
				commands.add(new Object[] {"Replace", guid, luid, record.data});
			}
		}
		// Every server change goes into one Sync in this one reply. It has no MaxMsgSize limit and
		// no MoreData chunking, both of which SyncML uses to spread large changes over several
		// messages.
		a_Out.sync(a_Session.alertSource, commands);
		a_Session.serverSyncSent = true;
		a_Session.sentSeq = _seq;
	}

	// ------------------------------------------------------------------------------------------
	// Message tree read with WbXmlParser

	private static class Node implements IWbXmlEvent {
		int tag;
		String text;
		byte[] data;
		List<Node> children = new ArrayList<Node>();
		private Stack<Node> _open;

		static Node parse(byte[] a_Body) throws IOException {
			Node root = new Node();
			root._open = new Stack<Node>();
			root._open.push(root);
			new WbXmlParser(root, SYNCMLENUM.SyncMlExtension).parseBuffer(a_Body);
			return root.child(TN_SYNCML);
		}

		Node child(int a_Tag) {
			for (Node n : children) {
				if (n.tag == a_Tag) {
					return n;
				}
			}
			return null;
		}

		List<Node> children(int a_Tag) {
			List<Node> result = new ArrayList<Node>();
			for (Node n : children) {
				if (n.tag == a_Tag) {
					result.add(n);
				}
			}
			return result;
		}

		/** Text of the element reached through the given path, or null. */
		String text(int... a_Path) {
			Node n = this;
			for (int tag : a_Path) {
				n = n.child(tag);
				if (n == null) {
					return null;
				}
			}
			return n.text != null ? n.text : n.data != null ? new String(n.data, StandardCharsets.UTF_8) : null;
		}

		int intText(int a_Tag) {
			String s = text(a_Tag);
			return s == null ? 0 : Integer.parseInt(s.trim());
		}

		byte[] data(int a_Tag) {
			Node n = child(a_Tag);
			if (n == null) {
				return new byte[0];
			}
			return n.data != null ? n.data : n.text != null ? n.text.getBytes(StandardCharsets.UTF_8) : new byte[0];
		}

		public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id,
				Hashtable<Integer, WbXmlParser.Attribute> a_Attributes) {
			Node n = new Node();
			n.tag = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
			_open.peek().children.add(n);
			_open.push(n);
			return null;
		}

		public void endElement(int a_Ext, int a_Id) {
			_open.pop();
		}

		public boolean dataElement(String a_Data) {
			Node n = _open.peek();
			n.text = n.text == null ? a_Data : n.text + a_Data;
			return false;
		}

		public void dataElement(byte[] a_Data) {
			Node n = _open.peek();
			if (n.data == null) {
				n.data = a_Data;
			} else {
				byte[] joined = Arrays.copyOf(n.data, n.data.length + a_Data.length);
				System.arraycopy(a_Data, 0, joined, n.data.length, a_Data.length);
				n.data = joined;
			}
		}

		public void dataElement(byte[] a_Data, int a_Size) {
			dataElement(a_Data);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Reply written with WbXmlWriter

	private static class Writer {
		private final WbXmlWriter _w = new WbXmlWriter(4096);
		private int _cmdId;

		Writer(Node a_ClientHdr) {
			_w.startDocument(SYNCML, SYNCMLENUM.SyncMLParam.WBXML_SYNCML_IDENTIFIER_12, false);
			open(TN_SYNCML);
			open(TN_SYNCHDR);
			leaf(TN_VERSION, "1.2");
			leaf(TN_PROTO, "SyncML/1.2");
			leaf(TN_SESSIONID, a_ClientHdr.text(TN_SESSIONID));
			leaf(TN_MSGID, a_ClientHdr.text(TN_MSGID));
			locUri(TN_TARGET, a_ClientHdr.text(TN_SOURCE, TN_LOCURI));
			locUri(TN_SOURCE, a_ClientHdr.text(TN_TARGET, TN_LOCURI));
			close();
			open(TN_SYNCBODY);
		}

		void status(int a_MsgRef, int a_CmdRef, String a_Cmd, Node a_Refs, int a_Code) {
			open(TN_STATUS);
			leaf(TN_CMDID, Integer.toString(++_cmdId));
			leaf(TN_MSGREF, Integer.toString(a_MsgRef));
			leaf(TN_CMDREF, Integer.toString(a_CmdRef));
			leaf(TN_CMD, a_Cmd);
			String target = a_Refs == null ? null : a_Refs.text(TN_TARGET, TN_LOCURI);
			String source = a_Refs == null ? null : a_Refs.text(TN_SOURCE, TN_LOCURI);
			if (target != null) {
				leaf(TN_TARGETREF, target);
			}
			if (source != null) {
				leaf(TN_SOURCEREF, source);
			}
			leaf(TN_DATA, Integer.toString(a_Code));
			close();
		}

		/** Commands are {name, GUID, LUID or null, vCard bytes or null}. */
		void sync(String a_ClientDb, List<Object[]> a_Commands) {
			open(TN_SYNC);
			leaf(TN_CMDID, Integer.toString(++_cmdId));
			locUri(TN_TARGET, a_ClientDb);
			locUri(TN_SOURCE, DATABASE);
			leaf(TN_NUMBEROFCHANGES, Integer.toString(a_Commands.size()));
			for (Object[] c : a_Commands) {
				String name = (String) c[0];
				open(name.equals("Add") ? TN_ADD : name.equals("Replace") ? TN_REPLACE : TN_DELETE);
				leaf(TN_CMDID, Integer.toString(++_cmdId));
				if (c[3] != null) {
					open(TN_META);
					_w.element(METINF, true, TN_METINF_TYPE, "text/x-vcard");
					close();
				}
				open(TN_ITEM);
				if (c[2] != null) {
					locUri(TN_TARGET, (String) c[2]);
				}
				locUri(TN_SOURCE, (String) c[1]);
				if (c[3] != null) {
					open(TN_DATA);
					try {
						_w.dataElement((byte[]) c[3]);
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
					close();
				}
				close();
				close();
			}
			close();
		}

		byte[] end(boolean a_Final) {
			if (a_Final) {
				_w.element(SYNCML, true, TN_FINAL);
			}
			close();
			close();
			_w.endDocument();
			return _w.getData();
		}

		private void open(int a_Tag) {
			_w.startElement(SYNCML, true, a_Tag);
		}

		private void close() {
			_w.endElement(SYNCML, 0);
		}

		private void leaf(int a_Tag, String a_Text) {
			_w.element(SYNCML, true, a_Tag, a_Text);
		}

		private void locUri(int a_Tag, String a_Uri) {
			open(a_Tag);
			leaf(TN_LOCURI, a_Uri);
			close();
		}
	}
}
