/*
 * Immutable holder of one default member's id, number and name, which DimMappedRelation.load fills
 * from a target default entry's tagmemb, targetmemnum and tagmemname.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;

/**
 * A default member of a dimension in a mapping.
 */
public class MappedDefaultVal implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;

    public MappedDefaultVal(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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
}
