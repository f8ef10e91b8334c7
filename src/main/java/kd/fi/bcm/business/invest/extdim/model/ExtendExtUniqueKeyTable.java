/*
 * Collects extend members and relation infos as two independent insertion-ordered sets and
 * enumerates every combination of them as ExtendExtUniqueKey objects.
 */
package kd.fi.bcm.business.invest.extdim.model;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.fi.bcm.business.invest.sheet.InvShareRelationInfo;

/**
 * 扩展维引用或扩展维的唯一键的行列组织对象
 */
public class ExtendExtUniqueKeyTable {
    private final Set<String> extMemSet;
    private final Set<InvShareRelationInfo> relaInfoSet;

    public ExtendExtUniqueKeyTable() {
        super();
        this.extMemSet = new LinkedHashSet<>(16);
        this.relaInfoSet = new LinkedHashSet<>(16);
    }

    public void add(String extMem, InvShareRelationInfo relationInfo) {
        extMemSet.add(extMem);
        relaInfoSet.add(relationInfo);
    }

    /**
     * Yields the cross product, member-major in insertion order: adding (A, r1) and (B, r2) gives
     * A-r1, A-r2, B-r1, B-r2, so pairings passed to add are not kept, and an empty set on either
     * side yields nothing.
     */
    public void forEach(Consumer<ExtendExtUniqueKey> action) {
        Objects.requireNonNull(action);
        for (String extMem : extMemSet) {
            for (InvShareRelationInfo relationInfo : relaInfoSet) {
                action.accept(new ExtendExtUniqueKey(extMem, relationInfo));
            }
        }
    }

    public Set<InvShareRelationInfo> getRelaInfoSet() {
        return relaInfoSet;
    }

    public Set<String> getExtMemSet() {
        return extMemSet;
    }
    
}
