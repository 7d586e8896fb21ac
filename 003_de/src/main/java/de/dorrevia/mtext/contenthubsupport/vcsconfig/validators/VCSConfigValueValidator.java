/*
 * A validator whose default methods all go through validate, which scans a value for each sequence
 * from getInvalidSequences and reports the first one found. An implementation usually needs only
 * to override getInvalidSequences: isValid and getReason reuse the ValidationResult from validate,
 * and getInvalidSequencesString formats the same sequences as text. A failed result carries a
 * message id and the offending sequence in a ValidationFailReason.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.validators;

/**
 * Validation of value fields.
 * Gives default implementations for validate based on a list of invalid sequences.
 *
 */
public interface VCSConfigValueValidator {

	/**
	 * Returns an empty array here, so validate accepts every value until an implementation
	 * overrides this.
	 */
	public default String[] getInvalidSequences() {
		return new String[] {};
	}

	public default boolean isValid(String value) {
		return validate(value).isValid();
	}

	/**
	 * Callers must pass a value already known to be invalid, because a valid one throws
	 * IllegalArgumentException; the scan in validate runs again on each call.
	 */
	public default ValidationFailReason getReason(String value) {
		ValidationResult result = validate(value);
		if (result.isValid()) {
			throw new IllegalArgumentException("Given string was valid");
		} else {
			return result.getReason();
		}
	}

	/**
	 * Sequences are checked in array order, and the first one contained in the value becomes the
	 * message parameter; the value must not be null.
	 */
	public default ValidationResult validate(String value) {
		for (String invalid : getInvalidSequences()) {
			if (value.contains(invalid)) {
				return new ValidationResult("VCSConfigValueValidator_ValidationFailed", invalid, false);
			}
		}
		return new ValidationResult(true);
	}

	public default String getInvalidSequencesString() {
		if (getInvalidSequences().length == 0) {
			return "";
		} else {			
			StringBuilder sb = new StringBuilder();
			for (String seq : getInvalidSequences()) {
				sb.append("'").append(seq).append("', ");
			}
			final String out = sb.toString();
			// Drops the trailing ", " after the last entry, so sequences {"<", ">"} give "'<',
			// '>'".
			return out.substring(0, out.length()-2);
		}
	}

	class ValidationResult {
		private final ValidationFailReason mReason;
		private final boolean mResult;

		/**
		 * A valid result still gets a reason with an empty id and an empty parameter, so getReason
		 * never returns null.
		 */
		public ValidationResult(boolean result) {
			this("", "", result);
		}

		public ValidationResult(String resultMessageId, boolean result) {
			this(resultMessageId, "", result);
		}

		public ValidationResult(String resultMessageId, String resultMessageParam, boolean result) {
			mResult = result;
			mReason = new ValidationFailReason(resultMessageId, resultMessageParam);
		}

	    public boolean isValid() {
	        return mResult;
	    }

	    public ValidationFailReason getReason() {
	        return mReason;
	    }
	}

	class ValidationFailReason {
		private final String mReasonMessageId;
		private final String mReasonMessageParam;

		public ValidationFailReason(String reasonMessageId, String reasonMessageParam) {
			mReasonMessageId= reasonMessageId;
			mReasonMessageParam = reasonMessageParam;
		}

	    public String getReasonMessageId() {
	        return mReasonMessageId;
	    }

	    public String getReasonMessageParam() {
	        return mReasonMessageParam;
	    }
	}
}
