/*
 * Declares how a style's parent is replaced with another style or added by name.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Style;

public interface IStyleParentModificationHandler {

	void changeParentStyle( Style<?> parentStyle );

	void addParentStyleName( String parentStyleName );

}
