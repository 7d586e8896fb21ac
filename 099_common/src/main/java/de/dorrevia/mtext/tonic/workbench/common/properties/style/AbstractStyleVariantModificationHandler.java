/*
 * Abstract base for style variant handlers; subclasses decide through canBeEdited whether a
 * variant may be edited.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleVariantModificationHandler;

public abstract class AbstractStyleVariantModificationHandler extends AbstractStyleModificationHandlerImpl implements IStyleVariantModificationHandler {

	public abstract boolean canBeEdited();

}
