/*
 * Base for proposal factories that keep one style element for subclasses and share a single static
 * table of auto-activation characters.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;

public abstract class AbstractStylePropertyContentProposalFactory<T extends IStyleElement> 
implements IContentProposalProviderFactory {
	
	public static char[] mAutoActivationCharacters = new char[592];
	
	/**
	 * Must run before the table is used. It fills slots 0 to 591 with their own character unless
	 * that character is a control or whitespace character, so 'A' at 65 is set while space at 32
	 * stays zero.
	 */
	public static void initAutoActivationCharacters() {
		for (int i = 0; i < 592; i++) {
			char c = (char)i;
			if (!Character.isISOControl(c) && !Character.isWhitespace(c)) {
				mAutoActivationCharacters[i] = c;
			}
		}
	}
	
	private T mContent;

	public AbstractStylePropertyContentProposalFactory(T content) {
		mContent = content;
	}

	/**
	 * Every factory returns the same shared array.
	 */
	public char[] getAutoActivationCharacters() {
		return mAutoActivationCharacters;
	}
	
	public T getContent() {
		return mContent;
	}
}
