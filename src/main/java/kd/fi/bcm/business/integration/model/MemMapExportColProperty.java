package kd.fi.bcm.business.integration.model;

import java.io.Serializable;

/**
 * A column of the member-mapping workbook: the field it holds (number), its header (name), whether it belongs to the
 * target (fieldType 1) or the source (2) system, the dimension, whether it holds names rather than member numbers,
 * and its index.
 */
public class MemMapExportColProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final int fieldType;
    private final Long dimId;
    private final boolean nameCol;
    private final int index;

    public MemMapExportColProperty(String number, String name, int fieldType, Long dimId, boolean nameCol) {
        this(number, name, fieldType, dimId, nameCol, -1);
    }

    public MemMapExportColProperty(String number, String name, int fieldType, Long dimId, boolean nameCol, int index) {
        this.number = number;
        this.name = name;
        this.fieldType = fieldType;
        this.dimId = dimId;
        this.nameCol = nameCol;
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getFieldType() {
        return fieldType;
    }

    public Long getDimId() {
        return dimId;
    }

    public boolean isNameCol() {
        return nameCol;
    }

    public int getIndex() {
        return index;
    }
}
