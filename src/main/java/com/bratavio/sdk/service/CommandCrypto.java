package com.bratavio.sdk.service;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the IO frames of one authenticated session with AES-128 in CTR mode, so a frame keeps
 * its length. Each frame uses its own counter block: byte 0 is the direction (0 phone to beacon,
 * 1 beacon to phone), bytes 1-4 the frame number in that direction (little-endian, from 0) and the
 * rest zero. CTR is its own inverse, so the beacon side can use an instance with the same key:
 * its encryptTxData decrypts what the phone sent, and its decryptRxData encrypts a reply.
 */
public class CommandCrypto {

    private final SecretKeySpec mKey;
    private int mTxCounter;
    private int mRxCounter;

    public CommandCrypto(byte[] sessionKey) {
        mKey = new SecretKeySpec(Arrays.copyOf(sessionKey, 16), "AES");
    }

    public synchronized byte[] encryptTxData(byte[] data) {
        return data == null ? null : crypt(data, 0, mTxCounter++);
    }

    public synchronized byte[] decryptRxData(byte[] data) {
        return data == null ? null : crypt(data, 1, mRxCounter++);
    }

    private byte[] crypt(byte[] data, int direction, int counter) {
        byte[] iv = new byte[16];
        iv[0] = (byte) direction;
        ByteBuffer.wrap(iv, 1, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(counter);

        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The 16-byte key a session is authenticated with: the first 16 bytes of the given encryption
     * key, or else of SHA-256 over the UTF-8 password (an absent password counts as empty).
     */
    public static byte[] baseKey(String password, byte[] key) {
        if (key != null) {
            return Arrays.copyOf(key, 16);
        }

        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(digest, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES-128 encryption of one 16-byte block.
     */
    public static byte[] encryptBlock(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
