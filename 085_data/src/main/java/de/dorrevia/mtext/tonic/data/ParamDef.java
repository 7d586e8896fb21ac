/*
 * Immutable definition of a parameter node that adds data source, mapping, constant-data and
 * optional settings to the common node definition, assembled through its nested Builder. Getters
 * resolve the effective data source name and optional flag from explicit settings and defaults.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class ParamDef extends AbstractDataNodeDef {

	private final String mDataSourceName;
	private final String mDataSourceDefinitionRef;
	private final String mDataMappingRef;
	private final String mConstantDataRef;
	private final boolean mProvided;
	/**
	 * null means optional was never set, so getOptionalEffectiveValue falls back to the default.
	 */
	private final Boolean mOptional;
	
	protected ParamDef(DataNodeDef[] children, String name, boolean multiple,
			boolean searchable, DataType dataType, String description,
			AbstractValueFormat inputFormat, AbstractValueFormat outputFormat, Script script, boolean hidden, DataNodeValidation validation,
			String ref, DataProvisioningDef provisioning, String dataSourceName, String dataSourceDefinitionRef, String dataMappingRef,
			boolean provided, boolean requiresJVM, AbstractValueFormat editFormat, String subtypeName, Hierarchical hierarchical,
			String constantDataRef, Boolean optional) {
		super(children, name, multiple, searchable, dataType, description, inputFormat, outputFormat, 
				script, hidden, validation, ref, provisioning, requiresJVM, editFormat, subtypeName, hierarchical);
		mDataSourceName = dataSourceName;
		mDataSourceDefinitionRef = dataSourceDefinitionRef;
		mDataMappingRef = dataMappingRef;
		mProvided = provided;
		mConstantDataRef = constantDataRef;
		mOptional = optional;
	}
	
	public String getDataSourceName() {
		return mDataSourceName;
	}
	
	/**
	 * Falls back to the parameter name when Utils.isEmpty reports no data source name; a param
	 * named x without one yields x.
	 */
	public String getEffectiveDataSourceName() {
		String dataSourceName = getDataSourceName();
		String paramName = getName();
		if (Utils.isEmpty(dataSourceName)) {
			dataSourceName = paramName;
		}
		return dataSourceName;
	}
	
	public String getDataSourceDefinitionRef() {
		return mDataSourceDefinitionRef;
	}
	
	public String getDataMappingRef() {
		return mDataMappingRef;
	}
	
	public boolean isProvided() {
		return mProvided;
	}
	
	public Boolean isOptional() {
		return mOptional;
	}
	
	/**
	 * An explicit setting wins; otherwise template parameters default to optional and all others
	 * to not optional. Example: unset optional with isTemplateParam true gives true.
	 */
	public boolean getOptionalEffectiveValue(boolean isTemplateParam) {
		if (mOptional != null) {
			return mOptional.booleanValue();
		}
		return getOptionalDefaultValue(isTemplateParam);
	}
	
	public static boolean getOptionalDefaultValue(boolean isTemplateParam) {
		return isTemplateParam;
	}
	
	public String getConstantDataRef() {
		return mConstantDataRef;
	}
	
	public static ParamDef.Builder builder() {
		return new Builder();
	}
	
	public static class Builder extends AbstractDataNodeDef.Builder<ParamDef,ParamDef.Builder> {
		
		private String mDataSourceName;
		private String mDataSourceDefinitionRef;
		private String mDataMappingRef;
		private boolean mProvided;
		private String mConstantDataRef;
		private Boolean mOptional;

		@Override
		public ParamDef build() {
			// Uses the shared EMPTY_CHILDREN array when no children were added, then lets the base
			// builder finish the instance through initialize.
			DataNodeDef[] childrenArray = mChildren.isEmpty() ? EMPTY_CHILDREN : mChildren.toArray(new DataNodeDef[mChildren.size()]);
			ParamDef result = new ParamDef(childrenArray, mName, mMultiple, mSearchable, mDataType, mDescription, 
					mInputFormat, mOutputFormat, mScript, mHidden, mValidation, mRef, mProvisioning, mDataSourceName, 
					mDataSourceDefinitionRef, mDataMappingRef, mProvided, mRequiresJVM, mEditFormat, mSubtypeName, 
					mHierarchical, mConstantDataRef, mOptional);
			initialize(result);
			return result;
		}

		@Override
		protected ParamDef.Builder getThisBuilder() {
			return this;
		}

		@Override
		public ParamDef.Builder setDefinition(AbstractDataNodeDef definition) {
			ParamDef.Builder result = super.setDefinition(definition);
			if (definition instanceof ParamDef) {
				mDataSourceName = ((ParamDef) definition).getDataSourceName();
				mDataMappingRef = ((ParamDef) definition).getDataMappingRef();
			}
			return result;
		}
		
		public ParamDef.Builder setDataSourceName(String dataSourceName) {
			mDataSourceName = dataSourceName;
			return this;
		}
		
		public ParamDef.Builder setDataSourceDefinitionRef(String dataSourceDefinitionRef) {
			mDataSourceDefinitionRef = dataSourceDefinitionRef;
			return this;
		}
		
		public ParamDef.Builder setDataMappingRef(String dataMappingRef) {
			mDataMappingRef = dataMappingRef;
			return this;
		}
		
		/**
		 * A null argument keeps the current value, which starts as false.
		 */
		public ParamDef.Builder setProvided(Boolean provided) {
			if (provided != null) {
				mProvided = provided;
			}
			return this;
		}
		
		public ParamDef.Builder setConstantDataRef(String constantDataRef) {
			mConstantDataRef = constantDataRef;
			return this;
		}
		
		/**
		 * Passing null clears the setting so the default applies at lookup.
		 */
		public ParamDef.Builder setOptional(Boolean optional) {
			mOptional = optional;
			return this;
		}
		
	}
	
	@Override
	public String toString() {
		return "ParamDef(" + getName() + ":" + getDataType() + ")";
	}
	
}
