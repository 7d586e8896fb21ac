/*
 * A DataException for a parameter whose expression is undefined, keeping the parameter name and
 * the host it belongs to.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.i18n.DataMessagesService;

public class UndefinedExpressionException extends DataException {

    private String mParamName;
    private DataContainer.Host mHost;

    public UndefinedExpressionException(String paramName, DataContainer.Host host) {
        // The message is localized through DataMessagesService using the host's log id, so host
        // must not be null.
        super(DataMessagesService.Instance.get().undefinedExpression(paramName, host.getLogId()));
        mParamName = paramName;
        mHost = host;
    }

    public String getParamName() {
        return mParamName;
    }

    public DataContainer.Host getHost() {
        return mHost;
    }

}
