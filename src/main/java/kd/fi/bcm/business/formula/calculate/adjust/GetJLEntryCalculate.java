package kd.fi.bcm.business.formula.calculate.adjust;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;
import kd.fi.bcm.business.adjust.check.AdjustCheckContext;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * GETJLENTRY(merge unit, merge scope, dimension members, compute type): the amount of the audited adjustment
 * entries of the merge unit (scope 10) or of it and the merge units below it (scope 90) on the dimension members
 * ("dim.member,..." by short number; a "dim.x.member.90" item takes the member with its descendants; the
 * dimensions not named are summed). Compute type "+" gives the amount as the entries book it, "-" the amount
 * that reverses them. The entries are recomputed, as their audit does, into a cube of this calculation's own,
 * then read from it; the cube is dropped afterwards. While it runs on a thread, code it calls can tell
 * ({@link #isFromGetJLEntryCalculate()}): the dimension keys keep the scheme's order and entries of relation
 * processes count under "merge_entity".
 */
public class GetJLEntryCalculate extends AbstractCalculate<IFormula> {

    /**
     * The positions of the GETJLENTRY parameters by name: merge unit, merge scope, dimension members
     * ("dim.member,..."), compute type.
     */
    public static final Map<String, Integer> indexMap;

    static {
        Map<String, Integer> m = new LinkedHashMap<>(8);
        m.put("merge", 0);
        m.put("mergescope", 1);
        m.put("dimensionMem", 2);
        m.put("computetype", 3);
        indexMap = Collections.unmodifiableMap(m);
    }

    private static final ThreadLocal<Boolean> RUNNING = new ThreadLocal<>();

    /** True while a GETJLENTRY calculation runs on the current thread. */
    public static boolean isFromGetJLEntryCalculate() {
        return Boolean.TRUE.equals(RUNNING.get());
    }

    /** Marks the start (true) or the end (false) of a GETJLENTRY calculation on the current thread. */
    public static void setFromGetJLEntryCalculate(boolean running) {
        if (running) {
            RUNNING.set(Boolean.TRUE);
        } else {
            RUNNING.remove();
        }
    }

    @Override
    protected void initFormula() {
        SchemeContext sctx = SchemeContext.getInstance(_ctx.getModelId());
        for (IFormula f : originalFormulas) {
            if (f.hasException()) {
                continue;
            }
            if (f.getParamList().size() != indexMap.size()) {
                f.setException(new InvalidParamException(String.format(ResManager.loadKDString("公式“%1$s”需要%2$s个参数，只提供了%3$s个。",
                        "GetJLEntryCalculate_0", "fi-bcm-business", new Object[0]), f, indexMap.size(), f.getParamList().size())));
            } else if (MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(), text(f, "merge")) == IDNumberTreeNode.NotFoundTreeNode) {
                invalid(f, 1);
            } else if (!RangeEnum.VALUE_10.getNumber().equals(text(f, "mergescope")) && !RangeEnum.VALUE_90.getNumber().equals(text(f, "mergescope"))) {
                invalid(f, 2);
            } else if (!"+".equals(text(f, "computetype")) && !"-".equals(text(f, "computetype"))) {
                invalid(f, 4);
            } else {
                for (String item : text(f, "dimensionMem").split(",")) {
                    String[] parts = GetJLEntryFormula.splitDimAndMemb(item);
                    if ((parts.length != 2 && parts.length != 4) || sctx.getDimensionByShortNum(parts[0].trim()) == null) {
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("无效参数“%s”。",
                                "GetJLEntryCalculate_2", "fi-bcm-business", new Object[0]), item)));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void execCalculate(List<IFormula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        String cube = "JL_" + _ctx.getCubeNumber() + "_" + UUID.randomUUID().toString().replace("-", "");
        setFromGetJLEntryCalculate(true);
        try {
            AdjustCheckContext checkCtx = new AdjustCheckContext(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId());
            checkCtx.setModel(Pair.onePair(_ctx.getModelId(), cube));
            checkCtx.setNoCheckDimCombineSet(true);
            AdjustCheckServiceHelper.recomputeAuditData(checkCtx, new HashMap<>(8), new String[]{RptAdjustStatusEnum.AUDIT.status()});
            SchemeContext sctx = checkCtx.getSctx();
            for (IFormula f : formulas) {
                SQLBuilder sql = new SQLBuilder(cube);
                sql.addSelectField(DimTypesEnum.ENTITY.getNumber());
                Map<String, Set<String>> members = members(f, sctx);
                members.forEach((dim, nums) -> sql.addFilter(dim, nums.toArray(new String[0])));
                sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
                BigDecimal sum = BigDecimal.ZERO;
                for (Object v : OlapServiceHelper.queryData(sql).asMap().values()) {
                    if (v != null) {
                        sum = sum.add(new BigDecimal(v.toString()));
                    }
                }
                f.setValue("-".equals(text(f, "computetype")) ? sum.negate() : sum);
            }
        } finally {
            setFromGetJLEntryCalculate(false);
            MetadataCommandInfo drop = new MetadataCommandInfo();
            drop.setAction(CommandTypes.drop);
            drop.setMetadataType(MetadataTypes.Cube);
            drop.setOwnerUniqueName(cube);
            OlapServiceHelper.executeCommand(drop, cube);
        }
    }

    /**
     * The cube members the formula reads by dimension number: its dimension members (with descendants for
     * range 90), the entity as the entries of the merge units in scope stand in the cube (merge_entity for
     * relation processes, the entity itself for the others).
     */
    private Map<String, Set<String>> members(IFormula f, SchemeContext sctx) {
        Map<String, Set<String>> members = new LinkedHashMap<>(16);
        for (String item : text(f, "dimensionMem").split(",")) {
            String[] parts = GetJLEntryFormula.splitDimAndMemb(item);
            Dimension dim = sctx.getDimensionByShortNum(parts[0].trim());
            String member = strip(parts.length == 4 ? parts[2] : parts[1]);
            Set<String> nums = members.computeIfAbsent(dim.getNumber(), k -> new LinkedHashSet<>());
            nums.add(member);
            if (parts.length == 4 && RangeEnum.VALUE_90.getNumber().equals(strip(parts[3]))) {
                MemberReader.findMemberByNumber(_ctx.getCubeNumber(), dim.getNumber(), member).getAllChildren().forEach(c -> nums.add(c.getNumber()));
            }
        }
        IDNumberTreeNode merge = MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(), text(f, "merge"));
        Set<String> merges = new LinkedHashSet<>();
        merges.add(merge.getNumber());
        if (RangeEnum.VALUE_90.getNumber().equals(text(f, "mergescope"))) {
            merge.getAllChildren().forEach(c -> merges.add(c.getNumber()));
        }
        Set<String> entities = members.remove(DimTypesEnum.ENTITY.getNumber());
        if (entities == null) {
            entities = new LinkedHashSet<>();
            for (IDNumberTreeNode c : merge.getAllChildren()) {
                entities.add(c.getNumber());
            }
        }
        Set<String> olapOrgs = new LinkedHashSet<>();
        for (String entity : entities) {
            olapOrgs.add(entity);
            merges.forEach(m -> olapOrgs.add(m + "_" + entity));
        }
        members.put(DimTypesEnum.ENTITY.getNumber(), olapOrgs);
        return members;
    }

    private static String strip(String member) {
        String m = member.trim();
        return m.startsWith("[") && m.endsWith("]") ? m.substring(1, m.length() - 1) : m;
    }

    private static String text(IFormula f, String name) {
        Object p = f.getParamList().get(indexMap.get(name)).getParam();
        return p == null ? "" : p.toString().replace("\"", "").trim();
    }

    private static void invalid(IFormula f, int position) {
        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("第%s个参数为空或在体系中不存在，请检查。",
                "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), position)));
    }
}
