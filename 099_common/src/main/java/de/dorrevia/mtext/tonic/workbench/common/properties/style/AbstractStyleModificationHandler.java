/*
 * Abstract base that joins the property handling of AbstractStyleModificationHandlerImpl with the
 * style and parent handler interfaces, and adds no members.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleModificationHandler;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleParentModificationHandler;

public abstract class AbstractStyleModificationHandler extends AbstractStyleModificationHandlerImpl implements IStyleModificationHandler, IStyleParentModificationHandler {

}
