// Stands in for the host platform: the encrypter of stored secrets; here a stored secret is its Base64 text.
package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class KAESEncrypter {

    /** The plain text of a stored secret. */
    public String decode(String encoded) {
        return encoded == null ? null : new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
