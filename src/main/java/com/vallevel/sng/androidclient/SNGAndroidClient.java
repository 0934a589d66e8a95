/*
 * Client for a server's status and contact calls over HTTP GET. Each public call checks its
 * arguments, fills the placeholders in a URL template and fetches the body through sendHttpRequest
 * and getResponse. It then either parses the body as XML with a new handler, accepting it only
 * when the status equals "success" ignoring case, or, for the system time, reads the body itself
 * as a timestamp. Every failure surfaces as SNCallException: the server's error text, "Invalid
 * Response from SNG" for an unreadable reply, or "Critical Error" for anything else.
 */
package com.vallevel.sng.androidclient;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SNGAndroidClient {
	/**
	 * replaceValues swaps each bracketed token for a value; each token appears once in each
	 * template.
	 */
	private static final String	URL_GETCONTACTS					= "http://[SNG_HOST]/sng-web/getSNUserContacts.jsp?sngUserId=[SNG_USER_ID]&snName=[SN_NAME]&statusTextLastUpdateTime=[STATUS_TEXT_LAST_UPDATE_TIME]";

	private static final String	URL_SETUSERSTATUS				= "http://[SNG_HOST]/sng-web/setSNUserStatus.jsp?sngUserId=[SNG_USER_ID]&snName=[SN_NAME]&statusText=[STATUS_TEXT]";
	private static final String	URL_GETUSERSTATUS				= "http://[SNG_HOST]/sng-web/getSNUserStatus.jsp?sngUserId=[SNG_USER_ID]&snName=[SN_NAME]";
	private static final String	URL_SYSTEMTIME					= "http://[SNG_HOST]/sng-web/sngGetSystemTime.jsp";

	private static final String	CONST_SNG_HOST					= "[SNG_HOST]";
	private static final String	CONST_SNGUSERID					= "[SNG_USER_ID]";
	private static final String	CONST_SNNAME					= "[SN_NAME]";

	private static final String	CONST_STATUSTEXT_LASTUPDATEDATETIME	= "[STATUS_TEXT_LAST_UPDATE_TIME]";
	private static final String	CONST_STATUSTEXT				= "[STATUS_TEXT]";

	private static final String	TAG								= "SNGAndroidClient";

	/**
	 * Compared, ignoring case, with the status attribute of a reply's root element.
	 */
	private String				SNG_APISTATUS_SUCCESS			= "success";

	private String				sngHost							= null;

	private CommonHelper		helper							= CommonHelper.getInstance();

	private SNGAndroidClient(String sngHost) {
		super();
		this.sngHost = sngHost;
	}

	private static volatile SNGAndroidClient	instance	= null;

	/**
	 * Only the host from the first call is kept, and later calls return the same instance whatever
	 * host they pass. Because the field is volatile, double-checked creation publishes a fully
	 * built object.
	 */
	public static SNGAndroidClient getInstance(String sngHost) {
		if (instance == null) {
			synchronized (SNGAndroidClient.class) {
				if (instance == null) {
					instance = new SNGAndroidClient(sngHost);
				}
			}
		}
		return instance;
	}

	/**
	 * Trims the value and throws when it is null or blank unless emptyOk is set; it returns the
	 * trimmed value, or null when null came in.
	 */
	private String validateParameter(String paramName, String paramValue, boolean emptyOk) throws SNCallException {
		if (paramValue != null) {
			paramValue = paramValue.trim();
		}
		if (paramValue == null || paramValue.length() < 1) {
			if (!emptyOk) {
				throw new SNCallException("Parameter [" + paramName + " is mandatory].");
			}
		}
		return paramValue;
	}

	private String replaceValues(String url, String name, String value) {
		if (value == null) {
			value = "";
		}
		int pos = url.indexOf(name);
		if (pos != -1) {
			url = url.substring(0, pos) + value + url.substring(pos + name.length());
		}
		return url;
	}

	/**
	 * The reply body is not XML: its trimmed text is parsed as a 17-digit timestamp, and any
	 * failure in that parse becomes "Invalid Response from SNG".
	 */
	public Timestamp getSNGSystemTime() throws SNCallException {
		boolean status = false;
		Timestamp sngSystemTime = null;
		try {
			String url = URL_SYSTEMTIME;
			url = replaceValues(url, CONST_SNG_HOST, sngHost);
			String httpXMLResponse = sendHttpRequest(url);
			// sendHttpRequest returns null when the request fails, and getResponse returns empty
			// text when reading fails, so both count as a communication error.
			if (httpXMLResponse == null || httpXMLResponse.trim().length() < 1) {
				throw new SNCallException("Error while communicating with SNG");
			}
			try {
				sngSystemTime = helper.getTimestamp(httpXMLResponse.trim());
			} catch (Throwable th) {
				throw new SNCallException("Invalid Response from SNG");
			}
		} catch (SNCallException snCallEx) {
			throw snCallEx;
		} catch (Throwable th) {
			throw new SNCallException("Critical Error");
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "RETURN setSNUserStatus : " + status);
		}
		return sngSystemTime;
	}

	public SNUserStatus getSNUserStatus(String sngUserId, String snName) throws SNCallException {
		SNUserStatus snUserStatus = null;
		try {
			validateParameter("sngUserId", sngUserId, false);
			validateParameter("snName", snName, false);

			String url = URL_GETUSERSTATUS;
			url = replaceValues(url, CONST_SNG_HOST, sngHost);
			// Values are URL-encoded so that spaces or & cannot break the query string; the host
			// is inserted as given.
			url = replaceValues(url, CONST_SNGUSERID, URLEncoder.encode(sngUserId, "UTF-8"));
			url = replaceValues(url, CONST_SNNAME, URLEncoder.encode(snName, "UTF-8"));
			String httpXMLResponse = sendHttpRequest(url);
			if (httpXMLResponse == null || httpXMLResponse.trim().length() < 1) {
				throw new SNCallException("Error while communicating with SNG [" + url + "]");
			}
			try {
				SNUserStatusXMLHandler handler = new SNUserStatusXMLHandler();
				handler.saxParseString(httpXMLResponse, handler);
				if (SNG_APISTATUS_SUCCESS.equalsIgnoreCase(handler.getApiStatus())) {
					snUserStatus = handler.getSNUserStatus();
				} else {
					throw new SNCallException(handler.getError());
				}
			} catch (SNCallException snCallEx) {
				// A server-reported error is logged and rethrown with its own message instead of
				// being wrapped as an invalid response.
				Log.e(TAG, "SNCall Trouble: [" + url + "]", snCallEx);
				throw snCallEx;
			} catch (Throwable th) {
				Log.e(TAG, "Invalid Response from SNG : [" + url + "]", th);
				throw new SNCallException("Invalid Response from SNG : [" + url + "]");
			}
		} catch (SNCallException snCallEx) {
			// Failures before parsing, such as encoding, become "Critical Error", while an
			// SNCallException from validation or parsing passes through unchanged.
			throw snCallEx;
		} catch (Throwable th) {
			throw new SNCallException("Critical Error");
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "RETURN getSNUserStatus : " + snUserStatus);
		}
		return snUserStatus;
	}

	public boolean setSNUserStatus(String sngUserId, String snName, String statusText) throws SNCallException {
		boolean status = false;
		try {
			// The trimmed values replace the arguments before they are encoded.
			sngUserId = validateParameter("sngUserId", sngUserId, false);
			snName = validateParameter("snName", snName, false);

			String url = URL_SETUSERSTATUS;
			url = replaceValues(url, CONST_SNG_HOST, sngHost);
			url = replaceValues(url, CONST_SNGUSERID, URLEncoder.encode(sngUserId, "UTF-8"));
			url = replaceValues(url, CONST_SNNAME, URLEncoder.encode(snName, "UTF-8"));
			// statusText is not validated. A null value makes URLEncoder.encode throw, which ends
			// as "Critical Error", and an empty value is sent as an empty parameter.
			url = replaceValues(url, CONST_STATUSTEXT, URLEncoder.encode(statusText, "UTF-8"));

			String httpXMLResponse = sendHttpRequest(url);
			if (httpXMLResponse == null || httpXMLResponse.trim().length() < 1) {
				throw new SNCallException("Error while communicating with SNG");
			}
			try {
				SNUserStatusXMLHandler handler = new SNUserStatusXMLHandler();
				handler.saxParseString(httpXMLResponse, handler);
				if (SNG_APISTATUS_SUCCESS.equalsIgnoreCase(handler.getApiStatus())) {
					// True is the only value returned; every other outcome throws.
					status = true;
				} else {
					throw new SNCallException(handler.getError());
				}
			} catch (SNCallException snCallEx) {
				throw snCallEx;
			} catch (Throwable th) {
				throw new SNCallException("Invalid Response from SNG");
			}
		} catch (SNCallException snCallEx) {
			throw snCallEx;
		} catch (Throwable th) {
			throw new SNCallException("Critical Error");
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "RETURN setSNUserStatus : " + status);
		}
		return status;
	}

	public ArrayList<SNContact> getSNContacts(String sngUserId, String snName, Timestamp statusTextLastUpdateTime) throws SNCallException {
		ArrayList<SNContact> snContactsColl = null;
		String timeStampStr = "";
		try {
			validateParameter("sngUserId", sngUserId, false);
			validateParameter("snName", snName, false);
			// A null time leaves timeStampStr empty, so the query ends with
			// "statusTextLastUpdateTime=" and no value.
			if (statusTextLastUpdateTime != null) {
				timeStampStr = helper.getTimestampStr(statusTextLastUpdateTime);
			}

			String url = URL_GETCONTACTS;
			url = replaceValues(url, CONST_SNG_HOST, sngHost);
			url = replaceValues(url, CONST_SNGUSERID, URLEncoder.encode(sngUserId, "UTF-8"));
			url = replaceValues(url, CONST_SNNAME, URLEncoder.encode(snName, "UTF-8"));
			url = replaceValues(url, CONST_STATUSTEXT_LASTUPDATEDATETIME, URLEncoder.encode(timeStampStr, "UTF-8"));

			System.out.println("URL is : " + url);
			String httpXMLResponse = sendHttpRequest(url);
			if (httpXMLResponse == null || httpXMLResponse.trim().length() < 1) {
				throw new SNCallException("Error while communicating with SNG");
			}
			try {
				SNContactsXMLHandler handler = new SNContactsXMLHandler();
				handler.saxParseString(httpXMLResponse, handler);
				System.out.print("handler is : " + handler);

				if (SNG_APISTATUS_SUCCESS.equalsIgnoreCase(handler.getApiStatus())) {
					// The handler's own list is returned; it is empty, not null, when the reply
					// has no contact that carries a contactId.
					snContactsColl = handler.getSnContacts();
				} else {
					// The message is null when the reply has no error element.
					throw new SNCallException(handler.getError());
				}
			} catch (SNCallException snCallEx) {
				throw snCallEx;
			} catch (Throwable th) {
				throw new SNCallException("Invalid Response from SNG");
			}
		} catch (SNCallException snCallEx) {
			throw snCallEx;
		} catch (Throwable th) {
			throw new SNCallException("Critical Error");
		}

		Log.d(TAG, "RETURN getSNContacts.size : " + (snContactsColl != null ? String.valueOf(snContactsColl.size()) : "Null"));
		return snContactsColl;
	}

	/**
	 * Returns the body text, or null when the URL is malformed, the request fails or no response
	 * arrives; errors are logged, not thrown. A new client is created for each call, and its
	 * connection manager is shut down in finally.
	 */
	private String sendHttpRequest(String targetUrl) {
		String respMessage = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			Log.d(TAG, "targetUrl is : " + targetUrl);

			HttpGet method = new HttpGet(new URI(targetUrl));
			HttpResponse response = httpClient.execute(method);
			if (response != null) {
				respMessage = getResponse(response.getEntity());
			} else {
				Log.i("url", "got a null response");
			}
		} catch (IOException ioEx) {
			Log.e(TAG, "ouch !!! IOException " + ioEx.getMessage());
		} catch (URISyntaxException uriEx) {
			Log.e(TAG, "ouch!!! URISyntaxException " + uriEx.getMessage());
		} catch (Exception ex) {
			Log.e(TAG, "ouch!!! Exception " + ex.getMessage(), ex);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		Log.d(TAG, "respMessage is : " + respMessage);
		return respMessage;
	}

	/**
	 * Reads the whole entity as UTF-8 into a buffer sized from the declared length. Each read asks
	 * for at most length - 1 chars, and the loop stops when read returns -1 at the end of the
	 * stream; for example, a declared length of 500 gives a 500-char buffer filled 499 chars at a
	 * time. On a read failure the result stays the empty string.
	 */
	private String getResponse(HttpEntity entity) {
		String response = "";
		InputStreamReader isr = null;
		try {
			int length = (int) entity.getContentLength();

			// Unknown content length: fall back to a default buffer size
			if (length <= 0) {
				length = 2000;
			}
			StringBuffer sb = new StringBuffer(length);
			isr = new InputStreamReader(entity.getContent(), "UTF-8");
			char[] buff = new char[length];
			int cnt;
			while ((cnt = isr.read(buff, 0, length - 1)) > 0) {
				sb.append(buff, 0, cnt);
			}
			response = sb.toString();
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage());
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
		return response;
	}

	/**
	 * Manual check that fetches contacts and one user's status from a fixed host, then prints the
	 * results or the exceptions.
	 */
	private static void main(String[] args) throws SNCallException {
		SNGAndroidClient client = SNGAndroidClient.getInstance("172.16.0.140:10580");

		try {
			ArrayList<SNContact> snContacts = client.getSNContacts("1", "Facebook", null);
			System.out.println("snContacts is : " + snContacts);
		} catch (Throwable th) {
			System.out.println("Exception : " + th);
			th.printStackTrace();
		}

		try {
			SNUserStatus snUserStatus = client.getSNUserStatus("sample_user", "Facebook");
			System.out.println("snUserStatus is : " + snUserStatus);
		} catch (Throwable th) {
			System.out.println("Exception : " + th);
			th.printStackTrace();
		}

	}
}
