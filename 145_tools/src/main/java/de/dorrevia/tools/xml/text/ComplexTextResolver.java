/*
 * Concatenates, in array order, the texts that several resolvers produce for the same uri and
 * node.
 */
package de.dorrevia.tools.xml.text;

import java.util.Arrays;

import org.w3c.dom.Node;

public class ComplexTextResolver implements ITextResolver {
	private ITextResolver[] mTextResolvers;

	public ComplexTextResolver(ITextResolver[] textResolvers) {
		super();
		// The array is copied, so later changes to the caller's array do not alter the sequence,
		// but the resolver objects themselves are shared.
		this.mTextResolvers = textResolvers.clone();
	}

	public String resolveText(String uri, Node node) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.mTextResolvers.length; ++i) {
			ITextResolver textResolver = this.mTextResolvers[i];
			// A null result, such as the one EmptyTextResolver gives, is appended by StringBuffer
			// as the four characters "null".
			String resolvedText = textResolver.resolveText(uri, node);
			sb.append(resolvedText);
		}
		String string = sb.toString();
		return string;
	}

	public String toString() {
		return "Complex " + String.valueOf(Arrays.asList(this.mTextResolvers));
	}

}
