package kd.fi.bcm.computing.datasource;

import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.Builtin;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * The outline of one model's cube: the model number is the cube name of the connection.
 */
public class Outline implements IOutline {

    private final OlapConnection connection;
    private final Builtin builtin = new Builtin();
    private ComputingContext computingContext;

    public Outline(OlapConnection connection) {
        this.connection = connection;
    }

    /**
     * The outline of a model's cube with the context of a run on the given members (dimension number ->
     * (member id, member number)).
     */
    public Outline(String modelNum, Map<String, Pair<Long, String>> scopeItems) {
        this(RuleExecuteServiceHelper.getOlapConnection(modelNum));
        BizRuleExecParam param = new BizRuleExecParam(modelNum);
        scopeItems.forEach(param::addCommonParamPair);
        this.computingContext = new ComputingContext(connection, this, param.getCommonParam());
    }

    public OlapConnection getConnection() {
        return connection;
    }

    @Override
    public String getModelNum() {
        return connection.getCubeName();
    }

    @Override
    public ComputingContext getComputingContext() {
        return computingContext;
    }

    @Override
    public void setComputingContext(ComputingContext computingContext) {
        this.computingContext = computingContext;
    }

    @Override
    public Builtin getBuiltin() {
        return builtin;
    }
}
