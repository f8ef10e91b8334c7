/*
 * Checks, for the current user, whether each adjustment template may be operated on: first the
 * template's own permission class, then its catalog's, then its common dimension members, then the
 * spread dimension members of each entry row. Template, catalog and common failures add one error
 * message for the template and skip its remaining checks. Spread failures are recorded per row
 * with a row prefix. permSign decides whether read-only access blocks like no access. When the
 * model id is in the list from MemberPermHelper.getLimitedModelListByUser, no check runs.
 */
package kd.fi.bcm.business.adjust.validator.TemplateModelValidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AbstractValidator;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 验证存在数据权限的维度成员后续不能操作
 */
public class CommonCheckDimMemberPermValidator extends AbstractValidator<List<CommonAdjustTemplateModel>> {
    /**
     * True makes read-only block as well; isNoPerm and getPermMsg both switch on it.
     */
    private boolean permSign = Boolean.TRUE;
    /**
     * Dimension numbers excluded from member checks; validate always adds five fixed dimensions to
     * whatever the constructor supplied.
     */
    private Set<String> specialNoCheckDimSet = new HashSet<>(16);

    public CommonCheckDimMemberPermValidator() {
    }

    /**
     * @param permSign true只读权限也阻断,false只判断无权限,其他正常
     */
    public CommonCheckDimMemberPermValidator(boolean permSign) {
        this.permSign = permSign;
    }

    /**
     * Copies the caller's set if given; permSign keeps its default of true.
     */
    public CommonCheckDimMemberPermValidator(Set<String> noCheckDimSet) {
        if (noCheckDimSet != null)
            this.specialNoCheckDimSet.addAll(noCheckDimSet);
    }

    @Override
    public void validate() {
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(_ctx().getModelId());
        if (modelManage) return;
//        获取操作人拥有模板权限 无权限 只读权限
        ArrayListMultimap<String, Long> templatePermClassMap = PermClassEntityHelper.getPermissionMap("bcm_papertmpl_process", String.valueOf(_ctx().getModelId()), RequestContext.getOrCreate().getUserId());
        ArrayListMultimap<String, Long> catalogPermClassMap = PermClassEntityHelper.getPermissionMap("bcm_papertemplatecatalog", String.valueOf(_ctx().getModelId()), RequestContext.getOrCreate().getUserId());
        // Keys are the PermEnum values as strings. ArrayListMultimap.get returns an empty list for
        // an absent key, so the contains checks below need no null test.
        List<Long> templateNoPermList = templatePermClassMap.get(PermEnum.NOPERM.getValue() + "");
        List<Long> templateReadOnlyPermList = templatePermClassMap.get(PermEnum.READONLY.getValue() + "");
        List<Long> catalogNoPermList = catalogPermClassMap.get(PermEnum.NOPERM.getValue() + "");
        List<Long> catalogReadOnlyPermList = catalogPermClassMap.get(PermEnum.READONLY.getValue() + "");

        // Added on every call; because this is a set, repeated calls leave no duplicates.
        specialNoCheckDimSet.add("Entity");
        specialNoCheckDimSet.add("Scenario");
        specialNoCheckDimSet.add("Year");
        specialNoCheckDimSet.add("Period");
        specialNoCheckDimSet.add("MyCompany");

        boolean comPerm = true;
        for (CommonAdjustTemplateModel tmpl : getCheckData()) {
            // Reset per template so one template's common-dimension failure does not skip the next
            // template.
            comPerm = true;

            // 判断模版权限  无权限 只读权限
            if (templateNoPermList.contains(tmpl.getId()) || (permSign && templateReadOnlyPermList.contains(tmpl.getId()))) {
                addMessage(tmpl.getId(), String.format(ResManager.loadKDString("模板%1$s权限类%2$s,无法进行操作", "CommonCheckDimMemberPermValidator_1", "fi-bcm-business", new Object[0]), tmpl.getNumber(), getPermMsg()),
                        ErrorLevel.Error);
                continue;
            }
            //            模板分组权限
            if (catalogNoPermList.contains(tmpl.getTemplateCatalog().getId()) || (permSign && catalogReadOnlyPermList.contains(tmpl.getTemplateCatalog().getId()))) {
                addMessage(tmpl.getId(), String.format(ResManager.loadKDString("模板分类%1$s权限类%2$s,无法进行操作", "CommonCheckDimMemberPermValidator_2", "fi-bcm-business", new Object[0]), tmpl.getTemplateCatalog().getNumber(), getPermMsg()),
                        ErrorLevel.Error);
                continue;
            }
            // 通用维度成员权限
            for (CommDimensionEntry comDim : tmpl.getCommDimensionEntries()) {

                String dimNum = comDim.getDimension().getNumber();
                // Skips common entries with no member or with an excluded dimension; a member that
                // cannot be found below is skipped too, without a message.
                if (comDim.getMember() == null || specialNoCheckDimSet.contains(dimNum)) {
                    continue;
                }
                long memId = comDim.getMember().getId();
                IDNumberTreeNode memberById = BcmThreadCache.findNodeById(_ctx().getModelNum(), dimNum, memId);
                if (memberById == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }
                if (isNoPerm(memberById.getDimId(), memId)) {

                    addMessage(tmpl.getId(), String.format(ResManager.loadKDString("通用维%1$s维度成员%2$s%3$s（%4$s）,无法进行操作", "CommonCheckDimMemberPermValidator_3", "fi-bcm-business", new Object[0]), comDim.getDimension().getName(), memberById.getNumber(), memberById.getName(), getPermMsg()),
                            ErrorLevel.Error);
                    // Only the first blocked common member is reported, and the template's entries
                    // are then not checked.
                    comPerm = false;
                    break;
                }
            }
            if (!comPerm) {
                continue;
            }
            List<SpreadDimensionEntry> spreadDims = tmpl.getSpreadDimensionEntries();

            // Reused for every entry row and cleared after its message, so each row reports only
            // its own blocked members.
            Set<String> noPermSet = new HashSet<>(spreadDims.size());

            for (CommonTemplateEntry entry : tmpl.getEntries()) {
                for (SpreadDimensionEntry spr : spreadDims) {

                    String spreadDimNum = spr.getDimension().getNumber();
                    if (specialNoCheckDimSet.contains(spreadDimNum)) {
                        continue;
                    }
                    // The row's value for the spread dimension is converted with LongUtil.toLong
                    // before the lookup.
                    IDNumberTreeNode memberById = BcmThreadCache.findNodeById(_ctx().getModelNum(), spreadDimNum, LongUtil.toLong(entry.getRowData().get(spreadDimNum)));
                    if (memberById == IDNumberTreeNode.NotFoundTreeNode) {
                        continue;
                    }
                    if (isNoPerm(spr.getDimension().getId(), memberById.getId())) {
                        // Example: dimension name Account and member number 1001 add
                        // "[Account[1001]]".
                        noPermSet.add("[" + spr.getDimension().getName() + "[" + memberById.getNumber() + "]]");
                    }
                }
                if (CollectionUtils.isNotEmpty(noPermSet)) {

                    // Row failures go through addTempLogCache with the row prefix from
                    // packRowPfix, not through addMessage.
                    addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(entry.getRow(), String.format(ResManager.loadKDString("以下维度%1$s%2$s，不能进行操作", "CommonCheckDimMemberPermValidator_4", "fi-bcm-business", new Object[0]), noPermSet, getPermMsg())));
                    noPermSet.clear();
                }
            }
        }
    }

    /**
     * With permSign true a member is blocked whenever write permission is missing, which covers
     * both read-only and no access; with false only hasNoPerm blocks.
     */
    private boolean isNoPerm(long dimId, long membId) {
        if (permSign) {
            return !PermissionServiceImpl.getInstance(_ctx().getModelId()).hasWritePerm(dimId, membId);
        } else {
            return PermissionServiceImpl.getInstance(_ctx().getModelId()).hasNoPerm(dimId, membId);
        }

    }

    /**
     * The message wording matches the rule isNoPerm applies.
     */
    private String getPermMsg() {
        return permSign ? ResManager.loadKDString("无权或者只读", "CommonCheckDimMemberPermValidator_5", "fi-bcm-business", new Object[0]) : ResManager.loadKDString("无权", "CommonCheckDimMemberPermValidator_6", "fi-bcm-business", new Object[0]);
    }

    @Override
    protected String getValidatorKey() {
        return this.getClass().getName();
    }

}
