package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * Resolves style references with respect to a current context. 
 * 
 */
public interface StyleRefResolver extends Context 
{
	/**
	 * Resolves the style with the given name.
	 * @param name -
	 * @param styleType The expected result style type.
	 * @return The matching style in correct type or null if none was found.
	 */
	public <E extends ContentElement> Style<E> resolveStyleReference (String name, Class styleType);
}
