/*
 * Builds the preset member tree of a period dimension from flags on the shared model object.
 * initSpecialTrees reads the model's granularity switches and, for each enabled one, hangs a
 * separate subtree under this node: month (prefix M), quarter (Q), half-year (HF) and day (YD),
 * each rooted at its own year-total member. initPeriodTree and initDayPeriodTree compute each
 * member's start and end month and day from the model's beginperiod, wrapping past month 12 with
 * getMonth. They create every node through setPeriodValue, which links it into its parent's
 * children with long number, level and sequence. New nodes are fresh PeriodMemTree objects that
 * share this node's model and dimension.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.common.SysMembConstant;

/**
 * @Classname: PeriodMemTree
 * @Description: 期间模型
 */

public class PeriodMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {
    /**
     * 开始月份
     */
    private int effmonth;
    /**
     * 开始天
     */
    private int effday;
    /**
     * 结束月份
     */
    private int expmonth;
    /**
     * 结束天
     */
    private int expday;
    /**
     * 开始日期
     */
    private String effdate;
    /**
     * 截止日期
     */
    private String expdate;
    /**
     * 上一期间
     */
    private String lastperiod;

    /**
     * 最简期间
     */
    private String relatednumber;
    /**
     * 是否可调整
     */
    private String isadjust;
    /**
     * 适用年度
     */
    private String useyear;

    private static final long serialVersionUID = 1L;

    /**
     * Used by getTreeModel to create child members, which then receive the model and dimension
     * through setters.
     */
    public PeriodMemTree() {
    }

    public PeriodMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    public int getEffmonth() {
        return effmonth;
    }

    public void setEffmonth(int effmonth) {
        this.effmonth = effmonth;
    }

    public int getEffday() {
        return effday;
    }

    public void setEffday(int effday) {
        this.effday = effday;
    }

    public int getExpmonth() {
        return expmonth;
    }

    public void setExpmonth(int expmonth) {
        this.expmonth = expmonth;
    }

    public int getExpday() {
        return expday;
    }

    public void setExpday(int expday) {
        this.expday = expday;
    }

    public String getEffdate() {
        return effdate;
    }

    public void setEffdate(String effdate) {
        this.effdate = effdate;
    }

    public String getExpdate() {
        return expdate;
    }

    public void setExpdate(String expdate) {
        this.expdate = expdate;
    }

    public String getLastperiod() {
        return lastperiod;
    }

    public void setLastperiod(String lastperiod) {
        this.lastperiod = lastperiod;
    }

    public String getIsadjust() {
        return isadjust;
    }

    public void setIsadjust(String isadjust) {
        this.isadjust = isadjust;
    }

    public String getUseyear() {
        return useyear;
    }

    public void setUseyear(String useyear) {
        this.useyear = useyear;
    }

    public String getRelatednumber() {
        return relatednumber;
    }

    public void setRelatednumber(String relatednumber) {
        this.relatednumber = relatednumber;
    }

    /**
     * Each enabled granularity adds its own year-total subtree under this node, in the order
     * month, quarter, half-year, day, and that order fixes their sibling sequence.
     */
    @Override
    public void initSpecialTrees() {
        String prefix = null;
        boolean isdetailtoday = model.getBoolean("isdetailtoday");
        boolean isdetailtomonth = model.getBoolean("isdetailtomonth");
        boolean isdetailtoqrt = model.getBoolean("isdetailtoqrt");
        boolean isdetailtohalfyear = model.getBoolean("isdetailtohalfyear");
        // Month tree: mincludeyear decides whether a half-year level is built, mincludeqrt whether
        // a quarter level is built, and monthinclude13 whether a thirteenth period is added.
        if (isdetailtomonth) {
            boolean mincludeyear = model.getBoolean("mincludeyear");
            boolean mincludeqrt = model.getBoolean("mincludeqrt");
            boolean monthinclude13 = model.getBoolean("monthinclude13");
            prefix = "M";
            initPeriodTree(this, mincludeyear, mincludeqrt, true, monthinclude13, prefix);
        }
        // Quarter tree: quarters always exist, qrtincludeyear decides the half-year level above
        // them, and no months are built.
        if (isdetailtoqrt) {
            boolean mincludeyear = model.getBoolean("qrtincludeyear");
            prefix = "Q";
            initPeriodTree(this, mincludeyear, true, false, false, prefix);
        }
        // Half-year tree: only the two halves are built under the year total.
        if (isdetailtohalfyear) {
            prefix = "HF";
            initPeriodTree(this, true, false, false, false, prefix);
        }
        if (isdetailtoday) {
            prefix = "YD";
            // qrtincludemouth decides whether a month level sits between the year total and the
            // days.
            boolean mincludemouth = model.getBoolean("qrtincludemouth");
            initDayPeriodTree(this, mincludemouth, prefix);
        }

    }

    /**
     * Builds the YD tree: a year total directly under this node, then either month members with
     * day children, or day members attached straight to the year total.
     */
    private void initDayPeriodTree(PeriodMemTree periodMemTree, boolean mincludemouth, String prefix) {

        String name = ResManager.getLocaleString("年度合计", "PeriodMemTree_0", "fi-bcm-business").getLocaleValue_zh_CN();
        String number = prefix + "_YearTotal";
        // beginperiod is the calendar month the fiscal year starts in.
        int beginPeriod = model.getInt("beginperiod");
        // The array is indexed directly by calendar month number 1 to 12, so the constant list
        // must hold an entry at each of those indexes.
        int[] dayofMonth = new int[SysMembConstant.dayofMonth.size()];
        for (int i = 0; i < SysMembConstant.dayofMonth.size(); i++) {
            dayofMonth[i] = SysMembConstant.dayofMonth.get(i);
        }
        // With beginPeriod 4, getMonth(4, 11) gives 15 - 12 = 3, so the year total spans April 1
        // to the last day of March.
        int M_Year_EndM = getMonth(beginPeriod, 11);
        int M_Year_EndD = dayofMonth[M_Year_EndM];
        AbstractDimensionMemTree YD_TotalMember = setPeriodValue(name, number, this, beginPeriod, 1, M_Year_EndM, M_Year_EndD, "5");

        AbstractDimensionMemTree parentDimensionMemTree = YD_TotalMember;
        // i runs over twelve consecutive months; realPeriod is the calendar month (4..12, then
        // 1..3 for beginPeriod 4), and period is the 1-based position within the fiscal year.
        for (int i = beginPeriod; i < beginPeriod + 12; i++) {
            int realPeriod = i > 12 ? i - 12 : i;
            int period=i-beginPeriod+1;

            String month = ResManager.getLocaleString("月", "PeriodMemTree_4", "fi-bcm-business").getLocaleValue_zh_CN();
            String dayStr = ResManager.getLocaleString("日", "PeriodMemTree_6", "fi-bcm-business").getLocaleValue_zh_CN();
            // When false, parentDimensionMemTree stays the year total, so every day member hangs
            // directly under it.
            if (mincludemouth) {
                name = String.format("%s%s", realPeriod, month);
                number = String.format("YD_M%s", String.format("%02d", period));
                parentDimensionMemTree = setPeriodValue(name, number, YD_TotalMember, realPeriod, 1, realPeriod, dayofMonth[realPeriod], "1");
            }
            int mouthDays = dayofMonth[realPeriod];
            for (int day = 1; day <= mouthDays; day++) {
                name = String.format("%s%s%s%s", realPeriod, month, day, dayStr);
                // Numbers use the fiscal position, not the calendar month: day 5 of the first
                // fiscal month is YD_D0105.
                number = String.format("YD_D%s%s", String.format("%02d", period),String.format("%02d", day));
                setPeriodValue(name, number, parentDimensionMemTree, realPeriod, day, realPeriod, day, "1");
            }
        }


    }

    /**
     * Builds one year-total subtree under roottreemodel; the flags choose which of the half-year,
     * quarter, month and period-13 levels exist, and each level's parent is the nearest level
     * above it that was built.
     */
    private void initPeriodTree(AbstractDimensionMemTree roottreemodel, boolean cludeHalfYear, boolean cludeQrt, boolean cludeMonth, boolean cludeMonth13, String prefix) {
        int[] dayofMonth = new int[SysMembConstant.dayofMonth.size()];
        for (int i = 0; i < SysMembConstant.dayofMonth.size(); i++) {
            dayofMonth[i] = SysMembConstant.dayofMonth.get(i);
        }
        AbstractDimensionMemTree yeartotal = null, hfyear1 = null, hfyear2 = null, qrtyear1 = null, qrtyear2 = null, qrtyear3 = null, qrtyear4 = null;
        //年度合计
        int beginPeriod = model.getInt("beginperiod");
        int M_Year_startM = 1 * beginPeriod;
        int M_Year_startD = 1;
        int M_Year_EndM = getMonth(M_Year_startM, 11);
        int M_Year_EndD = dayofMonth[M_Year_EndM];
        String ptname = ResManager.getLocaleString("年度合计", "PeriodMemTree_0", "fi-bcm-business").getLocaleValue_zh_CN();
        String ptnumber = prefix + "_YearTotal";
        yeartotal = setPeriodValue(ptname, ptnumber, roottreemodel, M_Year_startM, M_Year_startD, M_Year_EndM, M_Year_EndD, "5");
        if (cludeHalfYear) {
            for (int i = 1; i <= 2; i++) {
                // With beginPeriod 4, HF1 covers months 4 to 9 and HF2 starts at getMonth(4, 6) =
                // 10 and ends at getMonth(10, 5) = 3.
                int hf_startM = getMonth(beginPeriod, (i - 1) * 6);
                int hf_startD = 1;
                int hf_endM = getMonth(hf_startM, 5);
                int hf_endD = dayofMonth[hf_endM];
                String name = ResManager.getLocaleString("上半年", "PeriodMemTree_1", "fi-bcm-business").getLocaleValue_zh_CN();
                if (i == 2)
                    name = ResManager.getLocaleString("下半年", "PeriodMemTree_2", "fi-bcm-business").getLocaleValue_zh_CN();
                String number = prefix + "_HF" + i;
                AbstractDimensionMemTree p = setPeriodValue(name, number, yeartotal, hf_startM, hf_startD, hf_endM, hf_endD, "1");
                if (i == 1)
                    hfyear1 = p;
                else
                    hfyear2 = p;
            }
        }
        if (cludeQrt) {
            for (int i = 1; i < 5; i++) {
                AbstractDimensionMemTree parent = null;
                // Quarters 1 and 2 go under the first half-year and quarters 3 and 4 under the
                // second; without half-years, all four go under the year total.
                if (cludeHalfYear) {
                    if (i == 1 || i == 2) {
                        parent = hfyear1;
                    } else {
                        parent = hfyear2;
                    }
                } else {
                    parent = yeartotal;
                }
                // With beginPeriod 4 this gives Q1 4..6, Q2 7..9, Q3 10..12 and Q4 1..3.
                int Q_startM = getMonth(beginPeriod, (i - 1) * 3);
                int Q_startD = 1;
                int Q_endM = getMonth(Q_startM, 2);
                int Q_endD = dayofMonth[Q_endM];
                String number = prefix + "_Q" + i;
                String name = String.format(ResManager.getLocaleString("%s季度", "PeriodMemTree_3", "fi-bcm-business").getLocaleValue_zh_CN(), i);
                AbstractDimensionMemTree qrt = setPeriodValue(name, number, parent, Q_startM, Q_startD, Q_endM, Q_endD, "1");
                switch (i) {
                    case 1:
                        qrtyear1 = qrt;
                        break;
                    case 2:
                        qrtyear2 = qrt;
                        break;
                    case 3:
                        qrtyear3 = qrt;
                        break;
                    case 4:
                        qrtyear4 = qrt;
                        break;
                }
            }
        }
        if (cludeMonth) {
            int count = 0;
            if (cludeMonth13) {
                count = 13;
            } else {
                count = 12;
            }
            for (int i = 1; i <= count; i++) {
                AbstractDimensionMemTree parent = null;
                // Parents are chosen by fiscal position i, three months per quarter or six per
                // half-year; month 13 falls under the last quarter or the second half-year.
                if (cludeQrt) {
                    if (i <= 3)
                        parent = qrtyear1;
                    else if (i <= 6)
                        parent = qrtyear2;
                    else if (i <= 9)
                        parent = qrtyear3;
                    else
                        parent = qrtyear4;
                } else if (cludeHalfYear) {
                    if (i <= 6)
                        parent = hfyear1;
                    else
                        parent = hfyear2;
                } else {
                    parent = yeartotal;
                }
                // The name shows the calendar month while the number shows the fiscal position:
                // with beginPeriod 4, i = 1 gives a name built from month 4 and number M_M01.
                int M_startM = getMonth(beginPeriod, (i - 1) * 1);
                int M_startD = 1;
                int M_endM = M_startM;
                int Q_endD = dayofMonth[M_endM];
                String monthLs = ResManager.getLocaleString("月", "PeriodMemTree_4", "fi-bcm-business").getLocaleValue_zh_CN();
                String name = M_startM + monthLs;
                String number = "M_M0" + i;
                String aggoprt = "1";
                // Positions 10 and above drop the zero padding, giving M_M10 to M_M13.
                if (i >= 10) {
                    number = "M_M" + i;
                }
                // Period 13 spans only the last day of the fiscal year and uses aggoprt "5", the
                // same value as the year total.
                if (i == 13) {
                    String periodLs = ResManager.getLocaleString("期", "PeriodMemTree_5", "fi-bcm-business").getLocaleValue_zh_CN();
                    name = 13 + periodLs;
                    aggoprt = "5";
                    setPeriodValue(name, number, parent, M_Year_EndM, M_Year_EndD, M_Year_EndM, M_Year_EndD, aggoprt);
                } else
                    setPeriodValue(name, number, parent, M_startM, M_startD, M_endM, Q_endD, aggoprt);
            }

        }
    }

    /**
     * Wraps at most once, so it assumes month + differ stays at or below 24; for example
     * getMonth(10, 5) = 15 - 12 = 3.
     */
    private int getMonth(int month, int differ) {
        return month + differ >= 13 ? month + differ - 12 : month + differ;
    }

    /**
     * Every member is created with storagetype "2" and as a leaf; it turns non-leaf only when a
     * later call adds a child to it.
     */
    private AbstractDimensionMemTree setPeriodValue(String name, String number, AbstractDimensionMemTree fyparent, int hf_startM, int hf_startD, int hf_endM, int hf_endD, String aggoprt) {
        PeriodMemTree periodMember = getTreeModel();
        periodMember.setName(name);
        periodMember.setNumber(number);
        periodMember.setStoragetype("2");
        periodMember.setAggoprt(aggoprt);
        periodMember.setIsleaf(true);
        periodMember.setEffmonth(hf_startM);
        periodMember.setEffday(hf_startD);
        periodMember.setExpmonth(hf_endM);
        periodMember.setExpday(hf_endD);
        String month = ResManager.loadKDString("月", "PeriodMemTree_4", "fi-bcm-business", new Object[]{});
        String dayStr = ResManager.loadKDString("日", "PeriodMemTree_6", "fi-bcm-business", new Object[]{});
        // The dates are text made of the month, the localized month suffix, the day and the
        // localized day suffix.
        periodMember.setEffdate(hf_startM + month + hf_startD + dayStr);
        periodMember.setExpdate(hf_endM + month + hf_endD + dayStr);
        // M_M13 is tied to M_M12 as its related number, marked adjustable, and given the usage
        // years returned for the model id when that result is non-empty.
        if (number.equals("M_M13")) {
            periodMember.setRelatednumber("M_M12");
            periodMember.setIsadjust("1");
            // 期间使用年度
            String yearNum = DimensionServiceHelper.getAllUseYear(periodMember.model.getLong("id"));

            if (StringUtils.isNotEmpty(yearNum)) {
                periodMember.setUseyear(yearNum);
            }
        } else if (!number.equals("M_M01"))
            periodMember.setLastperiod(getLastPeriodNum(number));
        if (fyparent != null) {
            // Long numbers chain with '!', so a month under a quarter reads
            // parentLongnumber!M_M04.
            periodMember.setLongnumber(fyparent.getLongnumber() + '!' + periodMember.getNumber());
            periodMember.setLevel(fyparent.getLevel() + 1);
            periodMember.setParent(fyparent.getId());
            // dseq is read before the add, which gives 1-based sibling order.
            periodMember.setDseq(fyparent.getChildren().size() + 1);
            fyparent.setIsleaf(false);
            fyparent.getChildren().add(periodMember);
        }
        return periodMember;
    }

    /**
     * Strips "M_M" and steps back one: M_M10 gives M_M09 and M_M02 gives M_M01. Any number that
     * does not parse after the strip, or that would reach 0, returns "".
     */
    private String getLastPeriodNum(String number) {
        try {
            int month = Integer.parseInt(number.replace("M_M", "")) - 1;
            if (month == 0) {
                return "";
            } else {
                if (month < 10) {
                    return "M_M0" + month;
                } else {
                    return "M_M" + month;
                }
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Each new member shares this node's model and dimension, so later calls such as
     * model.getLong("id") in setPeriodValue see the same model object.
     */
    private PeriodMemTree getTreeModel() {
        PeriodMemTree per = new PeriodMemTree();
        per.setModel(this.getModel());
        per.setDimension(this.getDimension());
        return per;
    }
}
