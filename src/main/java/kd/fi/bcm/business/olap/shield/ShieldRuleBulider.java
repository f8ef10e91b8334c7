/*
 * Derives shield rules for members, stores each rule and each member's binding to it, and rebuilds
 * the rule's shield scope in the model's cube. getRuleStrByMem turns a fiscal-year member into
 * rule text, getShieldRule turns that text into a rule id, and save binds the member to that id,
 * so the calls run in that order. save then calls syncToCube for every rule the member left or
 * joined. Everything except the static getRuleStrByMem works in the one model given to the
 * constructor.
 */
package kd.fi.bcm.business.olap.shield;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.DataScopeItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * 成员屏蔽规则：某维度成员与另一些维度成员的组合不存数据。
 * <p>
 * A rule (bcm_shieldrule) is text of the form {@code "Period:M_M13,M_M14"} (dimension, colon, the members shut out;
 * several dimensions separated by ";"). Members carrying a rule are bound to it (bcm_shieldrulemember), and the cube
 * holds each rule as a shield scope named {@code ShieldRule_<id>}: the bound members of their dimension against the
 * members the rule shuts out.
 */
public class ShieldRuleBulider {

    private static final String SCOPE_PREFIX = "ShieldRule_";

    /**
     * Model that owns every rule, binding and cube command this builder reads or writes.
     */
    private final long modelId;

    public ShieldRuleBulider(long modelId) {
        this.modelId = modelId;
    }

    /**
     * 成员的屏蔽规则串。财年成员屏蔽使用年度（useyear）不含该年的期间，如 "Period:M_M13"；其他维度以及没有要屏蔽的成员时为空串。
     *
     * @param dimensionId 维度id
     * @param memberId    成员id
     */
    public static String getRuleStrByMem(long dimensionId, Object memberId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,model.id",
                new QFilter("id", "=", dimensionId).toArray());
        // Only the year dimension, matched by number ignoring case, yields rule text; an unknown
        // dimension id also gives "".
        if (dim == null || !DimEntityNumEnum.YEAR.getNumber().equalsIgnoreCase(dim.getString("number"))) {
            return "";
        }
        long modelId = dim.getLong("model.id");
        // The member id may come as a Number or as its text, e.g. "1001" becomes 1001; other text
        // throws NumberFormatException.
        long id = memberId instanceof Number ? ((Number) memberId).longValue() : Long.parseLong(String.valueOf(memberId));
        String yearNum = MemberReader.findFyMemberById(modelId, id).getNumber();
        if (yearNum == null || yearNum.isEmpty()) {
            return "";
        }
        // A sorted set drops repeats and fixes the order, so the same periods always give the same
        // text, which getShieldRule matches exactly.
        TreeSet<String> shut = new TreeSet<>();
        DynamicObjectCollection periods = QueryServiceHelper.query(DimEntityNumEnum.PERIOD.getEntityNum(), "number,useyear",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("useyear", "!=", "")});
        for (DynamicObject p : periods) {
            String useYear = p.getString("useyear");
            // useyear is a comma list of year numbers: with useyear "Y1, Y2" and year "Y3" the
            // split gives [Y1, Y2], "Y3" is absent, and the period is shut; periods with blank
            // useyear are never shut.
            if (useYear != null && !useYear.trim().isEmpty()
                    && !Arrays.asList(useYear.trim().split("\\s*,\\s*")).contains(yearNum)) {
                shut.add(p.getString("number"));
            }
        }
        // E.g. shut {M_M13, M_M14} gives the period dimension's number, then ":M_M13,M_M14".
        return shut.isEmpty() ? "" : DimEntityNumEnum.PERIOD.getNumber() + ":" + String.join(",", shut);
    }

    /**
     * 取体系维度下规则串对应的屏蔽规则id，没有时新建。
     */
    public long getShieldRule(long dimensionId, String ruleStr) {
        // Matches the text exactly, so the same periods in another order or spacing would make a
        // second rule.
        DynamicObject rule = QueryServiceHelper.queryOne("bcm_shieldrule", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId), new QFilter("rule", "=", ruleStr)});
        if (rule != null) {
            return rule.getLong("id");
        }
        DynamicObject newRule = BusinessDataServiceHelper.newDynamicObject("bcm_shieldrule");
        newRule.set("model", modelId);
        newRule.set("dimension", dimensionId);
        newRule.set("rule", ruleStr);
        SaveServiceHelper.save(new DynamicObject[]{newRule});
        return newRule.getLong("id");
    }

    /**
     * 把成员绑定到屏蔽规则（替换原有的绑定），并重建立方体中该规则及成员原规则的屏蔽范围。
     */
    public void save(long dimensionId, long memberId, long shieldRuleId) {
        QFilter[] memberFilter = {new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId),
                new QFilter("memberid", "=", memberId)};
        // The rules the member is bound to before the delete; their scopes must be rebuilt without
        // it.
        List<Long> touched = new ArrayList<>(2);
        QueryServiceHelper.query("bcm_shieldrulemember", "shieldrule", memberFilter)
                .forEach(r -> touched.add(r.getLong("shieldrule")));
        DeleteServiceHelper.delete("bcm_shieldrulemember", memberFilter);
        DynamicObject bind = BusinessDataServiceHelper.newDynamicObject("bcm_shieldrulemember");
        bind.set("model", modelId);
        bind.set("dimension", dimensionId);
        bind.set("memberid", memberId);
        bind.set("shieldrule", shieldRuleId);
        SaveServiceHelper.save(new DynamicObject[]{bind});
        // A long argument boxes to Long, so this removes by value, not by index; appending again
        // makes the new rule sync last.
        touched.remove(shieldRuleId);
        touched.add(shieldRuleId);
        touched.forEach(this::syncToCube);
    }

    private void syncToCube(long shieldRuleId) {
        DynamicObject rule = QueryServiceHelper.queryOne("bcm_shieldrule", "id,rule,dimension.number",
                new QFilter("id", "=", shieldRuleId).toArray());
        // A rule row that no longer exists sends nothing to the cube.
        if (rule == null) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        String dimNum = rule.getString("dimension.number");
        TreeSet<String> bound = new TreeSet<>();
        QueryServiceHelper.query("bcm_shieldrulemember", "memberid", new QFilter("shieldrule", "=", shieldRuleId).toArray())
                .forEach(r -> {
                    String number = MemberReader.findMemberById(modelId, dimNum, r.getLong("memberid")).getNumber();
                    // Bound members whose number cannot be resolved are left out of the scope.
                    if (number != null && !number.isEmpty()) {
                        bound.add(number);
                    }
                });
        // Insertion order puts the rule's own dimension first; a rule part naming that same
        // dimension would replace its bound members.
        Map<String, String[]> members = new LinkedHashMap<>(4);
        members.put(dimNum, bound.toArray(new String[0]));
        for (String part : rule.getString("rule").split(";")) {
            int colon = part.indexOf(':');
            // Parts with no colon, or starting with one, are skipped; "Period:M_M13, M_M14" gives
            // Period mapped to [M_M13, M_M14].
            if (colon > 0) {
                members.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim().split("\\s*,\\s*"));
            }
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        // Each sync sends the scope's full member lists under the same name, built from the
        // bindings as they now stand.
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setMetadataType(MetadataTypes.ShieldRule);
        cmd.getItems().add(new DataScopeItem(SCOPE_PREFIX + shieldRuleId, members));
        OlapServiceHelper.executeCommand(cmd, modelNum);
    }
}
