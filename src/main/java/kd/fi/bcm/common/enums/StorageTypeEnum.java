package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Storage type of a dimension member, as coded in the member trees' {@code storagetype} column: '1' label (no data
 * of its own), '2' stored, '3' shared (a second position of a member stored elsewhere, see {@code copyfrom}),
 * '4' stored and never shared.
 */
public enum StorageTypeEnum {

    LABEL("1"),
    STORAGE("2"),
    SHARE("3"),
    UNSHARE("4");

    /** The code held in the database. */
    public final String index;

    StorageTypeEnum(String index) {
        this.index = index;
    }

    public String getOIndex() {
        return index;
    }

    /** The codes of the types that really store data: stored and stored-never-shared. */
    public static List<String> getRealStorageEnumIndexs() {
        return Collections.unmodifiableList(Arrays.asList(STORAGE.index, UNSHARE.index));
    }

    /** The type of a code; an empty or unknown code is a stored member. */
    public static StorageTypeEnum getStorageTypeEnumByIndex(String index) {
        for (StorageTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return STORAGE;
    }
}
