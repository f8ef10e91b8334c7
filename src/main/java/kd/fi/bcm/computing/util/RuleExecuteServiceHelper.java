package kd.fi.bcm.computing.util;

import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptContext;
import kd.fi.bcm.business.journal.KJournal;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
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
     * number)). The script sees {@code ctx} (the ComputingContext of the run), {@code outline}, and can create
     * a Journal with {@code new Journal(ctx)}. Returns the script's last value.
     */
    public static Object runScript(String modelNum, Map<String, Pair<Long, String>> scopeItems, String script) {
        Outline outline = new Outline(modelNum, scopeItems);
        try (OlapConnection connection = outline.getConnection()) {
            return new ScriptContext().register(KJournal.class).put("ctx", outline.getComputingContext())
                    .put("outline", outline).eval(script);
        }
    }
}
