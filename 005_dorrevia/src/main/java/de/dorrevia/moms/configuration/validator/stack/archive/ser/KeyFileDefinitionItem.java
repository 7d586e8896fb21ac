/*
 * Defines one fixed-width field: its start column, length, parameter name, type and format. The
 * constructor checks the position arguments and the name, then precomputes a BitSet of the columns
 * the field occupies, including the separator column in front of it. KeyFileDefinition uses this
 * range to refuse overlapping items. compareTo orders items by start index first, then by length,
 * name, type and format.
 */
package de.dorrevia.moms.configuration.validator.stack.archive.ser;

import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;

import java.io.Serializable;
import java.util.BitSet;

public class KeyFileDefinitionItem implements Comparable<KeyFileDefinitionItem>, Serializable {
	private final static long serialVersionUID = 7695840469985876027L;

	private final int startIndex;
	private final int length;
	private final String parameterName;
	private final ParameterType parameterType;
	private final String format;
	private final BitSet range;

	KeyFileDefinitionItem(int startIndex, int length, String parameterName, ParameterType parameterType,
		String format) {
		super();

		// The start must be zero or more and the length at least one. The name must be non-null;
		// type and format are not checked here.
		if (startIndex < 0) {
			throw new IllegalArgumentException("Invalid startIndex: " + startIndex);
		}
		if (length <= 0) {
			throw new IllegalArgumentException("Invalid length: " + length);
		}
		if (parameterName == null) {
			throw new NullPointerException("parameterName");
		}

		this.startIndex = startIndex;
		this.length = length;
		this.parameterName = parameterName;
		this.parameterType = parameterType;
		this.format = format;

		// the occupied range includes the separator position in front of the field
		range = new BitSet();
		if (startIndex == 0) {
			range.set(startIndex, startIndex + length, true);
		} else {
			// For example, start 5 with length 3 sets bits 4..7: the separator at 4 plus the field
			// columns 5..7.
			range.set(startIndex - 1, startIndex - 1 + length + 1);
		}
	}

	/**
	 * Later keys are only consulted when every earlier key ties, so distinct positions are ordered
	 * by start index alone.
	 */
	public int compareTo(KeyFileDefinitionItem other) {
		int result;

		result = startIndex < other.startIndex ? -1 : startIndex == other.startIndex ? 0 : 1;
		if (result == 0) {
			result = length < other.length ? -1 : length == other.length ? 0 : 1;
		}

		if (result == 0) {
			result = parameterName.compareTo(other.parameterName);
		}
		if (result == 0) {
			result = parameterType.compareTo(other.parameterType);
		}
		if (result == 0) {
			result = format.compareTo(other.format);
		}

		return result;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getLength() {
		return length;
	}

	public String getParameterName() {
		return parameterName;
	}

	public ParameterType getParameterType() {
		return parameterType;
	}

	public String getFormat() {
		return format;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(startIndex).append(", ").append(length).append(", ").append(parameterName)
			.append('(').append(parameterType).append(')').append(", ").append(format);
		return result.toString();
	}

	/**
	 * Returns the stored BitSet itself rather than a copy, so a caller's changes would alter this
	 * item's range.
	 */
	BitSet getRange() {
		return range;
	}
}
