package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.WhenFilterItem;

/**
 * 封装扩展模型取数JS函数相关API处理
 */
public interface IBizRuleExtFuncService {


    /**
     * Builds a script object from the raw script arguments. The args array comes straight from the
     * script call, so its count and types are not checked by this signature, and processScene is a
     * plain int whose values callers and implementations must agree on.
     */
    ScriptObject getXDMSet(Object[] args, int processScene, IOutline outline);

    /**
     * 提供给扩展脚本中 来获取当前应该创建的的作用域对象
     *
     * @param outline
     * @param dimMembMap 维度与维度成员的数据结构
     * @param args       参数集合
     * @return
     */
    String[] xSyn(IOutline outline, Map<String, Object> dimMembMap, Object[] args);

    // ========================================= xRuns 系列接口 ========================

    /**
     * 最基本的xRuns
     *
     * @param outline       作用域信息
     * @param processMember 流程成员
     * @param xdmScope      作用域
     * @param dimNumArr     维度编码集合
     */
    void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode processMember, XDMScopeInfo xdmScope, String[] dimNumArr);

    // ========================================= ------------------------------------------------ ========================

    /**
     * @param outline  作用域信息
     * @param modelNum 模型编码
     * @param colNum   列编码
     * @param xdmScope 作用域
     * @return
     */
    ExtendResultSet getColSumSet(IOutline outline, String modelNum, String colNum, XDMScopeInfo xdmScope);

    /**
     * Unlike getColSumSet, this takes an already resolved ExtendsModel plus an extra QFilter
     * instead of a model number and a column number, so no single column is named here. The
     * customFilter can narrow the rows beyond what the scope selects.
     */
    ExtendResultSet getColSumSetResult(IOutline outline, String modelNum, XDMScopeInfo xdmScope, ExtendsModel extendsModel, QFilter customFilter);


    // ====================================== setColValue系列接口 =====================================================

    /**
     * 设置现有记录的列的值
     *
     * @param outline        作用域信息
     * @param processMembers 流程成员的集合
     * @param modelNum       模型编码
     * @param value          要设置的值
     * @param colNum         列编码
     * @param xdmScope       作用域
     */
    void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> processMembers, String modelNum, Object value, String colNum, XDMScopeInfo xdmScope);

    /**
     * 设置现有记录的列的值
     *
     * @param outline
     * @param processMembers
     * @param modelNum
     * @param value
     * @param colNum
     * @param scene
     * @param scenario
     * @param year
     * @param relaDim
     * @param investedCompany
     */
    void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> processMembers, String modelNum, Object value, String colNum, String scene, String scenario, String year, boolean relaDim, String investedCompany);

    // ====================================== ----------------------- =====================================================

    // ====================================== insert系列接口 ==========================================================

    /**
     * 新增整行
     *
     * @param outline
     */
    SaveCommand insertRow(IOutline outline, String beModeledNum, SaveCommand saveCommand, String newMemberNum, Object[] additionalDims);

    /**
     * 单维度 ID 的情况
     *
     * @param outline
     * @param modelNum
     * @param startRowId
     * @param endRowId
     * @param insertDimNum
     * @param additionalDims
     * @param count
     */
    void batchInsertRows(IOutline outline, String modelNum, long startRowId, long endRowId, String insertDimNum, Object[] additionalDims, int count);

    /**
     * 从一个模型复制到另一个到模型
     *
     * @param extend2ExtendSaveCommand
     * @param destModelNum
     * @param srcModelNum
     * @param additionalDimNum
     * @param extRuntime2Extar2ExtendSaveCommand
     */
    void copy(IOutline extend2ExtendSaveCommand, String destModelNum, String srcModelNum, String additionalDimNum, SaveCommand extRuntime2Extar2ExtendSaveCommand);

    //==================================== 内置投资表专用 ========================================================

    void insertRow(IOutline outline, String modelNum, List<InvEDSaveComInfo> investInfos, String scene, String scenario, String year, String period, Object[] additionalDims, boolean relaDim, String investedCompany);

    // ====================================== ----------------------- =====================================================

    /**
     * 执行保存
     *
     * @param outline     作用域信息
     * @param saveCommand 保存对象集合
     */
    void save(IOutline outline, SaveCommand saveCommand);

    //==================================== 内置投资表专用 ========================================================

    /**
     * 执行保存
     *
     * @param investInfos 保存对象集合
     */
    void save(IOutline outline, List<InvEDSaveComInfo> investInfos);

    // ====================================== ----------------------- =====================================================

    /**
     * 删除某些行
     *
     * @param outline
     * @param modelNum
     * @param xDMScopeInfo 维度值map
     */
    void delRows(IOutline outline, String modelNum, XDMScopeInfo xDMScopeInfo);

    /**
     * Overload for callers that pass scene, scenario, year, relaDim and the investee directly
     * instead of an XDMScopeInfo. It uses the same argument order as the matching setColValue
     * overload, so keep the two in step when changing either one.
     */
    void delRows(IOutline outline, String modelNum, String scene, String scenario, String year, boolean relaDim, String investedCompany);

    // ====================================== ----------------------- =====================================================

    /**
     * @param outline
     * @param modelNum
     * @param colNum
     * @param xDMScopeInfo 维度值map
     * @return
     */
    BigDecimal getColSum(IOutline outline, String modelNum, String colNum, XDMScopeInfo xDMScopeInfo);

    // ---------------------------------- getColValue 系列 ----------------------------------------

    /**
     * 获取列的值-传入id
     *
     * @param outline
     * @param rowId
     * @param modelNum
     * @param colNum
     * @param xDMScopeInfo 维度值map
     * @return
     */
    Object[] getColValue(IOutline outline, long rowId, String modelNum, String colNum, XDMScopeInfo xDMScopeInfo);

    /**
     * 获取列的值
     *
     * @param outline
     * @param rowId
     * @param modelNum
     * @param colNum
     * @param scene
     * @param scenario
     * @param year
     * @param relaDim
     * @param flexFilter
     * @param calculateRange
     * @return
     */
    Object getColValue(IOutline outline, long rowId, String modelNum, String colNum, String scene, String scenario, String year, boolean relaDim, Map<String, String> flexFilter, String calculateRange);

    /**
     * @param outline
     * @param params
     */
    void xCopy(IOutline outline, Object[] params);


    /**
     * Takes the raw script parameters and returns a filter item. Like xCopy, it receives an
     * untyped Object[], so any checking of argument count and types has to happen in the
     * implementation, not here.
     */
    WhenFilterItem when(IOutline outline, Object[] params);
}
