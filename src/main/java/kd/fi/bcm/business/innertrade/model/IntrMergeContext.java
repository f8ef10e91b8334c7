package kd.fi.bcm.business.innertrade.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * The inner-trade merge of one org: what is merged, the calculated columns of the report, the check setting and the
 * buyer's extended model (id, number).
 */
public class IntrMergeContext {

    private final IntrMergeParam param;
    private final List<IntrField> formulaFieldList;
    private IntrCheckParam intrCheckParam;
    private Pair<Long, String> buyerExtModel;

    public IntrMergeContext(IntrMergeParam param, List<IntrField> formulaFieldList) {
        this.param = param;
        this.formulaFieldList = new ArrayList<>(formulaFieldList);
    }

    public IntrMergeParam getParam() {
        return param;
    }

    public List<IntrField> getFormulaFieldList() {
        return formulaFieldList;
    }

    public IntrCheckParam getIntrCheckParam() {
        return intrCheckParam;
    }

    public void setIntrCheckParam(IntrCheckParam intrCheckParam) {
        this.intrCheckParam = intrCheckParam;
    }

    public Pair<Long, String> getBuyerExtModel() {
        return buyerExtModel;
    }

    public void setBuyerExtModel(Pair<Long, String> buyerExtModel) {
        this.buyerExtModel = buyerExtModel;
    }
}
