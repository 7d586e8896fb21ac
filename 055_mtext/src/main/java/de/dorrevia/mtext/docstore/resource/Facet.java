/*
 * A name with an optional description; its text form is "Facet(name)", or
 * "Facet(name,description)" when a description is present.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.resource.IFacet;

public class Facet implements IFacet {
	private final String mName;
	private final String mDescription;

	public Facet(String name, String description) {
		mName = name;
		mDescription = description;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("Facet(");
		result.append(mName);
		// A null description leaves out the comma as well as the description.
		if (mDescription != null) {
			result.append(",");
			result.append(mDescription);
		}
		result.append(")");
		return result.toString();
	}
}
