/*
 * Keeps a fixed table of formula functions, filled once in the static block: each name is
 * lowercased and maps to a factory for its formula and to the full name of its calculator class,
 * and names not registered as spreadsheet functions also go into a separate set. Lookups lowercase
 * the name the same way, so any case matches, and a null or unknown name gives false or null
 * instead of an error. createFormula builds a new formula on each call and keeps the name as
 * written, while createCalculator loads the calculator class by reflection only when asked, so no
 * calculator class is loaded when this class initializes.
 */
package kd.fi.bcm.business.formula.register;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.VDataFormula;
import kd.fi.bcm.business.formula.calculate.VSDataFormula;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.chk.XFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.model.inv.DEspFormula;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.business.formula.model.inv.InvFunctionFormula;
import kd.fi.bcm.business.formula.model.inv.Inv_SpecExprFormula;

/**
 * The formula functions the calculate service knows, by name (case ignored): the formula that holds a
 * call's parameters and the calculator that calculates all calls of the function together.
 */
public class FormulaRegister {

    /**
     * Formula factories by lowercased name; each get() yields a new object, so formulas are never
     * shared between calls. Several names share one formula class (GETINVPER, GETINVACT, INV, P
     * and GETJLENTRY use InvFunctionFormula, the spreadsheet functions IFFormula), so only the
     * calculator tells them apart.
     */
    private static final Map<String, Supplier<IFormula>> FORMULAS = new HashMap<>(32);

    /** Calculator classes by name, loaded when first used. */
    private static final Map<String, String> CALCULATORS = new HashMap<>(32);

    /**
     * Lowercased names registered with excel set to false; getExcelNotSupportFormulas hands out
     * this set itself, so a change made through it is a change to the registry.
     */
    private static final Set<String> EXCEL_NOT_SUPPORT = new HashSet<>(16);

    /**
     * Calculator names are relative to this prefix, e.g. "inv.EspCalculate" becomes
     * kd.fi.bcm.business.formula.calculate.inv.EspCalculate.
     */
    private static final String PKG = "kd.fi.bcm.business.formula.calculate.";

    static {
        // If two names lowercase to the same key, the later register call replaces the factory and
        // calculator, but a key once added to EXCEL_NOT_SUPPORT stays there even if the later call
        // passes true.
        register(FormulaEnum.V.getCode(), VFormula::new, PKG + "VCalculate", false);
        register(FormulaEnum.ExcRate.getCode(), ExcRateFormula::new, PKG + "ExcRateCalculate", false);
        register(VDataFormula.getCVTName(), VDataFormula::new, PKG + "VDataCalculate", false);
        register(VSDataFormula.getCVTName(), VSDataFormula::new, PKG + "VSDataCalculate", false);
        register(XFormula.NAME, XFormula::new, PKG + "chk.XCalculate", false);
        register(FormulaEnum.Esp.getCode(), EspFormula::new, PKG + "inv.EspCalculate", false);
        register(FormulaEnum.Desp.getCode(), DEspFormula::new, PKG + "inv.DEspCalculate", false);
        register(Inv_SpecExprFormula.NAME, Inv_SpecExprFormula::new, PKG + "inv.InvSpecExprCalculate", false);
        register("GETINVPER", InvFunctionFormula::new, PKG + "inv.GetInvPerCalculate", false);
        register("GETINVACT", InvFunctionFormula::new, PKG + "inv.GetInvActCalculate", false);
        register("INV", InvFunctionFormula::new, PKG + "inv.InvCalculate", false);
        register("P", InvFunctionFormula::new, PKG + "inv.PCalculate", false);
        register("GETJLENTRY", InvFunctionFormula::new, PKG + "adjust.GetJLEntryCalculate", false);
        // Spreadsheet functions pass true and so stay out of EXCEL_NOT_SUPPORT; LEN's calculator
        // is looked up in the chk package, not in excelformula.
        register("AND", IFFormula::new, PKG + "excelformula.ANDCalculate", true);
        register("OR", IFFormula::new, PKG + "excelformula.ORCalculate", true);
        register("MIN", IFFormula::new, PKG + "excelformula.MINCalculate", true);
        register("ROUND", IFFormula::new, PKG + "excelformula.ROUNDCalculate", true);
        register("YEAR", IFFormula::new, PKG + "excelformula.YearCalculate", true);
        register("MONTH", IFFormula::new, PKG + "excelformula.MonthCalculate", true);
        register("LEN", IFFormula::new, PKG + "chk.LENCalculate", true);
    }

    private FormulaRegister() {
    }

    private static void register(String name, Supplier<IFormula> formula, String calculator, boolean excel) {
        String key = name.toLowerCase(Locale.ENGLISH);
        FORMULAS.put(key, formula);
        CALCULATORS.put(key, calculator);
        if (!excel) {
            EXCEL_NOT_SUPPORT.add(key);
        }
    }

    public static boolean isRegistered(String name) {
        return name != null && FORMULAS.containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    /** A new formula for a call of the function, named as written; null for a function not registered. */
    public static IFormula createFormula(String name) {
        Supplier<IFormula> s = name == null ? null : FORMULAS.get(name.toLowerCase(Locale.ENGLISH));
        if (s == null) {
            return null;
        }
        IFormula f = s.get();
        // The formula keeps the caller's spelling: "Round" finds the key "round" but the formula
        // is named "Round".
        f.setFormulaName(name);
        return f;
    }

    /**
     * A new calculator of the function; null for a function not registered. A calculator that cannot be
     * made (e.g. left out of the build) throws.
     */
    @SuppressWarnings("unchecked")
    public static AbstractCalculate<IFormula> createCalculator(String name) {
        String cls = name == null ? null : CALCULATORS.get(name.toLowerCase(Locale.ENGLISH));
        if (cls == null) {
            return null;
        }
        try {
            // A new calculator is made on every call through the no-argument constructor; the cast
            // checks only the raw class, as generics are erased.
            return (AbstractCalculate<IFormula>) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            // Any reflective failure, including a missing class or a constructor that throws, and
            // any linkage error end here as a business exception whose message names the function
            // as written.
            throw new KDBizException(String.format(ResManager.loadKDString("函数%s的计算器不可用。", "FormulaRegister_0",
                    "fi-bcm-business", new Object[0]), name));
        }
    }

    /** The registered functions (lower case) that are not spreadsheet functions, i.e. that read data. */
    public static Set<String> getExcelNotSupportFormulas() {
        return EXCEL_NOT_SUPPORT;
    }
}
