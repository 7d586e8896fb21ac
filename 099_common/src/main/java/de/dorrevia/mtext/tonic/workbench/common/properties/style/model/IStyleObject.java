package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleManager;

import java.util.List;

/**
 * Interface for all parents.
 */
public interface IStyleObject<E extends ContentElement> extends IStylePropertyModificationHandler {

	/**
	 * Return a list of all property objects held by this object.
	 */
	List<IPropertyObject> getPropertyObjects();

	/**
	 * Objects held by this parent reach the style and its manager through these accessors.
	 */
	AbstractStyleManager getManager();

	/**
	 * The style's type parameter is tied to the content element type of this object.
	 */
	Style<E> getStyle();

	boolean canBeEdited();

}
