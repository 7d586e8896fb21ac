/*
 * Holds one converter per serializable matcher kind, each tied to an attribute name, turning a
 * matcher into attribute text and back. The fixed CONVERTERS array is both the lookup table for
 * getConverterForMatcher and, through converters(), the list of attributes a reader scans. Its
 * order therefore decides which converter is found first and the order in which attributes are
 * read. AndElementMatcher and any other kind not listed have no entry.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Serializer and deserializer methods for all element matcher implementations.
 *
 */
class ElementMatcherConverters {

	static abstract class Converter<T extends ElementMatcher> implements de.dorrevia.mtext.tonic.serialize.Converter<T> {
		
		private final String mAttributeName;
		
		Converter(final String attributeName) {
			mAttributeName = attributeName;
		}
		
		/**
		 * Return true if this converter is able to serialize/deserialize the passed matcher.
		 */
		abstract <X extends ElementMatcher> boolean isFor(final X elementMatcher);
		
		@Override
		public abstract String convert(T value) throws SerializationException;

		@Override
		public abstract T deconvert(String convertedValue) throws SerializationException;

		/**
		 * The name of attribute corresponding to this converter.
		 */
		String getAttributeName() {
			return mAttributeName;
		}
	}
	
	private static final Converter<?>[] CONVERTERS = {
			
		new Converter<ElementIndexMatcher>("index") {
			@Override 
			<X extends ElementMatcher> boolean isFor(X elementMatcher) {
				return elementMatcher instanceof ElementIndexMatcher;
			}
		
			@Override
			public String convert(ElementIndexMatcher value) throws SerializationException {
				// The toString form, with indices before specifiers and all comma separated, is
				// what the constructor parses back; exceptions from that constructor reach the
				// caller as they are, not wrapped in SerializationException.
				return value.toString();
			}

			@Override
			public ElementIndexMatcher deconvert(String convertedValue) throws SerializationException {
				return new ElementIndexMatcher(convertedValue);
			}
		},
		
		new Converter<ElementIdMatcher>("id") {
		
			@Override 
			<X extends ElementMatcher> boolean isFor(X elementMatcher) {
				return elementMatcher instanceof ElementIdMatcher;
			}
			
			@Override
			public String convert(ElementIdMatcher value) throws SerializationException {
				return value.getId();
			}

			@Override
			public ElementIdMatcher deconvert(String convertedValue) throws SerializationException {
				return new ElementIdMatcher(convertedValue);
			}
		},
		
		new Converter<ParNumberingLevelMatcher>("numberingLevel") {
			@Override 
			<X extends ElementMatcher> boolean isFor(X elementMatcher) {
				return elementMatcher instanceof ParNumberingLevelMatcher;
			}
		
			@Override
			public String convert(ParNumberingLevelMatcher value) throws SerializationException {
				return Integer.toString(value.getNumberingLevel());
			}

			@Override
			public ParNumberingLevelMatcher deconvert(String convertedValue) throws SerializationException {
				// A non-numeric level such as "two" is reported as a SerializationException with
				// the parse error as its cause.
				try {
					return new ParNumberingLevelMatcher(Integer.parseInt(convertedValue));
				} catch (final NumberFormatException e) {
					throw new SerializationException("Error parsing element matcher numbering level.", e);
				}
			}
		},

		new Converter<InlineFieldTypeMatcher>("fieldType") {
			@Override 
			<X extends ElementMatcher> boolean isFor(X elementMatcher) {
				return elementMatcher instanceof InlineFieldTypeMatcher;
			}
		
			@Override
			public String convert(InlineFieldTypeMatcher value) throws SerializationException {

				// Types are written as lower-case constant names joined by commas, using
				// Locale.ROOT so the case mapping does not depend on the default locale.
				final StringBuilder result = new StringBuilder();
				
				for (final InlineFieldType t : value.getTypes()) {
					
					if (result.length() > 0) {
						result.append(',');
					}
					
					result.append(t.name().toLowerCase(Locale.ROOT));
				}
				
				return result.toString();
			}

			@Override
			public InlineFieldTypeMatcher deconvert(String convertedValue) throws SerializationException {

				// Null or empty text yields no matcher at all rather than one with an empty type
				// list; an unknown type name makes valueOf throw IllegalArgumentException.
				if ((convertedValue == null) || convertedValue.isEmpty()) {
					return null;
				}

				final StringTokenizer tok = new StringTokenizer(convertedValue, ",");
				final ArrayList<InlineFieldType> values = new ArrayList<>();
				
				while (tok.hasMoreTokens()) {
					values.add(InlineFieldType.valueOf(tok.nextToken().toUpperCase(Locale.ROOT)));
				}


					return new InlineFieldTypeMatcher(values.toArray(new InlineFieldType[values.size()]));
			}
		}
	};
	
	private ElementMatcherConverters() {		
	}

	/**
	 * Returns the first converter whose isFor accepts the matcher, or null if none does; the
	 * unchecked cast holds because each isFor tests for exactly the type its converter handles.
	 */
	@SuppressWarnings("unchecked")
	static <T extends ElementMatcher> Converter<T> getConverterForMatcher(final T elementMatcher) {
		
		for (final Converter<?> converter : CONVERTERS) {
			if (converter.isFor(elementMatcher)) {
				return (Converter<T>) converter;
			}
		}
		
		return null;
	}
	
	static final Converter<?>[] converters() {
		return CONVERTERS;
	}
}
