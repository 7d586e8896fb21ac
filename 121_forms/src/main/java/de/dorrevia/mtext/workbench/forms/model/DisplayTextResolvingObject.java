/*
 * Lets a model object receive the GrfDisplayTextResolver for its display text.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.workbench.common.syntax.GrfDisplayTextResolver;

public interface DisplayTextResolvingObject {
	public void setDisplayTextResolver(GrfDisplayTextResolver grfDisplayTextResolver);
}
