/*
 * Writes integration results into extended-data storage for one extension model, scoped to the
 * context's org, year, period, currency and the IRpt process. beforeOutput must run first: it
 * loads the extension model, picks the target entity and loads the model number that every later
 * filter and save package uses. doOutput then saves the result set or, when it is empty, clears
 * the scope. Both paths delete old rows in scope except rows on locked cells, with merge import
 * narrowing or skipping the delete. When unique fields exist, both paths copy retained-field
 * values from old rows with matching unique values into the rows written. Failures are raised as
 * one KDBizException after the transaction closes.
 */
package kd.fi.bcm.business.integrationnew.output;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class XExtendOutPut extends AbstractOutput {
	/**
	 * Target entity for the old-row load and the delete; beforeOutput switches it to
	 * bcm_extenddata_bus for transaction-type extension groups.
	 */
	private String extendDataEntity = "bcm_extenddata";
	/**
	 * Set in beforeOutput; supplies field entries, unique and required flags, data types and the
	 * group and model numbers.
	 */
	private ExtendsModel extendsModel;
	/**
	 * Model shownumber, matched against the modelnumber column of stored rows and passed to each
	 * save package.
	 */
	private String modelNumber;
	
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(XExtendOutPut.class);

	public XExtendOutPut(IIntegrateContext ctx) {
		super(ctx);
	}

	@Override
	protected void beforeOutput() {
		super.beforeOutput();
		// 拓展模型/业务交易拓展
		Long extendModelId = (Long) _ctx.getCustomParam("extendModelId");
		extendsModel = new ExtendsModel(extendModelId);
		if(ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
			extendDataEntity = "bcm_extenddata_bus";
		}
		// Loaded from cache by the model id held in p1.
		modelNumber = BusinessDataServiceHelper
				.loadSingleFromCache(_ctx.getModel().p1, "bcm_model", "shownumber")
				.getString("shownumber");
	}

	/**
	 * Left empty: rows are not written per group, because doOutput handles the whole result at
	 * once.
	 */
	@Override
	protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
	}

	@Override
	protected void doOutput() {
		Map<MappedRow, ValueList> resultSet = _ctx.getResult();
		log.info(String.format("XExtendOutPut-[%s] result size:%s",_ctx.getSchema().p2,resultSet == null ? "null" : resultSet.size()));
		StringBuilder errMsg = new StringBuilder();
		// An outer transaction wraps both paths; saveData opens its own requiresNew transaction
		// inside it.
		TXHandle tx = TX.required();
		Throwable throwable = null;
		try {
			try {
				if (resultSet != null && resultSet.size() > 0) {
					saveData(resultSet);// 保存数据
				} else {
					clearData();// 清除数据
				}
			} catch (final Exception e) {
				// The exception is recorded rather than rethrown so the transaction closes first.
				// Business exceptions keep their own message, and other exceptions are turned into
				// a kernel message.
				tx.markRollback(); // 事务回滚
				if (e instanceof KDBizException) {
					errMsg.append(e.getMessage());
				} else {
					errMsg.append(ThrowableHelper.generatekernelMessageInfo(e, 10));
				}
				log.error(String.format("XExtendOutPut-[%s] error:",_ctx.getSchema().p2), e);
			}
		} catch (Throwable t) {
			throwable = t;
			throw t;
		} finally {
			if (tx != null) {
                if (throwable != null) {
                    try {
                        tx.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                } else {
                    tx.close();
                }
            }
		}
		// The collected message is raised only after the finally block has closed the transaction.
		if (errMsg.length() > 0) {
			throw new KDBizException(errMsg.toString());
		}
	}

	/**
	 * 清空数据
	 *
	 */
	private void clearData() {
		// 合并导入不做数据清除 
		boolean isMerge = checkMerge();
		// Under merge import an empty result leaves stored data untouched.
		if(isMerge) {
			return;
		}
		Map<String,String> trgDefValues = getTrgDefValues();
		Map<String, Boolean> field2IsNecessary = new HashMap<>(2);
		Set<String> uniqueKeySet = new HashSet<>();
		Boolean isUnique = checkUnique(field2IsNecessary, uniqueKeySet);

		Map<String, String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1, false);
		// Collectors.toMap throws if two extension fields share a number.
		Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream().collect(Collectors.toMap(e -> e.getExtField().getNumber(), v -> v.getExtField().getMapped()));
		
		Set<String> retainSet = getRetainSet( (Map<Long, Map<String, Object>>)_ctx.getCustomParam("exAttrMap"));
		EDSaveComInfo eci = new EDSaveComInfo(modelNumber, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
		// An empty data list means no merge narrowing, so every unlocked row in scope is deleted.
		// oldValue is filled only when the model has unique fields; it holds each old row's unique
		// and retained values.
		List<Map<String, Map<String, Object>>> oldValue = removeOldData(isUnique, uniqueKeySet, retainSet, trgDefValues,
				userDefDim2Mapped, extField2Mapped, new ArrayList<>(16));
		// Without unique fields, or with no stored rows in scope, the clear ends after the delete.
		if(CollectionUtil.isEmpty(oldValue)){
			return;
		}
		// 管理维度默认值
		Map<String, String> fixDim = new HashMap<>(8);
		// Fixed dimensions are the AuditTrail and Scenario defaults plus the context's org, year,
		// period, currency and IRpt.
		trgDefValues.forEach((key, value) -> fixDim.put(key, value));
		fixDim.put("Entity", _ctx.getOrg().p2);
		fixDim.put("Year", _ctx.getFy().p2);
		fixDim.put("Period", _ctx.getPeriod().p2);
		fixDim.put("Currency", _ctx.getCurrency().p2);
		fixDim.put("Process", "IRpt");	
		eci.setFixDim(fixDim);
		
		// 数据包设置拓展数据列
		String[] cols = new String[extField2Mapped.size()];
		int i = 0;
		for(String key: extField2Mapped.keySet()) {
			cols[i++] = key;
		}
		eci.setCols(cols);
		// 数据包设置拓展数据维度
		List<String> dimList = new ArrayList<>();
		Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		// Dimensions are the mapped keys that are neither fixed dimensions nor extension columns.
		for(String key: singleDimMap.keySet()) {
			if(!fixDim.containsKey(key) && !extField2Mapped.containsKey(key)) {
				dimList.add(key);
			}
		}
		String[] dims = dimList.toArray(new String[0]);
		eci.setDims(dims);
		
		// 数据行是[拓展列]+[拓展数据维度]
		Object[] objs = null;
		Map<String, Object> keyMap = null;
		Map<String, Object> valueMap = null;
		for (Map<String, Map<String, Object>> data : oldValue) {
			
			keyMap = data.get("keyMap");
			valueMap = data.get("valueMap");
			// Old rows with no retained values are not rewritten, so with no retained fields
			// configured, every row is skipped.
			if (valueMap == null || valueMap.size() == 0)
				continue;
			objs = new Object[cols.length + dims.length];
			i = 0;
			for (String key : cols) {
				String realKey = singleDimMap.get(key);
				// Each rebuilt row uses the retained value first and falls back to the old unique
				// value. A column in neither map becomes null.
				objs[i++] = valueMap.get(realKey) == null ? keyMap.get(realKey) :valueMap.get(realKey);
			}
			for (String key : dims) {
				String realKey = singleDimMap.get(key);
				objs[i++] = valueMap.get(realKey) == null ? keyMap.get(realKey) :valueMap.get(realKey);
			}
			Pair<Object[], String[]> resPair = getResPair(objs, cols.length, dims.length);
			// 保存前数据校验，锁定单元格不能保存
			Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromCtx(_ctx); 
			String lockDim = (String) _ctx.getCustomParam("lockDim");
			boolean islock = IntegrationUtil.checkLock(eci.getDims(), resPair.p2, lockDim, warnRpt, _ctx.getModel().p1, _ctx.getScene().p2, _ctx.getOrg().p2, _ctx.getFy().p2, _ctx.getPeriod().p2, _ctx.getCurrency().p2);
			// Rows on locked cells are not saved.
			if(islock) {
				continue;
			}
			eci.addValue(resPair.p1, resPair.p2);
		}
		ExtDataServiceHelper.saveData(eci);
	}

	/**
	 * 获取集成任务配置的默认值
	 * @return
	 */
	private Map<String, String> getTrgDefValues() {
		// Only AuditTrail and Scenario defaults are taken, each as the number of its first default
		// value. They become fixed dimensions and, lower-cased (e.g. audittrail), extra delete
		// filters.
		Map<String,String> trgDefValues = new HashMap<>(3);
		_ctx.getTargetDefaultValsMap().values().forEach(t -> {
			String dimNumber = t.getDimItem().getNumber();
			if("AuditTrail".equals(dimNumber) || "Scenario".equals(dimNumber)) {
				trgDefValues.put(dimNumber, t.getDefVals().get(0).getNumber());
			}
		});
		return trgDefValues;
	}
	/**
	 * 数据保存流程：
	 * 1、有唯一字段：非数值字段相同的数据合并，数值字段累加，其他字段取第一行；保留字段取旧数据的值
	 * 2、删除旧数据（锁定的数据不删除），合并导入时按唯一字段值限定删除范围
	 * 3、保存有效数据
	 * 
	 * @param resultSet
	 */
	@SuppressWarnings("unchecked")
	private void saveData(Map<MappedRow, ValueList> resultSet) {
		Map<String,String> trgDefValues = getTrgDefValues();
		Map<String, Boolean> field2IsNecessary = new HashMap<>(2);
		Set<String> uniqueKeySet = new HashSet<>();
		Boolean isUnique = checkUnique(field2IsNecessary, uniqueKeySet);
		// 筛掉必录字段为空的数据，得到有效数据 
		Set<String> isNumericalValue = getIsNumericalValue();
		// Rows are keyed by the mapped source names from singleDimMap, not by field numbers.
		Collection<Map<String, Object>> datas = getFilerDatas(resultSet, field2IsNecessary, isNumericalValue);
		log.info(String.format("XExtendOutPut-[%s] processed data size:%s",_ctx.getSchema().p2,datas.size()));
		// 有唯一字段时，非数值字段拼成key，key相同的数值字段累加，其他字段取第一行
		if (isUnique) {
			// Merges rows that agree on every non-numeric field and adds up their numeric fields.
			datas = getUniQueDatas(datas, isNumericalValue);
		}
		log.info(String.format("XExtendOutPut-[%s] isUnique processed data size:%s",_ctx.getSchema().p2,datas.size()));
		Map<String, String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1, false);
		Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream().collect(Collectors.toMap(e -> e.getExtField().getNumber(), v -> v.getExtField().getMapped()));
		// 保留字段
		Set<String> retainSet = getRetainSet((Map<Long, Map<String, Object>>)_ctx.getCustomParam("exAttrMap"));
		EDSaveComInfo eci = new EDSaveComInfo(modelNumber, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
		// Set only on this path; the clear path leaves it unset.
		eci.setIgnoreuniquevalue(true);
		// 开启事务
		TXHandle tx = TX.requiresNew();
		Throwable throwable = null;
		try {
			// 目标保护数据集
			List<Map<String, Map<String, Object>>> oldValue = removeOldData(isUnique, uniqueKeySet, retainSet, trgDefValues, userDefDim2Mapped, extField2Mapped, datas);
			// 管理维度默认值
			Map<String, String> fixDim = new HashMap<>(8);
			trgDefValues.forEach((key, value) -> fixDim.put(key, value));
			fixDim.put("Entity", _ctx.getOrg().p2);
			fixDim.put("Year", _ctx.getFy().p2);
			fixDim.put("Period", _ctx.getPeriod().p2);
			fixDim.put("Currency", _ctx.getCurrency().p2);
			fixDim.put("Process", "IRpt");		
			eci.setFixDim(fixDim);
			
			// 数据包设置拓展数据列
			String[] cols = new String[extField2Mapped.size()];
			int i = 0;
			for(String key: extField2Mapped.keySet()) {
				cols[i++] = key;
			}
			eci.setCols(cols);
			// 数据包设置拓展数据维度
			List<String> dimList = new ArrayList<>();
			Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
			for(String key: singleDimMap.keySet()) {
				if(!fixDim.containsKey(key) && !extField2Mapped.containsKey(key)) {
					dimList.add(key);
				}
			}
			String[] dims = dimList.toArray(new String[0]);
			eci.setDims(dims);
			
			// Built from the same cols and dims arrays as objs, so its indexes address the row
			// layout. For example, cols [A,B] and dims [D] give A→0, B→1 and D→2 under their
			// mapped names.
			Map<String, Integer> seqMap = getSeqMap(cols, dims);
			// 数据行是[拓展列]+[拓展数据维度]
			Object[] objs = null;
			for (Map<String, Object> data : datas) {
				objs = new Object[cols.length + dims.length];
				i = 0;
				for (String key : cols) {
					objs[i++] = data.get(singleDimMap.get(key));
				}
				for (String key : dims) {
					objs[i++] = data.get(singleDimMap.get(key));
				}
				// 处理保护字段数据
				handRetainData(oldValue, seqMap, objs);
				Pair<Object[], String[]> resPair = getResPair(objs, cols.length, dims.length);
				// 保存前数据校验，锁定单元格不能保存
				Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromCtx(_ctx); 
				String lockDim = (String) _ctx.getCustomParam("lockDim");
				boolean islock = IntegrationUtil.checkLock(eci.getDims(), resPair.p2, lockDim, warnRpt, _ctx.getModel().p1, _ctx.getScene().p2, _ctx.getOrg().p2, _ctx.getFy().p2, _ctx.getPeriod().p2, _ctx.getCurrency().p2);
				if(islock) {
					continue;
				}
				eci.addValue(resPair.p1, resPair.p2);
			}
			ExtDataServiceHelper.saveData(eci);
			// Counts the rows added, which excludes rows skipped as locked.
			_ctx.putCustomParam("InsertOlapCount", eci.getValue().size());
		} catch (Throwable t) {
	        throwable = t;
	        tx.markRollback();
	        throw t;
	    } finally {
            if (tx != null) {
                if (throwable != null) {
                    try {
                        tx.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                } else {
                    tx.close();
                }
            }
        }
		
		// Rows that the save service reports as erroneous are raised after the transaction has
		// closed, with 'complete' stored in the context beforehand.
		if (eci.getErrorvalues().size() > 0) {
			_ctx.putCustomParam("complete", "complete");
			throw new KDBizException(String.format(
					ResManager.loadKDString("采集成功，但存在错误数据：%s。", "FormulaOutPut_1", "fi-bcm-business", new Object[0]),
					JSONObject.toJSONString(eci.getErrorvalues())));
		}
	}

	// 分离列数据和维度数据
	private Pair<Object[], String[]> getResPair(Object[] objs, int colLength, int dimLength) {
		// Splits the row by position: the first colLength entries stay objects as column values,
		// and the rest become dimension strings, with null kept. For example, [5, "x", 7] with
		// colLength 1 gives [5] and ["x", "7"].
		Object[] objsCol = new Object[colLength];
		String[] objsDim = new String[dimLength];
		int colIndex = 0, dimIndex = 0;
		for (int i = 0; i < objs.length; i++) {
			if (i < colLength) {
				objsCol[colIndex++] = objs[i];
			} else {
				objsDim[dimIndex++] = objs[i] == null ? null : objs[i].toString();
			}
		}
		return Pair.onePair(objsCol, objsDim);
	}

	// 获取所有数据行，如果有匹配则数据进行修改
	private void handRetainData(List<Map<String, Map<String, Object>>> oldValue, Map<String, Integer> seqMap,
			Object[] objs) {
		// Finds the first old row whose unique values all equal the new row's values at their
		// seqMap positions. That old row's retained values then replace the new ones.
		Map<String, Object> keyMap = null;
		Map<String, Object> valueMap = null;
		for (Map<String, Map<String, Object>> value : oldValue) {
			keyMap = value.get("keyMap");
			boolean isThis = true;
			for (Entry<String, Object> entry : keyMap.entrySet()) {
				Object valueObj = objs[seqMap.get(entry.getKey())];
				Object mapValue = entry.getValue();
				// Dates match when their millisecond times are equal.
				if (mapValue instanceof Date && valueObj instanceof Date) {
					Long time1 = ((Date) mapValue).getTime();
					Long time2 = ((Date) valueObj).getTime();
					if (time1.equals(time2)) {
						continue;
					} else {
						isThis = false;
						break;
					}
				}
				// BigDecimals use compareTo, so scale is ignored: 1.0 matches 1.00.
				if (mapValue instanceof BigDecimal && valueObj instanceof BigDecimal) {
					BigDecimal decimal1 = (BigDecimal) mapValue;
					BigDecimal decimal2 = (BigDecimal) valueObj;
					if (decimal1.compareTo(decimal2) == 0) {
						continue;
					} else {
						isThis = false;
						break;
					}
				}
				// Other values compare as text. A null new value counts as empty text, which
				// matches the empty string that getOldValue stores for a null old value.
				if (mapValue.toString().equals(valueObj == null ? "" : valueObj.toString())) {
					continue;
				} else {
					isThis = false;
					break;
				}
			}
			if (isThis) {
				valueMap = value.get("valueMap");
				break;
			}
		}
		// 用旧数据的保留字段值覆盖
		if (valueMap != null) {
			for (Entry<String, Object> entry : valueMap.entrySet()) {
				objs[seqMap.get(entry.getKey())] = entry.getValue();
			}
		}
	}

	/**
	 * Keys are singleDimMap values, the same names used as keys in data maps and in keyMap and
	 * valueMap.
	 */
	private Map<String, Integer> getSeqMap(String[] cols, String[] dims) {
		Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		int seq = 0;
		Map<String, Integer> seqMap = new HashMap<>(16);
		for (String col : cols) {
			seqMap.put(singleDimMap.get(col), seq++);
		}
		for (String dim : dims) {
			seqMap.put(singleDimMap.get(dim), seq++);
		}
		return seqMap;
	}

	// 获取唯一校验字段和字段是否必录
	@SuppressWarnings("unchecked")
	private Boolean checkUnique(Map<String, Boolean> field2IsNecessary, Set<String> uniqueKeySet) {
		// Records the required flag of every field entry by field number and collects the mapped
		// source names of unique-check fields. Returns TRUE if any field is unique-checked.
		Boolean isUnique = Boolean.FALSE;
		Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		for(FieldEntry entry : extendsModel.getFieldEntry()) {
			field2IsNecessary.put(entry.getNumber(), entry.getIsNecessary());
			if (entry.getUniqueCheck()) {
				isUnique = Boolean.TRUE;
				String number = singleDimMap.get(entry.getNumber());
				// A unique field with no mapping stops the run with an error rather than being
				// ignored.
				if (number == null) {
					throw new KDBizException(String
							.format(ResManager.loadKDString("唯一字段没有设置维度映射：%s。", "FormulaOutPut_2", "fi-bcm-business", new Object[0]), entry.getNumber()));
				}
				uniqueKeySet.add(number);
			}
		}
		return isUnique;
	}
	/**
	 * 筛掉必录字段为空的数据，数值字段转为数值
	 * 得到有效数据
	 * @param resultSet
	 * @param field2IsNecessary 字段是否必录
	 * @param isNumericalValue 数值字段
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Collection<Map<String, Object>> getFilerDatas(Map<MappedRow, ValueList> resultSet,
			Map<String, Boolean> field2IsNecessary, Set<String> isNumericalValue) {
		Collection<Map<String, Object>> datas = new ArrayList<>(8);
		Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		for (ValueList valueList : resultSet.values()) {
			log.info(String.format("XExtendOutPut-[%s] valueList size:%s",_ctx.getSchema().p2,resultSet.size()));
			for (IValueItem valueItem : valueList.getValueList()) {
				Map<String, Object> value = new HashMap<>();
				boolean pass = true;// 必录字段是否通过
				// Only the extension model's field entries are copied, so other result properties
				// never enter the row.
				fix: for (Entry<String, Boolean> entry : field2IsNecessary.entrySet()) {
					String fieldNumber = singleDimMap.get(entry.getKey());
					if (fieldNumber == null) {
						// 没有设置维度映射的字段跳过
						continue fix;
					}
					Object fieldValue = valueItem.getProperty(fieldNumber);
					// 必录字段有空值组就不保存
					if (entry.getValue() && (fieldValue == null || StringUtils.isBlank(fieldValue.toString()))) {
						pass = false;
						break fix;
					}
					// Numeric fields become BigDecimal, and null becomes zero. A blank string is
					// not null, so it reaches the parse and raises the error, as text like "abc"
					// does.
					if(isNumericalValue.contains(fieldNumber)) {
						if(fieldValue == null) {
							value.put(fieldNumber, BigDecimal.ZERO);
							continue fix;
						} else {
							try {
								value.put(fieldNumber, new BigDecimal(fieldValue.toString()));
								continue fix;
							} catch(Exception e){
								throw new KDBizException(String.format(ResManager.loadKDString("集成源字段“%s”的值不是数值类型，请与拓展成员的数据类型保持一致，或修改拓展成员的数据类型。", "XExtendOutPut_0", "fi-bcm-business", new Object[0]), fieldNumber));
							}
						}
					}
					value.put(fieldNumber, fieldValue);
				}
				if (pass) {
					datas.add(value);
				}
			}
		}
		return datas;
	}

	/**
	 * 非数值字段拼成key，key相同的数值字段累加，其他字段取第一行
	 * @param datas
	 * @param isNumericalValue 数值字段
	 * @return
	 */
	private Collection<Map<String, Object>> getUniQueDatas(Collection<Map<String, Object>> datas, Set<String> isNumericalValue) {
		// Builds a key from every non-numeric value joined with '|', so all non-numeric fields,
		// not only unique ones, decide which rows merge; a null appends as 'null'. For example,
		// {name=A, amt=10} and {name=A, amt=5} give key 'A|' and one row with amt 15. The first
		// row's map is changed in place, and the casts hold because getFilerDatas stores numeric
		// fields as BigDecimal.
		Map<String, Map<String, Object>> uniqueKey2Value = new HashMap<>(4);
		for (Map<String, Object> data : datas) {
			StringBuilder sb = new StringBuilder();
			for (Entry<String, Object> entry : data.entrySet()) {
				if(!isNumericalValue.contains(entry.getKey())) {
					sb.append(entry.getValue()).append("|");
				}
			}
			String uniqueKey = sb.toString();
			if (uniqueKey2Value.containsKey(uniqueKey)) {
				Map<String, Object> existValue = uniqueKey2Value.get(uniqueKey);
				for (Entry<String, Object> entry : data.entrySet()) {
					if (isNumericalValue.contains(entry.getKey())) {
						existValue.put(entry.getKey(),
								((BigDecimal) existValue.get(entry.getKey())).add((BigDecimal) entry.getValue()));
					}
				}
			} else {
				uniqueKey2Value.put(uniqueKey, data);
			}
		}
		return uniqueKey2Value.values();
	}
	
	/**
	 * Collects the filternumber of each exAttrMap entry whose reservedfield is the string "1".
	 * handRetainData uses these names as seqMap keys.
	 */
	private Set<String> getRetainSet(Map<Long, Map<String, Object>> customParam) {
		Set<String> retainSet = new HashSet<>();
		for(Map<String, Object> map: customParam.values()) {
			if("1".equals((String) map.get("reservedfield"))) {
				retainSet.add((String) map.get("filternumber"));
			}
		}
		return retainSet;
	}

	/**
	 * 获取数值字段
	 * @return
	 */
	private Set<String> getIsNumericalValue() {
		// Starts from each extension field's declared data type.
		Map<String,String> fieldNumber2DataType = new HashMap<>(4);// 拓展模型字段成员number:数据类型
		extendsModel.getExtFieldEntry().forEach(e ->{
			fieldNumber2DataType.put(e.getExtField().getNumber(),e.getExtField().getDataType());
		});
		List<String> enumFields = new ArrayList<>(4);// 枚举类型字段成员number
		for(Entry<String,String> entry : fieldNumber2DataType.entrySet()) {
			// An enumerated field takes its enum item's data type from bcm_structofextend, or text
			// when no enum item is set, so an enum of numeric type counts as numeric.
			if(entry.getValue().equals(DataTypeEnum.ENUMTP.getOIndex())) {
				enumFields.add(entry.getKey());
			}
		}
		if(!enumFields.isEmpty()) {
			QFilter qf_enumFieldDataType = new QFilter("model", "=", _ctx.getModel().p1);
			qf_enumFieldDataType.and("number", "in", enumFields);
			BusinessDataServiceHelper.loadFromCache(
					"bcm_structofextend", 
					"number, enumitem", 
					qf_enumFieldDataType.toArray())
					.values()
					.forEach(e -> {
						DynamicObject enumitem = e.getDynamicObject("enumitem");
						String field = e.getString("number");
						if(enumitem !=null) {
							fieldNumber2DataType.put(field, enumitem.getString("datatype"));
						} else {
							fieldNumber2DataType.put(field, DataTypeEnum.TXT.getOIndex());
						}
					});
		}			
		Set<String> isNumericalValue = new HashSet<>(4);
		Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		fieldNumber2DataType.forEach((k,v) -> {
			// Currency, non-currency, proportion and default types are numeric. The set holds
			// mapped source names, and an unmapped field adds null.
			if(v.equals(DataTypeEnum.CURRENCY.getOIndex())  ||
					v.equals(DataTypeEnum.UNCURRENCY.getOIndex())  ||
					v.equals(DataTypeEnum.PROPORTION.getOIndex())  ||
					v.equals(DataTypeEnum.DEFAULT.getOIndex())) {
				isNumericalValue.add(singleDimMap.get(k));
			}
		});
		return isNumericalValue;
	}

	// 清除旧数据
	private List<Map<String, Map<String, Object>>> removeOldData(Boolean isUnique, Set<String> uniqueKeySet,
			Set<String> retainSet, Map<String,String> trgDefValues, Map<String, String> userDefDim2Mapped,
			Map<String, String> extField2Mapped, Collection<Map<String, Object>> datas) {
		// Scope shared by the old-row load and the delete; the org number is matched against both
		// the org and entity columns.
		QFBuilder qf = new QFBuilder();
		qf.add("modelnumber", "=", modelNumber);
		qf.add("datamodel", "=", extendsModel.getNumber());
		qf.add("org", "=", _ctx.getOrg().p2);
		qf.add("entity", "=", _ctx.getOrg().p2);
		qf.add("year", "=", _ctx.getFy().p2);
		qf.add("period", "=", _ctx.getPeriod().p2);
		qf.add("currency", "=", _ctx.getCurrency().p2);
		qf.add("process", "=", "IRpt");
		trgDefValues.forEach((k,v) -> qf.add(k.toLowerCase(), "=", v));
		// Loaded before the merge and lock conditions are added, so oldValue covers every row in
		// scope, including rows that merge import keeps.
		Pair<List<Map<String, Map<String, Object>>>, List<Long>> oldValuePair = getOldValue(isUnique, uniqueKeySet, retainSet, qf, userDefDim2Mapped, extField2Mapped);
		List<Map<String, Map<String, Object>>> oldValue = oldValuePair.p1;
		
		boolean isMerge = checkMerge();
		if(isMerge) {
			// 合并导入时按有效数据的唯一字段值限定删除范围
			Map<String, List<Object>> uniqueAttrMap = getUniqueAttrMap(uniqueKeySet, datas);
			// With unique fields but no incoming rows, merge import deletes nothing. With no
			// unique fields the map is also empty, but the delete then covers the whole scope.
			if (uniqueAttrMap.isEmpty() && !uniqueKeySet.isEmpty()) {
				return oldValue;
			}
			// Each unique field limits the delete to the values found in the incoming rows,
			// matched against its table column.
			uniqueAttrMap.forEach((k,v) -> qf.add(turnAttr(k, userDefDim2Mapped, extField2Mapped), "in", v));
		}
		// Rows on locked cells are kept out of the delete by id.
		if (!CollectionUtil.isEmpty(oldValuePair.p2)) {
			qf.add("id", "not in", oldValuePair.p2);
		}
		DeleteServiceHelper.delete(extendDataEntity, qf.toArray());
		return oldValue;
	}

	private String turnAttr(String attr, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped) {
		// Example: with singleDimMap {Account=srcA}, "srcA" becomes "Account". If Account is
		// neither a user-defined dimension nor an extension field, the result is "account".
		attr = getKeyByValue(attr);
		if(userDefDim2Mapped.containsKey(attr)) {
			return userDefDim2Mapped.get(attr);
		}
		if(extField2Mapped.containsKey(attr)) {
			return extField2Mapped.get(attr);
		}
		return attr.toLowerCase(Locale.ENGLISH);
	}

	@SuppressWarnings("unchecked")
	private String getKeyByValue(String attr) {
		// Reverse lookup over singleDimMap that returns the first key whose value matches, or attr
		// unchanged if none matches.
		Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
		for (Entry<String, String> entry : singleDimMap.entrySet()) {
			if(attr.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return attr;
	}

	// 获取有效数据的唯一字段值
	private Map<String, List<Object>> getUniqueAttrMap(Set<String> uniqueKeySet, Collection<Map<String, Object>> datas) {
		// Lists each unique field's value from every row, keeping duplicates and nulls; empty data
		// gives an empty map.
		Map<String, List<Object>> uniqueAttrMap = new HashMap<>();
		for (Map<String, Object> map : datas) {
			for (String unique : uniqueKeySet) {
				List<Object> attrList = uniqueAttrMap.computeIfAbsent(unique, e -> new ArrayList<>());
				attrList.add(map.get(unique));
			}
		}
		return uniqueAttrMap;
	}

	/**
	 * 校验集成任务导入模式是否为合并导入
	 * 
	 * @return
	 */
	private boolean checkMerge() {
		// Merge import is on when bcm_isimportmode holds a row for this scheme id with the merge
		// code; each call runs a query.
		QFilter qf = new QFilter("scheme", "=", _ctx.getSchema().p1);
		qf.and("importmode", "=", ISImpModeEnum.MERGEIMPORT.getCode());
		DynamicObject importModeObj = QueryServiceHelper.queryOne("bcm_isimportmode", "id", qf.toArray());
		return importModeObj != null ;
	}

	private Pair<List<Map<String, Map<String, Object>>>, List<Long>> getOldValue(boolean isUnique,
			Set<String> uniqueKeySet, Set<String> retainSet, QFBuilder qf, Map<String, String> userDefDim2Mapped,
			Map<String, String> extField2Mapped) {
		List<Map<String, Map<String, Object>>> oldValue = new ArrayList<>(16);
		List<Long> cantDeleteIds = new ArrayList<>(16);
		// Without unique fields, nothing is loaded and no id is protected, so the delete also
		// reaches rows on locked cells.
		if (!isUnique || uniqueKeySet.isEmpty()) {
			return Pair.onePair(oldValue,cantDeleteIds);
		}
		// Names are converted to table columns, while the maps keep source names as keys so keyMap
		// and valueMap line up with seqMap.
		Map<String, String> uniqueKeyMap = turnKey(uniqueKeySet, userDefDim2Mapped, extField2Mapped);
		Map<String, String> retainMap = turnKey(retainSet, userDefDim2Mapped, extField2Mapped);
		
		String lockDim = (String) _ctx.getCustomParam("lockDim");
		Pair<String, String> addField = getAddField(lockDim, userDefDim2Mapped);
		
		// Selects the lock column and id when a lock dimension is set, then the unique columns and
		// the retained columns.
		DynamicObject[] load = BusinessDataServiceHelper.load(extendDataEntity,
				addField.p1 + String.join(",", uniqueKeyMap.values()) + "," + String.join(",", retainMap.values()),
				qf.toArray());

		Map<String, Map<String, Object>> oldMap = null;
		Map<String, Object> keyMap = null;
		Map<String, Object> valueMap = null;
		for (DynamicObject dynamicObject : load) {
			keyMap = new HashMap<>(16);
			for (Entry<String, String> entry : uniqueKeyMap.entrySet()) {
				Object value = dynamicObject.get(entry.getValue());
				// A null unique value is stored as an empty string, which handRetainData compares
				// as text.
				keyMap.put(entry.getKey(), value == null ? "" : value);
			}
			valueMap = new HashMap<>(16);
			for (Entry<String, String> entry : retainMap.entrySet()) {
				valueMap.put(entry.getKey(), dynamicObject.get(entry.getValue()));
			}
			oldMap = new HashMap<>(16);
			oldMap.put("keyMap", keyMap);
			oldMap.put("valueMap", valueMap);
			oldValue.add(oldMap);
			
			getCantDeleteIds(lockDim, cantDeleteIds, dynamicObject, addField.p2);
		}
		return Pair.onePair(oldValue,cantDeleteIds);
	}

	private void getCantDeleteIds(String lockDim, List<Long> cantDeleteIds, DynamicObject dynamicObject,
			String tableField) {
		// Runs only with a lock dimension: the row's member for that dimension is checked, and a
		// locked row's id is protected from deletion.
		if(lockDim != null) {
			String lockDimNum = dynamicObject.getString(tableField);
			Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromCtx(_ctx); 
			boolean isLock = IntegrationUtil.checkLock(lockDim, lockDimNum, warnRpt, _ctx.getModel().p1, _ctx.getScene().p2, _ctx.getOrg().p2, _ctx.getFy().p2, _ctx.getPeriod().p2, _ctx.getCurrency().p2);
			if(isLock) {
				cantDeleteIds.add(dynamicObject.getLong("id"));
			}
		}
	}

	private Pair<String, String> getAddField(String lockDim, Map<String, String> userDefDim2Mapped) {
		// Example: lockDim "Account" that is not a user-defined dimension gives column "account"
		// and prefix "account,id,". With no lock dimension both are empty.
		String addField = "";
		String tableField = "";
		if(lockDim != null) {
			tableField = userDefDim2Mapped.get(lockDim) == null ? lockDim.toLowerCase() : userDefDim2Mapped.get(lockDim);
			addField = tableField + ",id,";
		}
		return Pair.onePair(addField,tableField);
	}

	/**
	 * 字段转换为数据表字段名
	 */
	private Map<String, String> turnKey(Set<String> keySet, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped) {
		// Maps each source name to its table column through turnAttr.
		Map<String, String> newMap = new HashMap<>(16);
		for(String key:keySet) {
			newMap.put(key, turnAttr(key, userDefDim2Mapped, extField2Mapped));
		}
		return newMap;
	}

}
