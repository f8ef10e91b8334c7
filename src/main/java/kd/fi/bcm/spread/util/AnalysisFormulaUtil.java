package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashMultimap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Helpers for reading the formulas and floating areas of a template grid.
 * <p>
 * In a call of a data-collect function (one whose data can be fetched in batches, see
 * {@link DataCollectUtil#getCanBatchFormulaNums()}), a text parameter "@" is a float parameter: its
 * value comes from the member of the floating line; it is named by its position, p1 for the first. A
 * text parameter "@dim" names the accounting dimension dim of the other system, whose members stand for
 * members of the model through the member mappings (bcm_membermapentity, assttype = dim).
 */
public class AnalysisFormulaUtil {

    private AnalysisFormulaUtil() {
    }

    /**
     * Fills the default scope of a floating line that names none: the root member of its dimension in
     * the model, with all its descendants, added to scope (the line's own list). A dimension without
     * members adds nothing; a dimension without its member-tree entity gets the model's.
     */
    public static void setDefaultScope(long modelId, BasePointInnerLineInfo line, List<DynaMembScopeInfo> scope) {
        Dimension dimension = line.getDimension();
        if (dimension == null || dimension.getNumber() == null) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode root = null;
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(dimension.getNumber(), modelNum)) {
            if (node.getParent() == null) {
                root = node;
                break;
            }
        }
        if (root == null) {
            return;
        }
        if (dimension.getUqCode() == null || dimension.getUqCode().isEmpty()) {
            dimension.setUqCode(MemberReader.getEntityNumberByDim(modelNum, dimension.getNumber()));
        }
        scope.add(new DynaMembScopeInfo(new DimMember(root.getId(), root.getNumber(), dimension), RangeEnum.VALUE_90.getValue(), false));
    }

    /** Receives the mapping found for one accounting dimension. */
    @FunctionalInterface
    public interface AssgrpConsumer {
        void accept(HashMultimap<String, String> mapping, String glDim, java.util.Set<String> bcmMembers);
    }

    /**
     * The members of each floating dimension of the template's floating area (all floating areas when
     * floatArea is null): the members its scopes name, with their descendants unless the scope is the
     * member alone (range 10). A dimension in filterDimSetting keeps only the member of that id.
     */
    public static Map<String, Set<String>> getFloatDimmembMap(Long templateId, String floatArea, Map<String, Long> filterDimSetting) {
        Map<String, Set<String>> result = new LinkedHashMap<>(8);
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_templateentity", "id,model.number,data",
                new QFilter[]{new QFilter("id", QCP.equals, templateId)});
        if (tmpl == null) {
            return result;
        }
        String modelNum = tmpl.getString("model.number");
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(tmpl.getString("data"));
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            if (floatArea != null && !floatArea.equals(p.getAreaRange())) {
                continue;
            }
            for (BasePointInfo bp : p.getBasePoints()) {
                for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
                    if (!line.isFloated() || line.getDimension() == null) {
                        continue;
                    }
                    String dim = line.getDimension().getNumber();
                    Set<String> members = result.computeIfAbsent(dim, k -> new LinkedHashSet<>());
                    Long only = filterDimSetting == null ? null : filterDimSetting.get(dim);
                    if (only != null && only != 0L) {
                        IDNumberTreeNode n = MemberReader.findMemberById(modelNum, dim, only);
                        if (n != IDNumberTreeNode.NotFoundTreeNode) {
                            members.add(n.getNumber());
                        }
                        continue;
                    }
                    for (DynaMembScopeInfo scope : line.getDynaMembScopes()) {
                        if (scope.getMember() == null) {
                            continue;
                        }
                        String number = scope.getMember().getNumber();
                        members.add(number);
                        if (scope.getRangeId() != RangeEnum.VALUE_10.getValue()) {
                            for (IDNumberTreeNode n : MemberReader.getAllNodeByDimNum(dim, modelNum)) {
                                for (IDNumberTreeNode a = n.getParent(); a != null; a = a.getParent()) {
                                    if (number.equals(a.getNumber())) {
                                        members.add(n.getNumber());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The float parameters (p1: function number (lower case) to parameter names) and accounting
     * dimensions (p2, in order of first use) of the data-collect calls of a formula, kept per thread.
     */
    public static Pair<Map<String, List<String>>, List<String>> getFormulaDimPairByCache(String formulaStr) {
        return ThreadCache.get("formulaDimPair#" + formulaStr, () -> {
            Map<String, List<String>> floats = new LinkedHashMap<>(4);
            List<String> dims = new ArrayList<>(4);
            scan(formulaStr, (code, name, dim) -> {
                if (dim == null) {
                    floats.computeIfAbsent(code, k -> new ArrayList<>()).add(name);
                } else if (!dims.contains(dim)) {
                    dims.add(dim);
                }
            });
            return Pair.onePair(floats, dims);
        });
    }

    /** As {@link #getFormulaDimPairByCache}: pair.p1 gets "number|param" of each float parameter, pair.p2 the accounting dimensions. */
    public static void generateFloatAcctDy(String formulaStr, Pair<List<String>, List<String>> pair) {
        Pair<Map<String, List<String>>, List<String>> p = getFormulaDimPairByCache(formulaStr);
        p.p1.forEach((code, params) -> params.forEach(param -> pair.p1.add(code + "|" + param)));
        pair.p2.addAll(p.p2);
    }

    /**
     * For each accounting dimension and each model member given for it, the members of the dimension
     * mapped to the model member (key "dim_-member"); handle gets the mapping after each dimension.
     */
    public static HashMultimap<String, String> getAssgrpMapValue(Map<String, Set<String>> glDimToBcmMembs, AssgrpConsumer handle) {
        HashMultimap<String, String> mapping = HashMultimap.create();
        glDimToBcmMembs.forEach((glDim, bcmMembers) -> {
            if (!bcmMembers.isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query("bcm_membermapentity", "bcmmember,asstmember", new QFilter[]{
                        new QFilter("assttype", QCP.equals, glDim), new QFilter("bcmmember", QCP.in, new ArrayList<>(bcmMembers))})) {
                    mapping.put(glDim + "_-" + row.getString("bcmmember"), row.getString("asstmember"));
                }
            }
            handle.accept(mapping, glDim, bcmMembers);
        });
        return mapping;
    }

    private interface ParamVisitor {
        void visit(String code, String name, String dim);
    }

    private static void scan(String formulaStr, ParamVisitor visitor) {
        Set<String> batch = DataCollectUtil.getCanBatchFormulaNums();
        ExcelFormulaPaserHelper.walk(ExcelFormulaPaserHelper.parse(formulaStr), (Expression e) -> {
            if (!(e instanceof FunctionExpr)) {
                return;
            }
            String code = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            if (!batch.contains(code)) {
                return;
            }
            List<Object> params = ((FunctionExpr) e).getParameters();
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) instanceof StringExpr) {
                    String v = ((StringExpr) params.get(i)).getValue().trim();
                    if ("@".equals(v)) {
                        visitor.visit(code, "p" + (i + 1), null);
                    } else if (v.startsWith("@")) {
                        visitor.visit(code, null, v.substring(1));
                    }
                }
            }
        });
    }
}
