/*
 * An immutable number-and-id pair with value equality, built through factory methods from raw
 * values, tree nodes or SimpleItem. It is used as a map key and set element by the conversion
 * units, so equals and hashCode must stay consistent.
 */
package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * A member (or model) named by its number and id.
 */
public class SimpleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String number;
    public final Long id;

    private SimpleVo(String number, Long id) {
        this.number = number;
        this.id = id;
    }

    public static SimpleVo newOne(String number, Long id) {
        return new SimpleVo(number, id);
    }

    public static SimpleVo newOne(IDNumberTreeNode node) {
        return new SimpleVo(node.getNumber(), node.getId());
    }

    public static SimpleVo newOne(SimpleItem item) {
        return new SimpleVo(item.getNumber(), item.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleVo)) {
            return false;
        }
        // Both fields are compared with the null-tolerant Objects.equals, so two instances with
        // the same number and a null id are equal.
        return Objects.equals(number, ((SimpleVo) o).number) && Objects.equals(id, ((SimpleVo) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, id);
    }

    @Override
    public String toString() {
        // Number ACC01 with id 5 renders as ACC01(5), and a null id prints as null.
        return number + "(" + id + ")";
    }
}
