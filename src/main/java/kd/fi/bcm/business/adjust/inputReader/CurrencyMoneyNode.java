package kd.fi.bcm.business.adjust.inputReader;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The amounts of one entry row in one currency as read from input: the account, debit, credit and
 * their sum (debit minus credit). Only one of debit and credit is kept; the other stays null.
 */
public class CurrencyMoneyNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accNum;
    private BigDecimal debit;
    private BigDecimal credit;
    private BigDecimal summoney;

    public String getAccNum() {
        return accNum;
    }

    public void setAccNum(String accNum) {
        this.accNum = accNum;
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public BigDecimal getSummoney() {
        return summoney;
    }

    public void setSummoney(BigDecimal summoney) {
        this.summoney = summoney;
    }
}
