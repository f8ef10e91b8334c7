package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import kd.bos.exception.KDException;

/**
 * Turns serializable objects into text and back, to carry them through string-only channels
 * (task parameters, page caches, text columns): Java serialization, then Base64.
 */
public class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    /** The Base64 text of the object's Java serialization; null gives null. */
    public static String toByteSerialized(Object object) {
        if (object == null) {
            return null;
        }
        if (!(object instanceof Serializable)) {
            throw new KDException("not serializable: " + object.getClass().getName());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new KDException(e, "serialization failed: " + e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The object written by {@link #toByteSerialized}; null or blank gives null. */
    public static Object deSerializedBytes(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(text.trim());
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e, "deserialization failed: " + e.getMessage());
        }
    }
}
