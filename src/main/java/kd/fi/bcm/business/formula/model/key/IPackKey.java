package kd.fi.bcm.business.formula.model.key;

import java.util.List;

/**
 * A member combination that formulas collected in one batch are evaluated for: the members by the
 * dimensions they belong to. Equal combinations are equal keys.
 */
public interface IPackKey {

    List<String> getMembers();

    List<String> getDims();
}
