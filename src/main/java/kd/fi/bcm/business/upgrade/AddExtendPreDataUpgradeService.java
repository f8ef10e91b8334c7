/*
 * Seeds preset extension-dimension data for each extension dimension whose model has no
 * Extends!INTR!INTR_000 structure node yet but does have an Extends!INTR node and a mapped textext
 * field. The preset data is one enum item with two enum values, one dimension member and one tree
 * node, each with a zh_CN localized row. The method first reads the structure table into lookup
 * maps keyed by model id: models already seeded, sequence numbers, textext columns and
 * Extends!INTR parent ids. It then queues batch rows per dimension and writes all eight inserts in
 * one transaction. Afterwards updateExtendsModel links INTR_CONSOL extends models to the INTR_000
 * node and fills blank descriptions, and the parent upgrade runs last.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Upgrade step whose upgrade() does its own preset work on the bcm route first and then returns
 * the result of the inherited upgrade.
 */
public class AddExtendPreDataUpgradeService extends BcmUpgradeService {

	private final static String FI_BCM_BUSINESS = "fi-bcm-business";
	/**
	 * Locale written into every localized _l row built here.
	 */
	private final static String LOCALE_ID ="zh_CN";
	private static final Log LOG = LogFactory.getLog(AddExtendPreDataUpgradeService.class);

	/**
	 * Name of the preset enum item, loaded from the fi-bcm-business resources; it is also stored
	 * as the fname of both enum values.
	 */
	private String getEnumItemName() {
		return ResManager.loadKDString("是否差额", "AddExtendPreDataUpgradeService_0",
				"fi-bcm-business", new Object[0]);
	}

	/**
	 * Text of the first enum value, stored at index 0 of names.
	 */
	private String getEnumValueYes() {
		return ResManager.loadKDString("是", "AddExtendPreDataUpgradeService_1",
			"fi-bcm-business", new Object[0]);
	}

	/**
	 * Text of the second enum value, stored at index 1 of names.
	 */
	private String getEnumValueNo() {
		return ResManager.loadKDString("否", "AddExtendPreDataUpgradeService_2",
			"fi-bcm-business", new Object[0]);
	}

	/**
	 * Used as name and simple name of the INTR_000 member and tree node, and as the tree node's
	 * localized description.
	 */
	private String getExtendFieldName() {
		return ResManager.loadKDString("交易差额项", "AddExtendPreDataUpgradeService_3",
				"fi-bcm-business", new Object[0]);
	}

	/**
	 * Text that updateExtendsModel writes over blank extends-model descriptions.
	 */
	private String getDescripttion() {
		return ResManager.loadKDString("系统预置", "AddExtendPreDataUpgradeService_4",
			"fi-bcm-business", new Object[0]);
	}

	@Override
	public Map<String, Object> upgrade(){
		// 扩展维预置数据升级业务，如果异常不能影响后面逻辑运行
		// 数据：枚举项，枚举值
		// 已存在则不生成

		DataSet dsDims = null, ds = null, dsSeqs = null, dsFields = null, dsParents = null;
		try {
			// Every extension dimension row; each is a candidate for one set of preset rows.
			String sql0 = "select fid, fmodelid from t_bcm_dimension_ext";
			dsDims = DB.queryDataSet("select_get_all_extends_dim", DBRoute.of("bcm"), sql0, null);

			String longnumber = "Extends!INTR!INTR_000";
			// Models that already hold the INTR_000 node; they are skipped so a rerun adds no
			// duplicates.
			String sql1 = "select fmodelid from t_bcm_structofextend where flongnumber = ?";
			ds = DB.queryDataSet("select_getPreINTR_000", DBRoute.of("bcm"), sql1, new Object[]{longnumber});

			Set<Long> ids = new HashSet<>(16);
			if (ds != null && ds.hasNext()){
				while(ds.hasNext()){
					Row next = ds.next();
					ids.add(next.getLong("fmodelid"));
				}
			}

			// All structure sequence numbers per model, so the new tree node can take the max plus
			// one.
			String sql7 = "select fseq,fmodelid from t_bcm_structofextend";
			dsSeqs = DB.queryDataSet("select_dseq_all_dim", DBRoute.of("bcm"), sql7, null);
			Map<Long, List<Integer>> dseqMap = new HashMap<>(16);
			if (dsSeqs != null && dsSeqs.hasNext()){
				while(dsSeqs.hasNext()){
					Row next = dsSeqs.next();
					dseqMap.computeIfAbsent(next.getLong("fmodelid"), key -> new ArrayList<>(16)).add(next.getInteger("fseq"));
				}
			}

			// Mapped columns of the INTR children per model; they decide eligibility and the next
			// free textext column.
			String sql8 = "select fmodelid,ffieldmapped from t_bcm_structofextend where flongnumber like ?";
			dsFields = DB.queryDataSet("select_ffieldmapped_all_dim", DBRoute.of("bcm"), sql8, new Object[]{"Extends!INTR!INTR_%"});
			Map<Long, List<String>> fieldmapps = new HashMap<>(32);
			if (dsFields != null && dsFields.hasNext()){
				while(dsFields.hasNext()){
					Row next = dsFields.next();
					fieldmapps.computeIfAbsent(next.getLong("fmodelid"), key -> new ArrayList<>(16)).add(next.getString("ffieldmapped"));
				}
			}

			// Keeps only textext columns so the later parse reads what follows the 7-character
			// prefix; replacing the value of an existing key while iterating is not a structural
			// change, so the loop does not fail.
			for (Map.Entry<Long, List<String>> entry : fieldmapps.entrySet()) {
				Long k = entry.getKey();
				List<String> value = entry.getValue();
				value = value.stream().filter(x -> x.contains("textext")).collect(Collectors.toList());
				fieldmapps.put(k, value);
			}

			String sql9 = "select fid,fmodelid from t_bcm_structofextend where flongnumber = ?";
			// The Extends!INTR node of each model becomes the parent of the new tree node. Models
			// without it get no preset data.
			dsParents = DB.queryDataSet("select_parentid_all_dim", DBRoute.of("bcm"), sql9, new Object[]{"Extends!INTR"});
			// If a model has several Extends!INTR rows, the last one read wins.
			Map<Long, Long> parentMaps = new HashMap<>(32);
			if (dsParents != null && dsParents.hasNext()){
				while(dsParents.hasNext()){
					Row next = dsParents.next();
					parentMaps.put(next.getLong("fmodelid"), next.getLong("fid"));
				}
			}

			// Each insert has a matching _l insert for its localized row; every list below holds
			// one Object[] per row in that statement's column order.
			String sql2 = "insert into t_bcm_enumitem (fid,fname,fdatatype,fdimensionid,fmodelid,fissysenumitem) values (?,?,?,?,?,?)";
			String sql2l = "insert into t_bcm_enumitem_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)";
			String sql3 = "insert into t_bcm_enumValue (fid,fname,fenumvalue,fdatatype,fdimensionid,fmodelid,fenumitemid,fissysenumvalue) values (?,?,?,?,?,?,?,?)"  ;
			String sql3l = "insert into t_bcm_enumvalue_l (fpkid,fid,flocaleid,fenumvalue) values (?,?,?,?)" ;

			String sql4 = "insert into t_bcm_membofextend (fid,fname,fnumber,fsimplename,fdimensionid,fmodelid,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fstatus,fenable) values (?,?,?,?,?,?,?,?,?,?,?,?)" ;
			String sql4l = "insert into t_bcm_membofextend_l (fpkid,fid,flocaleid,fname,fsimplename) values (?,?,?,?,?)" ;

			String sql5 = "insert into t_bcm_structofextend (fid,fname,fnumber,fdescription,fmodelid,fisleaf,flevel,fissysmember,fdimensionid,fmemberid,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fstoragetype,fdatatype,fvalue,fexchange,fentryrate,fstatus,fenable,fseq,ffieldmapped,flongnumber,fsimplename,fparentid,fdisablerid,fdpropertyid1,fdpropertyid2,fdpropertyid3,fdpropertyid4,fdpropertyid5,fdpropertyid6,fdpropertyid7,fdpropertyid8,fdpropertyid9,fdpropertyid10,fcopyfrom) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			String sql5l = "insert into t_bcm_structofextend_l (fpkid,fid,flocaleid,fname,fdescription,fsimplename) values (?,?,?,?,?,?)" ;

			// Batches later run in HashMap iteration order, not in the order the statements are
			// put in.
			Map<String, List<Object[]>> sql2params = new HashMap<>( 16 );
			List<Object[]> enumitemPars = new ArrayList<>(32);
			List<Object[]> enumitemlPars = new ArrayList<>(32);
			List<Object[]> enumValuePars = new ArrayList<>(32);
			List<Object[]> enumValuelPars = new ArrayList<>(32);
			List<Object[]> memPars = new ArrayList<>(32);
			List<Object[]> memlPars = new ArrayList<>(32);
			List<Object[]> treePars = new ArrayList<>(32);
			List<Object[]> treelPars = new ArrayList<>(32);

			String[] names = new String[]{getEnumValueYes(), getEnumValueNo()};
			Date date = new Date();
			String enumItemName = getEnumItemName();
			while (dsDims != null && dsDims.hasNext()) {
				Row next = dsDims.next();
				long dimId = next.getLong("fid");
				long modelId = next.getLong("fmodelid");
				// Already seeded, so nothing is queued for this dimension.
				if (ids.contains(modelId)) {
					continue;
				}
				// A model that cannot take the INTR_000 tree node gets no preset data, so a later
				// run does not add its enum item and member again.
				List<String> mappedFields = fieldmapps.get(modelId);
				Long intrParentId = parentMaps.get(modelId);
				if (mappedFields == null || mappedFields.isEmpty() || intrParentId == null || intrParentId == 0) {
					continue;
				}

				//枚举项
				Long enumitemId = GlobalIdUtil.genGlobalLongId();
				// One enum item per dimension; its id becomes the fenumitemid of both values and
				// the fvalue of the tree node.
				Object[] params2 = new Object[]{enumitemId, enumItemName, "3", dimId, modelId, 1};
				enumitemPars.add(params2);

				String enumitem_lid = GlobalIdUtil.genStringId();
				Object[] params2_l = new Object[] {enumitem_lid,enumitemId,LOCALE_ID,enumItemName};
				enumitemlPars.add(params2_l);

				//枚举值
				for(int i=0;i<2;i++){
					Object[] paramArr = new Object[8];
					paramArr[0] = GlobalIdUtil.genGlobalLongId();
					paramArr[1] = enumItemName;
					paramArr[2] = names[i];
					paramArr[3] = "3";
					paramArr[4] = dimId;
					paramArr[5] = modelId;
					paramArr[6] = enumitemId;
					paramArr[7] = 1;
					enumValuePars.add(paramArr);

					String enumvalue_lid = GlobalIdUtil.genStringId();
					Object[] params3_l = new Object[] {enumvalue_lid,paramArr[0],LOCALE_ID,names[i]};
					enumValuelPars.add(params3_l);
				}

				//维度成员
				long currUserId = 1L;
				Long memId = GlobalIdUtil.genGlobalLongId();
				// Member number INTR_000 with status "C" and enable flag "1", sharing one
				// timestamp with every row of this run.
				Object[] params4 = new Object[]{memId, getExtendFieldName(), "INTR_000", getExtendFieldName(), dimId, modelId, currUserId, date, currUserId,date,"C","1"};
				memPars.add(params4);

				String mem_lid = GlobalIdUtil.genStringId();
				Object[] params4_l = new Object[] {mem_lid,memId,LOCALE_ID,getExtendFieldName(),getExtendFieldName()};
				memlPars.add(params4_l);

				//维度成员树
				Integer dseq = 0;
				// For example, sequence numbers 1, 4 and 7 give the new node fseq 8.
				List<Integer> seqs = dseqMap.get(modelId);
				if(seqs != null && !seqs.isEmpty()){
					Optional<Integer> max = seqs.stream().max(Comparator.comparing(x -> x));
					if (max.isPresent()) {
						dseq = max.get() +1;

						// 业务字段
						String fieldmapped = "";
						List<String> fieldmappeds = fieldmapps.get(modelId);
						if(fieldmappeds!= null && !fieldmappeds.isEmpty()){
							// For example, textext3 and textext5 parse to 3 and 5, so the new node
							// maps to textext6.
							List<Integer> collects = fieldmappeds.stream().map(x -> Integer.parseInt(x.substring(7))).collect(Collectors.toList());
							Integer maxNum = collects.stream().reduce(collects.get(0), Integer::max);
							fieldmapped = "textext" + (maxNum +1);

							//父节点
							Long parentid = parentMaps.get(modelId);
							if(parentid != null && parentid != 0){
								// 树成员
								Long memTreeId = GlobalIdUtil.genGlobalLongId();
								// Values follow sql5's column order: leaf flag "1", level 3,
								// system flag 1, enum item id as fvalue, then dseq, the new
								// textext column, the INTR_000 long number and the INTR parent;
								// disabler, ten property ids and fcopyfrom are 0.
								Object[] paramMemTree = new Object[]{memTreeId, getExtendFieldName(), "INTR_000", getExtendFieldName(),modelId, "1", 3, 1, dimId, memId, currUserId, date, currUserId, date,
										StorageTypeEnum.STORAGE.getOIndex(), "6", enumitemId,"0", "0",
										"C", "1", dseq, fieldmapped, "Extends!INTR!INTR_000", getExtendFieldName(), parentid, 0, 0, 0, 0, 0, 0, 0, 0, 0,0,0, 0};
								treePars.add(paramMemTree);

								String tree_lid = GlobalIdUtil.genStringId();
								Object[] params5_l = new Object[] {tree_lid,memTreeId,LOCALE_ID,getExtendFieldName(),getExtendFieldName(),getExtendFieldName()};
								treelPars.add(params5_l);
							}
						}
					}
				}
			}

			sql2params.put(sql2, enumitemPars);
			sql2params.put(sql2l, enumitemlPars);
			sql2params.put(sql3, enumValuePars);
			sql2params.put(sql3l, enumValuelPars);
			sql2params.put(sql4, memPars);
			sql2params.put(sql4l, memlPars);
			sql2params.put(sql5, treePars);
			sql2params.put(sql5l, treelPars);

			// 事务API 指定事务名称
			try (TXHandle tx = TX.required("AddExtendPreDataUpgradeService_save_predata");) {
				try {
					// 迭代执行sql
					sql2params.forEach((statement, rows) -> {
						// Empty lists, for example when every dimension was skipped, produce no
						// batch call.
						if(rows == null || rows.isEmpty()){
							return;
						}
						DB.executeBatch(DBRoute.of("bcm"), statement, rows);
					});
				} catch (Exception e) {
					tx.markRollback();
					throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("Failed to save predata: "+e.getMessage()));
				}
			}

			// 新增维度/维度成员后，需要把扩展维值所在模型的交易差额项扩展维都加上该维度
			updateExtendsModel();
		}catch (Exception e){
			LOG.error("AddExtendPreDataUpgradeService failed to preset extension dimension data", e);
		} finally {
			// Closes all five data sets whether or not an error occurred; null ones are passed
			// over.
			closeDataSets(dsDims, ds, dsSeqs, dsFields, dsParents);
		}

		// Any exception from the steps above, including the rethrow after a rollback, is logged
		// and not rethrown, so super.upgrade() always runs.
		return super.upgrade();
	}

	/**
	 * 确认下交易差额的扩展模型中是否有扩展INTR_000的字段
	 *
	 */
	private void updateExtendsModel() {
		// Maps model id to its INTR_000 node id; with several rows for a model the last one read
		// wins.
		DataSet dsIntr000 = DB.queryDataSet("update_getINTR_000ID", DBRoute.of("bcm"), "select fid, fmodelid from t_bcm_structofextend where fnumber = 'INTR_000'", null);
		HashMap<Long, Long> idMap = Maps.newHashMapWithExpectedSize(16);
		while(dsIntr000 != null && dsIntr000.hasNext()){
			Row row = dsIntr000.next();
			Long id = row.getLong("fid");
			Long modelId = row.getLong("fmodelid");
			idMap.put(modelId, id);
		}

		// INTR_CONSOL extends models; those whose model has no INTR_000 node are skipped below.
		DataSet ds = DB.queryDataSet("update_getINTR_CONSOLExtendModel", DBRoute.of("bcm"), "select fid, fmodelid from t_bcm_extendsmodel where fnumber = 'INTR_CONSOL'", null);

		List<Object[]> params = new ArrayList<>(32);
		while(ds != null && ds.hasNext()){
			Row row = ds.next();
			Long id = row.getLong("fid");
			Long modelId = row.getLong("fmodelid");
			Long fieldID = idMap.get(modelId);
			if(fieldID == null){
				continue;
			}
			// Looks for an existing link so a rerun does not add it again.
			DataSet dsLinks = DB.queryDataSet("update_getINTR_000xtendModel", DBRoute.of("bcm"), "select fid from t_bcm_extmodelfield where fextmodelid = ? and fextfield = ?", new Object[]{id,fieldID});
			try {
				// The continue still runs the finally block, so the link data set is closed on
				// both paths.
				if(dsLinks != null && dsLinks.hasNext()){
					continue;
				}
			} finally {
				closeDataSets(dsLinks);
			}
			// New link row with fseq 0.
			Object[] param = new Object[]{GlobalIdUtil.genGlobalLongId(), id, fieldID, 0};
			params.add(param);
		}

		DB.executeBatch(DBRoute.of("bcm"), "insert into t_bcm_extmodelfield(fid,fextmodelid,fextfield,fseq) values(?,?,?,?)", params);

		// 修改扩展模型的描述为具体的描述。
		DataSet dsBlankDesc = DB.queryDataSet("update_getINTR_CONSOLExtendModel", DBRoute.of("bcm"), "select fid from t_bcm_extendsmodel where fnumber in ('INTR_CONSOL','INTR_SALE','INTR_PURCHASE') and fdescription = ' '", null);

		// Ids of INTR_CONSOL, INTR_SALE and INTR_PURCHASE models whose description is a single
		// space.
		List<Object> ids = Lists.newArrayListWithExpectedSize(16);
		while(dsBlankDesc != null && dsBlankDesc.hasNext()){
			ids.add(dsBlankDesc.next().get("fid"));
		}

		// No blank descriptions means no update statement is run.
		if(ids.size() > 0){
			SQLBuilder4RDB updateSql = new SQLBuilder4RDB();
			// For example, ids 10 and 11 give "... where fid in (10,11)".
			updateSql.append("update t_bcm_extendsmodel set fdescription = '"+getDescripttion()+"' where fid in (").append(Joiner.on(",").join(ids)).append(")");
			DB.execute(DBRoute.of("bcm"),updateSql.toString());
		}
	}

	/**
	 * Null-tolerant close, so callers can pass data sets that were never opened.
	 */
	private static void closeDataSets(DataSet... dataSets) {
		for (DataSet dataSet : dataSets) {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

}
