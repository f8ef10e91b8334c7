package kd.fi.bcm.business.innertrade.model;

/**
 * A column of an inner-trade report: its id, number, and for a calculated column its formula and the order its
 * formula is calculated in (lower first).
 */
public class IntrField {

    private Long id;
    private String number;
    private String formula;
    private Integer formulaSeq;

    public IntrField(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public IntrField(Long id, String number, String formula, Integer formulaSeq) {
        this(id, number);
        this.formula = formula;
        this.formulaSeq = formulaSeq;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Integer getFormulaSeq() {
        return formulaSeq;
    }

    @Override
    public String toString() {
        return number + (formula == null ? "" : "=" + formula + "#" + formulaSeq);
    }
}
