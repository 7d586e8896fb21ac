/*
 * Turns a frozen expression result into a string and back. A scalar is written as a type prefix, a
 * colon and its value, with DataNodeHandles taking the prefix node and other values handled by
 * DataNodeValueConverter. A list or array is written as list: followed by one element prefix,
 * taken from the first element, and the elements separated by ';', where backslashes and
 * semicolons inside elements get a leading backslash. Deconversion reads the prefixes back and
 * splits on unescaped separators.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.data.serialize.impl.DataNodeValueConverter;
import de.dorrevia.mtext.tonic.data.serialize.impl.DataNodeValueConverter.StringEscapeType;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;

public class FrozenValueConverter implements Converter<Object> {
	@FunctionalInterface
	private interface ListAction {
		public void perform(int index, Object elem, boolean isLast);
	}
	
	/**
	 * For a list the escape type is the highest any element needs, so all elements are written
	 * under the one prefix chosen for the first; an empty list yields just "list:".
	 */
	@Override
	public String convert(Object value) throws SerializationException {
		final var result = new StringBuilder();

		if (isList(value)) {
			result.append("list:");
			final var needEscapeValue = getNeedEscapeValue(value);
			
			forEach(value, (index, elem, isLast) -> {
				if (index == 0) {
					appendPrefix(result, elem, needEscapeValue);	
				}
				appendValue(result, elem, true, needEscapeValue);
				
				if (!isLast) {
					result.append(";");
				}
			});
		} else {
			final var needEscapeValue = DataNodeValueConverter.needEscape(value);
			appendPrefix(result, value, needEscapeValue);
			appendValue(result, value, false, needEscapeValue);
		}
		
		return result.toString();
	}
	
	/**
	 * Keeps the element escape type that compares highest and stops early once the maximum is
	 * reached; a value that is neither Iterable nor array gives NONE.
	 */
	private StringEscapeType getNeedEscapeValue(Object value) {
		var result = StringEscapeType.NONE;

		if (value instanceof Iterable) {
			for (final var iter = ((Iterable<?>) value).iterator(); iter.hasNext(); ) {
				final var elem = iter.next();
				final var elementNeedEscape = DataNodeValueConverter.needEscape(elem);
				
				if (elementNeedEscape.compare(result) > 0) {
					result = elementNeedEscape;
				}
				
				if (result.isMax()) {
					break;
				}
			}
		} else if (value instanceof Object[]) {
			for (final var elem : ((Object[]) value)) {
				final var elementNeedEscape = DataNodeValueConverter.needEscape(elem);
				
				if (elementNeedEscape.compare(result) > 0) {
					result = elementNeedEscape;
				}
				
				if (result.isMax()) {
					break;
				}
			}
		}
		
        return result;
	}
	
	/**
	 * For an Iterable, isLast is read from hasNext after taking the element; for an array the
	 * index is compared with the last position, so a single element is both first and last.
	 */
	private void forEach(Object value, ListAction func) {
		var index = 0;
		
		if (value instanceof Iterable) {
			for (final var iter = ((Iterable<?>) value).iterator(); iter.hasNext(); index ++) {
				func.perform(index, iter.next(), !iter.hasNext());
			}
		} else if (value instanceof Object[]) {
			for (final var elem : ((Object[]) value)) {
				func.perform(index, elem, index >= ((Object[]) value).length - 1);
				index++;
			}
		}
	}
	
	private void appendPrefix(StringBuilder result, Object value, StringEscapeType needEscapeValue) {
		if (value instanceof DataNodeHandle) {
			result.append("node:");
		} else {
			DataNodeValueConverter.appendPrefix(result, value, needEscapeValue);
		}
	}
	
	private void appendValue(StringBuilder result, Object value, boolean isList, StringEscapeType needEscapeValue) {
		if (value instanceof DataNodeHandle) {
			result.append(escape(((DataNodeHandle) value).toString(), isList));
		} else {
			result.append(escape(DataNodeValueConverter.convertValue(value, needEscapeValue), isList));
		}
	}

	/**
	 * Only list elements are escaped; a capacity of twice the length covers a string made entirely
	 * of characters that need escaping.
	 */
	private Object escape(String string, boolean isList) {
		if (isList) {
			final var result = new StringBuilder(string.length() * 2);
			
			for (var i = 0; i < string.length(); i ++) {
				final var c = string.charAt(i);
				
				if (c == '\\' || c == ';') {
					result.append('\\');
				}
				
				result.append(c);
			}
			
			return result.toString();
		}
		
		return string;
	}

	private boolean isList(Object value) {
		return value instanceof Iterable || value instanceof Object[];
	}

	private static class ExtractPrefixResult {
		String prefix;
		String value;
	}
	
	/**
	 * Splits at the first colon, so the prefix never contains one while the value may, e.g.
	 * "node:0:1" gives prefix node and value 0:1; a missing colon or an empty prefix throws.
	 */
	private ExtractPrefixResult extractPrefix(String value) throws SerializationException {
		final var result = new ExtractPrefixResult();
		
		final var idx = value.indexOf((int) ':');
		if (idx <= 0) {
			throw new SerializationException("Unexpected data node value: " + value);
		}
		result.prefix = value.substring(0, idx);
		result.value = value.substring(idx + 1);

		return result;
	}
	
	/**
	 * Example: "list:node:0:1;0:2" loses the list prefix, then the node prefix, and splits into
	 * the handles 0:1 and 0:2; null or empty input gives null.
	 */
	@Override
	public Object deconvert(String convertedValue) throws SerializationException {
		if (convertedValue == null || convertedValue.isEmpty()) {
			return null;
		}
		
		var prefix = extractPrefix(convertedValue);
		if ("list".equals(prefix.prefix)) {
			// After list comes the element prefix, then the escaped elements; an empty list has
			// neither.
			if (prefix.value.isEmpty()) {
				return new ArrayList<>();
			}
			prefix = extractPrefix(prefix.value);
			final var values = split(prefix.value);
			final var result = new ArrayList<>();
			
			for (final var value : values) {
				result.add(deconvertScalar(prefix.prefix, value));
			}
			
			return result;
		}
		
		return deconvertScalar(prefix.prefix, prefix.value);
	}
	
	/**
	 * A backslash escapes the next character and is dropped, while a doubled backslash leaves one;
	 * for example x\;y stays one element x;y. The last segment is always added, so text without a
	 * separator gives one element.
	 */
	private String[] split(String text) {
		final var result = new ArrayList<String>();
		
		var current = new StringBuilder();
		var prevBackslash = false;
		
		for (var i = 0; i < text.length(); i ++) {
			final var c = text.charAt(i);
			if (c == ';' && !prevBackslash) {
				result.add(current.toString());
				current = new StringBuilder();
			} else {
				if (c == '\\') {
					prevBackslash = !prevBackslash;
					if (prevBackslash) {
						continue;
					}
				} else {
					prevBackslash = false;
				}
				current.append(c);
			}
		}
		
		result.add(current.toString());
		
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Only the node prefix is handled here; every other prefix goes to DataNodeValueConverter.
	 */
	private Object deconvertScalar(String prefix, String value) throws SerializationException {
		if ("node".equals(prefix)) {
			return deconvertNode(value);
		}
		
		return DataNodeValueConverter.deconvert(prefix, value);
	}

	private DataNodeHandle deconvertNode(String value) {
		return DataNodeHandle.fromString(value);
	}
}
