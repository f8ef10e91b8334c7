/*
 * Exposes a journal to the script engine under the name "Journal" and turns loosely typed script
 * arguments into calls on one wrapped Journal object. Both constructors build that object through
 * AuditLogHelper.proxyWithAuditEvent, and every script method forwards to it after checking and
 * converting its arguments. A script opens an entry with open or openContinue, adds values with
 * insert, and writes them with submit, while the clear overloads remove entries and trace links.
 * The private getStrParam and getNumberParam helpers do the conversions that open and insert rely
 * on.
 */
package kd.fi.bcm.business.journal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;

import org.mozilla.javascript.WrappedException;

/**
 *  回写分录脚本封装
 *
 */
@KSObject(name = "Journal")
public class KJournal implements ScriptWrapper<Journal> {
    /**
     * The object returned by proxyWithAuditEvent in the constructor; every script method delegates
     * to it and unwrap hands it out.
     */
    private Journal journal;

    public KJournal() {
        // Null type and argument arrays go with the no-argument Journal constructor; the
        // ComputingContext overload below passes the matching type and value instead.
        journal = (Journal) AuditLogHelper.proxyWithAuditEvent(new Journal(), null, null);
    }

    public KJournal(ComputingContext ctx) {
        journal = (Journal) AuditLogHelper.proxyWithAuditEvent(new Journal(ctx), new Class[]{ComputingContext.class}, new Object[]{ctx});
    }

    @Override
    public Journal unwrap() {
        // Returns the object built in the constructor, not a fresh Journal.
        return this.journal;
    }

    /**
     * 设置分录的扩展属性值
     * @param type 属性值类型：string、boolean、long、double
     * @param property 属性名称
     * @param value 属性值
     */
    @KSMethod
    public void setProperty(String type, String property, Object value) {
        journal.addProperty(type, property, value);
    }

    /**
     * 打开分录
     * 入参：
     *     (必填)[aiorai1a] [string]ALL：初始化全集成员分录；增量分录(编码): 初始化指定分录
     *     (必填)[aiorai1b] [string]分录名称：[aiorai1a]如果为增量分录，此参数为增量分录名称；如果全集成员则此参数为分录名称=分录编码.全集成员编码
     *     (必填)[aiorai1c] [string]金额属性：账户，分录金额属性值
     *     (选填)[aiorai1d] [string]使用模板：默认root全维度模板
     *     (选填)[aiorai1e] [string]分录描述
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void open(Object... args) {
        // The code, name and amount property are required, so fewer than three arguments, or a
        // null array, fail before anything reaches the journal.
        if(null == args || args.length < 3) {
            throw new RuntimeException("execute open method: params is error");
        }
        int length = args.length;
        String jlCode = getStrParam(args[0]);
        String jlName = getStrParam(args[1]);
        String atCode = getStrParam(args[2]);
        String templateCode = "";
        String jlDesc = "";
        // The argument count decides the optional values: open("ALL", "JL.M1", "Acct1") uses
        // template "root" and an empty description, a fourth argument replaces "root", and a fifth
        // sets the description; arguments past the fifth are ignored.
        if(length == 3){
            templateCode = "root";
        } else if(length == 4){
            templateCode = getStrParam(args[3]);
        } else {
            templateCode = getStrParam(args[3]);
            jlDesc = getStrParam(args[4]);
        }
        journal.open(jlCode, jlName, atCode, templateCode, jlDesc);
    }

    /**
     * 打开体外分录
     * @param args 领域模型方法定义中的参数
     */
    @KSMethod
    public void openContinue(Object... args) {
        // Sets journal type 4 on the wrapped journal, then reuses open for the same argument
        // checks and the delegation.
        journal.setJournalType(4);
        this.open(args);
    }

    /**
     * 设置分录回写时是否创建穿透关联关系
     * false：不创建穿透关联关系，只写数据；true：创建穿透关联关系，写数据同时创建穿透关联关系
     * 入参：
     *     (必填)[aiorai1a] [boolean]是否穿透：boolean
     *
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void setAutoLink(boolean autoLink) {
        journal.setAutoLink(autoLink);
    }

    /**
     * 设置批量回写数据时，是否设置回写数据按照控制的借贷方写入，如果释放则小于0按照贷方写入，否则按照借方写入 false:释放 true:非释放
     *
     * 入参：
     *     (必填)[aiorai1a] [boolean]是否设置回写数据按照控制的借贷方写入
     *
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void setCustomDC(boolean customDC) {
        journal.setCustomDC(customDC);
    }

    /**
     * 插入分录值
     * 入参：
     *     (必填)[aiorai1a] [number/string]源维度：币种
     *     (必填)[aiorai1b] [string]目标维度编码
     *     (必填)[aiorai1c] [number]目标维度值
     *     (选填)[aiorai1d] [string]分录批注
     *     (选填)[aiorai1e] [string]分录合并编码
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void insert(Object... args){
        // Same rule as open: the source, target dimensions and target value are required.
        if(null == args || args.length < 3) {
            throw new RuntimeException("execute open method: params is error");
        }
        int length = args.length;
        // Kept unconverted so a Number source and a text source can go to different Journal.insert
        // overloads; anything that is neither is cast to String and fails there.
        Object srcDims = args[0];
        String tarDims = getStrParam(args[1]);
        Double tarFactor = getNumberParam(args[2]);
        String summary = "";
        if(length > 3){
            summary = getStrParam(args[3]);
        }
        String groupNumber = "";
        if(length > 4){
            groupNumber = getStrParam(args[4]);
            // The group number must parse as an int above zero: "3" passes, "0" fails the check
            // and "abc" fails parseInt, and both raise the same wrapped KDBizException. A numeric
            // 2.0 becomes "2.0" in getStrParam and is also rejected. With four or fewer arguments
            // the empty group number skips this check.
            try{
                if(Integer.parseInt(groupNumber) <= 0){
                    throw new WrappedException(new KDBizException(String.format(ResManager.loadKDString("分组编号“%s”错误，只允许大于0的整数。", "KJournal_0", "fi-bcm-business"), groupNumber)));
                }
            } catch (NumberFormatException e) {
                throw new WrappedException(new KDBizException(String.format(ResManager.loadKDString("分组编号“%s”错误，只允许大于0的整数。", "KJournal_0", "fi-bcm-business"), groupNumber)));
            }
        }
        if (srcDims instanceof Number) {
            journal.insert((Number) srcDims, tarDims, tarFactor, summary, groupNumber);
        } else {
            journal.insert((String) srcDims, tarDims, tarFactor, summary, groupNumber);
        }
    }

    /**
     * 提交分录（分录提交才回写数据）
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void submit(){
        journal.submit();
    }

    /**
     * 清除当前上下文相关的分录和穿透关系
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void clear(ComputingContext ctx){
        // Same as clear(ctx, false), so shared adjustment entries are kept.
        journal.clear(ctx, false);
    }

    /**
     * 清除当前调整分录和穿透关系,deleteShare是否删除共享调整分录
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void clear(boolean deleteShare){
        journal.clear(deleteShare);
    }

    /**
     * 清除制定调整分录和穿透关系
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void clear(String jlCode){
        journal.clear(jlCode);
    }

    /**
     * 清除制定调整分录和穿透关系，deleteShare是否删除共享调整分录
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void clear(String code, boolean deleteShare){
        journal.clear(code, deleteShare);
    }

    /**
     * 清除当前调整分录和穿透关系
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void clear(){
        journal.clear();
    }

    /**
     * 清除当前单元格调整分录和穿透关系
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void clear(ComputingContext ctx, boolean deleteshare){
        journal.clear(ctx, deleteshare);
    }

    /**
     * 清除当前单元格调整分录和穿透关系
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void clear(Object ctx, Object param){
        // ctx is only type-checked; the clearing goes to the one-argument clear(boolean) or
        // clear(String) overload chosen by the type of param.
        if (!(ctx instanceof ComputingContext)) {
            throw new BizRuleException(ResManager.loadKDString("调整分录的clear函数缺失上下文维度组合参数ctx。", "KJournal_2", "fi-bcm-business"));
        }
        if (param instanceof Boolean) {
            this.clear(((Boolean) param).booleanValue());
        } else if (param instanceof String) {
            this.clear((String) param);
        } else {
            throw new BizRuleException(ResManager.loadKDString("调整分录的clear函数参数类型错误，第二个参数必须为布尔值或字符串。", "KJournal_1", "fi-bcm-business"));
        }
    }

    /**
     * 清除指定单元格调整分录及穿透关系，deleteShare是否删除共享分录
     * 返回值：
     *     <None>
     */
    @KSMethod
    public void clear(Object ctx, Object jlCode, Object deleteShare){
        if (!(ctx instanceof ComputingContext)) {
            throw new BizRuleException(ResManager.loadKDString("调整分录的clear函数缺失上下文维度组合参数ctx。", "KJournal_2", "fi-bcm-business"));
        }
        // Both types are checked before anything is cleared, so a wrong type leaves all entries in
        // place.
        if (!(jlCode instanceof String) || !(deleteShare instanceof Boolean)) {
            throw new BizRuleException(ResManager.loadKDString("调整分录的clear函数参数类型错误，第二个参数必须为字符串，第三个参数必须为布尔值。", "KJournal_3", "fi-bcm-business"));
        }
        journal.clear((String) jlCode, ((Boolean) deleteShare).booleanValue());
    }

    /**
     * 将脚本参数转为去除首尾空白的字符串，只接受字符串或数字
     */
    private String getStrParam(Object arg){
        String result = "";
        // Null and any type other than String or Number are rejected; strings are trimmed (" ALL "
        // becomes "ALL") and numbers use String.valueOf (Integer 12 gives "12", Double 1.0 gives
        // "1.0").
        if (arg == null) {
            throw new RuntimeException("string param can't be null");
        } else if(arg instanceof String) {
            result = ((String) arg).trim();
        } else if(arg instanceof Number) {
            result = String.valueOf(arg);
        } else {
            throw new RuntimeException("param type is error");
        }
        return result;
    }

    /**
     * 将脚本参数转为数值，空值按0处理
     */
    private Double getNumberParam(Object arg){
        Double result;
        // A missing value counts as 0.0, while text goes through Double.valueOf, so "" or "abc"
        // throws NumberFormatException.
        if (arg == null) {
            result = 0.0;
        } else if(arg instanceof String) {
            result = Double.valueOf((String) arg);
        } else if(arg instanceof Number) {
            if(arg instanceof Integer) {
                if(((Integer)arg).intValue() == 0) {
                    result = 0.0;
                } else {
                    result = ((Integer)arg).doubleValue();
                }
            } else if(arg instanceof Double) {
                result = (Double) arg;
            } else {
                // Number types other than Integer and Double, such as Long 5, are parsed from
                // their text and become 5.0.
                result = Double.parseDouble(arg.toString());
            }
        } else {
            throw new RuntimeException("param type is error");
        }
        return result;
    }

}
