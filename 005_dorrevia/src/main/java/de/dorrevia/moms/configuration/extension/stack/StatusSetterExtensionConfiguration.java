/*
 * Adds a SplitDocumentStatus to the inherited single-event settings; the class only stores the
 * value, which stays null until set.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.dataprovider.runtime.model.status.SplitDocumentStatus;

public class StatusSetterExtensionConfiguration extends SingleEventConfiguration
{
	private static final long serialVersionUID = 1L;

	private SplitDocumentStatus status;

	public SplitDocumentStatus getStatus()
	{
		return status;
	}

	public void setStatus(SplitDocumentStatus status)
	{
		this.status = status;
	}
}
