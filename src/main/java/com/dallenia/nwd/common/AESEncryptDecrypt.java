/*
 * Keeps two process-wide AES keys and wraps javax.crypto for four jobs: raw AES with a
 * caller-given key, password and string helpers that read the key set by setKey, policy decryption
 * with the key set by setPKey, and a passphrase-based V2 string format. The setters must run
 * before the helpers that read those fields. Failures are logged through MNDLog and come back as
 * false, null, an empty string or the unchanged input, not as exceptions. encryptV2 and decryptV2
 * derive a key for each message from a passphrase and a random salt, and carry salt, IV and
 * ciphertext together in one string.
 */
package com.dallenia.nwd.common;

import android.util.Base64;

import com.dallenia.nwd.log.MNDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptDecrypt
{
	private final static String LOGTAG = "MNDLOG_JAVA_ENCR_DECR";

	/**
	 * Key for the password and string helpers. It is shared by every caller in the process, so
	 * setKey changes the key for all later calls.
	 */
	private static byte[] sByteKey;	
	private static byte[] pByteKey;

	/**
	 * 24 bytes, a valid AES-192 key length for the default sByteKey array.
	 */
	public final static int BUFSIZE = 24;
	/**
	 * 24 - 8 = 16 bytes, the AES-128 key length used for the default policy key array.
	 */
	public final static int BUFFER_POLICY_SIZE = (BUFSIZE-8);

	static {
		// Runs once on class load, so both key fields stay non-null unless a setter is passed
		// null; only that case reaches the null checks below.
		AESEncryptDecrypt.setKey(new byte[BUFSIZE]);
		AESEncryptDecrypt.setPKey(new byte[BUFFER_POLICY_SIZE]);
	}


	/**
	 * Stores the caller's array reference itself, so later writes to that array change the key.
	 * AES accepts only 16, 24 or 32 bytes; any other length surfaces later as InvalidKeyException.
	 */
	public static void setKey(byte[] byteKey)
	{
		sByteKey = byteKey;
	}

	/**
	 * Same reference rules as setKey; a wrong key length makes decryptPolicy log the error and
	 * return null.
	 */
	public static void setPKey(byte []pByteKey)
	{
		AESEncryptDecrypt.pByteKey = pByteKey;
	}

	
	/**
	 * The bare name "AES" leaves mode and padding to the provider default, so decrypt must use the
	 * same name to match. Exceptions reach the caller here, unlike in the helpers below.
	 */
	public static byte[] encrypt(byte[] dataToEncrypt, byte[] strKey)
	  throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
         IllegalBlockSizeException, BadPaddingException
	{
		Cipher c = getCipherInstance("AES");
        SecretKeySpec k = new SecretKeySpec(strKey, "AES");
        c.init(Cipher.ENCRYPT_MODE, k);
        return c.doFinal(dataToEncrypt);
	}

	
	public static byte[] decrypt(byte[] encryptedData, byte[] strKey)
	  throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, 
         IllegalBlockSizeException, BadPaddingException
	{
        Cipher c = getCipherInstance("AES");
        SecretKeySpec k = new SecretKeySpec(strKey, "AES");
        c.init(Cipher.DECRYPT_MODE, k);
        return c.doFinal(encryptedData);
	}

   /**
    * Uses CBC with no padding and a fixed 16-byte IV, so the input length must be a multiple of
    * 16, and equal inputs give equal outputs. Any failure, such as a 20-byte input, is logged and
    * null is returned. No padding is stripped from the result.
    */
   public static byte[] decryptPolicy(byte[] encryptedData) {
   	 byte[] pData = null;
     byte[] iv = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
     IvParameterSpec ivspec = new IvParameterSpec(iv);
     SecretKeySpec secretKey = new SecretKeySpec(pByteKey, "AES");
     try{
	     Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
	     cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
		 pData = cipher.doFinal(encryptedData);
	} catch (Exception e) {
    	MNDLog.e(LOGTAG,"decryptPolicy() -> Failed: "+e.getMessage());
    }
    
    return pData;
   }
   
   public static byte[] decodeFileWithBase64(File file) {
   	  // The buffer is sized from the file length in bytes and filled by a single read call; a
   	  // missing or unreadable file leaves s null.
   	  char[] buffer=new char[(int)file.length()];
      String s = null;
      BufferedReader br = null;
      try{
         br = new BufferedReader(new FileReader(file));
         br.read(buffer);
         s = new String(buffer); 
      }
      catch(Exception e) {
      	MNDLog.e(LOGTAG,"decodeFileWithBase64() -> Failed: "+e.getMessage());
      }
      finally {
         // The reader is closed on both success and failure; an error on close is only logged and
         // does not change the result.
         if(null != br) {
            try {
               br.close();
            }
            catch(IOException e) {
            	MNDLog.e(LOGTAG,"decodeFileWithBase64() -> Failed: "+e.getMessage());
            }
          }
      }
      
      if(s == null)
      	return null;
      else
        return Base64.decode(s,Base64.NO_WRAP);
   }
     
   /**
    * Returns true only when the key and the password are both non-null and encryption succeeds;
    * the ciphertext then replaces the byte password in uc. On any failure uc is left untouched.
    */
   public static boolean encryptPassword( byte[] bytePassword, UserCredentials uc)
	  {
		boolean bSuccess = true;
		
		if (sByteKey == null)
		{
			bSuccess = false;
			MNDLog.d(LOGTAG, "Unable to encrypt: key missing");
		}
		else if (bytePassword != null)
		{
			// encrypt
			try {
				uc.setBytePassword( encrypt(bytePassword, sByteKey) );
			} catch (NoSuchAlgorithmException e1) {
				MNDLog.d(LOGTAG, "Error: NoSuchAlgorithmException in encryptPassword()");
				bSuccess = false;
			} catch (NoSuchPaddingException e1) {
				MNDLog.d(LOGTAG, "Error: NoSuchPaddingException in encryptPassword()");
				bSuccess = false;
			} catch (InvalidKeyException e1) {
				MNDLog.d(LOGTAG, "Error: InvalidKeyException in encryptPassword()");
				bSuccess = false;
			} catch (IllegalBlockSizeException e1) {
				MNDLog.d(LOGTAG, "Error: IllegalBlockSizeException in encryptPassword()");
				bSuccess = false;
			} catch (BadPaddingException e1) {
				MNDLog.d(LOGTAG, "Error: BadPaddingException in encryptPassword()");
				bSuccess = false;
			}
		}
		else
		{
			bSuccess = false;
			MNDLog.d(LOGTAG, "Error: bytePassword is null - nothing to encrypt");
		}
		
		return bSuccess;
	}
	
	/**
	 * Converts the text with UtilityFuncs.getBytes and delegates, so the result and failure rules
	 * match the byte-array overload.
	 */
	@Deprecated
	public static boolean encryptPassword( String sPlainTextPassword, UserCredentials uc)
	{
		return encryptPassword(UtilityFuncs.getBytes(sPlainTextPassword), uc);
	}

	/**
	 * Mirrors encryptPassword: on success uc receives the decrypted bytes; a null key, null input
	 * or any cipher exception returns false and leaves uc untouched.
	 */
	public static boolean decryptPassword(byte[] byteEncryptedPassword, UserCredentials uc)
	{
		boolean bSuccess = true;
		
		if (sByteKey == null)
		{
			bSuccess = false;
			MNDLog.d(LOGTAG, "Unable to decrypt: key missing");
		}
		else if (byteEncryptedPassword != null)
		{
			try {
				uc.setBytePassword(decrypt(byteEncryptedPassword, sByteKey));
			} catch (NoSuchAlgorithmException e1) {
				MNDLog.d(LOGTAG, "Error: NoSuchAlgorithmException in decryptPassword()");
				bSuccess = false;
			} catch (NoSuchPaddingException e1) {
				MNDLog.d(LOGTAG, "Error: NoSuchPaddingException in decryptPassword()");
				bSuccess = false;
			} catch (InvalidKeyException e1) {
				MNDLog.d(LOGTAG, "Error: InvalidKeyException in decryptPassword()");
				bSuccess = false;
			} catch (IllegalBlockSizeException e1) {
				MNDLog.d(LOGTAG, "Error: IllegalBlockSizeException in decryptPassword()");
				bSuccess = false;
			} catch (BadPaddingException e1) {
				MNDLog.d(LOGTAG, "Error: BadPaddingException in decryptPassword()");
				bSuccess = false;
			}
		}
		else
		{
			bSuccess = false;
			MNDLog.d(LOGTAG, "byteEncryptedPassword is null - nothing to decrypt");
		}
		
		return bSuccess;
	}

	/**
	 * Returns null both when the key is missing and when encryption fails.
	 */
	public static byte[] encryptString(String sPlainText)
	{
		byte[] encryptedData = null;
		
		if (sByteKey == null)
		{
			MNDLog.d(LOGTAG, "Unable to encrypt: key missing");
		}
		else
		{
			try {
				encryptedData = encrypt(UtilityFuncs.getBytes(sPlainText), sByteKey);
			} catch (NoSuchAlgorithmException e1) {
				MNDLog.d(LOGTAG, "Error: NoSuchAlgorithmException in encryptString()");
			} catch (NoSuchPaddingException e1) {
				MNDLog.d(LOGTAG, "Error: NoSuchPaddingException in encryptString()");
			} catch (InvalidKeyException e1) {
				MNDLog.d(LOGTAG, "Error: InvalidKeyException in encryptString()");
			} catch (IllegalBlockSizeException e1) {
				MNDLog.d(LOGTAG, "Error: IllegalBlockSizeException in encryptString()");
			} catch (BadPaddingException e1) {
				MNDLog.d(LOGTAG, "Error: BadPaddingException in encryptString()");
			}
		}
		return encryptedData;
	}

	/**
	 * Starts from "", so a missing key or a failed decryption returns an empty string that looks
	 * the same as a message that decrypted to empty text.
	 */
	public static String decryptString(byte[] byteEncryptedData)
	{
		String sPlainText = "";
		if (sByteKey == null)
		{
			MNDLog.d(LOGTAG, "Unable to decrypt: key missing");
		}
		else
		{
			try {
				sPlainText = UtilityFuncs.getString(decrypt(byteEncryptedData, sByteKey));
			} catch (NoSuchAlgorithmException e1) {
				MNDLog.d(LOGTAG, "Error: NoSuchAlgorithmException in decryptString()");
			} catch (NoSuchPaddingException e1) {
				MNDLog.d(LOGTAG, "Error: NoSuchPaddingException in decryptString()");
			} catch (InvalidKeyException e1) {
				MNDLog.d(LOGTAG, "Error: InvalidKeyException in decryptString()");
			} catch (IllegalBlockSizeException e1) {
				MNDLog.d(LOGTAG, "Error: IllegalBlockSizeException in decryptString()");
			} catch (BadPaddingException e1) {
				MNDLog.d(LOGTAG, "Error: BadPaddingException in decryptString()");
			}
		}
		return sPlainText;
	}

    /**
     * Transformation for the V2 format; PKCS5 padding lets messages of any length be encrypted.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String DELIMITER = "]";     // This cannot be a Base64 character.
    /**
     * Neither this value nor KEY_LENGTH is stored in the V2 output, so changing either one leaves
     * strings made earlier by encryptV2 impossible to decrypt with decryptV2.
     */
    private static final int ITERATION_COUNT = 1000; 
    private static final int KEY_LENGTH = 256;
    
    /**
     * Stretches the passphrase with PBKDF2-HMAC-SHA1 into 256 bits, a 32-byte AES-256 key. The
     * same passphrase and salt always yield the same key, which is how decryptV2 rebuilds it. A
     * null passphrase throws NullPointerException, and the callers do not catch it.
     */
    private static SecretKey deriveKey( String passphraseOrPin, byte[] salt )
    throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        KeySpec keySpec = new PBEKeySpec( passphraseOrPin.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH );
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" );
        byte[] keyBytes = secretKeyFactory.generateSecret( keySpec ).getEncoded();
        return new SecretKeySpec( keyBytes, "AES" );
    }

    public static String encryptV2(String message,String passphraseOrPin)
    {
        try {
            final SecureRandom random = new SecureRandom();
            // KEY_LENGTH / 8 gives a 32-byte salt, which encodes to 44 Base64 characters.
            byte[] salt = new byte[KEY_LENGTH / 8];        // To be stored, along with ciphertext.
            random.nextBytes( salt );

            SecretKey key = deriveKey( passphraseOrPin, salt );
            Cipher cipher = getCipherInstance(CIPHER);

            // The AES block size is 16, so the IV encodes to 24 Base64 characters.
            byte[] iv = new byte[cipher.getBlockSize()];   // To be stored, along with ciphertext.
            random.nextBytes( iv );
            IvParameterSpec ivParams = new IvParameterSpec( iv );
            cipher.init( Cipher.ENCRYPT_MODE, key, ivParams );
            // PKCS5 padding rounds up to the next 16-byte block: a 3-byte message gives 16 bytes
            // of ciphertext, and a 16-byte message gives 32.
            byte[] ciphertext = cipher.doFinal( message.getBytes("UTF-8") );

            // Builds salt]iv]ciphertext. message is reassigned only here, so after any caught
            // exception the plaintext is returned unchanged.
            message = Base64.encodeToString(salt, Base64.NO_WRAP) + DELIMITER
                    + Base64.encodeToString(iv, Base64.NO_WRAP) + DELIMITER
                    + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        }
        catch( NoSuchAlgorithmException e ) {
            MNDLog.d(LOGTAG,"encryptV2: NoSuchAlgorithmException - " + e.getMessage());
        }
        catch( InvalidKeySpecException e ) {
        	MNDLog.d(LOGTAG,"encryptV2: InvalidKeySpecException - " + e.getMessage());
        }
        catch( NoSuchPaddingException e ) {
        	MNDLog.d(LOGTAG,"encryptV2: NoSuchPaddingException - " + e.getMessage());
        }
        catch( InvalidKeyException e ) {
        	MNDLog.d(LOGTAG,"encryptV2: InvalidKeyException - " + e.getMessage());
        }
        catch( InvalidAlgorithmParameterException e ) {
        	MNDLog.d(LOGTAG,"encryptV2: InvalidAlgorithmParameterException - " + e.getMessage());
        }
        catch( IllegalBlockSizeException e ) {
        	MNDLog.d(LOGTAG,"encryptV2: IllegalBlockSizeException - " + e.getMessage());
        }
        catch( BadPaddingException e ) {
        	MNDLog.d(LOGTAG,"encryptV2: BadPaddingException - " + e.getMessage());
        }
        catch(UnsupportedEncodingException e){
        	MNDLog.d(LOGTAG,"encryptV2: UnsupportedEncodingException - " + e.getMessage());
        }
        
        return message;
    }
    
    /**
     * Needs exactly three ]-separated fields; any other input is returned untouched. Once three
     * fields are found, the result is reset to "", so a wrong passphrase or corrupted data returns
     * an empty string.
     */
    public static String decryptV2(String ciphertext,String passphraseOrPin)
    {
        final String[] fields = ciphertext.split( DELIMITER );
        if( fields.length == 3 )
        {
            byte[] salt       = Base64.decode(fields[0], Base64.NO_WRAP);
            byte[] iv         = Base64.decode(fields[1], Base64.NO_WRAP);
            byte[] ciphertext1 = Base64.decode(fields[2], Base64.NO_WRAP);
            ciphertext = "";

            try
            {
                SecretKey key = deriveKey( passphraseOrPin, salt );
                Cipher cipher = getCipherInstance(CIPHER);
                IvParameterSpec ivParams = new IvParameterSpec( iv );
                cipher.init( Cipher.DECRYPT_MODE, key, ivParams );
                byte[] plaintext = cipher.doFinal( ciphertext1 );
                ciphertext = UtilityFuncs.getString(plaintext);
            }
            catch( NoSuchAlgorithmException e ) {
            	MNDLog.d(LOGTAG,"decryptV2: NoSuchAlgorithmException - " + e.getMessage());
            }
            catch( InvalidKeySpecException e ) {
            	MNDLog.d(LOGTAG,"decryptV2: InvalidKeySpecException - " + e.getMessage());
            }
            catch( NoSuchPaddingException e ) {
            	MNDLog.d(LOGTAG,"decryptV2: NoSuchPaddingException - " + e.getMessage());
            }
            catch( InvalidKeyException e ) {
            	MNDLog.d(LOGTAG,"decryptV2: InvalidKeyException - " + e.getMessage());
            }
            catch( InvalidAlgorithmParameterException e ) {
            	MNDLog.d(LOGTAG,"decryptV2: InvalidAlgorithmParameterException - " + e.getMessage());
            }
            catch( IllegalBlockSizeException e ) {
            	MNDLog.d(LOGTAG,"decryptV2: IllegalBlockSizeException - " + e.getMessage());
            }
            catch( BadPaddingException e ) {
            	MNDLog.d(LOGTAG,"decryptV2: BadPaddingException - " + e.getMessage());
            }
        }
        return ciphertext;
    }
    
    /**
     * The single place where the password, string and V2 methods obtain a Cipher; decryptPolicy
     * calls Cipher.getInstance directly.
     */
    public static Cipher getCipherInstance(String strAlgFormat)
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {
    	return Cipher.getInstance(strAlgFormat);
    }
}
