package com.dallenia.nwd.common;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * Encapsulates the NetWise user id and password, it is very important to protect
 * this user id and password and hence it is essential that the 
 * {@link #clearPassword()} method be called at the earliest on instances of the 
 * class to delete/wipe off the password contents.
 */

public final class UserCredentials {
	/**
	 * The constructor stores whatever it is given, including null. Only setBase64UserPFX()
	 * replaces null with "".
	 */
	private String m_UserID = "";
	
	// The password is kept as a byte array so it can be wiped by clearPassword()
	private byte[] m_BytePassword = null;
	
	//Adding credential information
	private NetWiseConstants.CredentialType m_eType = NetWiseConstants.CredentialType.CR_UNKNOWN;
	
	// can be added when a PFX credential is specified 
	private String m_Base64UserPFX = ""; // stored in base64 format
	
	//
	//public constructor
	//
	public UserCredentials() {
		// all fields already empty
	}

	//
	// utility constructor
	//
	public UserCredentials(String userID, 
						   byte[] Password, 
						   String base64UserPFX,
						   NetWiseConstants.CredentialType eType) {
		m_eType = eType;
		m_UserID = userID;
		// Cloned so that the caller's array and the stored array never alias. clearPassword()
		// wipes only the stored copy.
		m_BytePassword = (Password != null) ? Password.clone() : null;
		m_Base64UserPFX = base64UserPFX;
	}
	
	//public interface methods

	public String getUserID()
	{
		return m_UserID; 
	}
	public void setUserID(String pUserID)
	{
		m_UserID = pUserID; 
	}
	
	@Deprecated
	public String getPassword()
	{
		// Returns the string password text
		return UtilityFuncs.getString(m_BytePassword); 
	}
	
	// Deprecating String password interface method since it is not secured!!
	@Deprecated
	public void setPassword(String pPassword)
	{
		// Retain only the byte password
		m_BytePassword = UtilityFuncs.getBytes(pPassword);
	}
	
	public NetWiseConstants.CredentialType getCredentialType()
	{
		return m_eType;
	}
	
	/**
	 * True if either the user ID or the password is missing or empty. The PFX and the credential
	 * type are not considered.
	 */
	public boolean isCredentialEmpty() {
		return (TextUtils.isEmpty(m_UserID) || 
				(m_BytePassword == null) || 
				(m_BytePassword.length == 0)); 
	}
	
	public byte[] getBytePassword() {
		// Returns a fresh copy on each call. Callers hold their own array and must wipe it
		// themselves.
		return (m_BytePassword != null) ? m_BytePassword.clone() : null;
	}
	
	public void setBytePassword(byte[] pBytePassword) {
		m_BytePassword = (pBytePassword != null) ? pBytePassword.clone() : null;
	}
	
	//
	// compatibility constructors
	//
	public UserCredentials(String userID, 
						   byte[] bytePassword) {
		this(userID,
			 bytePassword,
			 "",
			 NetWiseConstants.CredentialType.CR_UNKNOWN);
	}
	
	// Deprecating constructor with String password since it is not secured!!
	@Deprecated
	public UserCredentials(String userID, 
						   String Password) {
		this(userID,
			 UtilityFuncs.getBytes(Password),
			 "",
			 NetWiseConstants.CredentialType.CR_UNKNOWN);
	}
	
	public UserCredentials(String userID, 
			   byte[] bytePassword, 
			   NetWiseConstants.CredentialType eType) {
		this(userID,
			 bytePassword,
			 "",
			 eType);
	}
	
	// Deprecating constructor with String password since it is not secured!!
	@Deprecated
	public UserCredentials(String userID, 
						   String Password,
						   NetWiseConstants.CredentialType eType) {
		this(userID,
			 UtilityFuncs.getBytes(Password),
			 "",
			 eType);
	}

	public UserCredentials(String userID, 
			   byte[] bytePassword, 
			   String base64UserPFX) {
		this(userID,
			 bytePassword,
			 base64UserPFX,
			 NetWiseConstants.CredentialType.CR_UNKNOWN);
	}
	
	/**
	 * It is important that the clearPassword() method of this class is called
	 * before destroying this object/instance to wipe off the user password content.
	 */
	public void clearPassword() {
		// Zero-fills before dropping the reference so the bytes do not linger until garbage
		// collection. Calling it twice is harmless.
		if (m_BytePassword != null) {
			Arrays.fill(m_BytePassword, (byte)0);
			m_BytePassword = null;
		}
	}
	
	public String getBase64UserPFX() { return m_Base64UserPFX; }
	
	public void setBase64UserPFX(String base64UserPFX) {
		m_Base64UserPFX = (base64UserPFX == null) ? "" : base64UserPFX;
	}
}
