package kd.fi.bcm.business.formula.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The formula functions waiting for calculation, grouped by function name (upper case, as
 * registered), in the order they were added. Iterating gives name → formulas.
 */
public class FormulaPoolManager implements Iterable<Map.Entry<String, List<IFormula>>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<IFormula>> pool = new LinkedHashMap<>(16);

    public void pushFormula(IFormula f) {
        pool.computeIfAbsent(f.getName().toUpperCase(Locale.ENGLISH), k -> new ArrayList<>()).add(f);
    }

    /** Adds the formulas, each under its own function name. */
    public void pushBatchFormula(List<IFormula> formulas) {
        formulas.forEach(this::pushFormula);
    }

    public List<IFormula> getFormulas(String name) {
        return pool.getOrDefault(name.toUpperCase(Locale.ENGLISH), new ArrayList<>());
    }

    public boolean isEmpty() {
        return pool.isEmpty();
    }

    public void clear() {
        pool.clear();
    }

    @Override
    public Iterator<Map.Entry<String, List<IFormula>>> iterator() {
        return pool.entrySet().iterator();
    }
}
