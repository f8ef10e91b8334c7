/*
 * Checks each default-currency row of an adjustment against the cached member tree of every
 * dimension in the scheme context, and flags members that cannot carry adjustment data. Each row's
 * member id is resolved to a tree node through BcmThreadCache. Members with no node are skipped.
 * Label members are rejected, as are leaf entities under DADJ or DEJE and non-leaf members of
 * other dimensions. Members that pass this first stage get checks for their own dimension: entity
 * placement under the merge node, account type and direction, and system variables in MyCompany.
 * Errors go onto the row through addRowErrorMsg, using the static message builders below.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;

public class AdjustCheckDimMemValidator extends AbstractValidator {

	@Override
	protected void beforeValidate() {

	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		String modelNum = this.getModelNum();
		List<Dimension> dimensions = getCtx().getSctx().getDimensions();
		String process = DynUtils.getProperty(adjust, "process");
		// The process comes from the header, so the related-process flag is worked out once and
		// shared by every row.
		boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(process);
		adjustDataList.forEach(rowData -> {
			// 校验明细成员是否要存在非明细成员 还有标签类成员
			// 只校验本位币且需要校验的分录
			if (rowData.getBoolean("isdefaultcurrency") && needCheck(rowData)) {
				for (Dimension dim : dimensions) {
					Long memberId = AdjustmentServiceHelper.transformDimid(rowData, dim.getFieldmapped());
					// 判断存不存在非明细
					IDNumberTreeNode dimTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memberId);
					// 如果节点为空或者未找到节点，则直接跳过
					if (dimTree == null || IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
						// An unresolved member raises no error here, and every later check for
						// this dimension is skipped.
						continue;
					}

					// Each failing check ends with continue, so a dimension adds at most one error
					// per row and a rejected member never reaches the dimension-specific checks.
					if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
						addRowErrorMsg(rowData, String.format(labelTextMessage(), dim.getName()));
						continue;
					} else if ("Entity".equals(dim.getNumber())) {
						// DADJ和DEJE业务类型下组织不能为明细成员
						if (dimTree.isLeaf() && ("DADJ".equals(process) || "DEJE".equals(process))) {
							addRowErrorMsg(rowData, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。", "AdjustCheckDimMemValidator_5", "fi-bcm-business", new Object[0]));
							// An entity that is not rejected here falls through to the merge-node
							// check even when it is a leaf, as long as the process is neither DADJ
							// nor DEJE.
							continue;
						}
					} else {
						// 非组织维度校验非明细成员
						if (!dimTree.isLeaf()) {
							addRowErrorMsg(rowData,
									String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s", "AdjustCheckDimMemValidator_6", "fi-bcm-business", new Object[0]),
											dim.getName(), dimTree.getName()));
							continue;
						}
					}

					// Only members that passed the first stage get here: entities of any kind
					// outside the DADJ and DEJE rejection, and leaf members of every other
					// dimension.
					if ("Entity".equals(dim.getNumber())) {
						if (relaProcess) {// 如果是关联调整，要校验组织是否属于当前合并节点
							Long mergeId = DynUtils.getBaseId(rowData, "merge");
							// The merge id is looked up in the Entity tree, so the merge node must
							// itself be an organization member.
							IDNumberTreeNode mergeTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), mergeId);
							// 合并单位不存在或未找到
							if (mergeTree == null || IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree))
								continue;

							String dimLongNumber = dimTree.getLongNumber();
							// The merge number must appear between "!" separators in the entity
							// long number. For example, merge M1 matches ROOT!M1!E1, but M10 in
							// ROOT!M10!E1 does not match.
							if (!dimLongNumber.contains("!" + mergeTree.getNumber() + "!")) {
								addRowErrorMsg(rowData, String.format(
										ResManager.loadKDString("组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。", "AdjustCheckDimMemValidator_4", "fi-bcm-business", new Object[0]),
										rowData.getString("entity.longnumber"), mergeTree.getLongNumber()));
							}
						}
					} else if ("Account".equals(dim.getNumber())) {
						// 校验计算类科目
						Boolean isCalType = ObjectConverter.convert(dimTree.getProperty("iscaltype"), Boolean.class, false);
						// A missing or unconvertible iscaltype falls back to false, so the account
						// passes this check.
						if (Boolean.TRUE.equals(isCalType)) {
							addRowErrorMsg(rowData, calAcctTextMessage());
							continue;
						}
						DataTypeEnum accountType = DataTypeEnum
								.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
						// Text, date and enumeration accounts are rejected, and the message names
						// the account number and the type name.
						if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType
								|| DataTypeEnum.ENUMTP == accountType) {
							addRowErrorMsg(rowData, String.format(
									ResManager.loadKDString("%1$s是%2$s成员，不可进行操作。", "AdjustCopyOperation_3",
											"fi-bcm-business", new Object[0]),
									dimTree.getNumber(), accountType.getName()));
							continue;
						}
						// 校验借贷算法是否存在
						if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
							addRowErrorMsg(rowData, acctDirectTextmessage());
						}
					} else if ("MyCompany".equals(dim.getNumber())
							&& SystemVarsEnum.isDimVars(dimTree.getNumber())) {
						// This check runs only for MyCompany members that are system-variable
						// numbers; other dimensions never reach it.
						addRowErrorMsg(rowData, String.format(varTestMessage(), dim.getName()));
					}

				}

			}

		});
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckDimMemValidator";
	}

	/**
	 * 科目借贷方向不能为无
	 */
	public static String acctDirectTextmessage() {
		return ResManager.loadKDString("请检查科目是否存在借贷算法。", "AdjustCheckDimMemValidator_2", "fi-bcm-business",
				new Object[0]);
	}

	/**
	 * 计算类科目校验提示
	 */
	public static String calAcctTextMessage() {
		return ResManager.loadKDString("包含计算类科目，请检查。", "AdjustCheckDimMemValidator_1", "fi-bcm-business", new Object[0]);
	}
	
	/**
	 * 标签类成员校验提示
	 */
	public static String labelTextMessage() {
		// The %s placeholder is filled by the caller with the dimension name.
		return ResManager.loadKDString("%s下的维度成员不能为标签类成员，请检查。", "AdjustCheckDimMemValidator_3", "fi-bcm-business", new Object[0]);
	}
	
	/**
	 * 变量维度校验相关
	 */
	public static String varTestMessage() {
		return ResManager.loadKDString("%s下的维度成员不能为系统变量成员，请检查。", "AdjustCheckDimMemValidator_7", "fi-bcm-business", new Object[0]);
	}
	
}
