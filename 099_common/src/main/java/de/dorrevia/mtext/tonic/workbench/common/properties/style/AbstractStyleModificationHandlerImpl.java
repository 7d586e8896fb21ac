/*
 * Empty abstract base implementing IStylePropertyModificationHandler, shared by the style and
 * variant handler bases.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStylePropertyModificationHandler;

public abstract class AbstractStyleModificationHandlerImpl implements IStylePropertyModificationHandler {
}
