package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * Whether a source value matches the member(s) of a mapping's source item.
 */
public interface ISourceFilter {

    boolean isMatched(MappedSourceItem item, String value, IIntegrateContext ctx);
}
