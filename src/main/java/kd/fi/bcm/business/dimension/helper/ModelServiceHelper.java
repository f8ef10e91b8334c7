/*
 * Small lookups on bcm_model: one model by report type or types, the application type of a model,
 * whether the CM006 parameter is on, and a full model load.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class ModelServiceHelper {

	/**
	 * 用户根据应用类型获取一个模型
	 */
	public static DynamicObject getOneModelByReportType(String selectFields, String reportType) {
		// A blank field list or report type returns null with no query.
		if (StringUtils.isEmpty(selectFields) || StringUtils.isEmpty(reportType)) {
			return null;
		}
		return QueryServiceHelper.queryOne("bcm_model", selectFields,
				new QFilter[] { new QFilter("reporttype", "=", reportType) });
	}

	public static DynamicObject getOneModelByReportTypes(String selectFields, Collection<String> reportTypes) {
		if (StringUtils.isEmpty(selectFields) || reportTypes == null || reportTypes.size() == 0) {
			return null;
		}
		// When several models match, queryOne returns one of them and no ordering is applied.
		return QueryServiceHelper.queryOne("bcm_model", selectFields,
				new QFilter[] { new QFilter("reporttype", "in", reportTypes) });
	}

	/**
	 * 根据模型获取应用类型
	 */
	public static ApplicationTypeEnum getModelApp(long modelId) {
		QFilter modelFilter = new QFilter("id", "=", modelId);
		QFilter[] filters = { modelFilter };

		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", filters);
		// CM is the result when no model row exists. Otherwise the result is whatever
		// getEnumByIndex maps the stored report type to.
		ApplicationTypeEnum app = ApplicationTypeEnum.CM;// 默认个合并
		if (model != null) {
			String reporttype = model.getString("reporttype");
			app = ApplicationTypeEnum.getEnumByIndex(reporttype);
		}
		return app;
	}

	/**
	 * 是否动态计算
	 */
	public static boolean isDynamicComputing(long modelId) {
		// Reads the same CM006 parameter that DynamicComputingServiceHelper saves.
		return ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM006");
	}

	public static DynamicObject getModelDynamic(long modelId) {
		return BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
	}
}
