package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;

/**
 * Some common functionality that should be implemented by all objects that can hold (aka parent) style declarations.  
 * @param <T> The style parent type.
 * 
 */
public interface StyleParent<T>
{
	/**
	 * Declares an operation that will add the given new style to the collection. The style is assumed to 
	 * be one that has preferably never been added to any style declaration hierarchy before (no parent 
	 * exists). If the new style replaces an existing style, the old style / style event must be removed
	 * first (before adding the new style).
	 * @param insertPosition The document position defining the new style; this may be required for showing
	 *        an undo-redo association of the style operation with respect to the current text cursor
	 *  	  position. It should point at the new style.
	 * @param newStyle The style to be added.
	 * @param parentElement The (logical) element that represents the style container (if any). This should
	 *        correspond to a <style-containing></style-containing> element. The element is optional and may
	 *        used for serialization only (usually).
	 * @return The operation created (must not be null).
	 */
	public AbstractStyleOperation<T> addChildStyle (AbstractElement insertPosition, Style newStyle, AbstractElement parentElement);

	/**
	 * Removes the given style that is stored within the style collection defined by the parent.
	 * @param removePosition The document position which is associated with the style definition removed.
	 * @param styleRemoved The style definition removed.
	 * @param parentElement The (logical) element that represents the style container (if any). This should
	 *        correspond to a <style-containing></style-containing> element. The element is optional and may
	 *        used for serialization only (usually).
	 * @return The operation created (must not be null).
	 */
	public AbstractStyleOperation<T> removeChildStyle (AbstractElement removePosition, Style styleRemoved, AbstractElement parentElement);
	
	/**
	 * Declares an operation that moves a given {@link Style} declaration stored within the 
	 * collection defined by the instance (parent) to a new given position (index).
	 * @param moved The style that was moved (and must be a child of the collection).
	 * @param newPosition The new position (the index).
	 * @return The operation created (must not be null).
	 */
	public AbstractStyleOperation<T> moveChildStyle (Style moved, int newPosition); 
}
