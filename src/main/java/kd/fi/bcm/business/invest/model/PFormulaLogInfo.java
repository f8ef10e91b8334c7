/*
 * Builds a per-thread tree of log points for segmented-factor formulas, so nested calculations can
 * record what each period's formula was, what it evaluated to and what value came out.
 * createLogPoint pushes a new point under the thread's current one, and removeLogPoint pops back
 * to the parent; calls must be paired on the same thread. Each point keys its period entries by
 * its index, as in "p1(2022.1)". toString renders a point and, recursively, all of its children,
 * while getSpecialShowStyle renders the sum expression of its keys.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.util.CollectionUtil;

public class PFormulaLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the current innermost log point for each thread. Only the static methods below read or
     * move it.
     */
    private final static ThreadLocal<PFormulaLogInfo> tl = new ThreadLocal<>();

    /**
     * Starts at 1, so a point whose index was never set uses the key "p1".
     */
    private int index = 1;

    private PFormulaLogInfo parent;

    private final Map<String, PChildFormulaLogInfo> childExpressMap = new LinkedHashMap<>();

    /**
     * The class does not override equals or hashCode, so the set compares by identity: each child
     * appears once, in creation order.
     */
    private final Set<PFormulaLogInfo> childPFormulaLogList = new LinkedHashSet<>();

    /**
     * Package-private, so outside callers get points through createLogPoint, which also keeps the
     * thread-local current.
     */
    PFormulaLogInfo(PFormulaLogInfo parent) {
        if (parent != null) {
            this.parent = parent;
            this.parent.childPFormulaLogList.add(this);
        }
    }

    public static PFormulaLogInfo get() {
        return tl.get();
    }

    public static PFormulaLogInfo createLogPoint() {
        // tl.get() runs before set, so the new point's parent is the previous current point, or
        // null for the first point on the thread.
        tl.set(new PFormulaLogInfo(tl.get()));
        return tl.get();
    }

    /**
     * Requires an earlier createLogPoint on this thread. After it runs, the returned point's
     * parent, null at the root, becomes current again.
     */
    public static PFormulaLogInfo removeLogPoint() {
        PFormulaLogInfo curLogInfo = tl.get();
        tl.set(curLogInfo.getParent());
        return curLogInfo;
    }


    /**
     * The key uses the index current at call time. With index 2 and period "2022.1" the key is
     * "p2(2022.1)". Adding the same period again replaces the entry but keeps its first position
     * in the map.
     */
    public void addChildFormulaLog(String periodNum, String childFormula) {
        this.getChildExpressMap().put(String.format("%s(%s)", this.getKey(), periodNum),
                new PChildFormulaLogInfo().setFormula(childFormula));
    }

    public Map<String, PChildFormulaLogInfo> getChildExpressMap() {
        return childExpressMap;
    }

    public PFormulaLogInfo getParent() {
        return parent;
    }

    /**
     * Changes only this thread's current point and does nothing when no point exists, so it must
     * be called after createLogPoint and before entries are added.
     */
    public static void setIndex(int index) {
        if (get() != null) {
            get().index = index;
        }
    }

    public String getKey() {
        return String.format("p%s", this.index);
    }

    /**
     * index=1;有分段因子，假设有3个分段；{pbegin(别名warnmonth)=A,pend=B}
     * <p>
     * || p1:
     * =case when {year}=intpart($p1.pBegin) and {period}=period0($p1.pBegin)//内置默认是用当年pbegin为默认值
     * else found({isLeaf}=1 and {period}={period0($p1.pBegin)} and {leaf}=1,{debitamt}) end
     * <p>
     * ||
     * =case when 2023=2022 and 1=0  //替换时候，直接使用  pbegin(别名warnmonth)=A ； 比对原因子计算的对应的公式  case when {year}=2022 and {period}=0  那么这行log 就是  case when 2023=2020 and 1=0 else found({isLeaf}=1 and {period}={0} and {leaf}=1,{debitamt}) end
     * else found({isLeaf}=1 and {period}={0} and {leaf}=1,{debitamt}) end
     * <p>
     * || p1：（上述定义后，该公式最终计算结果【也就是期初(或者期初减期末)】，该结果算到第几个期间，就是这里的定义）
     * =p1(2022.1)+p1(2022.2)+p1(2022.3)
     * || 2022.1
     * = 2022
     * =1
     * = case when 2023=2022 and 1=0 else found({isLeaf}=1 and {period}={0} and {leaf}=1,{debitamt}) end =  qichu(2022.1,1,["DefaultModel","DM011","testcal","BCM_ENTITYMEMBER","BCM_CURRENCY"],{year},current,current)[D9:D9]
     * || 2022.2
     * = 2022
     * =2
     * = case when 2023=2022 and 1=0 else qichu(2022.1,1,["DefaultModel","DM011","testcal","BCM_ENTITYMEMBER","BCM_CURRENCY"],{year},current,current)[D9:D9]
     * || 2022.3
     * = 2022
     * =3
     * = case when 2023=2022 and 1=0 else qichu(2022.2,1,["DefaultModel","DM011","testcal","BCM_ENTITYMEMBER","BCM_CURRENCY"],{year},current,current)[D9:D9]
     *
     * @return 分段因子日志文本
     */
    @Override
    public String toString() {
        StringBuilder sj = new StringBuilder();
        // The header line comes from a localized resource with the key, such as "p1", filled in.
        sj.append(String.format(ResManager.loadKDString("%s分段因子", "PFormulaLogInfo_2", "fi-bcm-business", new Object[0]), this.getKey())).append("\n");
        this.childExpressMap.forEach((k, childLogInfo) -> {
            // Writes three lines per period entry: the key, the factor formula, then the evaluated
            // expression joined by "=" to its value. Any missing part prints as "null".
            sj.append("=").append(Optional.ofNullable(k).orElseGet(() -> "null")).append("\n");
            sj.append("=").append(Optional.ofNullable(childLogInfo.getFormula()).orElseGet(() -> "null")).append("\n");
            sj.append("=").append(Optional.ofNullable(childLogInfo.getEvalExpress()).orElseGet(() -> "null")).append("=")
                    .append(Optional.ofNullable(childLogInfo.getVal()).orElseGet(() -> "null")).append("\n");
        });
        if (!CollectionUtil.isEmpty(childPFormulaLogList)) {
            // Recursion renders the whole subtree under this point, depth-first in creation order.
            for (PFormulaLogInfo pFormulaLogInfo : childPFormulaLogList) {
                sj.append(pFormulaLogInfo.toString()).append("\n");
            }
        }
        return sj.toString();
    }

    /**
     * 获取该分段因子运算的特殊展示形式; 
     * 如:(p1(2022.1)+p1(2022.2)+p1(2022.3))
     *
     * @return 以+连接并用括号包裹的分段因子键
     */
    public String getSpecialShowStyle() {
        // For keys "p1(2022.1)" and "p1(2022.2)" this yields "(p1(2022.1)+p1(2022.2))". With no
        // entries it yields "()".
        StringJoiner sj = new StringJoiner("+", "(", ")");
        for (String periodNum : this.getChildExpressMap().keySet()) {
            sj.add(periodNum);
        }
        return sj.toString();
    }

}
