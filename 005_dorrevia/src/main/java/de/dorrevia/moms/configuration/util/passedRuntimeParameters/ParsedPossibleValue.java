package de.dorrevia.moms.configuration.util.passedRuntimeParameters;

import java.io.Serializable;

/**
 * a Object representation of a type supported by data type "Timestamp"
 */
public class ParsedPossibleValue implements Serializable {
	/**
	 * Holds the parsed result. name keeps the text it came from.
	 */
	private final Serializable value;
	private final String name;
	/**
	 * @return the object representation of the parsed value
	 */
	public Serializable getValue() {
		return value;
	}
	/**
	 * @return the original name of the possible value
	 */
	public String getName() {
		return name;
	}
	/**
	 * create an Object with a object representation of a type supported by data type "Timestamp"
	 * @param name String that was parsed
	 * @param value Object representation of the parsed value
	 */
	ParsedPossibleValue(String name, Serializable value) {
		// Package-private, so only this package creates instances, through ParseFunction for
		// Timestamp.
		this.value = value;
		this.name = name;
	}
	
	/**
	 * This compares only the original text and ignores the parsed value. It takes a
	 * ParsedPossibleValue parameter, so it is chosen only where the static type matches. A null
	 * name throws NullPointerException.
	 */
	boolean equals(ParsedPossibleValue other) {
		return this.name.equals(other.getName());
	}
}
