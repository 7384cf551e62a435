package com.zenvivik.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks on what the user typed.
 */
public class InputChecker {

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * False when the text holds an emoji: a supplementary character, a symbol of U+2600-U+27BF,
     * a variation selector or a zero-width joiner. The app's own faces are "[IMG]n]" text.
     */
    public static boolean isAllowed(CharSequence text) {
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            if (Character.isSupplementaryCodePoint(cp) || (cp >= 0x2600 && cp <= 0x27BF)
                    || cp == 0xFE0F || cp == 0x200D) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }

    /**
     * Lower-case hex MD5 of the bytes, as the server's activationCode carries it.
     */
    public static String digest(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
