/*
 * Builds a resolver from a manager plus either a sub-resolver that produces its input text or a
 * literal text.
 */
package de.dorrevia.tools.xml.text;

public interface ITextResolverFactory {

	public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver);

	public ITextResolver getTextResolver(TextResolverManager textResolverManager, String plainText);

}
