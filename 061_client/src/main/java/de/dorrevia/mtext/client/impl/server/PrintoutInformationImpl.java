/*
 * Adapts a docstore PrintoutInfo to the PrintoutInformation API. Each getter reads from the
 * wrapped object when it is called, so later changes to that object show through. The timestamp is
 * the one value handed out as a new object.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.PrintoutInformation;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Basic class holding print job attributes.
 */
public class PrintoutInformationImpl implements PrintoutInformation {
	/**
	 * The wrapped printout information.
	 */
	private final PrintoutInfo mValue;

	/*
	 * === Constructors ===
	 */

	public PrintoutInformationImpl(PrintoutInfo value) {
		mValue = value;
	}

	/*
	 * === PrintoutInformation ===
	 */

	public String getDestination() {
		return mValue.getDestination();
	}

	public Timestamp getTimestamp() {
		// A new Timestamp is built from the stored milliseconds, so a caller changing the returned
		// object leaves the wrapped info's date unchanged.
		return new Timestamp(mValue.getTimestamp().getTime());
	}

	public Principal getUser() {
		return mValue.getUser(); // it is assumed that the principal class is immutable
	}

	public String[] getPropertyNames() {
		ArrayList<String> result = new ArrayList<String>();

		// Names come out in the order getKeys yields them. With no keys the result is an empty
		// array, not null.
		for (PrintoutInfo.KeyValue k : mValue.getKeys()) {
			result.add(k.getKey());
		}

		return result.toArray(new String[result.size()]);
	}

	public int getPropertyCount() {
		return mValue.count();
	}

	public String getProperty(String key) {
		PrintoutInfo.KeyValue value = mValue.get(key);
		// An absent key gives null here rather than an exception.
		return value == null ? null : value.getValue();
	}

}
