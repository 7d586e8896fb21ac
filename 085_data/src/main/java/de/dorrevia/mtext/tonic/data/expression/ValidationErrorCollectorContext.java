/*
 * A Context that collects ValidationProblemExceptions in the order they are registered, creating
 * its list only on the first register.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.ValidationProblemException;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValidationErrorCollectorContext implements Context {

	private List<ValidationProblemException> mList;

	public void register(ValidationProblemException e) {
		if (mList == null) {
			mList = new ArrayList<>();
		}
		mList.add(e);
	}

	/**
	 * Returns an empty list before any registration and a read-only view afterwards, and that view
	 * still shows later registrations.
	 */
	public List<ValidationProblemException> get() {
		return mList == null
				? Collections.emptyList() : Collections.unmodifiableList(mList);
	}
}
