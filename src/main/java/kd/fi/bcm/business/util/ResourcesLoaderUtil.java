/*
 * Formula definitions are parsed on the first call to getFormulas and then shared by every thread
 * for the life of the JVM. Numbers are lower-cased with the English locale on both load and
 * lookup, so matching ignores case whatever the default locale is.
 */
package kd.fi.bcm.business.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.formula.Formula;

/**
 * The formula functions the product offers, read once from the resource formula/formulas.json (a JSON
 * array of {@link Formula}).
 */
public class ResourcesLoaderUtil {

    private static final String RESOURCE = "formula/formulas.json";

    /**
     * volatile makes the fully built map visible to threads that read it without taking the lock.
     */
    private static volatile Map<String, Formula> formulas;

    private ResourcesLoaderUtil() {
    }

    /** All formula definitions by number (lower case). */
    public static Map<String, Formula> getFormulas() {
        // The outer check skips the lock once the map is loaded; the inner one stops two threads
        // from both loading it.
        if (formulas == null) {
            synchronized (ResourcesLoaderUtil.class) {
                if (formulas == null) {
                    formulas = load();
                }
            }
        }
        return formulas;
    }

    /** The definition of the formula number (case ignored); a number not defined throws. */
    public static Formula getFormulaByNumber(String number) {
        Formula f = number == null ? null : getFormulas().get(number.toLowerCase(Locale.ENGLISH));
        if (f == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("公式%s未定义。", "ResourcesLoaderUtil_0",
                    "fi-bcm-business", new Object[0]), number));
        }
        return f;
    }

    private static Map<String, Formula> load() {
        Map<String, Formula> map = new LinkedHashMap<>(32);
        try (InputStream in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            // A missing resource caches an empty map for good, so every later getFormulaByNumber
            // throws.
            if (in == null) {
                return Collections.unmodifiableMap(map);
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            List<Formula> list = JSON.parseArray(json, Formula.class);
            // Numbers that differ only in case collapse: Sum then SUM leave one key, sum, holding
            // the later entry.
            list.forEach(f -> map.put(f.getNumber().toLowerCase(Locale.ENGLISH), f));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return Collections.unmodifiableMap(map);
    }
}
