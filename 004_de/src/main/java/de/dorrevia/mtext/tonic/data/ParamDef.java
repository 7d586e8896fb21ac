/*
 * Describes a parameter data node, adding data-source, mapping, constant-data, provided and
 * optionality settings to the common node definition. Its own fields are final and are set once
 * through the nested Builder. build() gathers the inherited node settings and the
 * parameter-specific ones and passes them all to the constructor. Optionality is three-valued: an
 * explicit value wins, otherwise the result falls back to the isTemplateParam flag the caller
 * passes.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class ParamDef extends AbstractDataNodeDef
{
	public static class Builder extends AbstractDataNodeDef.Builder<ParamDef, ParamDef.Builder>
	{
		private String mDataSourceName;

		private String mDataSourceDefinitionRef;

		private String mDataMappingRef;

		/**
		 * A primitive, so if it is never set, or set to null, the build gets false.
		 */
		private boolean mProvided;

		private String mConstantDataRef;

		/**
		 * Boxed so that null can mean unspecified, which getOptionalEffectiveValue then resolves.
		 */
		private Boolean mOptional;

		@Override
		public ParamDef build()
		{
			// With no children, EMPTY_CHILDREN is used instead of a new zero-length array.
			DataNodeDef[] childrenArray =
					mChildren.isEmpty() ? EMPTY_CHILDREN : mChildren.toArray(new DataNodeDef[mChildren.size()]);
			ParamDef result = new ParamDef(childrenArray, mName, mMultiple, mSearchable, mDataType, mDescription,
					mInputFormat, mOutputFormat, mScript, mHidden, mValidation, mRef, mProvisioning, mDataSourceName,
					mDataSourceDefinitionRef, mDataMappingRef, mProvided, mRequiresJVM, mEditFormat, mSubtypeName,
					mHierarchical, mConstantDataRef, mOptional);
			// Hands the new instance to the inherited initialize step before returning it.
			initialize(result);
			return result;
		}

		@Override
		protected Builder getThisBuilder()
		{
			return this;
		}

		@Override
		public Builder setDefinition(AbstractDataNodeDef definition)
		{
			// Copies only the data source name and mapping reference from another ParamDef. The
			// definition ref, provided flag, constant data ref and optional setting keep the
			// builder's current values.
			Builder result = super.setDefinition(definition);
			if (definition instanceof ParamDef)
			{
				mDataSourceName = ((ParamDef)definition).getDataSourceName();
				mDataMappingRef = ((ParamDef)definition).getDataMappingRef();
			}
			return result;
		}

		public Builder setDataSourceName(String dataSourceName)
		{
			mDataSourceName = dataSourceName;
			return this;
		}

		public Builder setDataSourceDefinitionRef(String dataSourceDefinitionRef)
		{
			mDataSourceDefinitionRef = dataSourceDefinitionRef;
			return this;
		}

		public Builder setDataMappingRef(String dataMappingRef)
		{
			mDataMappingRef = dataMappingRef;
			return this;
		}

		public Builder setProvided(Boolean provided)
		{
			// A null argument leaves the current flag unchanged, whereas setOptional stores null.
			if (provided != null)
				mProvided = provided;
			return this;
		}

		public Builder setConstantDataRef(String constantDataRef)
		{
			mConstantDataRef = constantDataRef;
			return this;
		}

		public Builder setOptional(Boolean optional)
		{
			mOptional = optional;
			return this;
		}
	}

	private final String mDataSourceName;

	private final String mDataSourceDefinitionRef;

	private final String mDataMappingRef;

	private final String mConstantDataRef;

	private final boolean mProvided;

	private final Boolean mOptional;

	protected ParamDef(DataNodeDef[] children, String name, boolean multiple, boolean searchable, DataType dataType,
			String description, AbstractValueFormat inputFormat, AbstractValueFormat outputFormat, Script script,
			boolean hidden, DataNodeValidation validation, String ref, DataProvisioningDef provisioning,
			String dataSourceName, String dataSourceDefinitionRef, String dataMappingRef, boolean provided,
			boolean requiresJVM, AbstractValueFormat editFormat, String subtypeName, Hierarchical hierarchical,
			String constantDataRef, Boolean optional)
	{
		super(children, name, multiple, searchable, dataType, description, inputFormat, outputFormat, script, hidden,
				validation, ref, provisioning, requiresJVM, editFormat, subtypeName, hierarchical);
		mDataSourceName = dataSourceName;
		mDataSourceDefinitionRef = dataSourceDefinitionRef;
		mDataMappingRef = dataMappingRef;
		mProvided = provided;
		mConstantDataRef = constantDataRef;
		mOptional = optional;
	}

	/**
	 * @return the input data source name, which has been overriden or <code>null</code> if it has not been overriden in the definition.
	 */
	public String getDataSourceName()
	{
		return mDataSourceName;
	}

	/**
	 * Returns either the defined data source name (if overriden) or the default data source name (param name).
	 */
	public String getEffectiveDataSourceName()
	{
		// Example: a param named "customer" whose data source name is null or empty (per
		// Utils.isEmpty) resolves to "customer"; with "crm" set, it resolves to "crm".
		String dataSourceName = getDataSourceName();
		String paramName = getName();
		if (Utils.isEmpty(dataSourceName))
			dataSourceName = paramName;
		return dataSourceName;
	}

	/**
	 * @return the input data source definition reference.
	 */
	public String getDataSourceDefinitionRef()
	{
		return mDataSourceDefinitionRef;
	}

	/**
	 * @return the input data mapping reference.
	 */
	public String getDataMappingRef()
	{
		return mDataMappingRef;
	}

	/**
	 * @return <code>true</code> if the param has already been provided, <code>false</code> otherwise.
	 */
	public boolean isProvided()
	{
		return mProvided;
	}

	public Boolean isOptional()
	{
		return mOptional;
	}

	/**
	 * Example: with mOptional null, isTemplateParam true yields true and false yields false; a set
	 * mOptional is returned whatever the flag.
	 */
	public boolean getOptionalEffectiveValue(boolean isTemplateParam)
	{
		if (mOptional != null)
			return mOptional;
		return getOptionalDefaultValue(isTemplateParam);
	}

	public String getConstantDataRef()
	{
		return mConstantDataRef;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	@Override
	public String toString()
	{
		return "ParamDef(" + getName() + ":" + getDataType() + ")";
	}

	/**
	 * The default optionality simply equals the isTemplateParam flag.
	 */
	public static boolean getOptionalDefaultValue(boolean isTemplateParam)
	{
		return isTemplateParam;
	}
}
