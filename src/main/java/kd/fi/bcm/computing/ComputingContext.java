package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * The context of one rule run: the cube, the outline, and the common members the run sits on
 * (dimension number -> (member id, member number), e.g. "Entity" -> (12, "C1")). The runtime scope starts as
 * those members and may be widened by the script on other dimensions.
 */
public class ComputingContext {

    /** Decimal places amounts computed by a rule keep, e.g. 0.1 * 3 gives 0.3000000000 rather than 0.30000000000000004. */
    private static final int ROUND_SCALE = 10;

    private final OlapConnection connection;
    private final IOutline outline;
    private final Map<String, Pair<Long, String>> scopeItems;
    private final ScopeInfo runtimeScope = new ScopeInfo();

    public ComputingContext(OlapConnection connection, IOutline outline, BizRuleExecParam.CommonParam commonParam) {
        this.connection = connection;
        this.outline = outline;
        this.scopeItems = new LinkedHashMap<>(commonParam.getCommonParamPairs());
        scopeItems.forEach((dim, member) -> runtimeScope.addFilter(dim, Collections.singletonList(member.p2)));
    }

    public OlapConnection getConnection() {
        return connection;
    }

    public IOutline getOutline() {
        return outline;
    }

    public Map<String, Pair<Long, String>> getScopeItems() {
        return scopeItems;
    }

    /**
     * The scope the run works on. With a scope given (e.g. the one a script built) its dimensions are laid
     * over the run's: the run's scope then holds both.
     */
    public ScopeInfo getRuntimeScope(ScopeInfo scriptScope) {
        if (scriptScope != null) {
            scriptScope.getFilters().forEach(f -> runtimeScope.addFilter(f.getName(), f.getValues()));
        }
        return runtimeScope;
    }

    /** Rounds an amount computed by the rule (half up, {@link #ROUND_SCALE} places); other values pass unchanged. */
    public Object executeRound(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(ROUND_SCALE, RoundingMode.HALF_UP);
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue()).setScale(ROUND_SCALE, RoundingMode.HALF_UP).doubleValue();
        }
        return value;
    }
}
