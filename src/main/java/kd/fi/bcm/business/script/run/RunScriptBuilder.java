package kd.fi.bcm.business.script.run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * Assignments to cube cells of a model, run together: each is "v(dimension members) = value" within the scope the
 * builder is limited to (members per dimension); a value of null clears the cells, another value is written to
 * every cell the assignment reaches that holds data.
 */
public class RunScriptBuilder {

    private final String modelNumber;
    private final Map<String, String[]> scope = new LinkedHashMap<>(8);
    private final List<Pair<PairList<String, String>, String>> expressions = new ArrayList<>(8);
    private PairList<String, String> target;
    private String value;
    private OlapSourceEnum sourceEnum;

    public RunScriptBuilder(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /** Limits every assignment to these members of the dimension. */
    public void addDimensionScope(String dimNumber, String[] members) {
        scope.put(dimNumber, members);
    }

    /** The cells assigned to: the members they have. */
    public void appendV(PairList<String, String> members) {
        this.target = members;
    }

    public void appendEqualSign() {
        this.value = null;
    }

    /** The value assigned; null clears. */
    public void appendStr(String value) {
        this.value = value;
    }

    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    /** Ends the assignment being built. */
    public void endRunExpress() {
        expressions.add(Pair.onePair(target, value));
        target = null;
        value = null;
    }

    /** Runs the assignments. */
    public void runScript() {
        List<String> dims = DimensionServiceHelper.getAllDim(MemberReader.findModelIdByNum(modelNumber));
        for (Pair<PairList<String, String>, String> expression : expressions) {
            Map<String, String[]> filters = new HashMap<>(scope);
            boolean[] outside = {false};
            expression.p1.forEach(p -> {
                if (scope.containsKey(p.p1) && !Arrays.asList(scope.get(p.p1)).contains(p.p2)) {
                    outside[0] = true;
                }
                filters.put(p.p1, new String[]{p.p2});
            });
            if (outside[0]) {
                continue;
            }
            SQLBuilder sql = new SQLBuilder(modelNumber);
            sql.addSelectField(dims.toArray(new String[0]));
            filters.forEach(sql::addFilter);
            sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            List<Pair<String[], Object>> cells = new ArrayList<>(rs.size());
            rs.asMap().keySet().forEach(key -> cells.add(Pair.onePair(key.split("\\|", -1), expression.p2)));
            OlapSaveBuilder save = new OlapSaveBuilder(modelNumber);
            save.setMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            save.setCrossDimensions(dims.toArray(new String[0]));
            if (sourceEnum != null) {
                save.setSourceEnum(sourceEnum);
            }
            save.setCellSet(cells);
            save.doSave();
        }
    }
}
