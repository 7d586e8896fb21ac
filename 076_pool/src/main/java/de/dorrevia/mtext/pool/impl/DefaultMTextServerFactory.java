/*
 * Opens M/TEXT server sessions through the static MTextFactory, choosing the connect call from the
 * given connection attributes, and closes that factory on request.
 */
package de.dorrevia.mtext.pool.impl;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.server.MTextFactory;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.loginproviderutil.LoginProviderUtil;
import de.dorrevia.mtext.pool.MTextConnectionAttributes;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.Properties;

/**
 * Implementation that use the wrapped {@link MTextFactory} of M/TEXT
 */
public class DefaultMTextServerFactory implements MTextServerFactory {

    /** {@inheritDoc} */
    @Override
    public MTextServer connect(MTextConnectionAttributes connectionAttributes) throws MTextException {

        // Login-provider properties come only from a default login; without one, null is passed
        // on.
        Properties connProps = connectionAttributes.getDefaultLogin() != null ? LoginProviderUtil.getLoginProviderObjProps(connectionAttributes.getDefaultLogin()) : null;
        // A non-empty login id selects the call with id and password; otherwise the connection
        // relies on the properties alone.
        if (!StringUtilities.isEmpty(connectionAttributes.getLoginId())) {
            return MTextFactory.connect(connectionAttributes.getLoginId(), connectionAttributes.getPassword(), connProps);
        } else {
            return MTextFactory.connect(connProps);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        MTextFactory.close();
    }
}
