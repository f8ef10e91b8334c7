package kd.fi.bcm.common.cache;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * Values cached for the current thread under a key made of the parts the caller passes (a name first, then the
 * arguments the value depends on), and member lookups cached the same way. Entries live in the host's
 * {@link ThreadCache}; {@code ThreadCache.clear()} drops them.
 */
public class BcmThreadCache {

    private BcmThreadCache() {
    }

    private static List<Object> key(Object... parts) {
        Object[] k = new Object[parts.length + 1];
        k[0] = BcmThreadCache.class.getName();
        System.arraycopy(parts, 0, k, 1, parts.length);
        return Arrays.asList(k);
    }

    @SuppressWarnings("unchecked")
    private static <T> T getOrLoad(List<Object> key, Supplier<?> loader) {
        return (T) ThreadCache.get(key, loader::get);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Supplier<?> loader) {
        return getOrLoad(key(k1, k2, k3), loader);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Object k4, Supplier<?> loader) {
        return getOrLoad(key(k1, k2, k3, k4), loader);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Object k4, Object k5, Supplier<?> loader) {
        return getOrLoad(key(k1, k2, k3, k4, k5), loader);
    }

    /** A member of the model's dimension (number or tree entity) by id; found members are kept. */
    public static IDNumberTreeNode findNodeById(String modelNum, String dimNum, Long memberId) {
        List<Object> key = key("findNodeById", modelNum, dimNum, memberId);
        IDNumberTreeNode n = ThreadCache.get(key);
        if (n == null) {
            n = MemberReader.findMemberById(modelNum, dimNum, memberId);
            if (n != IDNumberTreeNode.NotFoundTreeNode) {
                ThreadCache.put(key, n);
            }
        }
        return n;
    }

    /** A member of the model's dimension (number or tree entity) by number; found members are kept. */
    public static IDNumberTreeNode findMemberByNum(String modelNum, String dimNum, String number) {
        List<Object> key = key("findMemberByNum", modelNum, dimNum, number);
        IDNumberTreeNode n = ThreadCache.get(key);
        if (n == null) {
            n = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (n != IDNumberTreeNode.NotFoundTreeNode) {
                ThreadCache.put(key, n);
            }
        }
        return n;
    }
}
