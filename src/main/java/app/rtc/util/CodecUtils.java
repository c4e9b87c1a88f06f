/*
 * Seals and opens byte arrays with AES-GCM under one of two fixed keys. encrypt and decrypt use
 * the signaling key, while encode and decode use the login key, so data sealed by one pair fails
 * the tag check in the other. seal puts a fresh random nonce in front of the ciphertext and tag.
 * open reads the nonce back from the front and lets the cipher verify the tag. A new Cipher is
 * made for every call, so concurrent callers share only the SecureRandom.
 */
package app.rtc.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The voice protocol's encoding: AES-128-GCM, a random 12-byte nonce in front of the ciphertext
 * and its tag. encrypt/decrypt cover the signaling token, TCP payloads and telemetry events;
 * encode/decode the login HTTP body, under its own key.
 */
public final class CodecUtils {
    private static final SecretKeySpec SIGNALING_KEY = new SecretKeySpec(hex("5fdad90bce69fd280a824c133562c5d8"), "AES");
    private static final SecretKeySpec LOGIN_KEY = new SecretKeySpec(hex("c365620dd131eeccd138d18352bb6e53"), "AES");
    /**
     * The nonce occupies bytes 0 to 11 of every sealed array.
     */
    private static final int NONCE_BYTES = 12;
    /**
     * The cipher appends a 16-byte tag, so a sealed array is 28 bytes longer than its input: 10
     * bytes in give 38 out.
     */
    private static final int TAG_BITS = 128;
    /**
     * Shared by all calls. GCM requires that a nonce never repeats under the same key, and each
     * seal draws a new one from here.
     */
    private static final SecureRandom random = new SecureRandom();

    private CodecUtils() {}

    public static byte[] encrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return seal(SIGNALING_KEY, data);
    }

    public static byte[] encrypt(String text) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The string is sealed as its UTF-8 bytes, so whoever opens it must decode the result as
        // UTF-8.
        return seal(SIGNALING_KEY, text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return open(SIGNALING_KEY, data);
    }

    public static byte[] encode(byte[] data) throws GeneralSecurityException {
        return seal(LOGIN_KEY, data);
    }

    public static byte[] decode(byte[] data) throws GeneralSecurityException {
        return open(LOGIN_KEY, data);
    }

    private static byte[] seal(SecretKeySpec key, byte[] data) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] nonce = new byte[NONCE_BYTES];
        // A new nonce per call means sealing the same input twice gives different output.
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
        byte[] sealed = cipher.doFinal(data);
        // copyOf keeps the nonce at the front and pads with zeros, which the arraycopy then fills
        // with ciphertext and tag.
        byte[] out = Arrays.copyOf(nonce, NONCE_BYTES + sealed.length);
        System.arraycopy(sealed, 0, out, NONCE_BYTES, sealed.length);
        return out;
    }

    private static byte[] open(SecretKeySpec key, byte[] data) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // 28 bytes is the shortest sealed array, the result of sealing an empty input. Anything
        // shorter, or null, fails before the cipher runs.
        if (data == null || data.length < NONCE_BYTES + TAG_BITS / 8) {
            throw new IllegalBlockSizeException("Encoded data too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is taken from the first 12 bytes of data.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, NONCE_BYTES));
        // doFinal checks the tag. A changed byte, or data sealed under the other key, throws
        // AEADBadTagException, which is a BadPaddingException.
        return cipher.doFinal(data, NONCE_BYTES, data.length - NONCE_BYTES);
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        // Each pair of hex digits becomes one byte.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
