/*
 * Extracts integration data from a middle-library entity into an StdMdDataSet; the entity is
 * bcm_dsmddata unless the context's middlelib parameter names another. doLoadData first reads the
 * scheme's multi-currency switch. It then resolves the context organization, currency, year and
 * period through SingleMapModel to source member numbers, builds a filter from them and queries
 * the entity. Each row becomes an StdMdRow holding its non-empty fields, and a data-trace item is
 * attached when the global trace parameter is on. Subclasses can change the selected fields, the
 * filter and the ordering through the protected hooks.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 通用数据抽取
 */
public class StandardMultiDataProvider extends AbstractDataProvider {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(StandardMultiDataProvider.class);
    private String entity_number;
    private SingleMapModel singleMapModel;
    private DimensionMsgCache dim;

    private String multidata_entity_number = "bcm_dsmddata";

    private static final String ALL = "*";
    /**
     * Set by initMultiCurrency on each load and read by getQfBuilder to widen the currency filter.
     */
    private boolean multiCurrency = false;

    public StandardMultiDataProvider(IIntegrateContext ctx) {
        super(ctx);
        // A middlelib custom parameter overrides the default entity; it is cast to String, so a
        // value of another type fails here.
        if (_ctx.getCustomParam("middlelib") != null) {
            this.entity_number = (String) _ctx.getCustomParam("middlelib");
        }else {
            this.entity_number = multidata_entity_number;
        }
        log.info("dataprovider--middlelib:" + entity_number);

        // The dimension cache is keyed by the model id (p1) and turns dimension numbers into ids
        // in doLoadData.
        this.dim = new DimensionMsgCache(_ctx.getModel().p1);
        this.singleMapModel = new SingleMapModel(_ctx);
    }

    private void initMultiCurrency() {
        Long schemeId = _ctx.getSchema().p1;
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme","multicurrency",new QFilter("id","=",schemeId).toArray());
        // The scheme's multicurrency value counts as on only when its string is exactly "true".
        multiCurrency = "true".equals(scheme.getString("multicurrency"));
        // Multi-currency integration also needs model parameter CM031 turned on; otherwise loading
        // stops with a business exception.
        if(multiCurrency && !ConfigServiceHelper.getBoolParam(_ctx.getModel().p1,"CM031")){
            throw new KDBizException(ResManager.loadKDString("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据。","GLBalanceIntegrateService_1", "fi-bcm-business", new Object[0]));
        }
        // The resolved flag is published to the context so that later integration steps see the
        // same setting.
        _ctx.putCustomParam("openMultiCurrency",multiCurrency);
    }

    @Override
    /**
     * 读取当前组织、当前币种、当前年、当前期间四个维度的映射成员作为过滤条件，任一维度未维护映射时抛出异常
     */
    protected IDataSet<IRow> doLoadData() {
        // Must run before getQfBuilder, because the currency filter there depends on the flag this
        // sets.
        initMultiCurrency();

        // Each of the four dimension ids is passed to buildTar before getSrc looks up the context
        // member numbers (p2) by dimension number; p2 of each returned pair becomes a filter
        // value.
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));
        Pair<Long, String> orgPair = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().p2);
        Pair<Long, String> curPair = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);

        orgPair = validateAndSetPair(DimTypesEnum.ENTITY, orgPair,_ctx.getOrg().p2);
        curPair = validateAndSetPair(DimTypesEnum.CURRENCY,curPair,_ctx.getCurrency().p2);
        fyPair = validateAndSetPair(DimTypesEnum.YEAR,fyPair,_ctx.getFy().p2);
        periodPair = validateAndSetPair(DimTypesEnum.PERIOD,periodPair,_ctx.getPeriod().p2);

        String org = orgPair.p2;
        String currency = curPair.p2;
        String fy = fyPair.p2;
        String period = periodPair.p2;
        QFBuilder qf = getQfBuilder(org, fy, period, currency);

        return buildResultSet(qf);
    }

    /**
     * Returns the direct mapping when one is found. Otherwise a "*" mapping on the dimension, or
     * for currency an "EC" mapping, lets the context member pass through unchanged as (0, member).
     * For example, an unmapped period M1 with a "*" mapping gives (0, "M1"), and the filter uses
     * M1. With neither mapping it throws, naming the dimension and the member.
     */
    private Pair<Long, String> validateAndSetPair(DimTypesEnum dim, Pair<Long, String> pair, String member) {
        if (pair == null) {
            pair = singleMapModel.getSrc(dim.getNumber(), ALL) != null ? Pair.onePair(0L, member) : null;
            if (pair == null && DimTypesEnum.CURRENCY == dim) {
                pair = singleMapModel.getSrc(dim.getNumber(), "EC") != null ? Pair.onePair(0L, member) : null;
            }
            if (pair == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的%1$s[%2$s]没有维护在维度成员映射中。", "StandardMultiDataProvider_5", "fi-bcm-business", new Object[0]), dim.getName(), member));
            }
        }
        return pair;
    }

    /**
     * ID-业务主键 amount-金额  entity-主体 fy-年 period-期间 scenario-场景 multigaap currency-币种 account-科目 changetype-变动
     * audittrail-审计线索 process-流程 datasort-数据类型 internalcompany-内部公司 mycompany-自定义公司 dim1 维度成员... text-文本
     */
    protected String getSelector() {
        // The default middle-library entity uses a fixed field list. Any other entity selects id
        // plus every field its metadata declares, joined by commas with the trailing comma cut.
        if(entity_number.equals(multidata_entity_number)){
            return "id,amount,entity,fy,period,scenario,multigaap,currency,account,changetype,audittrail,process,datasort,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6,text";
        }
        StringBuilder selector= new StringBuilder();
        EntityMetadataCache.getDataEntityType(entity_number).getAllFields().forEach((k,v)-> selector.append(k).append(","));
        return "id,"+selector.substring(0,selector.length()-1);
    }

    protected String getEntityNumber() {
        return this.entity_number;
    }

    /**
     * 获取业务数据库过滤信息
     *
     * @param org      组织
     * @param fy       会计年
     * @param period   期间
     * @param currency 币种
     */
    protected QFBuilder getQfBuilder(String org, String fy, String period, String currency) {
        QFBuilder qf = new QFBuilder();
        // bcm_dslgmddata filters on companycode and year instead of entity and fy. It keeps only
        // rows whose location contains the scheme's location, and it ignores batchname and the
        // multi-currency flag.
        if("bcm_dslgmddata".equals(entity_number)){
            qf.add("companycode", "=", org);
            qf.add("year", "=", fy);

            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(
                    _ctx.getSchema().p1,
                    "bcm_isscheme");
            String location = scheme.getString("location");
            // An empty location would make the like pattern "%%" and match every row, so it is
            // rejected.
            if(StringUtils.isEmpty(location)){
                throw new KDBizException(ResManager.loadKDString("当前集成方案location为空。","StandardMultiDataProvider_9", "fi-bcm-business", new Object[0]));
            }
            qf.add("location","like","%"+location+"%");
            qf.add("currency","=",currency);
        }else{
            qf.add("entity", "=", org);
            qf.add("fy", "=", fy);
            if(_ctx.getCustomParam("batchname")!=null){
                qf.add("batchname", "in", _ctx.getCustomParam("batchname"));
            }
            if(multiCurrency){
                // With multi-currency on, rows in the selected currency and in OC are both
                // fetched; for example, CNY gives currency in (CNY, OC).
                qf.add("currency","in",new String[]{currency,"OC"});
            }else{
                qf.add("currency","=",currency);
            }
        }
        // Period and ssid apply to every entity; ssid is added as read from the context, with no
        // presence check.
        qf.add("period", "=", period);
        qf.add("ssid", "=", _ctx.getCustomParam("ssid"));
        log.info("dataprovider:" + qf.toString());
        return qf;
    }

    /**
     * Hook for subclasses. The base returns null, so the query is issued with no order-by.
     */
    protected String getOrderBy(String entityNumber){
        return null;
    }

    protected StdMdDataSet buildResultSet(QFBuilder qf) {
        StdMdDataSet rowSet = new StdMdDataSet();
        // Sets the context's noTemplate flag to true on every build.
        _ctx.putCustomParam("noTemplate", true);
        String orderBy = getOrderBy(getEntityNumber());
        // The try block closes the DataSet once all rows are read or on failure.
        try(DataSet dataset = QueryServiceHelper.queryDataSet(StandardMultiDataProvider.class.getName(), getEntityNumber(), getSelector(), qf.toArray(), orderBy)){
            while (dataset.hasNext()) {
                Row row = dataset.next();
                StdMdRow mdRow = new StdMdRow();
                DataTraceFromItem trace = new DataTraceFromItem();
                StringBuilder sb = new StringBuilder();
                String amount = null;
                String text = null;
                // Builds the trace key from every field except id, amount and text, comma-joined
                // in row-meta order. A null or empty value of an included field adds "null".
                // Entity E1, fy null and period M1 give "E1,null,M1".
                for (Field field : dataset.getRowMeta().getFields()) {
                    Object v = row.get(field.getName());
                    if (v != null && StringUtils.isNotEmpty(v.toString())) {
                        mdRow.put(field.getName(), v);
                        if (!"id".equals(field.getName()) && !"amount".equals(field.getName()) && !"text".equals(field.getName())) {
                            sb.append(v).append(",");
                        }
                        if ("amount".equals(field.getName())) {
                            amount = v.toString();
                        }
                        if ("text".equals(field.getName())) {
                            text = v.toString();
                        }
                    } else if (!"id".equals(field.getName()) && !"amount".equals(field.getName()) && !"text".equals(field.getName())) {
                        sb.append("null").append(",");
                    }
                }
                // The trace value serializes the row's amount and text as a pair; either is null
                // when its field is missing or empty.
                trace.setV(ObjectSerialUtil.toByteSerialized(Pair.onePair(amount, text)));
                trace.setD(sb.substring(0, sb.length() - 1));
                // The global trace parameter is read again for every row. The trace is built
                // regardless but is attached only when tracing is on.
                boolean isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
                if (isOpenTrace) {
                    mdRow.setTraceFromItem(trace);
                }
                rowSet.addRow(mdRow);
            }
        }
        return rowSet;
    }


}
