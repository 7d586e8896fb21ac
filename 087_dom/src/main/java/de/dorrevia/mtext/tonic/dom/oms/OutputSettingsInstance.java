/*
 * Runs one output-settings definition against a part instance and holds the result: evaluated
 * parameters, targets and user data, plus a data container that plugs into the surrounding data
 * tree. The nested Builder sets the definition, parent, reference flag, data container and index.
 * Its initialize then evaluates parameters, targets and user data in that order, with the parent's
 * PartInstancePath pushed on the ContextRegistry the whole time. Expression contexts come from
 * this instance's data container, and each one mixes in mIndex. The same index also feeds the log
 * id and a negative-coded step in the instance path. Data, root and language lookups go to the
 * parent part instance.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.ExtensionAware;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScriptable;
import de.dorrevia.mtext.tonic.dom.LogicDefinitionExecutor;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutputSettingsInstance implements DataContainer.Host, DataInstance {
	private OutputSettings mOutputSettings;
	private AbstractPartInstance mParent;
	/**
	 * True when the instance comes from referenced settings. Only then does getOutputSettingsRef
	 * look for a reference on the definition's parent.
	 */
	private boolean mReference;
	private List<TargetParam> mParameters;
	private List<TargetInstance> mTargets;
	/**
	 * Either supplied by Builder.setData or created on first call to getDataContainer. The
	 * expression-context helpers read it directly, without the lazy getter.
	 */
	private DataContainer mData;
	/**
	 * Distinguishes sibling instances: it appears in the log id, is hashed into every expression
	 * context and is encoded into the instance path.
	 */
	private int mIndex;
	private List<UserData> mUserData;
	
	private OutputSettingsInstance() {
		super();
	}

	/**
	 * @return the definition this target is based on
	 */
	public OutputSettings getOutputSettings() {
		return mOutputSettings;
	}

	/**
	 * @return the parent instance
	 */
	public AbstractPartInstance getParent() {
		return mParent;
	}
	
	@Override
	public Element getPositionElement() {
		return mParent;
	}

	/**
	 * @return the parameters
	 */
	public List<TargetParam> getParameters() {
		return mParameters;
	}

	/**
	 * @return the user data
	 */
	public List<UserData> getUserData() {
		return mUserData;
	}

	/**
	 * @return the targets
	 */
	public List<TargetInstance> getTargets() {
		return mTargets;
	}

	/**
	 * @return the stapling restriction / requirement
	 */
	public Boolean getStaple() {
		// Null when there is no definition; otherwise the definition's value, which may itself be
		// null.
		return mOutputSettings != null ? mOutputSettings.getStaple() : null;
	}

	/**
	 * @return the effective reference used for OutputSettings of this instance
	 * or <code>null</code> if there is no such a reference
	 */
	public OutputSettingsRef getOutputSettingsRef() {
		if (!mReference) {
			return null;
		}
		// The reference lives on the holder that owns the definition, so a definition without a
		// parent yields null.
		Element parent = mOutputSettings.getParent();
		if (parent != null) {
			// The cast requires the definition's parent to be an OutputSettingsHolder.
			return ((OutputSettingsHolder) parent).getOutputSettingsRef();
		}
		return null;
	}

	@Override
	public DataContainer getDataContainer() {
		// Built lazily with this instance as host, so later calls return the same container.
		if (mData == null) {
			mData = DataContainer.builder(this).build();
		}
		return mData;
	}

	public AbstractDataNodeDef getDataNodeChildDef(String name, boolean caseInsensitive) {
		if (mOutputSettings != null) {
			Iterable<AbstractDataNodeDef> dataDefs = mOutputSettings.getDataDefinition();
			// Linear scan in declaration order; the first definition whose name matches,
			// case-insensitively if asked, wins, and no match or no definition gives null.
			for (AbstractDataNodeDef dataNodeDef : dataDefs) {
				if (dataNodeDef.compareName(name, caseInsensitive)) {
					return dataNodeDef;
				}
			}
		}
		return null;
	}
	
	@Override
	public DataContainer getParentDataContainer() {
		return mParent.getDataContainer();
	}
	
	public Language getHostLanguage() {
		return mParent.getHostLanguage();
	}

	public DataContainer getRootDataContainer() {
		AbstractPartInstance<?> instance = mParent;
		// Climbs the parent chain until it reaches the RootPartInstance and uses that instance's
		// container.
		while (!(instance instanceof RootPartInstance)) {
			instance = (AbstractPartInstance<?>) instance.getParent();
		}
		return ((RootPartInstance)instance).getDataContainer();
	}

	@Override
	public List<AbstractDataNodeDef> getDataDefinition() {
		return mOutputSettings.getDataDefinition().asList();
	}

	public AbstractDataNodeDef getMetadataNodeDef() {
		Root root = mParent.getRoot();
		if (root != null) {
			RootPart rootPart = root.getRootPart();
			// Null if either the root or its root part is missing.
			return rootPart != null ? rootPart.getMetadataNodeDef() : null;
		}
		return null;
	}

	@Override
	public boolean isReference() {
		return mReference;
	}

	public String getLogId() {
		// Part log id plus the index, e.g. index 2 gives "<partLogId>.OutputSettings@2".
		return mParent.getPart().getLogId() + ".OutputSettings@" + Integer.toString(mIndex);
	}

	public String getDataDefId() {
		return "OutputSettings@" + TreePosition.getIdentifiablePosition(mParent.getPart(), true);
	}

	private ExpressionContext getExpressionContext(Element parent) {
		// Builds a fresh context for each evaluated expression.
		ExpressionContext expressionContext = mData.getExpressionContext(parent);
		// Freezing is switched on here, even though isSkipFreezing reports false for this host
		// anyway.
		expressionContext.setSkipFreezing(false);
		addAdditionalHash(expressionContext);
		return expressionContext;
	}

	void fillExpressionContext(ExpressionContext expressionContext, Element parent) {
		mData.fillExpressionContext(expressionContext, parent);
		addAdditionalHash(expressionContext);
	}
	
	private void addAdditionalHash(ExpressionContext expressionContext) {
		// Mixing the index into the hash keeps contexts of instances that differ only by index
		// from hashing alike.
		expressionContext.setAdditionalHash(hasher -> hasher.addInt(mIndex));
	}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<OutputSettingsInstance> {
		private OutputSettings mOutputSettings;

		/**
		 * Writes the mandatory fields straight into the instance being built and keeps the
		 * definition for the initialize steps below.
		 */
		public Builder(final OutputSettings outputSettings, AbstractPartInstance parent, boolean reference) {
			super.getBuiltInstance().mParent = parent;
			super.getBuiltInstance().mOutputSettings = outputSettings;
			super.getBuiltInstance().mReference = reference;
			mOutputSettings = outputSettings;
		}

		public Builder setData(DataContainer data) {
			super.getBuiltInstance().mData = data;
			return this;
	    }

		public Builder setReference(boolean reference) {
			super.getBuiltInstance().mReference = reference;
			return this;
	    }

		public Builder setIndex(int index) {
			super.getBuiltInstance().mIndex = index;
			return this;
	    }

		@Override
		protected OutputSettingsInstance createInstance() {
			return new OutputSettingsInstance();
		}
		
		@Override
		protected void initialize(OutputSettingsInstance builtInstance) {
			super.initialize(builtInstance);
			// Makes the parent's path visible to code reached during evaluation.
			ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(builtInstance.getParent()));
			try {
				initializeParameters();
				initializeTargets();
				initializeUserData();
			} finally {
				// Popped in finally so the registry stack stays balanced even when an initializer
				// throws.
				ContextRegistry.getInstance().pop(PartInstancePath.class);
			}
		}

		private void initializeParameters() {
			List<TargetParam> parameters = new ArrayList<TargetParam>();
			// With no parameter definitions the list stays empty, never null.
			if (mOutputSettings.getParameters() != null) {
				Element parent = mOutputSettings.getParent();
				for (TargetParamDef def : mOutputSettings.getParameters()) {
					String paramName = def.getName();
					// Each definition gets its own context, so setting the script ID below does
					// not leak into the next parameter.
					ExpressionContext expressionContext = getBuiltInstance().getExpressionContext(parent);
					String scriptID = mOutputSettings.generateScriptID(null, paramName, null, null);
					expressionContext.setScriptID(scriptID);
					// One definition may expand to several parameters, hence addAll.
					parameters.addAll(Target.instantiateParam(def, expressionContext));
				}
			}
			getBuiltInstance().mParameters = parameters;
		}

		private void initializeUserData() {
			List<UserData> userData = new ArrayList<UserData>();
			if (mOutputSettings.getUserData() != null) {
				Element parent = mOutputSettings.getParent();
				// Each entry's expression is evaluated to a string, and a new UserData keeps the
				// original name with that string as its script.
				for (UserData user : mOutputSettings.getUserData()) {
					String name = user.getName();
					String expression = user.getExpression();
					ExpressionContext expressionContext = getBuiltInstance().getExpressionContext(parent);
					String scriptID = mOutputSettings.generateScriptID(null, null, user, null);
					expressionContext.setScriptID(scriptID);
					String stringExpresion = ExpressionUtil.executeStringExpresion(expression, expressionContext);
					userData.add(new UserData(name, Script.fromString(stringExpresion)));
				}
			}
			getBuiltInstance().mUserData = userData;
		}

		private void initializeTargets() {
			List<TargetInstance> result = new ArrayList<TargetInstance>();
			final List<Target> targets = mOutputSettings.getTargets();
			if (targets != null) {
				for (Target target : targets) {
					String medium = target.getMedium();
					if (medium != null) {
						// The medium is a comma-separated list, so a value of "print,email" runs
						// the target logic twice, once per token.
						StringTokenizer tokenizer = new StringTokenizer(medium, ",");
						while (tokenizer.hasMoreTokens()) {
							String token = tokenizer.nextToken();
							String uri = null;
							OutputSettingsHolder parent = (OutputSettingsHolder)mOutputSettings.getParent();
							Element parentElement = mOutputSettings.getParent();
							OutputSettingsRef parentRef = parent.getOutputSettingsRef();
							// When the owning holder has a reference, its URI is resolved to a
							// document name for the target definition; otherwise null is passed.
							if (parentRef != null) {
								uri = parentRef.getUri();
							}
							OutputSettings.TargetLogicDefinition targetLogicDefinition = 
							        new OutputSettings.TargetLogicDefinition(token, 
							        target, result, getBuiltInstance().mParent, getBuiltInstance(),
							        getDocumentNameFromUri(parentElement, uri));
							LogicDefinitionExecutor logicDefinitionExecutor =
									new LogicDefinitionExecutor(targetLogicDefinition,
											parentElement.getRoot().getRootPartInstance());
							// Executes the logic against the root part instance of the
							// definition's tree.
							instantiateTarget(logicDefinitionExecutor);
						}
					}
				}
			}
			getBuiltInstance().mTargets = result;
		}
		
		private String getDocumentNameFromUri(Element element, String uri) {
			// An empty URI, or no ResourceLoaderContext in the registry, gives null.
			if (!Utils.isEmpty(uri)) {
				ResourceLoaderContext loader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
				if (loader != null) {
					try {
						FolderName base = element.getRoot().getBase();
						// Loads the URI relative to the root's base folder and returns the loaded
						// resource's full name.
						return loader.loadResource(base, DocumentName.fromPath(uri)).getName().getFullName(false);
					}
					catch (ResourceLoaderException e) {
						// If loading fails, the name is built from the URI text alone.
						return DocumentName.fromResourceName(uri).getFullName(false);
					}
				}
			}
			return null;
		}

		private void instantiateTarget(LogicDefinitionExecutor logicDefinitionExecutor) {
			// Runs the first pass, then repeats nextLoop until it returns false; the loop body is
			// empty because nextLoop does the work.
			logicDefinitionExecutor.executeLogic();
			while (logicDefinitionExecutor.nextLoop()) {
			}
		}
	}

	@Override
	public AbstractPart getPart() {
		// The owning part is found from the definition's parent element, not from mParent.
		return ElementFinder.getParentAbstractPart(mOutputSettings.getParent());
	}

	@Override
	public Root getRoot() {
		if (mParent != null) {
			return mParent.getRoot();
		}
		return null;
	}

	@Override
	public void updateDataDefinitions() {
	}
	
	@Override
	public ElementList getChildren() {
		// The instance has no child elements and reports null rather than an empty list.
		return null;
	}
	
	@Override
	public Integer getPartIndex() {
		return null;
	}

	@Override
	public ExtensionAware getElement() {
		return mOutputSettings.getParent();
	}

	public List<DataContainer> getExtensionDataContainers(ExtensionAware element) {
		return null;
	}

	public String generateScriptID(String paramName, Integer paramMultipleIndex) {
		String id = "";
		// Starts from an empty id and adds the parameter only when a name is given; the part then
		// supplies the surrounding id.
		if (!Utils.isEmpty(paramName)) {
			id = ScriptIdGenerator.genScriptIdWithParam(id, paramName, paramMultipleIndex);
		}
		return AbstractElement.generateScriptID(mParent.getPart(), id, "");
	}

	public String generateScriptID(AbstractDataNodeDef localDataNodeDef, String paramPath, 
			Integer paramMultipleIndex) {
		// The node definition is ignored and the path is used as the parameter name.
		return generateScriptID(paramPath, paramMultipleIndex);
	}

	public static int encodeInstancePathIndex(int index) {
		// Maps index n to -1-n, e.g. 0 to -1 and 2 to -3, so every encoded value is negative and
		// cannot clash with non-negative indices.
		return -1 - index;
	}

	public static boolean isOutputSettingsInstanceIndex(int index) {
		return index < 0;
	}

	public static int decodeInstancePathIndex(int index) {
		// Inverse of the encoding: -3 gives |-3+1| = 2.
		return Math.abs(index + 1);
	}

	public DataNodeHandle.Path getInstancePath() {
		DataNodeHandle.Path result = mParent.getInstancePath();
		// Extends the parent's path with the encoded index of this instance.
		result.addIndex(encodeInstancePathIndex(mIndex));
		return result;
	}

	public boolean isSkipFreezing() {
		return false;
	}

	public String getScriptResource() {
		return null;
	}

	@Override
	public PublishedDataScriptable getPublishedDataScriptable() {
		return mParent.getPublishedDataScriptable();
	}

	public List<String> getParentScriptsResources() {
		return Collections.emptyList();
	}

}
