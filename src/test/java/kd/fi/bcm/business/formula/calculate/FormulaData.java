/*
 * Seed of the formula tests, built by string concatenation with helpers for a dimension, a member
 * and a cube cell. Dimension ids run 10 to 16 and member ids 100 to 107. The model's show number
 * CM01 is the name V_DATA uses, while the cells store cube M1.
 */
package kd.fi.bcm.business.formula.calculate;

/** Seed data of the formula tests: model M1 (shown as CM01) with seven dimensions, their members and two cube cells. */
public final class FormulaData {

    /**
     * Only static helpers; never instantiated.
     */
    private FormulaData() {
    }

    /**
     * The short numbers given here (E, A, FY, P, S, C, BP) are the prefixes formulas use, as in
     * "A.A1" or "BP.EIRpt".
     */
    private static String dim(int id, String num, String sn, String tree, int seq) {
        return "{'id':" + id + ",'number':'" + num + "','shortnumber':'" + sn + "','model':1,'membermodel':'" + tree
                + "','issysdimension':'1','dseq':" + seq + "}";
    }

    /**
     * Name and longnumber both equal the number, and every member is a leaf.
     */
    private static String member(int id, String num, int dim) {
        return "{'id':" + id + ",'number':'" + num + "','name':'" + num + "','model':1,'dimension':" + dim + ",'longnumber':'" + num + "','isleaf':'1'}";
    }

    /**
     * fmembers lists all seven dimensions in alphabetical order, and only the account varies; the
     * value is inserted without quotes so it is stored as a number.
     */
    private static String cell(int id, String account, String value) {
        return "{'fid':" + id + ",'fcube':'M1','fmembers':'Account=" + account
                + ";Currency=CNY;Entity=E1;Period=M01;Process=EIRpt;Scenario=Actual;Year=FY2024','fmeasure':'FMoney','fvalue':" + value + "}";
    }

    /** Cells: A1 = 100.5, A2 = 20 (E1, FY2024, M01, Actual, CNY, EIRpt). */
    public static String cube() {
        // Account is the only dimension with two members, A1 (101) and A2 (107), matching the two
        // cells 900 and 901.
        return "{'bcm_model':[{'id':1,'number':'M1','name':'M1','shownumber':'CM01'}],'bcm_dimension':["
                + String.join(",", dim(10, "Entity", "E", "bcm_entitymembertree", 1), dim(11, "Account", "A", "bcm_accountmembertree", 2),
                        dim(12, "Year", "FY", "bcm_fymembertree", 3), dim(13, "Period", "P", "bcm_periodmembertree", 4),
                        dim(14, "Scenario", "S", "bcm_scenemembertree", 5), dim(15, "Currency", "C", "bcm_currencymembertree", 6),
                        dim(16, "Process", "BP", "bcm_processmembertree", 7))
                + "],'bcm_entitymembertree':[" + member(100, "E1", 10) + "],'bcm_accountmembertree':[" + member(101, "A1", 11) + ","
                + member(107, "A2", 11) + "],'bcm_fymembertree':[" + member(102, "FY2024", 12) + "],'bcm_periodmembertree':["
                + member(103, "M01", 13) + "],'bcm_scenemembertree':[" + member(104, "Actual", 14) + "],'bcm_currencymembertree':["
                + member(105, "CNY", 15) + "],'bcm_processmembertree':[" + member(106, "EIRpt", 16) + "],'t_olap_cell':["
                + cell(900, "A1", "100.5") + "," + cell(901, "A2", "20") + "]}";
    }
}
