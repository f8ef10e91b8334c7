package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

/**
 * The amounts of an adjustment entry row that balance checks read: debit and credit, before and
 * after currency conversion, the row type (blank for an ordinary row) and whether the row is in
 * the entry's default currency.
 */
public interface IAdjustDataModel {

    BigDecimal getDebit();

    BigDecimal getCredit();

    BigDecimal getCvtbeforedebit();

    BigDecimal getCvtbeforecredit();

    String getEntryrowtype();

    boolean isdefaultcurrency();
}
