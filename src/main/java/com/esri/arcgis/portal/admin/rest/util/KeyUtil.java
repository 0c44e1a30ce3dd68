package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.portal.util.Cryptographer;

import java.io.UnsupportedEncodingException;

/**
 * Utilities dealing with key encryption and/or decryption.
 *
 */
public class KeyUtil {
    
    private static final String [] keyStrings = new String [] {
        decode(""),
        decode(""),
        decode(""),
        };
        
    public static final Cryptographer crytographer = new Cryptographer();
            
    /**
     * Decrypts a given key.
     * @param encrypted the key to decrypt
     * @return the decrypted key
     */
    public static String decryptKey(String encrypted) {
        try {
          if (encrypted != null && !encrypted.isEmpty()) {
              encrypted = encrypted.trim();
              if (encrypted.startsWith(keyStrings[1])) {
                  encrypted = encrypted.replace(keyStrings[2], "");
              }
              return crytographer.decrypt(encrypted);
          } else {
              return encrypted;
          }
        } catch (Exception e){
          return encrypted; // key is not encrypted key, or some invalid texts
        } 
    }
    
    /**
     * Encrypts a given key. 
     * @param input the key to encrypt
     * @param addCryptPrefix whether to prefix the encrypted key
     * @return the encrypted key, prefixed depending on 
     * the given flag value
     */
    public static String encryptKey(String input, boolean addCryptPrefix) {
        try {
            input = crytographer.encrypt(input);
            if (addCryptPrefix) {
                input = keyStrings[0] + input;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return input;
    }

    // Reverses the XOR obfuscation of the stored string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
        
}
