/*
 * Maps an encoding name to a digest algorithm and hands back an Encrypt lambda that hashes on each
 * call and renders the bytes as hex, so an unknown name fails here at lookup and not later when
 * text is encoded.
 */
package kd.fi.bcm.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Gives the encodings by name. "Encrypt_Five" is the MD5 digest of the text's UTF-8 bytes, as 32
 * lower-case hex digits.
 */
public class EncryptFactory {

    private static final Map<String, String> ALGORITHMS = new HashMap<>();

    static {
        ALGORITHMS.put("Encrypt_Five", "MD5");
    }

    private EncryptFactory() {
    }

    public static Encrypt getInstance(String name) {
        String algorithm = ALGORITHMS.get(name);
        if (algorithm == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的编码方式：%s", "EncryptFactory_0", "fi-bcm-business", new Object[0]), name));
        }
        // Each call gets its own MessageDigest inside digest, so one returned Encrypt holds no
        // digest state between calls and can be shared.
        return text -> digest(algorithm, text);
    }

    private static String digest(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // A null text is hashed the same as empty text.
            byte[] hash = md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // High nibble then low nibble; the masks drop sign extension, e.g. byte 0xA3 gives
                // 0xA then 3, written "a3".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
