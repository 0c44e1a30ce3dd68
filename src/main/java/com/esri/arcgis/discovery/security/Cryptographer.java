package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.util.PathLocator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text with AES (GCM). The key is kept in a file in the etc folder,
 * made on first use. Encrypted text is the Base64 form of the IV followed by the cipher text.
 */
public class Cryptographer {
    /** Name of the key file in the etc folder. */
    public static final String KEY_FILE_NAME = "crypto.key";

    private static final String ENCODING = "UTF-8";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private SecretKey key;

    public Cryptographer() {
    }

    public String encrypt(String plainText) throws UnsupportedEncodingException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(ENCODING));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws GeneralSecurityException if the text was not encrypted with this key
     * @throws IllegalArgumentException if the text is no Base64
     */
    public String decrypt(String encryptedText) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] data = Base64.getDecoder().decode(encryptedText);
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("encrypted text too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), ENCODING);
    }

    /**
     * Reads the key file, making it first if it is missing.
     */
    protected synchronized SecretKey getKey() throws GeneralSecurityException {
        if (key == null) {
            synchronized (Cryptographer.class) {
                File file = new File(PathLocator.getEtcDir(true), KEY_FILE_NAME);
                try {
                    if (!file.exists()) {
                        KeyGenerator generator = KeyGenerator.getInstance("AES");
                        generator.init(128);
                        Files.write(file.toPath(), generator.generateKey().getEncoded());
                    }
                    key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return key;
    }
}
