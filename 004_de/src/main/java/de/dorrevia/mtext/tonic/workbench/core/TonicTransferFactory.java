package de.dorrevia.mtext.tonic.workbench.core;

import org.eclipse.swt.dnd.Transfer;

/**
 * Access point to create the singleton of the corresponding {@link Transfer} object.  
 */
public interface TonicTransferFactory {

	/**
	 * @return The singleton of the {@link Transfer} object.
	 */
	public Transfer getInstance();
}
