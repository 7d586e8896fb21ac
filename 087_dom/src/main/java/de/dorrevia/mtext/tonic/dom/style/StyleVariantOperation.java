package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;

/**
 * Base class that implements common variant style handling operation functionality.
 * 
 * @param <CE> -
 * @param <ST> -
 * @param <V> -
 * 
 */
public abstract class StyleVariantOperation<CE extends ContentElement, 
	ST extends AbstractStyle<CE>,
	V extends AbstractStyleVariant<CE, ST>>
	extends AbstractStyleOperation<ST>
	implements IStyleElementOperation<V>
{
	/**
	 * Constructor for undo-redo in combination with cursor positions.
	 */
	public StyleVariantOperation (boolean inverted, TextSelection selection, TextSelection selectionAfter)
	{
		super (inverted, selection, selectionAfter);
	}
	
	protected StyleVariantOperation (boolean inverted, TreePosition position)
	{
		super (inverted, position);
	}

	public StyleVariantOperation (boolean inverted, TreePosition position,
			TextSelection selection, TextSelection selectionAfter)
	{
		super (inverted, position, selection, selectionAfter);
	}
	
	public abstract V getStyleVariant ();
	
	@Override
	public V getStyleElement ()
	{
		// IStyleElementOperation callers receive the variant, so subclasses only need to implement
		// getStyleVariant.
		return getStyleVariant();
	}
}
