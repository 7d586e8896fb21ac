/*
 * Describes one output target: medium, instance id, parameter and replacement lists, copies and
 * paging. These are filled through the nested Builder, which writes straight into the instance
 * returned by getBuiltInstance. Both lists are created on first use, so their getters never return
 * null. The internal copy count has no builder setter and changes only through incInternalCopies.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;

import java.util.ArrayList;
import java.util.List;

public class Target {
	private String mMedium;
	private String mInstanceId;
	private List<Param> mParameters;
	private List<Replace> mReplacements;
	private Integer mCopies;
	private Integer mInternalCopies;
	private OutputPaging mOutputPaging;

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Target> {
		@Override
		protected Target createInstance() {
			return new Target();
		}
		
		public Builder setMedium(String medium) {
			getBuiltInstance().mMedium = medium;
			return this;
		}

		public Builder setInstanceId(String instanceId) {
			getBuiltInstance().mInstanceId = instanceId;
			return this;
		}

		public Builder addParameter(Param parameter) {
			getBuiltInstance().addParam(parameter);
			return this;
		}
		
		public Builder addReplace(Replace replace) {
			getBuiltInstance().addReplace(replace);
			return this;
		}
		
		public Builder setCopies(Integer copies) {
			getBuiltInstance().mCopies = copies;
			return this;
		}
		
		public Builder setOutputPaging(OutputPaging outputPaging) {
			getBuiltInstance().mOutputPaging = outputPaging;
			return this;
		}
	}
			
	public String getMedium() {
		return mMedium;
	}

	public String getInstanceId() {
		return mInstanceId;
	}
	
	/**
	 * Reading creates an empty list when none exists, so a plain getter call replaces a null
	 * field.
	 */
	public List<Param> getParameters() {
		ensureParameters();
		return mParameters;
	}
	
	private void addParam(Param parameter) {
		ensureParameters();
		mParameters.add(parameter);
	}
	
	private void ensureParameters() {
		if (mParameters == null) {
			mParameters = new ArrayList<>();
		}
	}
	
	/**
	 * Does not create the list. Names are compared with equals, and the first match returns true.
	 */
	public boolean hasParam(String name) {
		if (mParameters == null)
			return false;
		
		for(Param param : mParameters) {
			if (param.getName().equals(name))
				return true;
		}
		
		return false;
	}
	
	public List<Replace> getReplacements() {
		ensureReplacements();
		return mReplacements;
	}
	
	public Integer getCopies() {
		return mCopies;
	}
	
	private void addReplace(Replace replace) {
		ensureReplacements();
		mReplacements.add(replace);
	}
	
	private void ensureReplacements() {
		if (mReplacements == null) {
			mReplacements = new ArrayList<>();
		}		
	}
	
	public void incInternalCopies() {
		// Starts as null; the first call sets 1 and the next sets 2.
		if (mInternalCopies == null)
			mInternalCopies = 1;
		else
			mInternalCopies = mInternalCopies + 1;
	}
	
	public Integer getInternelCopies() {
		return mInternalCopies;
	}

	public OutputPaging getOutputPaging() {
		return mOutputPaging;
	}
	
	@Override
	public String toString() {
		// Gives medium:instanceId, printing null for any unset part.
		StringBuilder result = new StringBuilder();
		result.append(mMedium);
		result.append(":");
		result.append(mInstanceId);
		return result.toString(); 
	}
}
