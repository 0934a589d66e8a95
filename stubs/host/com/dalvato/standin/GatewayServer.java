/*
 * Stand-in for the social network gateway that SNGAndroidClient talks to (its server cannot be had).
 * A small HTTP server on 127.0.0.1 (ephemeral port) answering the four calls of the client from the
 * users, networks, friends and statuses it holds: system time, a user's friends with their latest
 * statuses (optionally only those changed since a time), a user's own status read and posted; and
 * the status icons and profile pages its replies link to. Tests and the start fill it in; posted
 * statuses change it. Its clock can be set apart from the device's.
 */
package com.dalvato.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GatewayServer implements HttpHandler {
	/** One person on one network: a gateway user's own identity there, or a friend. */
	private static class Member {
		String				mId;
		String				mFirstName;
		String				mLastName;
		String				mNickName;
		ArrayList<String>	mTexts	= new ArrayList<String>();
		ArrayList<Long>		mTimes	= new ArrayList<Long>();
	}

	/** What a gateway user holds on one network: the own member and the friends. */
	private static class Account {
		Member				mSelf;
		ArrayList<Member>	mFriends	= new ArrayList<Member>();
	}

	private final HashMap<String, Member>							mMembers	= new HashMap<String, Member>();
	private final HashMap<String, LinkedHashMap<String, Account>>	mUsers		= new HashMap<String, LinkedHashMap<String, Account>>();
	private final SimpleDateFormat									mFormat		= new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private long													mClockOffset;
	private HttpServer												mServer;

	public GatewayServer start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Host and port as SNGAndroidClient.getInstance takes them. */
	public String getHost() {
		return "127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Moves the gateway's clock away from the device's by the given milliseconds. */
	public synchronized void setClockOffset(long a_Offset) {
		mClockOffset = a_Offset;
	}

	public synchronized long now() {
		return System.currentTimeMillis() + mClockOffset;
	}

	/** Gives the gateway user a_UserId an identity on network a_SnName. */
	public synchronized void addAccount(String a_UserId, String a_SnName, String a_MemberId, String a_NickName) {
		LinkedHashMap<String, Account> networks = mUsers.get(a_UserId);
		if (networks == null) {
			networks = new LinkedHashMap<String, Account>();
			mUsers.put(a_UserId, networks);
		}
		Account account = new Account();
		account.mSelf = member(a_SnName, a_MemberId, null, null, a_NickName);
		networks.put(a_SnName, account);
	}

	/** Makes a_MemberId a friend of the user's identity on a_SnName. */
	public synchronized void addFriend(String a_UserId, String a_SnName, String a_MemberId, String a_FirstName, String a_LastName,
			String a_NickName) {
		mUsers.get(a_UserId).get(a_SnName).mFriends.add(member(a_SnName, a_MemberId, a_FirstName, a_LastName, a_NickName));
	}

	/** A member of a network posts a status at the gateway time a_Time. */
	public synchronized void postStatus(String a_SnName, String a_MemberId, String a_Text, long a_Time) {
		Member member = mMembers.get(a_SnName + "/" + a_MemberId);
		member.mTexts.add(a_Text);
		member.mTimes.add(a_Time);
	}

	/** The latest status text of a member, or null. */
	public synchronized String getStatus(String a_SnName, String a_MemberId) {
		Member member = mMembers.get(a_SnName + "/" + a_MemberId);
		return member.mTexts.isEmpty() ? null : member.mTexts.get(member.mTexts.size() - 1);
	}

	private Member member(String a_SnName, String a_MemberId, String a_FirstName, String a_LastName, String a_NickName) {
		Member member = mMembers.get(a_SnName + "/" + a_MemberId);
		if (member == null) {
			member = new Member();
			member.mId = a_MemberId;
			mMembers.put(a_SnName + "/" + a_MemberId, member);
		}
		if (a_FirstName != null) member.mFirstName = a_FirstName;
		if (a_LastName != null) member.mLastName = a_LastName;
		if (a_NickName != null) member.mNickName = a_NickName;
		return member;
	}

	// ----------------------------------------------------------------------------------------------------------------------
	public void handle(HttpExchange a_Exchange) throws IOException {
		String path = a_Exchange.getRequestURI().getPath();
		HashMap<String, String> params = new HashMap<String, String>();
		String query = a_Exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int pos = pair.indexOf('=');
				if (pos > 0) {
					params.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
				}
			}
		}
		byte[] body;
		String type = "text/xml; charset=UTF-8";
		synchronized (this) {
			if (path.equals("/sng-web/sngGetSystemTime.jsp")) {
				body = format(now()).getBytes("UTF-8");
				type = "text/plain; charset=UTF-8";
			} else if (path.startsWith("/icons/")) {
				body = icon(path);
				type = "image/png";
			} else if (path.startsWith("/profile/")) {
				body = profile(path.substring(9));
				type = "text/html; charset=UTF-8";
			} else {
				body = answer(path, params).getBytes("UTF-8");
			}
		}
		a_Exchange.getResponseHeaders().set("Content-Type", type);
		a_Exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		OutputStream os = a_Exchange.getResponseBody();
		if (body != null) os.write(body);
		os.close();
	}

	private String answer(String a_Path, HashMap<String, String> a_Params) {
		String userId = a_Params.get("sngUserId");
		String snName = a_Params.get("snName");
		if (userId == null || userId.length() == 0 || snName == null || snName.length() == 0) {
			return error("Parameters sngUserId and snName are mandatory");
		}
		LinkedHashMap<String, Account> networks = mUsers.get(userId);
		if (networks == null) {
			return error("Unknown user " + userId);
		}
		Account account = networks.get(snName);
		if (account == null) {
			return error("User " + userId + " has no " + snName + " account");
		}
		StringBuilder sb = new StringBuilder("<sng status=\"success\">");
		if (a_Path.equals("/sng-web/getSNUserContacts.jsp")) {
			long since = -1;
			String sinceStr = a_Params.get("statusTextLastUpdateTime");
			if (sinceStr != null && sinceStr.length() > 0) {
				try {
					since = mFormat.parse(sinceStr).getTime();
				} catch (ParseException e) {
					return error("Invalid statusTextLastUpdateTime " + sinceStr);
				}
			}
			sb.append("<contacts>");
			for (Member friend : account.mFriends) {
				int last = friend.mTimes.size() - 1;
				if (since < 0 || (last >= 0 && friend.mTimes.get(last) > since)) {
					sb.append("<contact>");
					element(sb, "contactId", friend.mId);
					element(sb, "firstName", friend.mFirstName);
					element(sb, "lastName", friend.mLastName);
					element(sb, "nickName", friend.mNickName);
					status(sb, snName, friend);
					sb.append("</contact>");
				}
			}
			sb.append("</contacts>");
		} else if (a_Path.equals("/sng-web/getSNUserStatus.jsp")) {
			sb.append("<userStatus>");
			status(sb, snName, account.mSelf);
			sb.append("</userStatus>");
		} else if (a_Path.equals("/sng-web/setSNUserStatus.jsp")) {
			String text = a_Params.get("statusText");
			account.mSelf.mTexts.add(text == null ? "" : text);
			account.mSelf.mTimes.add(now());
		} else {
			return error("Unknown call " + a_Path);
		}
		return sb.append("</sng>").toString();
	}

	private void status(StringBuilder a_Sb, String a_SnName, Member a_Member) {
		int last = a_Member.mTexts.size() - 1;
		if (last >= 0) {
			element(a_Sb, "statusText", a_Member.mTexts.get(last));
			element(a_Sb, "statusTextLastUpdateTime", format(a_Member.mTimes.get(last)));
		}
		element(a_Sb, "statusIcon", "http://" + getHost() + "/icons/" + a_SnName + "/" + a_Member.mId + ".png");
		element(a_Sb, "profileWebURL", "http://" + getHost() + "/profile/" + a_SnName + "/" + a_Member.mId);
	}

	private static void element(StringBuilder a_Sb, String a_Name, String a_Value) {
		if (a_Value != null) {
			a_Sb.append('<').append(a_Name).append('>');
			a_Sb.append(a_Value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			a_Sb.append("</").append(a_Name).append('>');
		}
	}

	private static String error(String a_Text) {
		StringBuilder sb = new StringBuilder("<sng status=\"error\">");
		element(sb, "error", a_Text);
		return sb.append("</sng>").toString();
	}

	private String format(long a_Time) {
		return mFormat.format(new Date(a_Time));
	}

	/** A member's profile page: nick name and latest status. */
	private byte[] profile(String a_Key) throws IOException {
		Member member = mMembers.get(a_Key);
		if (member == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<html><body>");
		element(sb, "h1", member.mNickName);
		element(sb, "p", member.mTexts.isEmpty() ? null : member.mTexts.get(member.mTexts.size() - 1));
		return sb.append("</body></html>").toString().getBytes("UTF-8");
	}

	/** A member's icon: an 8x8 PNG in a colour drawn from the member's key. */
	private byte[] icon(String a_Path) throws IOException {
		String key = a_Path.endsWith(".png") ? a_Path.substring(7, a_Path.length() - 4) : null;
		if (key == null || !mMembers.containsKey(key)) {
			return null;
		}
		int rgb = key.hashCode() & 0xFFFFFF;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < 8; y++) {
			raw.write(0);
			for (int x = 0; x < 8; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(data);
		deflater.write(raw.toByteArray());
		deflater.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", data.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream a_Out, String a_Type, byte[] a_Data) throws IOException {
		byte[] type = a_Type.getBytes("US-ASCII");
		writeInt(a_Out, a_Data.length);
		a_Out.write(type);
		a_Out.write(a_Data);
		CRC32 crc = new CRC32();
		crc.update(type);
		crc.update(a_Data);
		writeInt(a_Out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream a_Out, int a_Value) {
		a_Out.write(a_Value >>> 24);
		a_Out.write(a_Value >>> 16);
		a_Out.write(a_Value >>> 8);
		a_Out.write(a_Value);
	}
}
