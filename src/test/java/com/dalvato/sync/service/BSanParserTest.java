package com.dalvato.sync.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * A server-alerted sync notification: a 16-byte digest, the header (version, ui mode, initiator,
 * session id, server identifier) and one record per database to sync.
 */
@RunWith(RobolectricTestRunner.class)
public class BSanParserTest {

	@Test
	public void eachFieldIsReadFromItsOwnBits() {
		byte[] digest = new byte[16];
		Arrays.fill(digest, (byte) 0xFF);
		byte[] notification = concat(digest,
				// version 12 (10 bits), ui mode 2, initiator 1, 27 bits unused, session 0xAB12
				bytes(0x03, 0x28, 0, 0, 0, 0xAB, 0x12), bytes(3), "srv".getBytes(),
				// one database: sync type 6, content type 0x000007, server URI
				bytes(0x10, 0x60, 0, 0, 0x07, 9), "./Address".getBytes());

		BSanParser san = new BSanParser();
		san.parse(notification);

		assertEquals(List.of(12, 2, 1, 0xAB12), List.of(san.Version, san.UiMode, san.Initiator, san.SessionId));
		assertEquals("srv", san.ServerIdentifier);
		assertEquals(1, san.NumSync);
		assertEquals(6, san.SyncDb[0].SyncType);
		assertEquals("\0\0\7", san.SyncDb[0].ContentType);
		assertEquals("./Address", san.SyncDb[0].ServerUri);
	}

	private static byte[] bytes(int... a_Values) {
		byte[] result = new byte[a_Values.length];
		for (int i = 0; i < a_Values.length; i++) {
			result[i] = (byte) a_Values[i];
		}
		return result;
	}

	private static byte[] concat(byte[]... a_Parts) {
		byte[] result = new byte[0];
		for (byte[] part : a_Parts) {
			int length = result.length;
			result = Arrays.copyOf(result, length + part.length);
			System.arraycopy(part, 0, result, length, part.length);
		}
		return result;
	}
}
