package kd.fi.bcm.business.bizrule.extendscript.service;

import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Chooses the service of the extension-model functions of a rule run: a run on an equity worksheet (its
 * builtin arguments name the worksheet template, paperTemplateNumber) uses the equity worksheet functions,
 * any other run those of plain extension models.
 */
public class BizRuleExtServiceStrategyFactory {

    private static final IBizRuleExtFuncService EXTEND = new AbstractBizRuleExtFuncService();
    private static final IBizRuleExtFuncService EQUITY = new EquityBizRuleExtFuncService();

    private BizRuleExtServiceStrategyFactory() {
    }

    public static IBizRuleExtFuncService getFuncService(IOutline outline) {
        return outline.getBuiltin() != null && outline.getBuiltin().getArgs().containsKey("paperTemplateNumber") ? EQUITY : EXTEND;
    }
}
