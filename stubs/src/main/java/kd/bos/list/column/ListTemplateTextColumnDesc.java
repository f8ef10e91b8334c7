// Stands in for the host platform: a list column shown through a text template.
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListTemplateTextColumnDesc extends ColumnDesc {

    private final String fieldKey;

    public ListTemplateTextColumnDesc(String key, String fieldKey) {
        super(key);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
