package com.sl.gmsjrt;

public abstract class GmsCustomFileCryptoHandler {

  /**
     Returns <tt>true</tt> if custom handling needs to be applied to
     the given file name; <tt>false</tt>, otherwise.
  */
  abstract public boolean isFileHandled(String fname);

  /**
     Returns the given string encrypted with the given key.
  */
  abstract public String encryptString(String theString, String key);

  /**
     Returns the given string decrypted with the given key.
   */
  abstract public String decryptString(String theString, String key);

}
