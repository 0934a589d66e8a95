/*
 * Decodes a binary notification message into public fields: a 16-byte digest, header bit fields, a
 * server identifier and a list of TSyncDb records. parse fills the fields in order and stops early
 * on short or inconsistent input, which leaves the fields after that point unset; callers read the
 * fields directly afterwards. The constants list the values UiMode and Initiator can take.
 */
package com.dalvato.sync.service;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class BSanParser
{
	public static final int USER = 0;
	public static final int SERVER = 1;
	
	public static final int UI_MODE_NOT_SPECIFIED = 0;
	public static final int UI_MODE_BACKGROUND = 1;
	public static final int UI_MODE_INFORMATIVE = 2;
	public static final int UI_MODE_USER_INTERACTION = 3;
	
	public int Version;
	public int NumSync;
	public int UiMode;
	public int Initiator;
	public int SessionId;
	public String ServerIdentifier;
	public TSyncDb[] SyncDb;
	public byte[] Digest;	
	public byte[] Notification;	
	
	public class TSyncDb
	{
		public int	SyncType;
		public String ContentType;
		public String ServerUri;
	}
	
	public void parse(byte[] aData)
	{
		Log.v("BSanParser", "data length = "+aData.length);
		// 24 bytes cover the 16-byte digest plus the fixed header, up to the server identifier
		// length byte at index 23.
		if (aData.length < 24)
		{
			Log.v("BSanParser", "data too short");
			return;
		}

		// 16 bytes of digest followed by the notification body
		Digest = new byte[16];
		// Notification keeps every byte after the digest, including the header decoded below.
		Notification = new byte[aData.length-16];
		System.arraycopy(aData, 0, Digest, 0, 16);
		System.arraycopy(aData, 16, Notification, 0, Notification.length);
		
		// Version is 10 bits: all of byte 16, then the top two bits of byte 17. For example, bytes
		// 0x03 and 0x40 give (3<<2)|1 = 13.
		Version = (((aData[16] & 0xFF) << 2) | ((aData[17] & 0xC0) >> 6));
		Log.v("BSanParser", "Version = "+Version);
		
		// Bits 5-4 of byte 17 give UiMode (0-3), and bit 3 gives Initiator (0 or 1).
		UiMode = (aData[17] & 0x30) >> 4;
		Log.v("BSanParser", "Ui mode = "+UiMode);

		Initiator = (aData[17] & 0x08) >> 3;
		Log.v("BSanParser", "Initiator = "+Initiator);
		
		// Big-endian 16-bit value taken from bytes 21 and 22.
		SessionId = ((aData[21] & 0xFF) << 8) | (aData[22] & 0xFF);
		Log.v("BSanParser", "SessionId = "+SessionId);
		
		// The byte is signed, so lengths 128-255 read as negative and are rejected. The check also
		// requires at least one byte after the identifier, to hold the record count.
		int serverIdentLen = aData[23];
		Log.v("BSanParser", "Server identifier length = "+serverIdentLen);
		if (serverIdentLen < 0 || 24+serverIdentLen >= aData.length)
		{
			Log.v("BSanParser", "invalid server identifier length");
			return;
		}
		
		try
		{
			ServerIdentifier = new String(aData, 24, serverIdentLen, "US-ASCII");
			Log.v("BSanParser", "Server identifier = "+ServerIdentifier);
			
			// The high nibble of the byte after the identifier, so there are at most 15 records.
			NumSync = (aData[24+serverIdentLen] & 0xF0) >> 4;
			Log.v("BSanParser", "Num sync = "+NumSync);
			
			SyncDb = new TSyncDb[NumSync];			
			int nCurrentOffset = 0;			
			for (int i = 0; i < NumSync; ++i)
			{
				int nBase = 24+serverIdentLen+nCurrentOffset;
				// Bounds are checked before each record's fields are read, so no index goes past
				// the end of aData.
				if (nBase+7 > aData.length)
				{
					Log.v("BSanParser", "sync db truncated");
					truncateSyncDb(i);
					return;
				}
				int nUriLen = aData[nBase+5];
				if (nUriLen < 0 || nBase+6+nUriLen > aData.length)
				{
					Log.v("BSanParser", "invalid server uri length");
					truncateSyncDb(i);
					return;
				}
				SyncDb[i] = new TSyncDb();
				SyncDb[i].SyncType = (aData[24+serverIdentLen+nCurrentOffset+1] & 0xF0) >> 4;
				Log.v("BSanParser", "Sync type = "+SyncDb[i].SyncType);
				
				SyncDb[i].ContentType = new String(aData, 
					24+serverIdentLen+nCurrentOffset+2, 3, "US-ASCII");
				Log.v("BSanParser", "Content type = "+SyncDb[i].ContentType);				
				
				int serverUriLen = aData[24+serverIdentLen+nCurrentOffset+5];
				Log.v("BSanParser", "Server uri length = "+serverUriLen);
				
				SyncDb[i].ServerUri = new String(aData, 
						24+serverIdentLen+nCurrentOffset+6, serverUriLen, "US-ASCII");
				Log.v("BSanParser", "Server uri = "+SyncDb[i].ServerUri);
				
				nCurrentOffset += (serverUriLen + 5);				
			}			
		}
		catch (UnsupportedEncodingException e) 
		{
			Log.v("BSanParser", "UnsupportedEncodingException", e);
		}
	}	
	
	/**
	 * Shrinks SyncDb to its first nCount entries and sets NumSync to match, so after an early stop
	 * both describe only fully parsed records.
	 */
	private void truncateSyncDb(int nCount)
	{
		TSyncDb[] aTemp = new TSyncDb[nCount];
		System.arraycopy(SyncDb, 0, aTemp, 0, nCount);
		SyncDb = aTemp;
		NumSync = nCount;
	}
}
