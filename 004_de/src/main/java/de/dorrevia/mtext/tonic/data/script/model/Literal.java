/*
 * Holds a constant operand as its raw value plus a flag saying it is already lowercased, and
 * renders it as a quoted script string. For example, value abc with the flag set prints
 * 'abc'.toLowerCase(). resolveLiteral keeps a literal only when its runtime class fits a DataType.
 */
package de.dorrevia.mtext.tonic.data.script.model;

import de.dorrevia.mtext.tonic.data.DataType;

import java.util.Objects;

public class Literal implements Operand {
	private final String mValue;
	private final boolean mLowerCase;

	public Literal(String value) {
		this(value, false);
	}

	public Literal(String value, boolean lowerCase) {
		mValue = value;
		mLowerCase = lowerCase;
	}

	@Override
	public String getValue() {
		return mValue;
	}

	@Override
	public boolean isLowerCase() {
		return mLowerCase;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Literal other = (Literal) obj;
		if (!Objects.equals(mValue, other.mValue) || mLowerCase != other.mLowerCase) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (mValue == null ? 0 : mValue.hashCode());
		result = prime * result + Boolean.hashCode(mLowerCase);
		return result;
	}

	@Override
	public String toString() {
		String result = "'" + mValue + "'";
		return mLowerCase ? result + ".toLowerCase()" : result;
	}
	
	public static Literal resolveLiteral(Literal literal, DataType dataType) {
		if (literal == null) {
			return null;
		}
		// dataType must not be null, since switching on a null enum throws NullPointerException.
		switch (dataType) {
		case NUMBER:
			return literal instanceof LiteralNumber ? literal : null;

		case DATETIME:
			// Checks the rendered text. A plain Literal always starts with a quote and so never
			// passes; only a subclass that prints its raw value, such as LiteralObject, can.
			return LiteralObject.isDateValue(literal.toString()) ? literal : null;

		case BOOLEAN:
			return literal instanceof LiteralBoolean ? literal : null;

		default:
			return literal.getClass() == Literal.class ? literal : null;
		}
	}
}
