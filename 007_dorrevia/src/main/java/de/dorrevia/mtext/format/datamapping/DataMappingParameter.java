/*
 * Holds a mapping parameter's name and optional owner. A non-empty owner marks a parameter
 * imported from a submapping under that reference name, and DataMappingModel.removeParam refuses
 * to remove such parameters.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.util.StringUtilities;

public class DataMappingParameter {
	private String	mName;
	private String	mMappingOwner;

	public DataMappingParameter(String name, String mappingOwner) {
		mName = name;
		mMappingOwner = mappingOwner;
	}

	public DataMappingParameter(String name) {
		this(name, null);
	}

	public String getName() {
		return mName;
	}

	public String getMappingOwner() {
		return mMappingOwner;
	}

	public boolean isReferencedRule() {
		boolean result = !StringUtilities.isEmpty(mMappingOwner);
		return result;
	}
}
