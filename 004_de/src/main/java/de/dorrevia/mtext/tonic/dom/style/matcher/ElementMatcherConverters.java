/*
 * Keeps a fixed registry of converters, each of which ties one element matcher class to one XML
 * attribute name and turns matchers into attribute strings and back. The serializer picks a
 * converter through getConverterForMatcher, which asks each converter in array order whether isFor
 * accepts the matcher. The deserializer iterates the same array via converters() and reads each
 * converter's attribute. The array order therefore fixes both the lookup order and the order of
 * matchers rebuilt on reading.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;

import java.util.ArrayList;

/**
 * Provides converters which serialize attributes custom element matchers to xml attributes
 * and convert the xml attribute string values to their matching custom element matchers.
 */
class ElementMatcherConverters {

	/**
	 * Base class of the registry entries. The attribute name given at construction is the XML
	 * attribute the matcher is stored in.
	 */
	static abstract class Converter<T extends ElementMatcher> implements de.dorrevia.mtext.tonic.serialize.Converter<T> {
		private final String mAttributeName;
		
		Converter(String attributeName) {
			mAttributeName = attributeName;
		}
		
		/**
		 * Checks whether the given element matcher is handled by this converter.
		 * @param <X> the element matcher type. 
		 * @param matcher the matcher element.
		 * @return true if the matcher element is serialized using this converter.
		 */
		abstract <X extends ElementMatcher> boolean isFor(X matcher);

		@Override
		abstract public String convert(T value) throws SerializationException;

		@Override
		abstract public T deconvert(String convertedValue) throws SerializationException;

		String getAttributeName() {
			return mAttributeName;
		}
	}

	private ElementMatcherConverters() {
	}

	private final static Converter<?>[] CONVERTERS = {
		new Converter<ElementIndexMatcher>("index") {

			@Override
			<X extends ElementMatcher> boolean isFor(X matcher) {
				return matcher instanceof ElementIndexMatcher;
			}

			@Override
			public String convert(ElementIndexMatcher value) throws SerializationException {
				// The index string round-trips through toString and the constructor, with numbers
				// first and then odd/even, comma-separated. For example, "1,3,odd" parses to the
				// set {1,3} plus ODD and prints back the same.
				return value.toString();
			}

			@Override
			public ElementIndexMatcher deconvert(String convertedValue) throws SerializationException {
				// Parsing failures surface as NumberFormatException or IllegalArgumentException
				// from the constructor rather than as SerializationException.
				return new ElementIndexMatcher(convertedValue);
			}
		}
		, new Converter<ElementIdMatcher>("id") {

			@Override
			<X extends ElementMatcher> boolean isFor(X matcher) {
				return matcher instanceof ElementIdMatcher;
			}

			@Override
			public String convert(ElementIdMatcher value) throws SerializationException {
				return value.getId();
			}

			@Override
			public ElementIdMatcher deconvert(String convertedValue) throws SerializationException {
				return new ElementIdMatcher(convertedValue);
			}
		}
		, new Converter<ParNumberingLevelMatcher>("numberingLevel") {

			@Override
			<X extends ElementMatcher> boolean isFor(X matcher) {
				return matcher instanceof ParNumberingLevelMatcher;
			}

			@Override
			public String convert(ParNumberingLevelMatcher value) throws SerializationException {
				return Integer.toString(value.getNumberingLevel());
			}

			@Override
			public ParNumberingLevelMatcher deconvert(String convertedValue) throws SerializationException {
				try {
					return new ParNumberingLevelMatcher(Integer.parseInt(convertedValue));
				} catch (NumberFormatException e) {
					// A non-numeric level such as "x" is wrapped in a SerializationException,
					// while "2" gives a matcher for level 2.
					throw new SerializationException("Error parsing element matcher numbering level.", e);
				}
			}
		}
		, new Converter<InlineFieldTypeMatcher>("fieldType") {

			@Override
			<X extends ElementMatcher> boolean isFor(X matcher) {
				return matcher instanceof InlineFieldTypeMatcher;
			}

			@Override
			public String convert(InlineFieldTypeMatcher value) throws SerializationException {
				final StringBuilder result = new StringBuilder();
				for (InlineFieldType t: value.getTypes()) {
					if (result.length() > 0) {
						result.append(',');
					}
					// Type names are stored lowercase and comma-joined. Because deconvert
					// uppercases each token before valueOf, the two conversions are inverses.
					result.append(t.name().toLowerCase());
				}
				return result.toString();
			}

			@Override
			public InlineFieldTypeMatcher deconvert(String convertedValue) throws SerializationException {
				if ((convertedValue != null) && !convertedValue.isEmpty()) {
					final StringTokenizer tok = new StringTokenizer(convertedValue, ",");
					final ArrayList<InlineFieldType> values = new ArrayList<>();
					while (tok.hasMoreTokens()) {
						values.add(InlineFieldType.valueOf(tok.nextToken().toUpperCase()));
					}
					return new InlineFieldTypeMatcher(values.toArray(new InlineFieldType[values.size()]));
				}
				// A null or empty attribute value gives no matcher.
				return null;
			}
		}
	};

	static <T extends ElementMatcher> Converter<T> getConverterForMatcher(T matcher) {
		// The unchecked cast lets the loop return Converter<T>. Which entry is returned depends
		// only on isFor, and null comes back when no entry accepts the matcher.
		for (@SuppressWarnings("unchecked") Converter<T> converter: (Converter<T>[]) CONVERTERS) {
			if (converter.isFor(matcher)) {
				return converter;
			}
		}
		return null;
	}

	final static Converter<?>[] converters() {
		return CONVERTERS;
	}

}
