/*
 * Packs six edit-field flags into a single immutable int, one power-of-two bit per flag, and
 * writes them out as a short letter code. Instances come from a raw int or from six booleans, the
 * getters test single bits, and equals and hashCode depend only on the packed value.
 */
package de.dorrevia.mtext.editor.model;

public class ImgEditFieldAttributes implements Cloneable {
	private final int mValue;

	public final static int READ_ONLY_MASK = 1;
	public final static int PASSWORD_MASK = 2;
	public final static int NUMERIC_MASK = 4;
	public final static int MODIFIED_MASK = 8;
	public final static int INVISIBLE_MASK = 16;
	public final static int OUTPUT_FORMAT_MASK = 32;

	public ImgEditFieldAttributes() {
		mValue = 0;
	}

	/**
	 * The raw value is stored unchanged, so any bits outside the six masks are kept and count in
	 * equals and hashCode.
	 */
	public ImgEditFieldAttributes(int value) {
		mValue = value;
	}

	public ImgEditFieldAttributes(boolean readOnly, boolean password, boolean numeric, boolean modified,
			boolean invisible, boolean outputFormat) {
		// Each true flag ORs in its bit, so readOnly plus numeric gives 1 | 4 = 5, and all false
		// gives 0, the same as the no-argument constructor.
		int value = 0;
		if (readOnly) {
			value |= READ_ONLY_MASK;
		}
		if (password) {
			value |= PASSWORD_MASK;
		}
		if (numeric) {
			value |= NUMERIC_MASK;
		}
		if (modified) {
			value |= MODIFIED_MASK;
		}
		if (invisible) {
			value |= INVISIBLE_MASK;
		}
		if (outputFormat) {
			value |= OUTPUT_FORMAT_MASK;
		}
		mValue = value;
	}

	private boolean isSet(int mask) {
		// A flag counts as set when its bit survives the AND; for value 5, READ_ONLY_MASK gives 1
		// (set) and PASSWORD_MASK gives 0 (not set).
		return (mValue & mask) > 0;
	}

	public boolean isReadOnly() {
		return isSet(READ_ONLY_MASK);
	}

	public boolean isPassword() {
		return isSet(PASSWORD_MASK);
	}

	public boolean isNumeric() {
		return isSet(NUMERIC_MASK);
	}

	public boolean isModified() {
		return isSet(MODIFIED_MASK);
	}

	public boolean isInvisible() {
		return isSet(INVISIBLE_MASK);
	}

	public boolean isOutputFormat() {
		return isSet(OUTPUT_FORMAT_MASK);
	}

	/**
	 * The only field is a final int, so the shallow copy from Object.clone equals the original;
	 * the catch never runs because the class implements Cloneable.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Letters follow a fixed order: N or A, then C, M, D, P, O, then 7. For example, readOnly,
	 * numeric and outputFormat (1 + 4 + 32 = 37) give "NPO7".
	 */
	public String toMTextString() {
		StringBuffer result = new StringBuffer();
		if (isNumeric()) {
			result.append("N");
		} else {
			// TEXT
			result.append("A");
		}
		if (isInvisible()) {
			result.append("C");
		}
		if (isModified()) {
			result.append("M");
		}
		if (isPassword()) {
			result.append("D");
		}
		if (isReadOnly()) {
			result.append("P");
			// the Output Format flag is only used when readOnly is set
			if (isOutputFormat()) {
				result.append("O");
			}
		}
		// add last control char
		result.append("7");
		return result.toString();
	}

	public int hashCode() {
		// For value 5 this yields 31 * 1 + 5 = 36.
		final int prime = 31;
		int result = 1;
		result = prime * result + mValue;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ImgEditFieldAttributes other = (ImgEditFieldAttributes) obj;
		if (mValue != other.mValue)
			return false;
		return true;
	}

	public int getAttributes() {
		return mValue;
	}

}
