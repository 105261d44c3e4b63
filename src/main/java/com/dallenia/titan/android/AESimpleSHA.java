/*
 * Provides static helpers for hashing strings. SHABase digests the ISO-8859-1 bytes of a string
 * with a named MessageDigest algorithm. The SHA1, SHA256 and SHA512 pairs wrap it, returning raw
 * bytes or lowercase hex through convertToHex. PBKDF2WithHmacSHA1 derives a key from a string with
 * a fresh random salt. Each step is traced through verbose logging.
 */
package com.dallenia.titan.android;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class AESimpleSHA 
{
	
	public static String convertToHex(byte[] data) {
		TitanLog.v("AESimpleSHA::convertToHex", "+    data[" + data + "]");
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// Emits the high nibble first and then the low one; the mask clears sign extension, so
			// byte 0xA3 gives 'a' and then '3'.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		TitanLog.v("AESimpleSHA::convertToHex", "hex=[" + buf.toString() + "]");
		return buf.toString();
	}

	public static byte[] PBKDF2WithHmacSHA1(String text, int saltSizeBytes, int iterCount, int hashSizeBytes, boolean prependSalt)
	throws NoSuchAlgorithmException, InvalidKeySpecException {
		// A new random salt is drawn on every call, so equal inputs give different outputs.
		final byte[] salt = new byte[saltSizeBytes];
		byte[] result = null;
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.nextBytes(salt);
		
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		if(factory != null)
		{
			// The key length is given in bits; for example, hashSizeBytes 32 asks for 256 bits.
			KeySpec keyspec = new PBEKeySpec(text.toCharArray(), salt, iterCount, hashSizeBytes * 8);
			SecretKey key = factory.generateSecret(keyspec);
			if(key != null)
			{
				// With prependSalt, saltSizeBytes 16 and hashSizeBytes 32 yield 48 bytes: the salt
				// at 0–15 and the derived key at 16–47. Without it, only the key is returned.
				if (prependSalt) {
					byte[] hashBytes = key.getEncoded();
					byte[] keyBytes = new byte[salt.length + hashBytes.length];
					System.arraycopy(salt, 0, keyBytes, 0, salt.length);
					System.arraycopy(hashBytes, 0, keyBytes, salt.length, hashBytes.length);
					result = keyBytes;
				} else {
					result = key.getEncoded();
				}
			}
			else
			{
				TitanLog.e("AESimpleSHA::PBKDF2WithHmacSHA1(): ", "Failed to generate key, cannot create hash!");
			}
		}
		else
		{
			TitanLog.e("AESimpleSHA::PBKDF2WithHmacSHA1(): ", "Failed to generate factory, cannot create hash!");
		}
		
		// Stays null when either branch above logs a failure.
		return result;
	}
	
	
	//
	// Calculate SHA1 hash
	//
	public static String SHA1(String text) 
	throws NoSuchAlgorithmException, UnsupportedEncodingException
	{	
		TitanLog.v("AESimpleSHA::SHA1", "+    baseID["+text+"]");
		byte[] shaHash = SHA1Raw(text);
		TitanLog.v("AESimpleSHA::SHA1", "-    hash["+shaHash+"]");
		// Hex doubles the length, so a 20-byte SHA-1 digest becomes 40 characters.
		return convertToHex(shaHash);
	}
	
	
	//
	// Calculate SHA1 hash
	//
	public static byte[] SHA1Raw(String text) 
	throws NoSuchAlgorithmException, UnsupportedEncodingException
	{	
		TitanLog.v("AESimpleSHA::SHA1Raw", "+    baseID["+text+"]");
		byte[] shaHash = SHABase(text,"SHA-1");
		TitanLog.v("AESimpleSHA::SHA1Raw", "-    hash["+shaHash+"]");
		return shaHash;
	}
	
	//
	// Calculate SHA256 hash
	//
	public static String SHA256(String text) 
	throws NoSuchAlgorithmException, UnsupportedEncodingException
	{	
		TitanLog.v("AESimpleSHA::SHA256", "+    baseID["+text+"]");
		byte[] shaHash = SHA256Raw(text);
		TitanLog.v("AESimpleSHA::SHA256", "-    hash["+shaHash+"]");
		return convertToHex(shaHash);
	}
	
	//
	// Calculate SHA256 hash
	//
	public static byte[] SHA256Raw(String text) 
	throws NoSuchAlgorithmException, UnsupportedEncodingException
	{	
		TitanLog.v("AESimpleSHA::SHA256Raw", "+    baseID["+text+"]");
		byte[] shaHash = SHABase(text,"SHA256");
		TitanLog.v("AESimpleSHA::SHA256Raw", "-    hash["+shaHash+"]");
		return shaHash;
	}
	
	
	//
	// Calculate SHA512 hash
	//
	public static String SHA512(String text) 
	throws NoSuchAlgorithmException, UnsupportedEncodingException
	{	
		TitanLog.v("AESimpleSHA::SHA512", "+    baseID["+text+"]");
		byte[] shaHash = SHA512Raw(text);
		TitanLog.v("AESimpleSHA::SHA512", "-    hash["+shaHash+"]");
		return convertToHex(shaHash);
	}
	
	//
	// Calculate SHA512 hash
	//
	public static byte[] SHA512Raw(String text) 
	throws NoSuchAlgorithmException, UnsupportedEncodingException
	{	
		TitanLog.v("AESimpleSHA::SHA512Raw", "+    baseID["+text+"]");
		byte[] shaHash = SHABase(text,"SHA512");
		TitanLog.v("AESimpleSHA::SHA512Raw", "-    hash["+shaHash+"]");
		return shaHash;
	}
	
	
	
	
	/**
	 * getInstance throws NoSuchAlgorithmException for an algorithm name no provider knows, and the
	 * exception passes to the caller.
	 */
	public static byte[] SHABase(String text, String algorithm) 
	throws NoSuchAlgorithmException, UnsupportedEncodingException
	{	
		TitanLog.v("AESimpleSHA::SHABase", "+    baseID["+text+"]["+algorithm+"]");
		MessageDigest md;
		md = MessageDigest.getInstance(algorithm);
		// ISO-8859-1 encodes each character in its range as one byte, so text.length() spans the
		// whole encoded array for such text.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] shaHash = md.digest();
		TitanLog.v("AESimpleSHA::SHABase", "-    hash["+shaHash+"]");
		return shaHash;
	}
}
