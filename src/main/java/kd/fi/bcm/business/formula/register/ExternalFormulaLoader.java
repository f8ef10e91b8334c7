package kd.fi.bcm.business.formula.register;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;

/**
 * The service settings of the external formulas, from the formula definitions
 * ({@link ResourcesLoaderUtil}).
 */
public class ExternalFormulaLoader {

    private static final ExternalFormulaLoader INSTANCE = new ExternalFormulaLoader();

    private ExternalFormulaLoader() {
    }

    public static ExternalFormulaLoader getInstance() {
        return INSTANCE;
    }

    /** The service setting of the formula number (case ignored); a formula without one throws. */
    public ExternalFormulaServiceConfig getFormulaServiceConfig(String number) {
        Formula f = number == null ? null : ResourcesLoaderUtil.getFormulas().get(number.toLowerCase(Locale.ENGLISH));
        if (f == null || f.getService() == null || f.getService().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("公式%s没有注册外部服务。", "ExternalFormulaLoader_0",
                    "fi-bcm-business", new Object[0]), number));
        }
        return new ExternalFormulaServiceConfig(f.getService());
    }
}
