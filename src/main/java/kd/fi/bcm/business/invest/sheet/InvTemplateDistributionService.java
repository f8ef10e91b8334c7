package kd.fi.bcm.business.invest.sheet;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invtemplate.InvDistributeConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Which equity templates are given out to an org. An assignment row (bcm_invelimtplassign for elimination
 * templates, bcm_invsheettplassign for paper templates) gives a template (by number) to an entity alone (range 10)
 * or to it and every non-leaf org below it (range 80); a shared org counts by its number.
 */
public class InvTemplateDistributionService {

    public static final String SHEET_ASSIGN_ENTITY = "bcm_invsheettplassign";

    private static final String TEMPLATE_FIELDS = "id,number,name,group,process,process.number,status,executeorder,data,"
            + "floatfieldorder,spreadtype,versionnumber,spreadjson,templatecatalog,extdimid";

    private InvTemplateDistributionService() {
    }

    /** The numbers of the templates the assignment entity gives to the org. */
    public static Set<String> queryTemplateByEntityId(long modelId, long entityId, String assignEntity) {
        Set<String> numbers = new HashSet<>(16);
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, entityId);
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            return numbers;
        }
        for (DynamicObject assign : QueryServiceHelper.query(assignEntity, "templatenumber,entity.number,range",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            if (covers(assign.getString("entity.number"), assign.getString("range"), org)) {
                numbers.add(assign.getString("templatenumber"));
            }
        }
        return numbers;
    }

    /**
     * The paper templates given to the org that apply to the scenario and are in effect in the year and period, with
     * their settings and layout.
     */
    public static DynamicObjectCollection queryTemplateByEntityId(long modelId, long entityId, long fyId, long periodId, long scenarioId) {
        Set<String> numbers = queryTemplateByEntityId(modelId, entityId, SHEET_ASSIGN_ENTITY);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "in", numbers);
        qf.add("id", "in", CheckUtil.getApplySceneTmpls(modelId, scenarioId, "bcm_papertemplate"));
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", TEMPLATE_FIELDS, qf.toArray(), "number");
        Set<Long> ids = new HashSet<>(templates.size());
        templates.forEach(t -> ids.add(t.getLong("id")));
        Set<Long> effective = PaperTemplateHelper.queryEffectiveTmpls(modelId, fyId, periodId, ids);
        templates.removeIf(t -> !effective.contains(t.getLong("id")));
        return templates;
    }

    /** Range 10: the org is the assigned entity; range 80: the org is it or a non-leaf org below it. */
    private static boolean covers(String assignedNumber, String range, IDNumberTreeNode org) {
        if (String.valueOf(InvDistributeConstant.MemRangeComboEnum.ONLY_SELF.getCode()).equals(range)) {
            return org.getNumber().equals(assignedNumber);
        }
        if (!String.valueOf(InvDistributeConstant.MemRangeComboEnum.ALL_SUB_NONBASE.getCode()).equals(range)
                || org.isLeaf() && !org.getNumber().equals(assignedNumber)) {
            return false;
        }
        for (IDNumberTreeNode node = org; node != null; node = node.getParent()) {
            if (node.getNumber().equals(assignedNumber)) {
                return true;
            }
        }
        return false;
    }
}
