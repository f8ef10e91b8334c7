// Stands in for the host platform: the fields of a DataSet.
package kd.bos.algo;

import kd.bos.exception.KDException;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The field's index, case ignored; -1 when absent. */
    public int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public int getFieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new KDException("no field " + name + " in the DataSet");
        }
        return i;
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(int index) {
        return fields[index];
    }
}
