/*
 * Holds the string constants shared by the merge-control code: the field keys of a merge-control
 * record, the one-letter status codes stored in its status fields, scope flags for automatic
 * calculation, the field names of the three execution items, and comma-separated field lists ready
 * to pass as query selections. There is no state or behaviour here, so changing a value changes
 * every place that stores or compares it.
 */
package kd.fi.bcm.business.mergecontrol;

/**
 * @Description 合并取值常量
 */
public class MergeConstant {

    /** 合并数据源 */
    public static final String col_mergedatasource = "mergedatasource";

    /** 合并计算状态 */
    public static final String col_calculatestatus = "calculatestatus";

    /** 勾稽检查结果 */
    public static final String col_chkstatus = "chkstatus";

    /** 合并状态 */
    public static final String col_mergestatus = "mergestatus";

    /** 折算计算状态 */
    public static final String col_pccalculatestatus = "pccalculatestatus";

    /** 默认币工作流状态 */
    public static final String col_flowstatus = "flowstatus";

    /** 折算币工作流状态 */
    public static final String col_pcflowstatus = "pcflowstatus";
    /** 每阶段默认币工作流状态 */
    public static final String col_stage_ecflowstatus_prefix = "flowstatusstage";
    /** 每阶段折算币工作流状态 */
    public static final String col_stage_pcflowstatus_prefix = "pcflowstatusstage";

    /** 归档状态 */
    public static final String col_archivestatus = "archivestatus";

    /** 对账状态 */
    public static final String col_checkstatus = "checkstatus";

    /** 调整状态 */
    public static final String col_adjuststatus = "adjuststatus";

    /** 是否版本化 */
    public static final String col_isversioned = "isversioned";

    /** 场景名称 */
    public static final String col_scenename = "scenename";

    /** 开始时间 */
    public static final String col_begintime = "begintime";

    /** 结束时间 */
    public static final String col_endtime = "endtime";

    /** 计算人 */
    public static final String col_modifier = "modifiername";

    /** 计算时间 */
    public static final String col_modifytime = "modifytime";

    /** 流程最后处理人 */
    public static final String col_flow_modifier = "flowusername";

    /** 流程处理时间 */
    public static final String col_flow_time = "flowtime";

    /** 默认币数据ID */
    public static final String col_ecdataid = "ecdataid";

    /** 折算币数据ID */
    public static final String col_pcdataid = "pcdataid";

    /** 货币number */
    public static final String col_currencynumber = "currencynumber";

    /** 进度条id */
    public static final String col_progressid = "progressid";

    /** 是否手工合并 */
    public static final String col_ismerge = "ismerge";

    /**
     * 创建者
     */
    public static final String col_creator = "creator";

    /**
     * 创建时间
     */
    public static final String col_createtime = "createtime";

    /** 空白状态 */
    public static final String STATUS_NONE = "";

    /** 待处理状态 */
    public static final String STATUS_PENDING = "A";

    /** 处理中状态 */
    public static final String STATUS_UNDONE = "B";

    /** 成功状态 */
    public static final String STATUS_SUCCESS = "C";

    /** 归档状态 */
    public static final String STATUS_ARCHIVE = "D";

    /** 失败状态 */
    public static final String STATUS_FAIL = "E";

    /** 投资处理中状态 */
    public static final String STATUS_PROCESSING = "Z";

    /** 已更新状态 */
    public static final String STATUS_UPDATED = "F";

    /** 驳回状态 */
    public static final String STATUS_UNPASS = "U";

    /** 自动计算作用范围，0全部1合并计算2折算计算 */
    public static final String AUTOCALFLAG_ALL = "0";

    /**
     * Pairs with AUTOCALFLAG_ALL: "1" limits automatic calculation to merge calculation and "2"
     * limits it to translation calculation, as the comment on AUTOCALFLAG_ALL lists.
     */
    public static final String AUTOCALFLAG_EC = "1";

    public static final String AUTOCALFLAG_PC = "2";

    /**
     * INCLUDE_SELF, INCLUDE_SUB and INCLUDE_ALLSUB reuse the digits "1" to "3". "1" and "2" are
     * also the values of AUTOCALFLAG_EC and AUTOCALFLAG_PC, so a stored value must be compared
     * against the constant group it was written under.
     */
    public static final String INCLUDE_SELF = "1";

    public static final String INCLUDE_SUB = "2";

    public static final String INCLUDE_ALLSUB = "3";

    /** 合并计算项目对应的字段 */
    public static final String ITEM_CAL = "execcalculate";

    /** 折算计算项目对应的字段 */
    public static final String ITEM_CONVERT = "execconvert";

    /** 投资项目对应的字段 */
    public static final String ITEM_CONTRIBUTE = "execcontribution";

    /**
     * Selection list for organisation members. The aliases memberid, currencynumber and
     * currencyname rename columns in the result, and currencynumber matches col_currencynumber, so
     * a row can be read with that key. Dotted paths such as parent.number read a field of the
     * referenced record.
     */
    public static final String ORGSELECT_FIELDS =
            "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate";

    /**
     * Field list for merge-control rows. The status fields mirror the col_ keys above, and
     * flowtask.action pulls the action from the linked flow task in the same query.
     */
    public static final String SELECT_FIELDS =
            "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,begintime,endtime,orgnumber,currencynumber,modifier.name";

    /**
     * Field list for per-stage rows. It reaches the owning merge-control record through the
     * mergecontrol. paths and the stage through the lockstage. paths.
     */
    public static final String SELECT_STAGE_FIELDS =
            "id,model,mergecontrol,mergecontrol.orgnumber,mergecontrol.currencynumber,lockstage,lockstage.id,lockstage.number,chkstatus,flowtask,flowtask.id,flowtask.action,flowstatus,modifier,modifytime";

    /**
     * The four fields model, scenario, year and period, comma-separated with no spaces, for use
     * wherever a field list string is expected.
     */
    public static final String REL_FIELDS = "model,scenario,year,period";
}
