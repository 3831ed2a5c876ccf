package com.veltevex.cloudprint.utils;

/**
 * Very simple encoding of strings as base64.
 */
public class SimpleCrypto {

	/**
	 * Encodes a string to base64.
	 * 
	 * @param cleartext
	 *            String to be encoded.
	 * @return Encoded string.
	 * @throws Exception
	 */
	public static String encrypt(String cleartext) throws Exception {
		// getBytes here and new String in decrypt use the platform default charset. Non-ASCII text
		// round-trips only when both sides use the same charset.
		return Base64.encode(cleartext.getBytes());
	}

	/**
	 * Decodes a string from base64.
	 * 
	 * @param encrypted
	 *            String to be decoded.
	 * @return Decoded string.
	 * @throws Exception
	 */
	public static String decrypt(String encrypted) throws Exception {
		return new String(Base64.decode(encrypted));
	}
}
