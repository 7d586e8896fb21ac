package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

/**
 * Abstract base class to implement any 'Object' which contains any dom 'ContentElement'.
 * 
 * @param <E> the class of the editor element
 */
public abstract class ContentElementObject<E extends ContentElement> extends AbstractElementObject<E> {

	/**
	 * Base for objects whose DOM element carries a style. Subclasses report the concrete style
	 * type through getStyleClass.
	 */
	public ContentElementObject(E element, AbstractObject parent, ContentDesigner editor) {
	  super(element, parent, editor);
    }

	/**
	 * Access to the style class 
	 * 
	 * @return class object
	 */
	public abstract Class<? extends Style> getStyleClass();
	
	/**
	 * Access to the element's style.
	 * @return the style
	 */
	public Style getStyle() {
		// Delegates to the wrapped element without a null check; ContainerObject treats a null
		// style as possible.
		return mElement.getStyle();
	}
}
