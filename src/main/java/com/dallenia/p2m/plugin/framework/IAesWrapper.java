package com.dallenia.p2m.plugin.framework;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Interface to manage AES encoding and decoding data.
 */
public interface IAesWrapper {

   /**
    * Gets AES encoded output stream wrapped to ObjectOutputStream;
    * 
    * @param output stream for writing serialized data to.
    * @return object output stream for writing encoded data.
    */
   public ObjectOutputStream getEncryptionOutputStream (OutputStream output);

   /**
    * Gets AES decoded input stream wrapped to ObjectInputStream;
    * 
    * @param input stream for reading encoded data.
    * @return object input stream for reading back decrypted serialized data.
    */
   public ObjectInputStream getDecryptionInputStream (InputStream input);

   /**
    * Gets AES encoded data
    * 
    * @param source to encode
    * @return encoded data
    */
   public byte[] encrypt (byte[] source);

   /**
    * Gets AES encoded data
    * 
    * @param source to encode
    * @return encoded data
    */
   public String encrypt (String source);

   /**
    * Gets AES encoded data
    * 
    * @param source to encode
    * @param offset in the source
    * @param size of encrypted data
    * @return encoded data
    */
   public byte[] encrypt (byte[] source, int offset, int size);

   /**
    * Gets AES decoded data
    * 
    * @param source to decode
    * @return decoded data
    */
   public byte[] decrypt (byte[] source);

   /**
    * Gets AES decoded data
    * 
    * @param source to decode
    * @return decoded data
    */
   public String decrypt (String source);

   /**
    * Gets AES decoded data
    * 
    * @param source to decode
    * @param offset in the source
    * @param size of encoded data
    * @return decoded data
    */
   public byte[] decrypt (byte[] source, int offset, int size);

}
