package kd.fi.bcm.computing.util;

import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptContext;
import kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.journal.KJournal;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * Services a rule run asks for.
 */
public class RuleExecuteServiceHelper {

    private RuleExecuteServiceHelper() {
    }

    /** A connection to the cube of the model with this number. */
    public static OlapConnection getOlapConnection(String cube) {
        return OlapServiceHelper.getOlapConnection(cube);
    }

    /**
     * Runs one rule script of a model on the given scope members (dimension number -> (member id, member
     * number)). The script sees {@code ctx} (the ComputingContext of the run), {@code outline}, can create
     * a Journal with {@code new Journal(ctx)} and calls the built-in functions of ScriptBuiltinInvokeHelper
     * and ScriptBuiltinExtHelper by name, e.g. {@code getOwnership('D')}: each is handed the run's outline
     * and the script's arguments. Returns the script's last value.
     */
    public static Object runScript(String modelNum, Map<String, Pair<Long, String>> scopeItems, String script) {
        BizRuleExecParam param = new BizRuleExecParam(modelNum);
        scopeItems.forEach(param::addCommonParamPair);
        return runScript(param, script);
    }

    /**
     * Runs one rule script on the run's common members; the run's execute type and worksheet template
     * (equity rules) are the built-in arguments "executeType" and "paperTemplateNumber".
     */
    public static Object runScript(BizRuleExecParam param, String script) {
        Outline outline = new Outline(param.getModelNum(), param.getCommonParam().getCommonParamPairs());
        if (param.getExecuteType() != null) {
            outline.getBuiltin().getArgs().put("executeType", param.getExecuteType());
        }
        if (param.getPaperTemplateNumber() != null) {
            outline.getBuiltin().getArgs().put("paperTemplateNumber", param.getPaperTemplateNumber());
        }
        try (OlapConnection connection = outline.getConnection()) {
            return new ScriptContext().register(KJournal.class).put("ctx", outline.getComputingContext())
                    .put("outline", outline).functions(ScriptBuiltinInvokeHelper.class, outline)
                    .functions(ScriptBuiltinExtHelper.class, outline).eval(script);
        }
    }
}
