/*
 * Turns a rule's ratio info into writes on one of two entities, chosen by categorized. saveScale
 * and deleteScale both load their rows through filters, which narrows the rows to the period, the
 * org unit, the relation and the still-active rows. saveScale writes the confirmed scales and a
 * modifier stamp, building a row through newRow when nothing matches. deleteScale only flips the
 * active flag. newRow resolves member numbers to ids through MemberReader and refuses unknown
 * members.
 */
package kd.fi.bcm.business.invest.invratio;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Confirmed shareholding ratios set or deleted by rules. Static ratios (categorized "0") are the confirmed scale
 * of {@code bcm_invrelation} rows of a relation type; dynamic ones (categorized "1") the confirmed opening,
 * ending and change scales of the change-type rows (level 2) of {@code bcm_dynamicstockratio}. Deleting marks
 * the rows deleted (isdelete '1', status '1').
 */
public class InvRelationScaleHelper {

    private static final String STATIC_ENTITY = "bcm_invrelation";
    private static final String DYNAMIC_ENTITY = "bcm_dynamicstockratio";
    /**
     * Maps a rule field name to its dynamic column, e.g. FinBegPOWN to confirmopenscale; static
     * rows have the single column confirmscale instead.
     */
    private static final Map<String, String> DYNAMIC_FIELDS = new HashMap<>(4);

    static {
        DYNAMIC_FIELDS.put("FinBegPOWN", "confirmopenscale");
        DYNAMIC_FIELDS.put("FinEndPOWN", "confirmsharescale");
        DYNAMIC_FIELDS.put("FinMovPOWN", "confirmchangescale");
    }

    private InvRelationScaleHelper() {
    }

    /** Sets the confirmed scales of the pair's relation, creating the relation row when there is none. */
    public static void saveScale(InvRelationScaleInfo info) {
        // Any categorized value other than "1", including null, takes the static path.
        boolean dynamic = "1".equals(info.getCategorized());
        String entity = dynamic ? DYNAMIC_ENTITY : STATIC_ENTITY;
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity,
                dynamic ? "id,confirmopenscale,confirmsharescale,confirmchangescale,modifierid,modifytime" : "id,confirmscale,modifier,modifytime",
                filters(info, dynamic).toArray());
        // When nothing matches, exactly one new row is built and saved. When several rows match,
        // each gets the same scales.
        if (rows.length == 0) {
            rows = new DynamicObject[]{newRow(info, dynamic)};
        }
        for (DynamicObject row : rows) {
            for (Map.Entry<String, BigDecimal> scale : info.getConfirmScaleMap().entrySet()) {
                // Each entry of the scale map is written; on the static path every entry goes to
                // confirmscale.
                row.set(dynamic ? DYNAMIC_FIELDS.get(scale.getKey()) : "confirmscale", scale.getValue());
            }
            // The user column is named modifierid on dynamic rows and modifier on static rows.
            row.set(dynamic ? "modifierid" : "modifier", RequestContext.get().getUserId());
            row.set("modifytime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(rows);
    }

    /** Marks the relations of the pair (a side left null matches every member) deleted. */
    public static void deleteScale(InvRelationScaleInfo info) {
        boolean dynamic = "1".equals(info.getCategorized());
        DynamicObject[] rows = BusinessDataServiceHelper.load(dynamic ? DYNAMIC_ENTITY : STATIC_ENTITY,
                dynamic ? "id,status" : "id,isdelete", filters(info, dynamic).toArray());
        for (DynamicObject row : rows) {
            // The filter only selects rows still at "0", so running the delete again finds nothing
            // already marked.
            row.set(dynamic ? "status" : "isdelete", "1");
        }
        SaveServiceHelper.save(rows);
    }

    private static QFilter filters(InvRelationScaleInfo info, boolean dynamic) {
        QFilter qf = new QFilter("model", "=", info.getModel()).and("scenario", "=", info.getScenario())
                .and("year", "=", info.getYear()).and("period", "=", info.getPeriod());
        // Dynamic rows are keyed by the merge node and the change-type number, limited to level 2
        // and status "0". Static rows are keyed by the org unit and the stored relation type,
        // limited to isdelete "0".
        if (dynamic) {
            qf.and("merge.number", "=", info.getOrgUnit()).and("invchangetype.number", "=", info.getRelationType())
                    .and("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode()).and("status", "=", "0");
        } else {
            qf.and("orgunit.number", "=", info.getOrgUnit()).and("invrelatype", "=", relaType(info)).and("isdelete", "=", "0");
        }
        // A null shareholder or invested company adds no condition, so that side matches every
        // member.
        if (info.getShareholder() != null) {
            qf.and("shareholder.number", "=", info.getShareholder());
        }
        if (info.getInvestCompany() != null) {
            qf.and("investeecompany.number", "=", info.getInvestCompany());
        }
        return qf;
    }

    private static String relaType(InvRelationScaleInfo info) {
        // Turns the rule's relation type code into the invrelatype value stored on static rows,
        // via the code-to-enum map.
        return InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(info.getRelationType()).getType();
    }

    private static DynamicObject newRow(InvRelationScaleInfo info, boolean dynamic) {
        // Member lookups are keyed by the model number, so it is resolved once from the model id.
        String modelNum = MemberReader.findModelNumberById(info.getModel());
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(dynamic ? DYNAMIC_ENTITY : STATIC_ENTITY);
        // The id is generated before saving, so the new row is saved with a known id.
        row.set("id", GlobalIdUtil.genGlobalLongId());
        row.set("model", info.getModel());
        row.set("scenario", info.getScenario());
        row.set("year", info.getYear());
        row.set("period", info.getPeriod());
        row.set("investeecompany", memberId(MemberReader.findEntityMemberByNum(modelNum, info.getInvestCompany())));
        long orgId = memberId(MemberReader.findEntityMemberByNum(modelNum, info.getOrgUnit()));
        if (dynamic) {
            row.set("merge", orgId);
            // The shareholder is looked up in the intercompany dimension, while the merge node and
            // the invested company come from the entity dimension.
            row.set("shareholder", memberId(MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.INTERCOMPANY.getNumber(), info.getShareholder())));
            DynamicObject changeType = QueryServiceHelper.queryOne("bcm_invchangetype", "id",
                    new QFilter("model", "=", info.getModel()).and("number", "=", info.getRelationType()).toArray());
            // An unknown change-type number is stored as 0 rather than refusing the row.
            row.set("invchangetype", changeType == null ? 0L : changeType.getLong("id"));
            row.set("level", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
            row.set("status", "0");
        } else {
            row.set("orgunit", orgId);
            row.set("shareholder", memberId(MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.INTERCOMPANY.getNumber(), info.getShareholder())));
            row.set("invrelatype", relaType(info));
            row.set("isdelete", "0");
        }
        return row;
    }

    /** The id of a member the new relation names; an unknown member is refused. */
    private static long memberId(IDNumberTreeNode node) {
        // MemberReader signals an unknown number with the NotFoundTreeNode sentinel, so the check
        // compares against that sentinel, and no row is built for a missing member.
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(ResManager.loadKDString("无效的投资单位编码或被投资单位编码。", "InvRelationScaleHelper_0", "fi-bcm-business", new Object[0]));
        }
        return node.getId();
    }
}
