/*
 * Abstract factory whose subclasses create style composites through one generic, parameterless
 * method.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;

public abstract class AbstractStyleCompositesFactory {
	public abstract <E extends ContentElement, S extends AbstractStyle<E>> void createStyleComposites();
}
