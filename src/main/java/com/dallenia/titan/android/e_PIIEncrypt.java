package com.dallenia.titan.android;

/**
 * Constant order sets ordinal(), so reordering changes any value derived from it.
 */
public enum e_PIIEncrypt
{
	ENCRYPT_NONE,
	ENCRYPT_AES_CBC,	// AES Cipher Block Chaining
	ENCRYPT_AES_ECB,	// AES Electronic Code Book
	ENCRYPT_SHA1,
}
