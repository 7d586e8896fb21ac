/*
 * Defines one node of a data model, adding a default flag, a loop-node flag, a published flag and
 * a list of resolved parameters to the inherited definition. Instances come from Builder, whose
 * build passes every collected field to the protected constructor and then runs initialize;
 * setDefinition lets a builder start from an existing definition. Resources are turned into this
 * representation by the nested factory registered in the static block, which keeps a
 * LegacyTranslationResolver on the ContextRegistry while a .datamodel resource is deserialized.
 * Two definitions can be compared by their resolved relative-reference hash codes, recursively
 * over their children.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.serialize.impl.LegacyTranslationResolver;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DataNodeDef extends AbstractDataNodeDef implements Resource.SupportsRelativeReferences {
	static final String DATAMODEL_EXTENSION = ".datamodel";

	/**
	 * Key that ties the factory registered below to DataNodeDef representations of a resource.
	 */
	public static final Resource.RepresentationKey<DataNodeDef> DATA_NODE_DEF = new Resource.RepresentationKey<DataNodeDef>("data_node_def", true);

	/**
	 * Marked transient, so default Java serialization leaves out this field and mLoopNode but
	 * keeps mPublished.
	 */
	private final transient boolean mDefault;

	private final transient boolean mLoopNode;

	private final boolean mPublished;

	static {
		// Runs once, when the class is first initialized, and registers the factory for
		// DATA_NODE_DEF.
		RepresentationFactoryRegistry.getInstance().register(
				new DataNodeDefRepresentationFactory(DataNodeDef.class, DATA_NODE_DEF));
	}

	protected DataNodeDef(DataNodeDef[] children, String name, boolean multiple, boolean searchable, DataType dataType, String description, AbstractValueFormat inputFormat,
			AbstractValueFormat outputFormat,
			Script script, boolean hidden, DataNodeValidation validation, String ref, DataProvisioningDef provisioning,
			boolean isDefault, boolean isLoopNode,
			boolean requiresJVM,
			AbstractValueFormat editFormat,
			String subtypeName, Hierarchical hierarchical, boolean published, List<ResolvedParam> resolvedParams) {
		super(children, name, multiple, searchable, dataType, description, inputFormat, outputFormat, script, hidden, validation, ref, provisioning, requiresJVM, editFormat,
				subtypeName, hierarchical);
		mDefault = isDefault;
		mLoopNode = isLoopNode;
		mPublished = published;
		// The list is stored as passed, not copied; when built by Builder.build it is the
		// builder's own list.
		mResolvedParams = resolvedParams;
	}

    private final List<ResolvedParam> mResolvedParams;

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder extends AbstractDataNodeDef.Builder<DataNodeDef, Builder> {
		private boolean mDefault;

		private boolean mLoopNode;

		private boolean mPublished;

		/**
		 * Stays null until setResolvedParam, addResolvedParam or a copied DataNodeDef supplies a
		 * list; build passes it on unchanged, so getResolvedParams on the result may return null.
		 */
		private List<ResolvedParam> mResolvedParams;


		@Override
		public DataNodeDef build() {
			// With no children the shared EMPTY_CHILDREN array is reused instead of allocating a
			// new zero-length one.
			DataNodeDef[] childrenArray = mChildren.isEmpty() ? EMPTY_CHILDREN : mChildren.toArray(new DataNodeDef[mChildren.size()]);
			DataNodeDef result = new DataNodeDef(childrenArray, mName, mMultiple, mSearchable, mDataType, mDescription, mInputFormat, mOutputFormat, mScript, mHidden, mValidation,
					mRef,
					mProvisioning, mDefault, mLoopNode, mRequiresJVM, mEditFormat, mSubtypeName, mHierarchical, mPublished, mResolvedParams);
			initialize(result);
			return result;
		}

		@Override
		public Builder setDefinition(AbstractDataNodeDef definition) {
			super.setDefinition(definition);
			// When the source is some other kind of AbstractDataNodeDef, only the inherited fields
			// are copied and the four fields of this class keep their current builder values.
			if (definition instanceof DataNodeDef) {

				this.mDefault = ((DataNodeDef) definition).isDefault();
				this.mLoopNode = ((DataNodeDef) definition).isLoopNode();
				this.mPublished = ((DataNodeDef) definition).isPublished();
				// The list is copied, so a later addResolvedParam on this builder leaves the source
				// definition's list alone.
				List<ResolvedParam> resolvedParams = ((DataNodeDef) definition).getResolvedParams();
				this.mResolvedParams = resolvedParams != null ? new ArrayList<>(resolvedParams) : null;
			}

			return getThisBuilder();
		}

		@Override
		protected Builder getThisBuilder() {
			return this;
		}

		/**
		 * There is no matching call to clear the flag; only setDefinition from a definition that
		 * is not default can reset it.
		 */
		public Builder setDefault() {
			mDefault = true;
			return getThisBuilder();
		}

		public Builder setLoopNode(boolean isLoopNode) {
			mLoopNode = isLoopNode;
			return getThisBuilder();
		}

		public Builder setPublished(boolean published) {
			mPublished = published;
			return getThisBuilder();
		}

		/**
		 * Keeps the caller's list itself, so a later addResolvedParam appends into that same list.
		 */
		public Builder setResolvedParam(List<ResolvedParam> resolvedParams) {
			mResolvedParams = resolvedParams;
			return getThisBuilder();
		}

		public Builder addResolvedParam(ResolvedParam resolvedParam) {
			// The list is created on the first call; for example, two calls on a fresh builder
			// produce a two-element list.
			if(mResolvedParams == null) {
				mResolvedParams = new ArrayList<>();
			}
			mResolvedParams.add(resolvedParam);
			return getThisBuilder();
		}
	}

	public boolean isDefault() {
		return mDefault;
	}

	public boolean isLoopNode() {
		return mLoopNode;
	}

	public boolean isPublished() {
		return mPublished;
	}

	public List<ResolvedParam> getResolvedParams() {
		return mResolvedParams;
	}

	public boolean hasResolvedParams() {
		return Utils.isNotEmpty(mResolvedParams);
	}

	private static class DataNodeDefRepresentationFactory extends DeserializedObjectRepresentationFactory<DataNodeDef> {

		DataNodeDefRepresentationFactory(Class deserializedObjectClass, Resource.RepresentationKey key) {
			super(deserializedObjectClass, key);
		}

		@Override
		public DataNodeDef createRepresentation(DocumentName resourceName, RepresentationFactory.ResourceRepresentations resourceRepresentations) throws ResourceLoaderException {
			// Records whether a resolver was pushed, so the finally block pops only what this call
			// pushed and the registry stack stays balanced even when deserialization throws.
			boolean translationResolverCreated = false;
			if (resourceName != null) {
				String name = resourceName.getName();
				// Only names ending in .datamodel get a resolver, and only while a
				// ResourceLoaderContext is registered; all other names load without one.
				if (name != null && name.endsWith(DATAMODEL_EXTENSION)) {
					ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
					if (resourceLoader != null) {
						LegacyTranslationResolver resolver = new LegacyTranslationResolver(resourceLoader, resourceName);
						// Strips the extension to get the root node name; for example,
						// customer.datamodel becomes customer.
						String nodeName = name.substring(0, name.length() - DATAMODEL_EXTENSION.length());
						resolver.pushDataModelNode(nodeName);
						ContextRegistry.getInstance().push(LegacyTranslationResolver.class, resolver);
						translationResolverCreated = true;
					}
				}
			}
			try {
				return super.createRepresentation(resourceName, resourceRepresentations);
			} finally {
				if (translationResolverCreated) {
					ContextRegistry.getInstance().pop(LegacyTranslationResolver.class);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "DataNodeDef(" + getName() + ":" + getDataType() + ")";
	}

	/**
	 * loadRef runs first so that the inherited hash is read after the reference is loaded; it may
	 * propagate ResourceLoadPendingException.
	 */
	public Integer resolvedRelativeReferencesHashCode() throws ResourceLoadPendingException {
		loadRef();
		return mResolvedRelativeReferencesHashCode;
	}

	/**
	 * Expects other to be a DataNodeDef; the cast below fails for any other implementation.
	 */
	public boolean hasSameReferencesAs(Resource.SupportsRelativeReferences other) {
		if (this == other) {
			return true;
		}
		DataNodeDef otherDef = (DataNodeDef) other;

		// When neither side has a resolved hash, the two count as equal without looking at
		// children; when only one side has it, the Objects.equals check below returns false.
		if (mResolvedRelativeReferencesHashCode == null && otherDef.mResolvedRelativeReferencesHashCode == null) {
			return true;
		}
		if (Objects.equals(mResolvedRelativeReferencesHashCode, otherDef.mResolvedRelativeReferencesHashCode) == false) {
			return false;
		}
		// Children are compared pairwise by position and recursively, so the same children in a
		// different order compare unequal.
		DataNodeDef[] childrenArray = getChildrenArray();
		DataNodeDef[] otherChildrenArray = otherDef.getChildrenArray();
		if (childrenArray.length != otherChildrenArray.length) {
			return false;
		}
		for (int i = 0; i < childrenArray.length; i++) {
			if (childrenArray[i].hasSameReferencesAs(otherChildrenArray[i]) == false) {
				return false;
			}
		}

		return true;
	}
}
