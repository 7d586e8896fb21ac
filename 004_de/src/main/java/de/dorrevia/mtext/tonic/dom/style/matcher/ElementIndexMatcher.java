package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A matcher for the index of the container element based on the formatted configuration string as it
 * is also used in css.
 */
public class ElementIndexMatcher implements ElementMatcher {

	/**
	 * The value for a specifier allowed in a style index.
	 */
	public enum IndexSpecifier {
		ODD,
		EVEN
	}

	/**
	 * A matcher for a list of allowed indexes.
	 *
	 */
	private static class IndexSetMatcher implements ElementMatcher {

		/**
		 * Insertion order is kept so that toString and the selectors list indexes in parse order.
		 * Duplicate values collapse into one.
		 */
		private final Set<Integer> mIndexSet = new LinkedHashSet<>();

		@Override
		public boolean matches(ContentElement element) {
			return mIndexSet.contains(element.getComputedIndex());
		}

		@Override
		public int getPriority() {
			// Explicit index lists rank above odd/even keys (6 against 4).
			return 6;
		}

		@Override
		public String asCssSelector(Function<String, String> elementName) {
			final StringBuilder result = new StringBuilder();
			result.append(":nth-child(");
			boolean first = true;
			for (Integer indexSpecifier: mIndexSet) {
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
	 * A matcher for a list of index specifiers.
	 *
	 */
	private static class IndexSpecifierMatcher implements ElementMatcher {

		private final List<IndexSpecifier> mSpecifierList = new ArrayList<>();

		@Override
		public boolean matches(ContentElement element) {
			for (IndexSpecifier indexSpecifier: mSpecifierList) {
				if (matchesSpecifier(element.getComputedIndex(), indexSpecifier)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Check if the specified zero based index matches the specified index specifier.
		 * @param elementIndex the zero based index to check.
		 * @param specifier the index specifier to check against.
		 * @return true if the specified zero based index matches with the specified index value.
		 */
		public boolean matchesSpecifier(int elementIndex, IndexSpecifier specifier) {
			// The index starts with 0, but we have to check with the starting index 1 acording to the CSS standard.
			int remainder = (elementIndex + 1) % 2;
			// Index 0 becomes position 1, remainder 1, so it counts as ODD. Index 1 becomes
			// position 2, remainder 0, so it counts as EVEN.
			switch (specifier) {
				case ODD:
				if (remainder != 0) {
					return true;
				}
				break;
				case EVEN:
				if (remainder == 0) {
					return true;
				}
				break;
			}
			return false;
		}

		@Override
		public int getPriority() {
			return 4;
		}

		@Override
		public String asCssSelector(Function<String, String> elementName) {
			final StringBuilder result = new StringBuilder();
			result.append(":nth-child(");
			boolean first = true;
			for (IndexSpecifier indexSpecifier: mSpecifierList) {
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

	/**
	 * Each sub-matcher is created only when the index string has a token of its kind, so either
	 * one may stay null.
	 */
	private IndexSetMatcher mIndexSetMatcher;
	private IndexSpecifierMatcher mIndexSpecifierMatcher;

	@Override
	public boolean matches(ContentElement element) {
		// Numbers and keys combine as an OR: "1,even" matches computed index 1 as well as every
		// even position.
		if (mIndexSetMatcher != null) {
			if (mIndexSetMatcher.matches(element)) {
				return true;
			}
		}
		if (mIndexSpecifierMatcher != null) {
			if (mIndexSpecifierMatcher.matches(element)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getPriority() {
		// The result is the maximum over the sub-matchers that exist, or 0 when neither exists.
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
	 * Creates a new element index matcher.
	 * @param index a string containing a set of index (that is, positive integer values) and/or index keys,
	 * separated by blank or comma.
	 * @throws NumberFormatException if an index value cannot be parsed.
	 * @throws IllegalArgumentException if an index key is not supported.
	 */
	public ElementIndexMatcher(String index) throws NumberFormatException, IllegalArgumentException {
		final StringTokenizer tokenizer = new StringTokenizer(index, " ,");
		while (tokenizer.hasMoreTokens()) {
			final String token = tokenizer.nextToken();
			// A token starting with a digit is parsed as a number, so "3a" throws
			// NumberFormatException. Any other token must name an IndexSpecifier, in any case, or
			// valueOf throws IllegalArgumentException.
			if (Character.isDigit(token.charAt(0))) {
				final Integer value = Integer.valueOf(token);
				if (mIndexSetMatcher == null) {
					mIndexSetMatcher = new IndexSetMatcher();
				}
				mIndexSetMatcher.mIndexSet.add(value);
			} else {
				final IndexSpecifier specifier = IndexSpecifier.valueOf(token.toUpperCase());
				if (mIndexSpecifierMatcher == null) {
					mIndexSpecifierMatcher = new IndexSpecifierMatcher();
				}
				mIndexSpecifierMatcher.mSpecifierList.add(specifier);
			}
		}
	}

	/**
	 * Numbers come first, then lower-cased keys, all comma-separated, e.g. "1,3,odd". This is the
	 * form written to the "index" attribute, and the constructor parses it back.
	 */
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		if (mIndexSetMatcher != null) {
			for (Integer index: mIndexSetMatcher.mIndexSet) {
				if (result.length() != 0) {
					result.append(',');
				}
				result.append(index);
			}
		}
		if (mIndexSpecifierMatcher != null) {
			for (IndexSpecifier specifier: mIndexSpecifierMatcher.mSpecifierList) {
				if (result.length() != 0) {
					result.append(',');
				}
				result.append(specifier.toString().toLowerCase());
			}
		}
		return result.toString();
	}

	@Override
	public String asCssSelector(Function<String, String> elementName) {
		final StringBuilder result = new StringBuilder();
		result.append(":nth-child(");
		
		boolean first = true;
		// Keys come before numbers here, the reverse of toString. The assembled pseudo-class is
		// passed to elementName to build the final selector.
		if (mIndexSpecifierMatcher != null) {
			for (IndexSpecifier indexSpecifier: mIndexSpecifierMatcher.mSpecifierList) {
				if (!first) {
					result.append(",");
				}
				first = false;
				result.append(indexSpecifier.name().toLowerCase());
			}
		}
		if (mIndexSetMatcher != null) {
			for (Integer index: mIndexSetMatcher.mIndexSet) {
				if (!first) {
					result.append(",");
				}
				first = false;
				result.append(index + 1);
			}
		}
		result.append(")");
		return elementName.apply(result.toString());
	}

}
