package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.Objects;

/**
 * A dimension taking part in a mapping: a source system dimension (bcm_isbaseentlist) or a target model dimension
 * (bcm_dimension), with its id, number, name and the entity its members are read from.
 */
public class MappedDimItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final String entityNumb;

    public MappedDimItem(Long id, String number, String name, String entityNumb) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.entityNumb = entityNumb;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The key the dimension's members have in a source row: its number. */
    public String getMappedKey() {
        return number;
    }

    public String getEntityNumb() {
        return entityNumb == null ? "" : entityNumb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MappedDimItem && Objects.equals(id, ((MappedDimItem) o).id) && Objects.equals(number, ((MappedDimItem) o).number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        return number;
    }
}
