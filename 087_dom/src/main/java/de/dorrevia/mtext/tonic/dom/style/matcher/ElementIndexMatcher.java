/*
 * Matches an element by its computed index against a list parsed from text such as "0,2 odd".
 * Numeric tokens go into an index set and words into a list of odd/even specifiers, and each group
 * gets its own inner matcher, created only when a token of that kind appears. An element matches
 * if either inner matcher accepts it, and the priority is the higher of their priorities. toString
 * writes the list back in a form the constructor can parse, and asCssSelector builds an nth-child
 * selector.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Element matcher class supporting matching of element indices.
 * 
 * This class can consists of precise matchers matching an exact index or inexact matchers
 * matching a group of indices.
 */
public class ElementIndexMatcher implements ElementMatcher {

	private static class IndexSetMatcher implements ElementMatcher {

		/**
		 * Insertion-ordered set: a duplicate index is stored once, and output order follows input
		 * order.
		 */
		private final Set<Integer> mIndexSet = new LinkedHashSet<>();
		
		public boolean matches(ContentElement element) {
			return mIndexSet.contains(element.getComputedIndex());
		}

		public int getPriority() {
			return 6;	// higher priority than specifier set
		}

		public String asCssSelector(final Function<String, String> elementName) {
			
			final StringBuilder result = new StringBuilder();
			result.append(":nth-child(");
			boolean first = true;
			
			for (final Integer indexSpecifier : mIndexSet) {
				if (!first) {
					result.append(",");
				}
				
				first = false;
				result.append(indexSpecifier.toString());
			}

			result.append(")");
			return result.toString();
		}
	}
	
	/**
	 * Enumeration of the possible index specifiers.
	 */
	public static enum IndexSpecifier {
		ODD,
		EVEN
	}
	
	/**
	 * Element matcher class matching a set of index specifiers.
	 */
	private static class IndexSpecifierMatcher implements ElementMatcher {
		
		/**
		 * A list, so a repeated specifier is kept twice; matching is unaffected because any one
		 * specifier is enough.
		 */
		private final List<IndexSpecifier> mSpecifierList = new ArrayList<>();
		
		@Override
		public boolean matches(final ContentElement element) {
			
			for (final IndexSpecifier specifier : mSpecifierList) {
				if (matchesSpecifier(element.getComputedIndex(), specifier)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Returns true if the matcher matches a specific specifier.
		 */
		public boolean matchesSpecifier(final int elementIndex, final IndexSpecifier specifier) {
			
			// The zero-based index is shifted to one-based before the parity test, so index 0
			// counts as ODD and index 1 as EVEN, in line with CSS nth-child numbering.
			final int remainder = (elementIndex+1) % 2;
			
			switch (specifier) {
				case ODD:
					return remainder != 0;
				case EVEN:
					return remainder == 0;
			}
			
			return false;
		}

		@Override
		public int getPriority() {
			return 4;
		}

		public String asCssSelector(final Function<String, String> elementName) {
			
			final StringBuilder result = new StringBuilder();
			result.append(":nth-child(");
			boolean first = true;
			for (final IndexSpecifier indexSpecifier : mSpecifierList) {
				if (!first) {
					result.append(",");
				}
				
				first = false;
				result.append(indexSpecifier.name().toLowerCase());
			}
			result.append(")");

			return result.toString();
		}
	}

	private IndexSetMatcher mIndexSetMatcher;
	private IndexSpecifierMatcher mIndexSpecifierMatcher;
	
	/**
	 * Tokens are split on spaces and commas. A token starting with a digit is parsed with
	 * Integer.valueOf, which throws NumberFormatException for text like "3a"; any other token must
	 * name an IndexSpecifier, ignoring case, or valueOf throws IllegalArgumentException.
	 */
	public ElementIndexMatcher(final String index) throws NumberFormatException, IllegalArgumentException {

		final StringTokenizer tokenizer = new StringTokenizer(index, " ,");
		
		while (tokenizer.hasMoreTokens()) {
			final String token = tokenizer.nextToken();
			
			if (Character.isDigit(token.charAt(0))) {
				final Integer value = Integer.valueOf(token);
				
				if (mIndexSetMatcher == null) {
					mIndexSetMatcher = new IndexSetMatcher();
				}

				mIndexSetMatcher.mIndexSet.add(value);
			} else  {
				final IndexSpecifier specifier = IndexSpecifier.valueOf(token.toUpperCase());
				
				if (mIndexSpecifierMatcher == null) {
					mIndexSpecifierMatcher = new IndexSpecifierMatcher();
				}
				
				mIndexSpecifierMatcher.mSpecifierList.add(specifier);
			}
		}
	}
	
	@Override
	public boolean matches(ContentElement element) {
		
		// Either inner matcher is enough and an absent one is skipped, so a matcher built from
		// empty text matches nothing.
		if ((mIndexSetMatcher != null) && mIndexSetMatcher.matches(element)) {
			return true;
		}

		if ((mIndexSpecifierMatcher != null) && (mIndexSpecifierMatcher.matches(element))) {
			return true;
		}
				
		return false;
	}
	
	@Override
	public int getPriority() {
		
		// calculate maximum priority of all index and specifier matchers
		
		int result = 0;
		
		if (mIndexSetMatcher != null) {
			result = Math.max(mIndexSetMatcher.getPriority(), result);
		}
		
		if (mIndexSpecifierMatcher != null) {
			result = Math.max(mIndexSpecifierMatcher.getPriority(), result);
		}
		
		return result;
	}
	
	
	/**
	 * Writes indices first, then specifiers in lower case, all comma separated, so "odd 1,3" comes
	 * back as "1,3,odd", which the constructor parses into the same matcher.
	 */
	@Override
	public String toString() {
		
		final StringBuilder result = new StringBuilder();

		if (mIndexSetMatcher != null) {
			
			for (final Integer index : mIndexSetMatcher.mIndexSet) {
				if (result.length() != 0) {
					result.append(',');
				}
				
				result.append(index);
			}
		}
		
		if (mIndexSpecifierMatcher != null) {
			
			for (final IndexSpecifier specifier : mIndexSpecifierMatcher.mSpecifierList) {
				if (result.length() != 0) {
					result.append(',');
				}
				
				result.append(specifier.toString().toLowerCase());
			}
		}
		
		return result.toString();
	}

	
	/**
	 * Specifiers come first here and numbers are written one-based: "1,3 odd" gives
	 * ":nth-child(odd,2,4)", passed through elementName.
	 */
	public String asCssSelector(final Function<String, String> elementName) {

		final StringBuilder result = new StringBuilder();
		result.append(":nth-child(");
		boolean first = true;
		if (mIndexSpecifierMatcher != null) {
			for (final IndexSpecifier indexSpecifier : mIndexSpecifierMatcher.mSpecifierList) {
				if (!first) {
					result.append(",");
				}
				
				first = false;
				result.append(indexSpecifier.name().toLowerCase());
			}
		}
		
		if (mIndexSetMatcher != null) {
			for (final Integer index : mIndexSetMatcher.mIndexSet) {
				if (!first) {
					result.append(",");
				}
				
				first = false;
				result.append(Integer.toString(index + 1));
			}
		}
		
		result.append(")");

		return elementName.apply(result.toString());
	}
}
