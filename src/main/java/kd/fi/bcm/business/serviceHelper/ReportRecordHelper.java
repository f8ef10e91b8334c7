/*
 * Resets or deletes consolidation report records and reports the outcome for each one. The
 * array-based delReportRecord reads list rows by id and sorts each row into a delete group, a
 * clear-data group or one of three rejection groups. It then syncs task status, deletes the
 * reports in the delete group and empties the data of the clear-data group through resetData.
 * Finally it writes success and failure operation logs. All of these writes share one required
 * transaction, which is marked for rollback on any Throwable; the Long overload handles a single
 * report, and clearRepeatRoport removes older duplicate reports.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;

public class ReportRecordHelper {

	/**
	 * delKeys are bcm_reportlistentity row ids, but success messages and success pk ids are keyed
	 * by the linked report id. The bill count is set only on the normal path, because the catch
	 * returns before it.
	 */
	public static OperationResult delReportRecord(Object[] delKeys, IFormView view) {
		int all = 0;
		int success = 0;
        int fail = 0;
        String opName = ResManager.loadKDString("状态重置", "TemplateListPlugin_5", "fi-bcm-formplugin");
        BCMOperationResult operationResult = new BCMOperationResult();
        // TX.required joins or opens a transaction, so a failure anywhere below undoes the
        // task-status sync, the deletes and the data resets together.
        try (TXHandle tx = TX.required()){
          try {
            QFilter filter = new QFilter("id", "in", delKeys);
            // template.issavebydim and reportstatus drive the classification; entity.number is
            // matched against the open-period org set; the template fields build the success
            // message.
            String selectFields = "id,report,template,template.name,template.versionnumber,template.issavebydim,reportstatus,model,fyear,period,scene,entity,entity.number,entity.name";
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[] {filter});
            List<Long> canDelIds = new ArrayList<>();
            List<Long> resetdataIDs = new ArrayList<>(10);
            List<Long> delIdsLog = new ArrayList<>(10);
            List<Long> failIdsLog = new ArrayList<>(10);
            List<Long> noDimTempLogs=new ArrayList<>(10);//上报编制完成的无维度报表id
            List<Long> closePeriodLogs=new ArrayList<>(10);//资源包含所对应的期间关闭的报表id
			// Traces: a WEAVING row that is not executing with CM012 off goes to canDelIds and is
			// deleted. A COMPLETE row with issavebydim true goes to resetdataIDs and keeps its
			// record. A COMPLETE row with issavebydim false is rejected. An UNWEAVE row always
			// takes the reset branch.
			doc.forEach(row -> {
				//非编制中、非已打回的报表
				if (!(ReportStatusEnum.WEAVING.status().equals(row.getString("reportstatus")) ||
						ReportStatusEnum.BACK.status().equals(row.getString("reportstatus")))) {
					//无维度报表：上报或编制完成的无维度报表不允许重置；除此之外都可以直接重置，即清空快照数据即可
					if (row.getBoolean("template.issavebydim") || ReportStatusEnum.UNWEAVE.status().equals(row.getString("reportstatus"))) {
						// resetdataIDs and canDelIds hold report ids, while delIdsLog holds
						// list-row ids; the second query below matches on list-row ids.
						resetdataIDs.add(row.getLong("report"));
						delIdsLog.add(row.getLong("id"));
						operationResult.putSuccessMsgMap(String.valueOf(row.getLong("report")), getSuccessMsgFromTemplate(row));
					} else{
						noDimTempLogs.add(row.getLong("id"));
					}
				} else {
					//正在主任务执行中的报表不允许重置
					if (ReportServiceHelper.checkIsExcute(row.getLong("template"), row.getLong("model"), row.getLong("entity"), row.getLong("scene"), row.getLong("fyear"), row.getLong("period"))) {
						failIdsLog.add(row.getLong("id"));
					} else {
						//启用CM012参数时，组织期间未开启的报表不允许重置
						if( ConfigServiceHelper.getBoolParam(row.getLong("model"),"CM012") &&  !getBillListOrgPeriodStatus(doc, row.getLong("model"), row.getLong("scene"), row.getLong("fyear"), row.getLong("period")).contains(row.getString("entity.number"))){
							closePeriodLogs.add(row.getLong("id"));
						}else {
							canDelIds.add(row.getLong("report"));
							delIdsLog.add(row.getLong("id"));
							operationResult.putSuccessMsgMap(String.valueOf(row.getLong("report")), getSuccessMsgFromTemplate(row));
						}
					}
				}
			});

			// 同步待删除报表对应的任务状态
			MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(), true);
			// The same ids are read again with display fields. Each returned row becomes success
			// or failure data depending on whether its list-row id reached delIdsLog.
			QFilter idFilter = new QFilter("id", "in", delKeys);
			List<DynamicObject> successData = new ArrayList<>(delKeys.length);
			List<DynamicObject> failData = new ArrayList<>(delKeys.length);
			QueryServiceHelper
					.query("bcm_reportlistentity", "id,entity.name,template.number,template.name,model.id, period.number, fyear.number", new QFilter[]{idFilter})
					.forEach(row -> {
						if (!delIdsLog.contains(row.getLong("id"))) {
							failData.add(row);
						} else {
							successData.add(row);
						}
					});
			// Only reports in canDelIds are deleted. Reports in resetdataIDs keep their record and
			// only have their data emptied.
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), canDelIds.toArray());
            resetData(resetdataIDs);
			
			all = delKeys.length;
			// Example: 5 keys with 2 deletes and 1 reset give success 3 and fail 2.
			success = canDelIds.size() + resetdataIDs.size();
			fail = all - success;

            for (int i = 0; i < canDelIds.size(); i++) {
                operationResult.addSuccessPkId(canDelIds.get(i));
            }
            for (int i = 0; i < resetdataIDs.size(); i++) {
                operationResult.addSuccessPkId(resetdataIDs.get(i));
            }
            // modelId ends as the model of the last success row. The failure log reuses it, so it
            // stays 0 when nothing succeeded.
            long modelId = 0;
			
			List<String> successLogList = new ArrayList<>(successData.size());
			for (DynamicObject successDatum : successData) {
				Object org = successDatum.get("entity.name");
				Object number = successDatum.get("template.number");
				Object name = successDatum.get("template.name");
				modelId = successDatum.getLong("model.id");
                String yearNum=successDatum.getString("fyear.number");
                String periodNum = successDatum.getString("period.number");
				// Message arguments in order: year number, period number, org name, template
				// number, template name.
				successLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,重置状态成功",
						"ReportRecordHelper_4", "fi-bcm-business"), yearNum, periodNum, org.toString(), number.toString(), name.toString()));
			}
            if (successLogList.size() != 0) {
                OperationLogUtil.batchWriteOperationLog(view, ResManager.loadKDString("重置状态", "ReportRecordHelper_6", "fi-bcm-business"), successLogList, modelId);
            }

			List<String> failLogList = new ArrayList<>(failData.size());
			for (DynamicObject failDataum : failData) {
				Object org = failDataum.get("entity.name");
				Object number = failDataum.get("template.number");
				Object name = failDataum.get("template.name");
				// Rejection reasons are checked in order: executing in the formula fetch task,
				// then the no-dimension rule, then the closed period. Only these three add an
				// error info; any other failed row gets only a generic log line.
				if(failIdsLog.contains(failDataum.getLong("id"))){
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setTitle(opName);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败",
                            "ReportRecordHelper_5", "fi-bcm-business"), org.toString(), number.toString(), name.toString()));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                    failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败",
                            "ReportRecordHelper_5", "fi-bcm-business"), org.toString(), number.toString(), name.toString()));
                }else if(noDimTempLogs.contains(failDataum.getLong("id"))){
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setTitle(opName);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s：已上报/编制完成的无维度报表不允许重置状态",
                            "ReportRecordHelper_7", "fi-bcm-business"), org.toString(), number.toString(), name.toString()));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                    failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s：已上报/编制完成的无维度报表不允许重置状态",
                            "ReportRecordHelper_7", "fi-bcm-business"), org.toString(), number.toString(), name.toString()));
                }else if(closePeriodLogs.contains(failDataum.getLong("id"))){
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setTitle(opName);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s：期间已关闭或未开启，不允许重置状态",
                            "ReportRecordHelper_8", "fi-bcm-business"), org.toString(), number.toString(), name.toString()));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                    failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s：期间已关闭或未开启，不允许重置状态",
                            "ReportRecordHelper_8", "fi-bcm-business"), org.toString(), number.toString(), name.toString()));
                }else {
                    failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s,重置状态失败",
                            "ReportRecordHelper_3", "fi-bcm-business"), org.toString(), number.toString(), name.toString()));
                }
            }
			if (failLogList.size() != 0) {
				OperationLogUtil.batchWriteOperationLog(view, ResManager.loadKDString("重置状态", "ReportRecordHelper_6", "fi-bcm-business"), failLogList, modelId);
			}

		  } catch (Throwable ex) {
            tx.markRollback();
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setTitle(opName);
            operateErrorInfo.setMessage(ex.getMessage());
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
            return operationResult;
		  }
		}
		operationResult.setBillCount(all);
		return operationResult;
	}

    /**
     * Builds "entity name, template name, version". The version is a null versionnumber shown as
     * V1.0, or the number with one decimal, e.g. 2 becomes V2.0.
     */
    public static String getSuccessMsgFromTemplate(DynamicObject obj) {

        BigDecimal versionnumber = obj.getBigDecimal("template.versionnumber");
        String version = versionnumber == null ? "V1.0" : String.format("V%.1f", versionnumber);
        return obj.getString("entity.name") + " " + obj.getString("template.name") + " " + version;
    }

    /**
     * 查询给定报表所属组织中数据期间已开启的组织编码（按线程缓存）
     */
    private static  Set<String> getBillListOrgPeriodStatus(DynamicObjectCollection doc, long modelid,long scenarioid,long yearid, long periodid){
        // The first call for a model, scene, year and period computes open orgs for the org
        // numbers of the whole passed collection, not only the current row.
        return ThreadCache.get("ReportRecordHelper.getBillListOrgPeriodStatus"+modelid+scenarioid+yearid+periodid, () -> {
            Set<String> orgNums = doc.stream().map(r -> r.getString("entity.number")).collect(Collectors.toSet());
            Set<String> openOrgs =
                    PeriodSettingHelper.batchSelectPeriodStatusOpen(modelid, orgNums, scenarioid, yearid, periodid, "datastatus");
            return openOrgs;
        });
    }
	
	/**
	 * Empties data and spreadjson on the given report entities and saves them, keeping the
	 * records. An empty list returns before any query. All loaded objects are saved with the type
	 * of the first one.
	 */
	public static void resetData(List<Long> resetdataIDs){
		if(resetdataIDs.isEmpty()){
			return;
		}
		DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_reportentity", "data,spreadjson", new QFilter[] {new QFilter("id", "in", resetdataIDs)});
		if(docs!=null && docs.length>0) {
			for (DynamicObject obj : docs) {
				obj.set("data",null);
				obj.set("spreadjson",null);
			}
			BusinessDataWriter.save(docs[0].getDynamicObjectType(), docs);
		}
	}
	
	/**
	 * Deletes one report entity unless any of its list rows is COMPLETE or COMMIT, and returns a
	 * total/success/fail summary. Example: a COMMIT row empties canDelIds, giving 1, 0, 1. An
	 * exception before the counts are set yields 0, 0, 0.
	 */
	public static OPDescMultiLangEnumBridge delReportRecord(Long reportId) {
		int all = 0;
		int success = 0;
        int fail = 0;
		try (TXHandle tx = TX.required()){
		  try {
            QFilter filter = new QFilter("report", "=", reportId);
            String selectFields = "report, reportstatus";
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[] {filter});
            List<Long> canDelIds = new ArrayList<>();
            canDelIds.add(reportId);
			
			doc.forEach(row -> {
				if (ReportStatusEnum.COMPLETE.status().equals(row.getString("reportstatus"))
						|| ReportStatusEnum.COMMIT.status().equals(row.getString("reportstatus"))) {
					// Long.valueOf makes this remove(Object), removing the id by value; with a
					// plain long, remove(int) would treat it as an index.
					canDelIds.remove(Long.valueOf(row.getLong("report")));
				}
			});
			
			// 同步待删除报表对应的任务状态
			MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(), true);
			
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), canDelIds.toArray());
			
			all = 1;
			success = canDelIds.size();
			fail = all - success;

		  } catch (Throwable ex) {
			tx.markRollback();
			OPDescMultiLangEnumBridge oPDescMultiLangEnumBridg=
                    new OPDescMultiLangEnumBridge("共%1$s张单据，成功%2$s张，失败%3$s张。",
                    "ReportRecordHelper_0",
                    "fi-bcm-business",
                    OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{all,0,all}));
			return oPDescMultiLangEnumBridg;
		  }
		}
        OPDescMultiLangEnumBridge oPDescMultiLangEnumBridg=new OPDescMultiLangEnumBridge("共%1$s张单据，成功%2$s张，失败%3$s张。","ReportRecordHelper_0","fi-bcm-business",
		OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{all,success,fail}));
		return oPDescMultiLangEnumBridg;
	}
	
	/**
	 * Among reports of the given templates, keeps one report per year, period, currency, entity,
	 * scene and template, and deletes the rest. Returns the count the delete reports.
	 */
	public static int clearRepeatRoport(Object[] tmpids) {
		QFilter tmpFilter = new QFilter("template", "in", tmpids);
		// Ordering by modifytime descending makes the first report seen for each key the newest
		// one, so that is the one kept.
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", "id,fyear,period,currency,entity,scene,template", new QFilter[] {tmpFilter}, "modifytime desc");
		Set<String> repeat = new HashSet<>();
		List<Long> ids = new ArrayList<>();
		if (doc != null) {
			for (DynamicObject rep : doc) {
				long fyear = rep.getLong("fyear");
				long period = rep.getLong("period");
				long currency = rep.getLong("currency");
				long entity = rep.getLong("entity");
				long scene = rep.getLong("scene");
				long template = rep.getLong("template");
				String key = "" + fyear + period + currency + entity + scene + template;
				// Set.add returns false for a key already seen, so every later and older report
				// with that key is queued for deletion.
				if (!repeat.add(key)) {
					ids.add(rep.getLong("id"));
				}
			}
		}
		return DeleteServiceHelper.delete("bcm_reportentity", new QFilter[] {new QFilter("id", "in", ids)});
	}
	
}
