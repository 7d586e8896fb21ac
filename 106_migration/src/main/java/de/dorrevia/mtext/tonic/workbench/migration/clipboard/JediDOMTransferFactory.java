/*
 * Exposes the shared JediDOMTransfer through TonicTransferFactory, so each call returns the same
 * singleton.
 */
package de.dorrevia.mtext.tonic.workbench.migration.clipboard;

import de.dorrevia.mtext.tonic.workbench.core.TonicTransferFactory;

import org.eclipse.swt.dnd.Transfer;

public class JediDOMTransferFactory implements TonicTransferFactory
{
    @Override
    public Transfer getInstance()
    {
        return JediDOMTransfer.getInstance();
    }
}
