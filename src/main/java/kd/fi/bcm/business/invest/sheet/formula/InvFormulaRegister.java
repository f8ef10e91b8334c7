/*
 * Maps formula names to handler objects. Built-in handlers are put once into a static map, keyed
 * by their upper-case name. External handlers come from enabled rows of bcm_invpaperformregister
 * (number to class path) and are created by reflection into a per-instance map. Both the single
 * instance and the external config map live in the common cache under their sign keys;
 * reloadRegister invalidates both, so the next lookup rebuilds them. A lookup tries the built-in
 * map first, then the external map, then a fresh load from the config, and otherwise returns the
 * default handler.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.AreaFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DefaultInvestFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DespFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.EspFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.ExcRateFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetJLFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvactFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvperFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.InvFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.PFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.VFormulaHandler;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 投资公式处理类注册
 */
public class InvFormulaRegister {

    /**
     * Used only to log failures when an external handler class cannot be created.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvFormulaRegister.class);

    /**
     * Cache key of the register instance.
     */
    private static final String GETINSTANCE_SIGN = "InvFormulaRegister.getInstance";
    /**
     * Cache key of the external number-to-class-path map.
     */
    private static final String EXTERNALFORMULA_SIGN = "InvFormulaRegister.externalFormula";

    /**
     * 内置公式定义
     */
    private static final DefaultInvestFormulaHandler defaultHandler = new DefaultInvestFormulaHandler();
    /**
     * The area and ref handlers are in neither map, so a name lookup never returns them; they are
     * reachable only through their getters.
     */
    private static final AreaFormulaHandler areaHandler = new AreaFormulaHandler();
    private static final RefFormulaHandler refHandler = new RefFormulaHandler();
    /**
     * Static, so it is shared by every instance and survives reloadRegister. The external map
     * below belongs to the cached instance and is dropped with it on reload.
     */
    private static final Map<String, AbstractFormulaHandler> innerRegisterMap = new ConcurrentHashMap<>(16);
    private final Map<String, AbstractFormulaHandler> externalRegisterMap = new ConcurrentHashMap<>(16);
    static {
        registerInnerFormula();
    }

    /**
     * Creates every configured external handler eagerly when the cached instance is built.
     */
    private InvFormulaRegister() {
        registerExternalFormula();
    }

    private static InvFormulaRegister getInstance() {
        // Builds the instance through the private constructor only when the cache has none under
        // GETINSTANCE_SIGN.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(GETINSTANCE_SIGN, InvFormulaRegister::new);
    }

    /**
     * The next getInstance or getExternalFormulas call reloads from the database, so handlers
     * added through registerExternalFormulaHandler are lost.
     */
    public static void reloadRegister() {
        CacheGenFactory.getCommonCache().invalidateByKey(GETINSTANCE_SIGN);
        CacheGenFactory.getCommonCache().invalidateByKey(EXTERNALFORMULA_SIGN);
    }

    /**
     * Never returns null. For example, "xyz" becomes "XYZ"; if "XYZ" is in neither map and has no
     * class path in the config, the default handler is returned.
     */
    public static AbstractFormulaHandler searchRegisteredHandler(String formulaNum) {
        //空公式使用默认处理类
        if (StringUtils.isEmpty(formulaNum)) {
            return getDefaultHandler();
        }

        formulaNum = formulaNum.toUpperCase(Locale.ENGLISH);
        AbstractFormulaHandler handler = innerRegisterMap.get(formulaNum);
        if (handler == null) {
            handler = getInstance().searchRegisteredHandlerByFnum(formulaNum);
            String clazzPath;
            // Retries creating the class on each lookup whose handler is not yet registered. The
            // new handler is stored under its own getName(), which may differ from the config
            // number, but it is still returned for this call.
            if (handler == null && StringUtils.isNotEmpty(clazzPath = getExternalFormulas().get(formulaNum))) {
                handler = getInstance().registerFormulaBYClassPath(clazzPath);
            }
        }

        return handler == null ? getDefaultHandler() : handler;
    }

    /**
     * 注册系统内置公式处理类
     */
    private static void registerInnerFormula() {
        registerInnerFormulaHandler(new EspFormulaHandler());
        registerInnerFormulaHandler(new VFormulaHandler());
        registerInnerFormulaHandler(new PFormulaHandler());
        registerInnerFormulaHandler(new GetinvperFormulaHandler());
        registerInnerFormulaHandler(new GetinvactFormulaHandler());
        registerInnerFormulaHandler(new DespFormulaHandler());
        registerInnerFormulaHandler(new GetJLFormulaHandler());
        registerInnerFormulaHandler(new ExcRateFormulaHandler());
        registerInnerFormulaHandler(new InvFormulaHandler());
    }

    private static void registerInnerFormulaHandler(AbstractFormulaHandler formulaHandler) {
        // The first handler registered under a name wins; later handlers with the same name are
        // ignored.
        innerRegisterMap.computeIfAbsent(formulaHandler.getName().toUpperCase(Locale.ENGLISH), key -> formulaHandler);
    }

    public static void registerExternalFormulaHandler(AbstractFormulaHandler formulaHandler) {
        getInstance().registerHandler(formulaHandler);
    }

    /**
     * Rows with an empty number are stored under the "" key; for duplicate numbers, the first path
     * read is kept.
     */
    private static Map<String, String> getExternalFormulas() {
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(
                EXTERNALFORMULA_SIGN, () -> {
                    QFilter qFilter = QFilter.of("isenable=?", "1");

                    Map<String, String> tmpExternalFormulas = Maps.newHashMap();

                    try (DataSet ds = QueryServiceHelper.queryDataSet("externalFormulas",
                            "bcm_invpaperformregister",
                            "number,path",
                            qFilter.toArray(), null, -1)) {

                        ds.forEachRemaining(formulaConfig ->
                                tmpExternalFormulas.computeIfAbsent(
                                        StringUtils.isEmpty(formulaConfig.getString("number")) ? ""
                                                : formulaConfig.getString("number").toUpperCase(Locale.ENGLISH),
                                        key -> formulaConfig.getString("path")

                                )
                        );
                    }
                    return tmpExternalFormulas;
                }
        );
    }


    public static DefaultInvestFormulaHandler getDefaultHandler() {
        return defaultHandler;
    }

    public static AreaFormulaHandler getAreaHandler() {
        return areaHandler;
    }

    public static RefFormulaHandler getRefHandler() {
        return refHandler;
    }

    /**
     * 注册外部可扩展公式处理类
     */
    public final void registerExternalFormula() {

        // Registers each configured class; a class that fails to load is only logged, so
        // construction still completes.
        getExternalFormulas().forEach((number, clazzPath) ->
            registerFormulaBYClassPath(clazzPath)
        );

    }

    /**
     * Catches any Throwable, including a failed cast or a missing class, logs it and returns null;
     * the caller then falls back to the default handler.
     */
    public AbstractFormulaHandler registerFormulaBYClassPath(String clazzPath) {
        AbstractFormulaHandler handler = null;
        try {
            handler = (AbstractFormulaHandler) Class.forName(clazzPath).newInstance();
            this.registerHandler(handler);
        } catch (Throwable t) {
            log.error(String.format("new instance class %s fail,cause:%s", clazzPath, t.getMessage()), t);
        }

        return handler;
    }

    /**
     * A handler is skipped when the built-in map already holds its name as given; otherwise the
     * first handler per upper-case name is kept.
     */
    private void registerHandler(AbstractFormulaHandler formulaHandler) {
        if (innerRegisterMap.containsKey(formulaHandler.getName())) {
            return;
        }

        externalRegisterMap.computeIfAbsent(formulaHandler.getName().toUpperCase(Locale.ENGLISH), key -> formulaHandler);
    }

    /**
     * A null name looks up the "" key.
     */
    private AbstractFormulaHandler searchRegisteredHandlerByFnum(String formulaName) {
        return externalRegisterMap.get(formulaName == null ? "" : formulaName.toUpperCase(Locale.ENGLISH));
    }
}
