/*
 * Checked exception for communication failures that carries an error code, a subcode and an input
 * position, and whose message joins all three numbers. Each instance sends its message to the
 * debug trace at level 2 when it is built, and it can chain a cause. getDescription turns the code
 * into text and, for the protocol error code only, appends the subcode text from
 * getSubDescription.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

/**
  * Common supertype for all communication errors including syntax and
  * protocol errors.
  */
public class CommErrorInfo extends Exception {
	/** Error codes */
	public final static int ERR_PROTOERROR = 1000;

	/** Subcodes */
	public final static int ERR_NOGREETING = 1;
	public final static int ERR_BADGREETING = 2;
	public final static int ERR_INVERSEGREETING = 7;
	public final static int ERR_NOPROTOCOL = 3;
	public final static int ERR_BADPROTOCOL = 4;
	public final static int ERR_NOPROTOCOLVERSION = 5;
	public final static int ERR_BADPROTOCOLVERSION = 6;

	/** Instance variables */
	int mErrorCode;
	int mErrorSubcode;
	int mInputPosition;

	/** Constructor */
	public CommErrorInfo(int iCode, int iSubCode, int iInputPosition) {
		super("Communication error " + iCode + ", subcode " + iSubCode + " at position " + iInputPosition);
		// The message given to super already holds all three numbers, so toString is complete here
		// even though the fields are assigned afterwards.
		Debug.message(toString(), 2);
		mErrorCode = iCode;
		mErrorSubcode = iSubCode;
		mInputPosition = iInputPosition;
	}

	/** Constructor that wraps another throwable's information into this object. */
	public CommErrorInfo(int iCode, int iSubCode, int iInputPosition, Throwable reason) {
		this(iCode, iSubCode, iInputPosition);
		// initCause works here because the delegated constructor sets no cause, and a cause may be
		// set only once.
		initCause(reason);
	}

	/** Accessor */
	public int getErrorCode() {
		return mErrorCode;
	}

	/** Accessor */
	public int getErrorSubcode() {
		return mErrorSubcode;
	}

	/** Accessor */
	public int getInputPosition() {
		return mInputPosition;
	}

	/** Get error description */
	public String getDescription() {
		switch (mErrorCode) {
			case ERR_PROTOERROR:
				// Example: code 1000 with subcode 3 yields "Communicaton protocol problem - No
				// protocol identification received."
				return "Communicaton protocol problem - " + getSubDescription();
			default:
				return "Unknown communication failure.";
		}
	}

	/** Get subcodes description */
	public String getSubDescription() {
		switch (mErrorSubcode) {
			case ERR_NOGREETING:
				return "No greeting/preamble received.";
			case ERR_BADGREETING:
				return "Wrong greeting/preamble received.";
			case ERR_INVERSEGREETING:
				return "Inverse greeting/preamble received, probably a server sent back an unrecognized request.";
			case ERR_NOPROTOCOL:
				return "No protocol identification received.";
			case ERR_BADPROTOCOL:
				return "Wrong protocol identification received.";
			case ERR_NOPROTOCOLVERSION:
				return "No protocol version received.";
			case ERR_BADPROTOCOLVERSION:
				return "Wrong protocol version received.";
			default:
				return "Unknown protocol problem.";
		}
	}
}
