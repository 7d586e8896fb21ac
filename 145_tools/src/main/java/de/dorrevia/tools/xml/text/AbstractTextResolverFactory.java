/*
 * Lets a factory accept literal text by wrapping it in a StringTextResolver and handing that to
 * the subclass's sub-resolver overload.
 */
package de.dorrevia.tools.xml.text;

public abstract class AbstractTextResolverFactory implements ITextResolverFactory {

	public ITextResolver getTextResolver(TextResolverManager textResolverManager, String plainText) {
		StringTextResolver stringTextResolver = new StringTextResolver(plainText);
		return this.getTextResolver(textResolverManager, stringTextResolver);
	}

}
