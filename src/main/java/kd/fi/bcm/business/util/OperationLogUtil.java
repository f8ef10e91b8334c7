/*
 * Builds operation log entries for the current request and hands them to the platform
 * `ILogService`. `createLogInfo` and the no-argument `buildLogInfo` start an entry with user, org,
 * time and client data. The longer `buildLogInfo` adds the app id, object, operation name and
 * description. When the static block finds both optional platform classes, the name, description
 * and model keyword are also set through reflection in their multi-language form. The write
 * methods relabel API clients through `changeClientType` and send entries one at a time or as a
 * batch. `writeConfigLog` compares show flags with values stored in the page cache and logs what
 * changed.
 */
package kd.fi.bcm.business.util;

import com.google.common.base.Joiner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.trace.OlapComTraceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class OperationLogUtil {
	public static final String BIZAPPID = "cm";
	private static final String PRESETNAME = "presetname";
	private static final String ISSHOW = "isshow";
	private static final String WEB = "web";
	private static final String API = "api";
	/**
	 * Set once by the static block and true only if both classes load. Every reflective branch
	 * checks it first, so the class fields it relies on are loaded whenever it is true.
	 */
	private static boolean useOpLog = false;
	private static Class<?> multiLangEnumBridgeClass;
	private static Class<?> OpLogAppInfoClass;
	static {
		try {
			multiLangEnumBridgeClass=Class.forName("kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge");
			OpLogAppInfoClass = Class.forName("kd.bos.log.api.OpLogAppInfo");
			useOpLog = true;
		} catch (Exception e) {
			useOpLog = false;
		}
	}

	public static boolean isUseOpLog() {
		return useOpLog;
	}


	/**
	 * Copies description, resource id and system type into a new instance of the loaded bridge
	 * class, which the reflective setters need as an argument. Returns the given bridge unchanged
	 * when the classes are absent or any reflective step throws.
	 */
	public static Object getIfNewBridge(MultiLangEnumBridge bridge){
		if(!useOpLog){
			return bridge;
		}
		try {
			Object multiLangEnumBridge = multiLangEnumBridgeClass.newInstance();
			Method setDescription = multiLangEnumBridgeClass.getMethod("setDescription",String.class);
			setDescription.invoke(multiLangEnumBridge,bridge.getDescription());
			Method setResourceID = multiLangEnumBridgeClass.getMethod("setResourceID",String.class);
			setResourceID.invoke(multiLangEnumBridge,bridge.getResourceID());
			Method setSystemType = multiLangEnumBridgeClass.getMethod("setSystemType",String.class);
			setSystemType.invoke(multiLangEnumBridge,bridge.getSystemType());
			return multiLangEnumBridge;
		} catch (Exception e) {
			return bridge;
		}
	}

	/**
	 * 构建用户日志信息
	 *
	 * @param opNameBridge
	 *            操作名称
	 * @param opDescBridge
	 *            操作描述
	 * @param modelId
	 *            模型标识
	 * @param bizEntityNumber
	 *            操作对象
	 */
	public static AppLogInfo buildLogInfo(OpNameMultiLangEnumBridge opNameBridge,
			OPDescMultiLangEnumBridge opDescBridge, Long modelId, String bizEntityNumber) {
		AppLogInfo logInfo = buildLogInfo();
		buildLogInfo(logInfo, modelId, bizEntityNumber, opNameBridge, opDescBridge);
		return logInfo;
	}

	/**
	 * 
	 * 构建用户日志信息
	 * 
	 * @param opName
	 *            操作名称
	 * @param opDescription
	 *            操作描述
	 * @param modelId
	 *            模型标识
	 * @param bizEntityNumber
	 *            操作对象
	 */
	@Deprecated
	public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String bizEntityNumber) {
		AppLogInfo logInfo = buildLogInfo();
		// Wraps the plain strings in bridge objects so that the shared builder below can handle
		// them.
		buildLogInfo(logInfo, modelId, bizEntityNumber, new OpNameMultiLangEnumBridge(opName, "", "", ""),
				new OPDescMultiLangEnumBridge(opDescription, "", "", null));
		return logInfo;
	}

	public static void buildLogInfo(AppLogInfo logInfo, Long modelId, String bizEntityNumber,
			OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
		// With no view, an app id already on the entry is kept. Otherwise the thread-cached app id
		// is used, falling back to `BIZAPPID`.
		setAppId(null, logInfo);
		logInfo.setBizObjID(bizEntityNumber);
		String jointDesc = opDescBridge.getDescription();
		// With arguments, the description is loaded as a localized format and filled in, so "%s
		// saved" with args ["A"] gives "A saved". Any failure during loading or formatting leaves
		// the raw description in place.
		if (opDescBridge.getArgs() != null && opDescBridge.getArgs().length > 0) {
			try {
				jointDesc = String.format(
						ResManager.loadKDString(opDescBridge.getDescription(), opDescBridge.getResourceID(),
								opDescBridge.getSystemType()),
						opDescBridge.getArgs());
			} catch (Throwable e) {
				//ignore
			}
		}
		// 模型id可能为空
		String modelNumber = "";
		// A null or 0 model id skips the lookup. A found model number such as "M01" is prefixed to
		// the text, giving "M01 A saved".
		if(null != modelId && 0l != modelId){
			modelNumber = MemberReader.findModelSNumberById(modelId);
			if (StringUtils.isNotEmpty(modelNumber)) {
				jointDesc = modelNumber + " " + jointDesc;
			}
		}

		// 操作名称
		setOpName(logInfo, opNameBridge);

		// 操作描述
		setOpDesc(logInfo, jointDesc,opDescBridge);

		// The model number is only set as a keyword on the newer entry type. Unlike a formatting
		// failure, a reflection failure here is rethrown and aborts the build.
		if (useOpLog){
			try {
				if(StringUtils.isNotEmpty(modelNumber)){
					Method setKeyWord = logInfo.getClass().getMethod("setKeyWord" ,String.class);
					setKeyWord.invoke(logInfo,modelNumber);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		// The component trace data is always attached. The platform trace helper is applied only
		// while tracing is active.
		OlapComTraceUtil.setTraceLog(logInfo);

		if (OlapComTraceUtil.isTrace()) {
			// 标准链路事务的设置
			OlapTraceServiceHelper.setTraceLog(logInfo);
		}
	}

	/**
	 * The plain text is always set. The multi-language description, including its arguments, is
	 * added only when the bridge has a resource id and the optional classes loaded.
	 */
	public static void setOpDesc(AppLogInfo logInfo, String opDescription,
								 OPDescMultiLangEnumBridge opDescBridge) {
		logInfo.setOpDescription(opDescription);

		if (useOpLog && opDescBridge != null && StringUtils.isNotEmpty(opDescBridge.getResourceID())) {
				try {
					Method setOpDesc = logInfo.getClass().getMethod("setOpDesc", multiLangEnumBridgeClass, String[].class);
					setOpDesc.invoke(logInfo, getIfNewBridge(opDescBridge), opDescBridge.getArgs());
				} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
					throw new RuntimeException(e);
				}
		}
	}

	/**
	 * A null bridge leaves the name unset. A bridge with a resource id gets the reflective setter
	 * with its op key when the classes loaded. Otherwise the name is the bridge's plain
	 * description.
	 */
	public static void setOpName(AppLogInfo logInfo, OpNameMultiLangEnumBridge opNameBridge) {
		if (opNameBridge != null) {
			if (useOpLog && StringUtils.isNotEmpty(opNameBridge.getResourceID())) {
				try {
					Method setOpName = logInfo.getClass().getMethod("setOpName", String.class, multiLangEnumBridgeClass);
					setOpName.invoke(logInfo, opNameBridge.getOpKey(), getIfNewBridge(opNameBridge));
				} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
					throw new RuntimeException(e);
				}
				
			} else {
				logInfo.setOpName(opNameBridge.getDescription());
			}
		}
	}

	/**
	 * Reads all values from the current `RequestContext`. The client string fills both type and
	 * name, which `changeClientType` may later rewrite.
	 */
	public static AppLogInfo buildLogInfo() {
		RequestContext rc=RequestContext.get();
		AppLogInfo logInfo=createLogInfo();
		logInfo.setUserID(rc.getCurrUserId());
		logInfo.setOrgID(rc.getOrgId());
		logInfo.setOpTime(TimeServiceHelper.now());
		logInfo.setClientType(rc.getClient());
		logInfo.setClientIP(rc.getLoginIP());
		logInfo.setClientName(rc.getClient());
		return logInfo;
	}
	/**
	 * Uses the newer entry class when available so that the reflective setters used above exist on
	 * the object. A failure to create it is rethrown rather than falling back to the plain type.
	 */
	public static AppLogInfo createLogInfo() {
		AppLogInfo logInfo=new AppLogInfo();
		if(useOpLog){
			try {
				logInfo = (AppLogInfo) OpLogAppInfoClass.newInstance();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
		return logInfo;
	}

	/**
	 * <处理api操作日志类型前端展示为web>
	 */
	private static void changeClientType(AppLogInfo logInfo) {
		if (API.equals(logInfo.getClientType())) {
			logInfo.setClientType(WEB);
			logInfo.setClientName(ResManager.loadKDString("EPM客户端", "OperationActionHelper_1", "fi-bcm-business", new Object[] { }));
		}
		changeClientType(logInfo, false);
	}

	/**
	 * Only entries whose client type is "api" change: the type becomes "web" and the name becomes
	 * the EPM client name or "OpenAPI", depending on `isEPM`.
	 */
	private static void changeClientType(AppLogInfo logInfo, boolean isEPM) {
		if (API.equals(logInfo.getClientType())) {
			logInfo.setClientType(WEB);
			logInfo.setClientName(isEPM ? ResManager.loadKDString("EPM客户端", "OperationActionHelper_1", "fi-bcm-business", new Object[] { })
					: "OpenAPI");
		}
	}

	/**
	 * 批量写操作操作日志
	 * 
	 * @param view
	 * @param opName
	 *            【保存、关闭……】
	 * @param opDescriptions
	 *            操作描述
	 */
	public static void batchWriteOperationLog(IFormView view, String opName, List<String> opDescriptions,
			Long modelId) {
		// The log object is the entity name of the view's model. A null or empty description list
		// writes nothing.
		String bizEntityNumber = view.getModel().getDataEntityType().getName();
		if (CollectionUtils.isNotEmpty(opDescriptions)) {
			List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
			for (String opDescription : opDescriptions) {
				AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
				// Runs after the build, so a non-empty app id from the view's show parameter
				// replaces the one chosen from the thread cache or the default.
				setAppId(view, logInfo);
				changeClientType(logInfo);
				appLogInfoList.add(logInfo);
			}
			ILogService logService = ServiceFactory.getService(ILogService.class);
			logService.addBatchLog(appLogInfoList);
		}
	}

	/**
	 * Defaults `isEPM` to true, so API entries get the EPM client name.
	 */
	public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId,
			String bizEntityNumber) {
		batchWriteOperationLog(opName, opDescriptions, modelId, bizEntityNumber, true);
	}

	@Deprecated
	public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId,
			String bizEntityNumber, boolean isEPM) {
		if (CollectionUtils.isNotEmpty(opDescriptions)) {
			List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
			for (String opDescription : opDescriptions) {
				AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
				changeClientType(logInfo, isEPM);
				appLogInfoList.add(logInfo);
			}
			ILogService logService = ServiceFactory.getService(ILogService.class);
			logService.addBatchLog(appLogInfoList);
		}
	}

	public static void batchWriteOperationMutiLangLog(OpNameMultiLangEnumBridge opName,
			List<OPDescMultiLangEnumBridge> opDescriptions, Long modelId, String bizEntityNumber, boolean isEPM) {
		// Same batching as the string variant, but each entry keeps the multi-language name and
		// description bridges.
		if (CollectionUtils.isNotEmpty(opDescriptions)) {
			List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
			for (OPDescMultiLangEnumBridge opDescription : opDescriptions) {
				AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
				changeClientType(logInfo, isEPM);
				appLogInfoList.add(logInfo);
			}
			ILogService logService = ServiceFactory.getService(ILogService.class);
			logService.addBatchLog(appLogInfoList);
		}
	}

	/**
	 * 
	 * 写操作操作日志
	 * 
	 * @param opName
	 *            【保存、关闭……】
	 * @param opDescription
	 *            操作描述
	 */
	public static void writeOperationLog(String opName, String opDescription, Long modelId, String bizEntityNumber) {
		// With no view, the app id comes from the thread cache or `BIZAPPID`.
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId,
				bizEntityNumber);
		changeClientType(logInfo);
		logService.addLog(logInfo);
	}

	/**
	 * 
	 * 写操作操作日志
	 * 
	 * @param view
	 * @param opName
	 *            【保存、关闭……】
	 * @param opDescription
	 *            操作描述
	 */
	@Deprecated
	public static void writeOperationLog(IFormView view, String opName, String opDescription, Long modelId) {
		String bizEntityNumber = view.getModel().getDataEntityType().getName();
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
		setAppId(view, logInfo);
		changeClientType(logInfo);
		logService.addLog(logInfo);
	}

	/**
	 * The order of precedence is: the view's non-empty app id, then an id already on the entry,
	 * then the thread cache value "current_app_id", then `BIZAPPID`. Each choice is turned into an
	 * app info id through `AppMetadataCache`.
	 */
	private static void setAppId(IFormView view, AppLogInfo logInfo) {
		if (Objects.nonNull(view)) {
			String appId = view.getFormShowParameter().getAppId();
			if (StringUtils.isNotEmpty(appId)) {
				logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
				return;
			}
		}
		// Keeps the id set during the build when this is called again without a view.
		if (StringUtils.isNotEmpty(logInfo.getBizAppID())){
			return;
		}
		String appId=BIZAPPID;
		Object cacheAppId=ThreadCache.get("current_app_id");
		if(Objects.nonNull(cacheAppId)){
			appId=(String) cacheAppId;
		}
		logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
	}

	/**
	 * 写已构建的操作日志
	 * 
	 * @param logInfo
	 */
	public static void writeOperationLog(AppLogInfo logInfo) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		changeClientType(logInfo);
		logService.addLog(logInfo);
	}

	public static void writeConfigLog(DynamicObjectCollection entry, IPageCache pageCache, IFormView view, long modelId, boolean isOpen) {
		// Logs are written against the parent view, so a view without a parent, or an empty or
		// null entry, writes nothing.
		if (entry == null || entry.size() <= 0 || view.getParentView() == null) {
			return;
		}
		ArrayList<String> openList =new ArrayList<String>(entry.size());
		ArrayList<String> closeList=new ArrayList<String>(entry.size());
		String pageId = view.getPageId();
		for (DynamicObject row : entry) {
			String presetName = row.getString(PRESETNAME);
			// The cache key is preset name plus page id, so each page keeps its own original
			// value. The key is removed as it is read, so a later call does not report the same
			// change again. Rows with no stored value are skipped.
			String originStatus = pageCache.get(presetName + pageId);
			pageCache.remove(presetName + pageId);
			if (StringUtils.isNotEmpty(originStatus) && !row.getString(ISSHOW).equals(originStatus)) {
				if (row.getBoolean(ISSHOW)) {
					openList.add(presetName);
				} else {
					closeList.add(presetName);
				}
			}
		}
		// For example, number "N1" with opened rows a and b gives "N1 a b , " followed by the
		// `ISOPEN` or `ISSHOW` name, ";", and the `ENABLE` and `SUCCESS` names.
		if (!openList.isEmpty()) {
			String openResult = String.format("%s %s , %s;%s%s", view.getModel().getDataEntity().getString("number"),
					Joiner.on(" ").join(openList),
					isOpen ?  OpItemEnum.ISOPEN.getName(): OpItemEnum.ISSHOW.getName(),
							OpItemEnum.ENABLE.getName(),
					ResultStatusEnum.SUCCESS.getName());
			// Written through the parent view, so the app id comes from the parent's show
			// parameter.
			writeOperationLog(view.getParentView(), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(), openResult, modelId);
		}
		if (!closeList.isEmpty()) {
			String closeResult = String.format("%s %s , %s;%s%s", view.getModel().getDataEntity().getString("number"),
					Joiner.on(" ").join(closeList),
					isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
					OpItemEnum.DISABLE.getName(),
					ResultStatusEnum.SUCCESS.getName());
			writeOperationLog(view.getParentView(), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(), closeResult, modelId);
		}
	}

}
