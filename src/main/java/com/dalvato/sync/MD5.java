/*
 * Hashes the string's bytes, in the platform default charset, with MD5 on construction, and Final
 * returns the 16-byte digest.
 */
package com.dalvato.sync;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string.
 */
public class MD5 {
	private MessageDigest _digest;

	public MD5(String a_Data) {
		try {
			_digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		_digest.update(a_Data.getBytes());
	}

	public byte[] Final() {
		return _digest.digest();
	}
}
