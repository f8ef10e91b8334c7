package kd.fi.bcm.common.exception;

import kd.bos.exception.KDBizException;

/**
 * A business rule script refers to something that does not exist (a dimension member, an audit
 * trail, ...), found while the script is analysed or run.
 */
public class ScriptAnalyzeException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public ScriptAnalyzeException(String message) {
        super(message);
    }
}
