package kd.fi.bcm.business.convert;

import java.util.Set;

/**
 * A currency conversion.
 */
public interface IConvertService {

    /** Runs the conversion; the messages of what could not be converted. */
    Set<String> convert();
}
