/*
 * Defines one node of a data model tree: its name, data type, formats, validation, script and
 * child nodes, plus an optional reference to another data model document whose children replace
 * this node's children. Formats and validation first use the node's own value, then a lazily
 * loaded subtype, and for input and output formats a default from DataNodeFormatFactory. loadRef
 * walks the tree and resolves references through the ResourceLoaderContext taken from the
 * ContextRegistry. During that walk it tracks cycles with DataReferenceLoopGuard and reports used
 * resources to loaders that ask for it. Subtree flags and a hash over resolved relative references
 * are computed in the constructor and again after a reference change, and the nested Builder
 * collects attributes and restores the resolved-reference state on the built node.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.format.DataNodeFormatFactory;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceUseNotificationReciever;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Child nodes are held in an array that applyReference may replace; the cached subtree flags below
 * are refreshed only by the constructor and by loadRef.
 */
public abstract class AbstractDataNodeDef implements NodeDef {
	protected static final DataNodeDef[] EMPTY_CHILDREN = new DataNodeDef[] {};

	/**
	 * Not final because loading a reference replaces it with the referenced node's children.
	 */
	private DataNodeDef[] mChildren;
	private final String mName;
	private final boolean mMultiple;
	private final boolean mSearchable;
	private final DataType mDataType;
	private final DataNodeValidation mValidation;
	private final String mDescription;

	private AbstractValueFormat mInputFormat;
	/** True if input format was not defined in the original content (thus it was removed). */
	private boolean mNoOrigInputFormat;
	private AbstractValueFormat mOutputFormat;
	/** True if output format was not defined in the original content (thus it was removed). */
	private boolean mNoOrigOutputFormat;

	private AbstractValueFormat mEditFormat;
	/** True if edit format was not defined in the original content (thus it was removed). */
	private boolean mNoOrigEditFormat;

	/**
	 * Name as given in the content; the matching subtype object in mSubtype is looked up on first
	 * use and cleared again by resetSubtype.
	 */
	private String mSubtypeName;
	private DataNodeSubtype mSubtype;

	private final Script mScript;
	private boolean mHidden;
	private final String mRef;
	private DataProvisioningDef mProvisioning;
	/**
	 * Set after a reference resolved, or by setResolvedRef with a non-null name; while it is true
	 * and the base fragments are unchanged, loadRef does not reload.
	 */
	protected boolean mReferenceLoaded;
	private DocumentName mResolvedRef;
	private final boolean mRequiresJVM;
	/**
	 * These subtree flags cover this node and all its descendants, so the has...Child getters
	 * answer without walking the tree.
	 */
	private boolean mHasComputedChild;
	private boolean mHasComputedOutputFormat;
	private boolean mHasRequiresJVMChild;
	private boolean mHasSearchableChild;
	/**
	 * Combined hash of the resolved relative references in this subtree, or null when none is
	 * resolved; addHash shows how values are merged.
	 */
	protected Integer mResolvedRelativeReferencesHashCode;
	private Hierarchical mHierarchical;
	/**
	 * Base project fragments in effect when the reference was last loaded; a different current
	 * list triggers a reload.
	 */
	private List<String> mResolvedRefFragments;

	/**
	 * Set when loadRef catches a loop exception; from then on a resolved node only reports the
	 * cycle again instead of loading.
	 */
	private boolean mHasReferenceCycle;


	/**
	 * isHierarchyRoot is false for FLAT and for null, true for the other two.
	 */
	public enum Hierarchical {
		FLAT, HIERARCHICAL, BOTH
	}

	/**
	 * The derived flags and the hash come last because they read the fields assigned above and the
	 * children's already computed flags, so children must be built before their parent.
	 */
	protected AbstractDataNodeDef(DataNodeDef[] children, String name, boolean multiple,
										boolean searchable,
										DataType dataType, String description,
										AbstractValueFormat inputFormat, AbstractValueFormat outputFormat,
										Script script,
										boolean hidden, DataNodeValidation validation, String ref,
										DataProvisioningDef provisioning, boolean requiresJVM,
										AbstractValueFormat editFormat,
										String subtypeName,
										Hierarchical hierarchical) {
		super();
		mChildren = children;
		mName = name;
		mMultiple = multiple;
		mSearchable = searchable;
		mDataType = dataType;
		mDescription = description;
		mInputFormat = inputFormat;
		mNoOrigInputFormat = mInputFormat == null;
		mOutputFormat = outputFormat;
		mNoOrigOutputFormat = mOutputFormat == null;
		mEditFormat = editFormat;
		mNoOrigEditFormat = mEditFormat == null;
		mScript = script;
		mHidden = hidden;
		mValidation = validation;
		mRef = ref;
		mProvisioning = provisioning;
		mRequiresJVM = requiresJVM;
		mSubtypeName = subtypeName;
		mHasComputedChild = getHasComputedChild();
		// Reads mOutputFormat, which must already be assigned at this point.
		mHasComputedOutputFormat = getHasComputedOutputFormat();
		mHasRequiresJVMChild = getHasRequiresJVMChild();
		mHasSearchableChild = getHasSearchableChild();
		mHierarchical = hierarchical;
		// At construction mResolvedRef is still null, so only the children's codes contribute
		// until loadRef resolves this node's reference and recomputes.
		mResolvedRelativeReferencesHashCode = computeResolvedRelativeReferencesHashCode();
	}

	/**
	 * True if this node has a script or a provisioning definition, or any child reports a computed
	 * subtree; it reads the children's cached values instead of recursing.
	 */
	private boolean getHasComputedChild() {
		for (AbstractDataNodeDef child : (AbstractDataNodeDef[])mChildren) {
			if (child.hasComputedChild()) {
				return true;
			}
		}

		return isComputed() || mProvisioning != null;
	}

	/**
	 * Requiring the JVM counts only on a node that is also computed, so a requires-jvm flag on a
	 * node without script is not counted here.
	 */
	private boolean getHasRequiresJVMChild() {
		for (AbstractDataNodeDef child : (AbstractDataNodeDef[])mChildren) {
			if (child.hasRequiresJVMChild()) {
				return true;
			}
		}

		return isComputed() && isRequiresJVM();
	}

	/**
	 * Searchable if this node or any descendant is searchable, again taken from the children's
	 * cached flags.
	 */
	private boolean getHasSearchableChild() {
		for (AbstractDataNodeDef child : (AbstractDataNodeDef[])mChildren) {
			if (child.hasSearchableChild()) {
				return true;
			}
		}

		return isSearchable();
	}

	private Integer computeResolvedRelativeReferencesHashCode() {
		Integer result = null;
		// Absolute references are left out, so the hash changes only when a relative reference
		// resolves to another document.
		if (mRef != null && !DocumentName.fromPath(mRef).isAbsolute() && mResolvedRef != null) {
			// only relative references are taken into account here:
			result = mResolvedRef.hashCode();
		}
		// Children are folded in array order, so the same codes in another order can give a
		// different result.
		for (AbstractDataNodeDef child : (AbstractDataNodeDef[])mChildren) {
			result = addHash(result, child.mResolvedRelativeReferencesHashCode);
		}
		return result;
	}

	/**
	 * Null acts as an empty value: null with null gives null, null with h gives h. Two values go
	 * through Objects.hash, which is 31*(31+result)+hash; for result 2 and hash 3 that is 961+62+3
	 * = 1026.
	 */
	private Integer addHash(Integer result, Integer hash) {
		if (result == null) {
			return hash;
		}
		if (hash == null) {
			return result;
		}
		return Objects.hash(result, hash);
	}

	@Override
	public DataNodeDef[] getChildrenArray() {
		return mChildren;
	}

	@Override
	public Iterable<DataNodeDef> getSerializedChildren() {
		// A referencing node is serialized without children because they come from the referenced
		// document and are loaded again by loadRef.
		return isReference() ? Collections.<DataNodeDef>emptyList() : Arrays.asList(mChildren);
	}

	@Override
	public List<DataNodeDef> getChildren() {
		return Arrays.asList(mChildren);
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public boolean isMultiple() {
		return mMultiple;
	}

	@Override
	public boolean isSearchable() {
		return mSearchable;
	}

	@Override
	@Attribute(name = "data-type")
	public DataType getDataType() {
		return mDataType;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public boolean hasNoOrigInputFormat() {
		return mNoOrigInputFormat;
	}

	@Override
	public boolean hasNoOrigOutputFormat() {
		return mNoOrigOutputFormat;
	}

	@Override
	public boolean hasNoOrigEditFormat() {
		return mNoOrigEditFormat;
	}

	@Override
	public AbstractValueFormat getInputFormatValue() {
		return mInputFormat;
	}

	@Override
	public AbstractValueFormat getInputFormat() {
		// Order: own format, then the subtype's input format, then a US-language default that is
		// stored in mInputFormat so later calls return the same object. mNoOrigInputFormat keeps
		// its constructor value, so a stored default is still told apart from content.
		if (mInputFormat == null) {
			DataNodeSubtype subtype = getSubtype();
			if (subtype != null) {
				AbstractValueFormat inputFormat = subtype.getInputFormat();
				if (inputFormat != null) {
					return inputFormat;
				}
			} else if (!Utils.isEmpty(mSubtypeName)) {
				// if the subtype name is set but the subtype is not available at the moment, it could be loaded later
				// thus we should not replace the value by the default or a value taken from the subtype
				return DataNodeFormatFactory.getInstance().createDefaultDataNodeFormat(mDataType, false, Language.US);
			}
			mInputFormat = DataNodeFormatFactory.getInstance().createDefaultDataNodeFormat(mDataType, false, Language.US);
		}
		return mInputFormat;
	}

	@Override
	public AbstractValueFormat getOutputFormatValue() {
		return mOutputFormat;
	}

	@Override
	public AbstractValueFormat getOutputFormat(Language language) {
		// Same order as getInputFormat, except that the requested language is passed to the
		// subtype and to the default.
		if (mOutputFormat == null) {
			DataNodeSubtype subtype = getSubtype();
			if (subtype != null) {
				AbstractValueFormat outputFormat = subtype.getOutputFormat(language);
				if (outputFormat != null) {
					return outputFormat;
				}
			}
			// The default is built for the language of each call and not cached.
			return DataNodeFormatFactory.getInstance().createDefaultDataNodeFormat(mDataType, true, language);
		}
		return mOutputFormat;
	}

	@Override
	public AbstractValueFormat getEditFormat() {
		// There is no default edit format: when neither the node nor its subtype defines one the
		// result is null, and callers must handle that.
		if (mEditFormat == null) {
			// first search in subtype
			DataNodeSubtype subtype = getSubtype();
			if (subtype != null) {
				AbstractValueFormat editFormat = subtype.getEditFormat();
				if (editFormat != null) {
					return editFormat;
				}
			}
		}
		return mEditFormat;
	}

	@Override
	public AbstractValueFormat getEditFormatValue() {
		return mEditFormat;
	}

	@Override
	public String getSubtypeName() {
		return mSubtypeName;
	}

	@Override
	public DataNodeSubtype getSubtype() {
		// While the subtype stays unresolved, the lookup is repeated on every call, so a subtype
		// that becomes available later is picked up; a null or empty name never triggers a lookup.
		if (mSubtype == null && !Utils.isEmpty(mSubtypeName)) {
			loadSubtype();
		}
		return mSubtype;
	}

	/** Resets the subtype of the data node definition and any child. */
	protected void resetSubtype() {
		// Clearing the whole subtree makes the next getSubtype on any node in it look the subtype
		// up again by name.
		mSubtype = null;
		for (DataNodeDef child : mChildren) {
			child.resetSubtype();
		}
	}

	private void loadSubtype() {
		if (mSubtype == null && !Utils.isEmpty(mSubtypeName)) {
			// If loadSubtypes yields null or findSubtypeByName finds nothing, mSubtype stays null
			// and getSubtype tries again on its next call.
			DataNodeSubtypes subtypes = DataNodeSubtypes.loadSubtypes();
			if (subtypes != null) {
				mSubtype = subtypes.findSubtypeByName(mSubtypeName);
			}
		}
	}

	@Override
	public String getScript() {
		// Returns null both for a missing script and for an empty one, matching isComputed.
		return mScript != null && !mScript.isEmpty() ? mScript.getScript() : null;
	}

	public Script getScriptObject() {
		return mScript;
	}

	@Override
	public boolean isHidden() {
		return mHidden;
	}

	@Override
	public String getRef() {
		return mRef;
	}

	/**
	 * Returns the project fragments of the base from BaseContext.checkBase(null), or null when
	 * there is none; loadRef stores this list to notice later base changes.
	 */
	public static List<String> getCurrentBaseFragments() {
		final FolderName base = BaseContext.checkBase(null);
		if (base != null) {
			return base.getProjectFragments();
		} else {
			return null;
		}
	}

	/**
	 * Whether the base fragments are changed since the last load of references.
	 */
	public boolean isRefFragmentsChanged() {
		List<String> currentBaseFragments = getCurrentBaseFragments();
		return isRefFragmentsChanged(currentBaseFragments);
	}

	/**
	 * Whether the base fragments are changed since the last load of references.
	 */
	private boolean isRefFragmentsChanged(List<String> currentBaseFragments) {
		if (mResolvedRef == null) {
			// return true to force reload of references:
			return true;
		} else {
			// Objects.equals treats two null lists as equal, so a node loaded without any base
			// does not reload as long as there is still no base.
			return !Objects.equals(currentBaseFragments, mResolvedRefFragments);
		}
	}

	/**
	 * Returns true when this node's reference was loaded, any descendant's loadRef returned true,
	 * or a cycle was caught; the caller uses it to refresh its own cached flags. Only nodes with a
	 * ref start a guard, and the finally block ends it even when an exception leaves the method.
	 */
	@Override
	public boolean loadRef() throws ResourceLoadPendingException {
      boolean result = false;
      boolean guardStarted = mRef != null ? DataReferenceLoopGuard.startGuard() : false;
		try {
			// Once a cycle is known, a resolved node neither reloads nor descends into its
			// children.
			if (mHasReferenceCycle && mResolvedRef != null) {
				// only report a cyclic reference if the reference was already resolved
				DataReferenceLoopGuard.reportCyclicReference(mResolvedRef);
			} else {
				ResourceLoaderContext loader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
				if (mRef != null) {
					// The condition is repeated inside the lock so that two threads do not both
					// load, while the outer test avoids locking when nothing has to be loaded.
					if (!mReferenceLoaded || isRefFragmentsChanged()) {
						synchronized (this) {
							if (!mReferenceLoaded || isRefFragmentsChanged()) {
								// Without a ResourceLoaderContext in the registry nothing is
								// loaded and mReferenceLoaded stays false, so the next call tries
								// again.
								if (loader != null) {
									try {
										// mResolvedRef is set and registered with the guard before
										// the referenced node is applied, so the guard knows it
										// before the children, which may point back to it, are
										// loaded.
										Resource resource = loader.loadResource(null, DocumentName.fromPath(mRef));
										mResolvedRef = resource.getName();
										DataReferenceLoopGuard.handleReference(mResolvedRef);
										DataNodeDef referenced = (DataNodeDef) resource.getRepresentation(DataNodeDef.DATA_NODE_DEF);
										applyReference(referenced);
										// Fragments and the loaded flag are set only after a
										// successful load; after a ResourceLoaderException both
										// keep their old values, so a later call retries.
										mResolvedRefFragments = getCurrentBaseFragments();
										mReferenceLoaded = true;
										result = true;
									} catch (ResourceLoadPendingException e) {
										// rethrow without reporting it to the exception handler
										throw e;
									} catch (ResourceLoaderException e) {
										ResourceLoaderException.globalHandler(e, false);
									}
								}
							}
						}
					} else {
						if (mReferenceLoaded) {
							// if the reference was loaded already and the context knows it (again) then the guard must know, too:
							DataReferenceLoopGuard.handleReference(mResolvedRef);
						}
						// Nothing is reloaded here, but a loader that wants notifications still
						// learns that the cached reference and its translations were used.
						notifyResourceUsed(loader);
					}
				}
				// only load children if the loader wants to receive notifications or if the reference was not yet loaded
				if (!mReferenceLoaded || (needNotifications(loader))) {
					// This runs after the reference was applied, so for a referencing node these
					// are the referenced document's children.
					for (DataNodeDef child : mChildren) {
						// if at least one of the references changed then one of the flags should be set and remain true:
						result |= child.loadRef();
					}
				}
				if (result) {
					// After any change the cached subtree values are recomputed from the possibly
					// replaced children, under the same lock as the reload above.
					synchronized (this) {
						mHasComputedChild = getHasComputedChild();
						mHasRequiresJVMChild = getHasRequiresJVMChild();
						mHasSearchableChild = getHasSearchableChild();
						mHasComputedOutputFormat = getHasComputedOutputFormat();
						mResolvedRelativeReferencesHashCode = computeResolvedRelativeReferencesHashCode();
					}
				}
				// The guard's current reference is cleared here on the normal path and in the
				// catch block, so it does not stay set after this node is done.
				if (mRef != null) {
					DataReferenceLoopGuard.clearCurrentReference(mResolvedRef);
				}
			}
		} catch (DataReferenceLoopGuard.DataReferenceLoopException e) {
			// Exceptions about cyclic references are reported to the exception handler to get them displayed to the user.
			// After the cycle is detected, the node is marked as part of a cycle and the recursive process is ended.
			DataReferenceLoopGuard.DataReferenceLoopException.globalHandler(e);
			if (mRef != null) {
				DataReferenceLoopGuard.clearCurrentReference(mResolvedRef);
			}
			// Returning true makes ancestors refresh their cached flags even though nothing was
			// loaded.
			mHasReferenceCycle = true;
			result = true;
		} finally {
			if (guardStarted) {
				DataReferenceLoopGuard.endGuard();
			}
		}
		return result;
	}

	public Integer getResolvedRelativeReferencesHashCode() {
		return mResolvedRelativeReferencesHashCode;
	}

	/**
	 * Reports mResolvedRef and all translations found for it, but only when the loader implements
	 * ResourceUseNotificationReciever and asks for notifications; an unresolved reference reports
	 * nothing. A failure while finding translations goes to the global handler after the main name
	 * was already reported.
	 */
	public void notifyResourceUsed(ResourceLoaderContext loader) {
		if (mResolvedRef != null) {
			if (loader.getResourceLoader() instanceof ResourceUseNotificationReciever) {
				ResourceUseNotificationReciever r = (ResourceUseNotificationReciever) loader.getResourceLoader();
				if (r.needsNotifications()) {
					// notify the resource loader hierarchy, that the resource was used:
					r.resourceUsed(mResolvedRef);
					// since localized versions use other document names, also localized documents must be reported:
					try {
						DocumentName[] translationNames = loader.findTranslationResources(mResolvedRef);
						for (DocumentName documentName : translationNames) {
							((ResourceUseNotificationReciever) loader.getResourceLoader()).resourceUsed(documentName);
						}
					} catch (ResourceLoaderException e) {
						ResourceLoaderException.globalHandler(e, false);
					}
				}
			}
		}
	}

	/**
	 * When true, loadRef keeps walking already loaded children so that their references are
	 * reported as well.
	 */
	private boolean needNotifications(ResourceLoaderContext loader) {
		ResourceLoader rl = loader.getResourceLoader();
		return rl instanceof ResourceUseNotificationReciever &&
				((ResourceUseNotificationReciever) rl).needsNotifications();
	}

	/**
	 * Copies the referenced node's child objects into a new array, so the child nodes are shared
	 * with the referenced tree. Hidden is only switched on, never off, and provisioning is taken
	 * only when this node has none; name, type, formats and script stay this node's own.
	 */
	private void applyReference(DataNodeDef referenced) {
		// Clearing the referenced subtree's subtypes makes them be looked up again on next use.
		referenced.resetSubtype();
		if (referenced.isHidden()) {
			mHidden = true;
		}
		List<DataNodeDef> children = new ArrayList<>();
		for (DataNodeDef referencedChild : referenced.getChildren()) {
			children.add(referencedChild);
		}
		mChildren = children.toArray(new DataNodeDef[children.size()]);
		if (mProvisioning == null && referenced.getProvisioning() != null) {
			mProvisioning = referenced.getProvisioning();
		}
	}

	public boolean isLeaf() {
		return mChildren.length == 0;
	}

	/**
	 * Every setter returns getThisBuilder(), so calls chain with the concrete builder type B of
	 * the subclass.
	 */
	public abstract static class Builder<T extends AbstractDataNodeDef, B extends Builder>
			extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T> {
		protected List<DataNodeDef> mChildren = new ArrayList<>();
		protected String mName;
		protected boolean mMultiple;
		protected boolean mSearchable;
		/**
		 * TEXT is the default data type, and setDataType(null) keeps the current value.
		 */
		protected DataType mDataType = DataType.TEXT;
		protected DataNodeValidation mValidation;
		protected String mDescription;

		protected AbstractValueFormat mInputFormat;
		protected AbstractValueFormat mOutputFormat;
		protected Script mScript;
		protected boolean mHidden;
		protected String mRef;
		protected DataProvisioningDef mProvisioning;
		protected DocumentName mResolvedRef;
		protected boolean mRequiresJVM;
		protected AbstractValueFormat mEditFormat;
		protected String mSubtypeName;
		protected Hierarchical mHierarchical;
		/**
		 * Only passed through: setDefinition copies it from a definition and initialize writes it
		 * into the built node.
		 */
		private boolean mReferenceLoaded;

		protected abstract B getThisBuilder();

		public B addSerializedChildren(DataNodeDef child) {
			return addChild(child);
		}

		public B addChild(DataNodeDef child) {
			mChildren.add(child);
			return getThisBuilder();
		}

		@SuppressWarnings("UnusedDeclaration")
		public B removeChild(DataNodeDef child) {
			mChildren.remove(child);
			return getThisBuilder();
		}

		public B replaceChild(DataNodeDef oldChild, DataNodeDef newChild) {
			// indexOf finds the first equal element; the new child takes its position, and if
			// oldChild is absent nothing is added.
			int index = mChildren.indexOf(oldChild);
			if (index != -1) {
				mChildren.set(index, newChild);
			}
			return getThisBuilder();
		}

		public B setName(String name) {
			mName = name;
			return getThisBuilder();
		}

		/**
		 * The Boolean setters treat null as not given and keep the previous value, so a missing
		 * attribute does not reset a default.
		 */
		public B setMultiple(Boolean multiple) {
			if (multiple != null) {
				mMultiple = multiple;
			}
			return getThisBuilder();
		}

		public B setSearchable(Boolean searchable) {
			if (searchable != null) {
				mSearchable = searchable;
			}
			return getThisBuilder();
		}

		public B setDataType(DataType dataType) {
			if (dataType != null) {
				mDataType = dataType;
			}
			return getThisBuilder();
		}

		public B setDescription(String description) {
			mDescription = description;
			return getThisBuilder();
		}

		public B setInputFormat(AbstractValueFormat inputFormat) {
			return setInputFormatValue(inputFormat);
		}

		/**
		 * A BooleanValueFormat has its missing true and false values filled from the input default
		 * before it is stored; edit formats use the same default, output formats
		 * createOutputDefault.
		 */
		public B setInputFormatValue(AbstractValueFormat inputFormat) {
			if (inputFormat instanceof BooleanValueFormat) {
				inputFormat = resolveBooleanValueFormat((BooleanValueFormat) inputFormat, BooleanValueFormat.createInputDefault());
			}
			mInputFormat = inputFormat;
			return getThisBuilder();
		}

		public B setEditFormat(AbstractValueFormat editFormat) {
			return setEditFormatValue(editFormat);
		}

		public B setEditFormatValue(AbstractValueFormat editFormat) {
			if (editFormat instanceof BooleanValueFormat) {
				editFormat = resolveBooleanValueFormat((BooleanValueFormat) editFormat, BooleanValueFormat.createInputDefault());
			}
			mEditFormat = editFormat;
			return getThisBuilder();
		}

		public B setSubtypeName(String subtype) {
			mSubtypeName = subtype;
			return getThisBuilder();
		}

		/**
		 * Changes the given format in place and returns the same object, so the caller's instance
		 * is modified as well.
		 */
		private BooleanValueFormat resolveBooleanValueFormat(BooleanValueFormat format, BooleanValueFormat defaultFormat) {
			if (format.getTrueValue() == null) {
				format.setTrueValue(defaultFormat.getTrueValue());
			}
			if (format.getFalseValue() == null) {
				format.setFalseValue(defaultFormat.getFalseValue());
			}
			return format;
		}

		public B setOutputFormat(AbstractValueFormat outputFormat) {
			return setOutputFormatValue(outputFormat);
		}

		public B setOutputFormatValue(AbstractValueFormat outputFormat) {
			if (outputFormat instanceof BooleanValueFormat) {
				outputFormat = resolveBooleanValueFormat((BooleanValueFormat) outputFormat, BooleanValueFormat.createOutputDefault());
			}
			mOutputFormat = outputFormat;
			return getThisBuilder();
		}

		public B setScript(String script) {
			mScript = Script.fromString(script);
			return getThisBuilder();
		}

		public B setScriptObject(Script script) {
			mScript = script;
			return getThisBuilder();
		}

		public B setHidden(Boolean hidden) {
			if (hidden != null) {
				mHidden = hidden;
			}
			return getThisBuilder();
		}

		public B setValidation(DataNodeValidation validation) {
			mValidation = validation;
			return getThisBuilder();
		}

		/**
		 * This and the two format script setters act only on an object already set, so
		 * setValidation or the matching format setter must come first or the script is dropped.
		 */
		public B setValidationScript(String script) {
			if (mValidation != null) {
				mValidation.setScript(script);
			}
			return getThisBuilder();
		}

		public B setInputFormatScript(String script) {
			if (mInputFormat != null) {
				mInputFormat.setScript(script);
			}
			return getThisBuilder();
		}

		public B setOutputFormatScript(String script) {
			if (mOutputFormat != null) {
				mOutputFormat.setScript(script);
			}
			return getThisBuilder();
		}

		public B setRef(String ref) throws SerializationException {
			mRef = ref;
			return getThisBuilder();
		}

		public B setRequiresJVM(Boolean requiresJVM) {
			if (requiresJVM != null) {
				mRequiresJVM = requiresJVM;
			}
			return getThisBuilder();
		}

		public B setProvisioning(DataProvisioningDef provisioning) {
			mProvisioning = provisioning;
			return getThisBuilder();
		}

		public B setHierarchical(Hierarchical value) {
			mHierarchical = value;
			return getThisBuilder();
		}

		@Override
		protected T createInstance() {
			return null;
		}

		/**
		 * Copies all attributes of an existing definition, including its reference state, so a
		 * changed copy can be built. Children are appended to any already added, and formats are
		 * the stored values, not the subtype or default fallbacks.
		 */
		public B setDefinition(AbstractDataNodeDef definition) {
			DataNodeDef[] childrenArray = definition.getChildrenArray();
			for (DataNodeDef def : childrenArray) {
				if (def instanceof DataNodeDef) {
					mChildren.add((DataNodeDef) def);
				}
			}
			mName = definition.getName();
			mRequiresJVM = definition.isRequiresJVM();
			mMultiple = definition.isMultiple();
			mSearchable = definition.isSearchable();
			mDataType = definition.getDataType();
			// Read from the field, so the copy gets the node's own validation and not the subtype
			// fallback of getValidation.
			mValidation = definition.mValidation;
			mSubtypeName = definition.getSubtypeName();
			mDescription = definition.getDescription();
			mInputFormat = definition.getInputFormatValue();
			mOutputFormat = definition.getOutputFormatValue();
			mEditFormat = definition.getEditFormatValue();
			mScript = definition.getScriptObject();
			mHidden = definition.isHidden();
			mRef = definition.getRef();
			mResolvedRef = definition.getResolvedRef();
			mProvisioning = definition.getProvisioning();
			mReferenceLoaded = definition.isReferenceLoaded();
			mHierarchical = definition.getHierarchical();
			return getThisBuilder();
		}

		/**
		 * Runs on the built node; setResolvedRef marks it loaded for a non-null name, but the
		 * builder carries no base fragments, so loadRef reloads once the current fragments are
		 * non-null.
		 */
		@Override
		protected void initialize(T builtInstance) {
			builtInstance.mReferenceLoaded = mReferenceLoaded;
			builtInstance.setResolvedRef(mResolvedRef);
		}
	}

	/**
	 * Exact, case-sensitive match; returns the first child with that name, or null.
	 */
	public DataNodeDef getChild(String name) {
		for (DataNodeDef child : mChildren) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Like getChild(String), with optional case-insensitive matching; the result is cast to
	 * AbstractDataNodeDef.
	 */
	public AbstractDataNodeDef getChild(String name, boolean caseInsensitive) {
		for (DataNodeDef child : mChildren) {
			String childName = child.getName();
			if (compareNames(name, childName, caseInsensitive)) {
				return (AbstractDataNodeDef) child;
			}
		}
		return null;
	}

	private static boolean compareNames(String name, String childName, boolean caseInsensitive) {
		return caseInsensitive ? childName.equalsIgnoreCase(name) : childName.equals(name);
	}

	/**
	 * equals and equalsIgnoreCase give the same answer in either argument order, so passing this
	 * node's name first does not change the result.
	 */
	public boolean compareName(String searchedName, boolean caseInsensitive) {
		return compareNames(getName(), searchedName, caseInsensitive);
	}

	@Override
	public DataNodeValidation getValidation() {
		// Own validation first, then the subtype's, otherwise null.
		if (mValidation == null) {
			DataNodeSubtype subtype = getSubtype();
			if (subtype != null) {
				DataNodeValidation validation = subtype.getValidation();
				if (validation != null) {
					return validation;
				}
			}
		}
		return mValidation;
	}

	public DataNodeValidation getValidationValue() {
		return mValidation;
	}

	public boolean isComputed() {
		return mScript != null && !mScript.isEmpty();
	}

	@Override
	public String toString() {
		return "AbstractDataNodeDef(" + mName + ":" + mDataType + ")";
	}

	/**
	 * Maps the data type to the Java class of its values; any other type raises
	 * IllegalStateException.
	 */
	public Class<?> getValueClass() {
		switch (mDataType) {
			case TEXT:
				return String.class;
			case NUMBER:
				return Number.class;
			case DATETIME:
				return Date.class;
			case BOOLEAN:
				return Boolean.class;
		}
		throw new IllegalStateException("Unknown data type: " + mDataType);
	}

	/**
	 * Builds a typed expression from the script of a computed node; returns null for other nodes
	 * and for data types outside the four cases.
	 */
	public Expression<?> getExpression() {
		if (isComputed()) {
			switch (mDataType) {
				case TEXT:
					return new Expression<String>(mScript.getScript(), String.class);
				case NUMBER:
					return new Expression<Number>(mScript.getScript(), Number.class);
				case DATETIME:
					return new Expression<Date>(mScript.getScript(), Date.class);
				case BOOLEAN:
					return new Expression<Boolean>(mScript.getScript(), Boolean.class);
			}
		}
		return null;
	}

	@Override
	public boolean hasChildren() {
		return mChildren.length > 0;
	}

	/**
	 * For a node named amount this gives $amount.
	 */
	String getScriptableName() {
		return "$" + getName();
	}

	public boolean isReference() {
		return !Utils.isEmpty(mRef);
	}

	/**
	 * Uses the validation label, possibly from the subtype, in the given language; a null or empty
	 * label falls back to the node name.
	 */
	public String getInputAreaLabel(Language language) {
		String result = null;
		DataNodeValidation validation = getValidation();
		if (validation != null) {
			Localizable label = validation.getLabel();
			if (label != null) {
				result = label.getValue(language);
			}
		}
		if (Utils.isEmpty(result)) {
			result = getName();
		}
		return result;
	}

	public DataProvisioningDef getProvisioning() {
		return mProvisioning;
	}

	/**
	 * The validation picks the dialog field for the data type; without one the data type's default
	 * field type is used.
	 */
	public DataNodeValidation.DataNodeFieldType getFieldType() {
		DataNodeValidation validation = getValidation();
		if (validation != null) {
			return validation.getDialogField(mDataType);
		} else {
			return DataNodeValidation.DataNodeFieldType.getDefaultFieldType(mDataType);
		}
	}

	protected boolean isReferenceLoaded() {
		return mReferenceLoaded;
	}

	@Override
	public boolean hasComputedChild() {
		return mHasComputedChild;
	}

	@Override
	public boolean hasRequiresJVMChild() {
		return mHasRequiresJVMChild;
	}

	public DocumentName getResolvedRef() {
		return mResolvedRef;
	}

	/**
	 * A null name leaves mReferenceLoaded as it was rather than clearing it.
	 */
	protected void setResolvedRef(DocumentName resolvedRef) {
		mResolvedRef = resolvedRef;
		if (resolvedRef != null) {
			mReferenceLoaded = true;
		}
	}

	/**
	 * Prefers the resolved document's name: a resolved document orders.datamodel gives $orders;
	 * otherwise it is $ followed by this node's name.
	 */
	public String getRootScriptableName() {
		String resolvedRefScriptableName = getResolvedRefScriptableName();
		return resolvedRefScriptableName == null ? getScriptableName() : resolvedRefScriptableName;
	}

	private String getResolvedRefScriptableName() {
		if (mResolvedRef != null) {
			String name = mResolvedRef.getName();
			if (name != null && name.endsWith(".datamodel")) {
				return "$" + name.substring(0, name.length() - ".datamodel".length());
			}
		}
		return null;
	}

	@Attribute(name = "requires-jvm")
	public boolean isRequiresJVM() {
		return mRequiresJVM;
	}

	/**
	 * Checks the direct children first, then searches each child's subtree, comparing by equals.
	 */
	public boolean containsChild(AbstractDataNodeDef child) {
		for (DataNodeDef dataNodeDef : mChildren) {
			if (child.equals(dataNodeDef)) {
				return true;
			}
		}
		for (DataNodeDef dataNodeDef : mChildren) {
			if (dataNodeDef.containsChild(child)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Hierarchical getHierarchical() {
		return mHierarchical;
	}

	@Override
	public boolean isHierarchyRoot() {
		return Hierarchical.HIERARCHICAL.equals(mHierarchical) || Hierarchical.BOTH.equals(mHierarchical);
	}

	@Override
	public boolean hasSearchableChild() {
		return mHasSearchableChild;
	}

	@Override
	public int getChildCount() {
		return mChildren.length;
	}

	/**
	 * True when this node's own output format has a script object or any child's cached flag is
	 * set; an output format from a subtype is not considered.
	 */
	private boolean getHasComputedOutputFormat() {
		if (mOutputFormat != null && mOutputFormat.getScriptObject() != null) {
			return true;
		}

		for (AbstractDataNodeDef child : (AbstractDataNodeDef[]) mChildren) {
			if (child.hasComputedOutputFormat()) {
				return true;
			}
		}

		return false;
	}

	protected boolean hasComputedOutputFormat() {
		return mHasComputedOutputFormat;
	}
}
