/*
 * Holds the top-level data nodes of one host and is the entry point for building script contexts,
 * setting parameters and resolving references against that data. Definitions, parent and root
 * containers, script resources and script ids all come from the Host given to the builder.
 * getExpressionContext walks from this container up through its parents, adding nodes, provided
 * values and absent placeholders, and stops at the first reference host. The script-based setParam
 * parses dotted and indexed names, evaluates the expression in such a context and builds a plain
 * or reference node, with mSettingParam keeping this container's own entries out of that context
 * while it runs. resolveDataNodeHandle follows index paths back to a node and consults the current
 * resource loader when an index is out of range.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.expression.UndefinedExpressionException;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScriptable;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;
import de.dorrevia.mtext.tonic.i18n.DataMessagesService;
import de.dorrevia.mtext.tonic.resource.loader.PendingLoadsResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.TracingResourceLoader;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * The root of all {@link DataNode} instances
 */
public class DataContainer extends DataNodeParent implements ContextSource, Nullable, Context {

	/**
	 * Source of everything the container does not store itself: child definitions, the parent and
	 * root containers, script resources, ids for log messages and script ids, and extension
	 * containers for an accessor.
	 */
	public interface Host extends DataNodeDefProvider {
		DataContainer getParentDataContainer();
		DataContainer getRootDataContainer();

		List<AbstractDataNodeDef> getDataDefinition();
		AbstractDataNodeDef getMetadataNodeDef();
		boolean isReference();

		String getLogId();

		/**
		 * A string representing the DataDefinition of this host.
		 */
		String getDataDefId();

		String getScriptResource();

		/**
		 * Null by default; addHostAutoLoadScripts only registers entries that Utils.isEmpty
		 * rejects.
		 */
		default String getRefScriptResource() { return null; }

		List<DataContainer> getExtensionDataContainers(ExtensionAware element);

		ExtensionAware getElement();

		String generateScriptID(String paramName, Integer paramMultipleIndex);
		String generateScriptID(AbstractDataNodeDef def, String paramName, Integer paramMultipleIndex);
		DataNodeHandle.Path getInstancePath();

		/**
		 * Defaults to true, so hosts that do not override it report that freezing is skipped.
		 */
		default boolean isSkipFreezing() {
			return true;
		}

		Language getHostLanguage();
		default PublishedDataScriptable getPublishedDataScriptable() {return null;}

		List<String> getParentScriptsResources();

		default void publishedDataAccessed() {}
		default Dependencies getDependencies() {return null;}
		default boolean isVisible() {return true;}
	}

	/**
	 * Raised when a name, or one segment of a dotted name, has no matching definition; it keeps
	 * the name, the host log id and the host element for callers that report it.
	 */
	public static class UndefinedParameterException extends DataException {
		private final String mParameterName;
		private final String mHostId;
		private final ExtensionAware mTarget;

		private UndefinedParameterException(String parameterName, String hostId, ExtensionAware target,
				Throwable cause) {
			super(DataMessagesService.Instance.get().undefinedParameter(parameterName, hostId), cause);
			mParameterName = parameterName;
			mHostId = hostId;
			mTarget = target;
		}

		private UndefinedParameterException(String parameterName, String hostId, ExtensionAware target) {
			this(parameterName, hostId, target, null);

		}

		public String getParameterName() {
			return mParameterName;
		}

		public String getHostId() {
			return mHostId;
		}

		public ExtensionAware getTarget() {
			return mTarget;
		}
	}

	/**
	 * Walks a parameter name such as "a[2].b" one segment per recursive parse call. Missing
	 * intermediate nodes are created along the way, and the final parent, the definition and any
	 * existing node to overwrite are recorded. One instance serves one setParam call, because its
	 * fields carry state from one recursion step to the next.
	 */
	private class ParamNameParser {
		private String mParamName;
		private DataNodeParent mParent;

		/**
		 * The first definition ever set, either the one passed to the constructor or the one for
		 * the first segment; getParamDef returns it when it is a ParamDef.
		 */
		private AbstractDataNodeDef mRootDef;
		/**
		 * Set after the first segment is handled, so a later segment without a dot is still
		 * treated as the final segment.
		 */
		private boolean mHadDot;

		private AbstractDataNodeDef mDef;
		/**
		 * Set only when the final segment matched an existing child; setParam passes it on so that
		 * node is replaced rather than added next to.
		 */
		private DataNode mNodeToReplace;

		public ParamNameParser(AbstractDataNodeDef def) {
			setDef(def);
		}
		/**
		 * A plain name like "x" with no dot or index leaves every field except parent and name
		 * unchanged. "a.b" handles "a" here and then recurses with the node for "a" as parent and
		 * "b" as the name. In that call mHadDot forces dot = 1 and atEnd = true.
		 */
		void parse(DataNodeParent parent, String paramName)
				throws UndefinedParameterException {
			mParent = parent;
			mParamName = paramName;
			int dot = paramName.indexOf('.');
			boolean atEnd = false;
			// Treat the whole remaining name as the final segment when it follows a dot or carries
			// an index, for example "b" after "a." or a top-level "p[1]".
			if ((mHadDot || hasIndex(paramName)) && dot < 0) {
				dot = paramName.length();
				atEnd = true;
			}
			if (dot >= 0) {
				String name = paramName.substring(0, dot);
				DataNode parentNode = null;
				int idx = 0;
				// For "p[2]" start is 1, the index text is "2", idx becomes 2 and the name becomes
				// "p".
				if (hasIndex(name)) {
					int start = name.lastIndexOf('[');
					String index = name.substring(start+1, name.length()-1);
					try {
						// A non-numeric index such as "p[x]" is reported as
						// InvalidParameterIndexException, which is a subtype of
						// UndefinedParameterException.
						idx = Integer.parseInt(index);
					} catch (NumberFormatException e) {
						throw new InvalidParameterIndexException(name,
								mHost.getLogId(), mHost.getElement(), e);
					}
					name = name.substring(0, start);
				}
				List<DataNode> childrenByName = parent.getChildrenByName(name);
				int childCount = childrenByName.size();
				// The requested position already exists: descend into it, or mark it for
				// replacement when this is the last segment.
				if (idx < childCount) {
					parentNode = childrenByName.get(idx);
					setDef(parentNode.getDefinition());
					if (atEnd) {
						mNodeToReplace = parentNode;
					}
				} else {
					// With no constructor definition, mRootDef is still null on the first segment,
					// so only a ParamDef may start the path; deeper segments accept any child
					// definition.
					AbstractDataNodeDef def = parent.getDataNodeChildDef(name);
					if (def == null || (mRootDef == null && !(def instanceof ParamDef))) {
						throw new UndefinedParameterException(name,
								mHost.getLogId(), mHost.getElement());
					}
					setDef(def);
					// Fills the gap up to the index. With one existing child and idx 3, nodes are
					// built at positions 1 and 2, and setParam later builds position 3.
					while (childCount++ < idx) {
						DataNode.builder(parent).setDefinition(def).build();
					}
					if (!atEnd) {
						// An intermediate segment needs a parent for the recursion, so an absent
						// node stands in for the missing child; on the last segment setParam
						// builds the node itself.
						parentNode = DataNode.createAbsent(parent, def);
					}
				}
				mHadDot = true;
				if (!atEnd) {
					parse(parentNode, paramName.substring(dot+1));
				}
			}
		}

		/**
		 * The name must be non-empty. Only a trailing ']' counts, so "a[1]" is indexed but "a[1]x"
		 * is not.
		 */
		protected boolean hasIndex(String paramName) {
			if (paramName.charAt(paramName.length()-1) == ']') return true;
			return false;
		}

		/**
		 * mRootDef is fixed by the first call, even a call with null from the constructor; later
		 * calls only move mDef.
		 */
		private void setDef(AbstractDataNodeDef def) {
			if (mRootDef == null) {
				mRootDef = def;
			}
			mDef = def;
		}

		/**
		 * Without a definition from the constructor or from a parsed segment, this falls back to
		 * looking up the parameter by its full name, which throws if none exists.
		 */
		public AbstractDataNodeDef getDef() throws UndefinedParameterException {
			if (mDef == null) {
				return getParamDef();
			}
			return mDef;
		}

		public DataNodeParent getParent() {
			return mParent;
		}

		public String getParamName() {
			return mParamName;
		}

		/**
		 * For a plain top-level name this resolves through the container, so the name must denote
		 * a ParamDef of the host.
		 */
		public ParamDef getParamDef() throws UndefinedParameterException {
			if (mRootDef instanceof ParamDef) {
				return (ParamDef) mRootDef;
			}
			return DataContainer.this.getParamDef(mParamName);
		}

		public DataNode getNodeToReplace() {
			return mNodeToReplace;
		}
	}

	/**
	 * Narrower kind of UndefinedParameterException that keeps the NumberFormatException as its
	 * cause.
	 */
	public static class InvalidParameterIndexException extends UndefinedParameterException {
		private InvalidParameterIndexException(String parameterName,
				String hostId, ExtensionAware target, NumberFormatException cause) {
			super(parameterName, hostId, target, cause);
		}
	}


	/**
	 * Reported through the global handler by reportInvalidParameters for a required parameter that
	 * has no node.
	 */
	public static class UnassignedParameterException extends DataException {
		private final String mParameterName;
		private final Host mHost;
		public UnassignedParameterException(String parameterName, Host host) {
			super(DataMessagesService.Instance.get().missingParameter(parameterName, host.getLogId()));
			mParameterName = parameterName;
			mHost = host;
		}

		public String getParameterName() {
			return mParameterName;
		}

		public Host getHost() {
			return mHost;
		}
	}

	/**
	 * Sets the host on the instance before any setParam call, since every parameter lookup goes
	 * through the host.
	 */
	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DataContainer> {
		Builder(Host host) {
			getBuiltInstance().mHost = host;
		}

		@Override
		protected DataContainer createInstance() {
			return new DataContainer();
		}

		/**
		 * Set a parameter value from a data source
		 * @param paramName  the name of the parameter to set
		 * @param dataSource the data source containing the input data
		 * @throws UndefinedParameterException if paramName does not name a parameter of the DataContainer
		 * @throws SerializationException if deserialization of the data source fails
		 */
		public Builder setParam(String paramName, DataSource dataSource)
				throws SerializationException, UndefinedParameterException {
			getBuiltInstance().setParam(paramName, dataSource);
			return this;
		}

		/**
		 * Set a parameter value from a script
		 * @param paramName the name of the parameter to set
		 * @param expression the expression to set as param value
		 * @throws UndefinedParameterException if paramName does not name a parameter of the DataContainer
		 */
		public Builder setParam(String paramName, Script expression)
				throws  UndefinedParameterException {
			getBuiltInstance().setParam(paramName, expression, null, false);
			return this;
		}
	}

	/**
	 * Set only by the Builder; nearly every method reads it, so a container is unusable until one
	 * is set.
	 */
	private Host mHost;
	/**
	 * True while the script-based setParam evaluates. addDataContainer then leaves out this
	 * container's own nodes and absent placeholders, so the expression is evaluated without them.
	 * It is reset in a finally block.
	 */
	private boolean mSettingParam;

	private DataContainer() {
		super();
	}

	/**
	 * Returns the inherited child collection itself, not a copy.
	 */
	public Iterable<DataNode> getData() {
		return mChildren;
	}

	protected DataContainer getParent() {
		return mHost.getParentDataContainer();
	}

	protected DataContainer getRoot() {
		return mHost.getRootDataContainer();
	}

	/**
	 * Registers this container under the DataContainer class key for context lookups.
	 */
	@Override
	public ContextSource.Entry[] getContexts() {
		return new Entry[] {new Entry<>(DataContainer.class, this) };
	}

	/**
	 * Delegates to {@code fillExpressionContext(ExpressionContext, accessor)}
	 *
	 * @param accessor an {@code ExtensionAware} that is the current owner or accessor. This is used to find extensions
	 *                   of the owner.
	 * @return the newly created {@code ExpressionContext}
	 */
	public ExpressionContext getExpressionContext(ExtensionAware accessor) {
		ExpressionContext context = new ExpressionContext();
		fillExpressionContext(context, accessor);
		return context;
	}

	/**
	 * Includes values from referenced libraries; use the three-argument form to leave them out.
	 */
	public void fillExpressionContext(ExpressionContext context, ExtensionAware accessor) {
		fillExpressionContext(context, true, accessor);
	}

	/**
	 * Fill the expression context by traversing the DataContainer hierarchy and adding all DataNodes to the
	 * expression context
	 * @param context the ExpressionContext to fill
	 * @param includeReference if set to "false", values from referenced libraries will not be included
	 * @param accessor an {@code ExtensionAware} that is the current owner or accessor. This is used to find extensions
	 *                   of the owner.
	 */
	public void fillExpressionContext(ExpressionContext context, boolean includeReference, ExtensionAware accessor) {
		// Order of filling: published data first, then this container's chain, then the accessor's
		// extension containers. setFromExtension becomes true only for a non-empty list, and a
		// null list leaves it unchanged.
		addPublishedData(context);
		fillExpressionContextWithoutExtension(context, includeReference);
		List<DataContainer> additionalContainers = getHost().getExtensionDataContainers(accessor);
		if (additionalContainers != null) {
			context.setFromExtension(!additionalContainers.isEmpty());
			additionalContainers.forEach(c -> c.fillExpressionContextWithoutExtension(context, true));
		}
	}

	/**
	 * Published data is exposed to scripts as "$publishedData" when the host provides it.
	 */
	private void addPublishedData(ExpressionContext context) {
		PublishedDataScriptable publishedData = getHost().getPublishedDataScriptable();
		if (publishedData != null) {
			context.addScriptable("$publishedData", publishedData);
		}
	}

	/**
	 * Walks up the parent chain and stops at the first reference host, loading that host's parent
	 * script resources instead of its ancestors' data. With includeReference false and a reference
	 * host here, only this container is added before the walk stops.
	 */
	private void fillExpressionContextWithoutExtension(ExpressionContext context, boolean includeReference) {
		DataContainer dc = this;
		while (dc != null) {
			addDataContainer(context, dc);
			// Example: for this (normal) -> parent (reference) -> grandparent, both this and
			// parent are added, the parent's parent script resources are queued, and grandparent
			// is never visited.
			if ((!includeReference || dc != this) && dc.mHost.isReference()) {
				for (String resource : dc.mHost.getParentScriptsResources()) {
					context.addAutoLoadScript(resource, true);
				}
				break;
			}
			dc = dc.getParent();
		}
		// Metadata comes from the root container and is added after the chain walk.
		addMetadata(context);
	}


	/**
	 * Utility function for resolving a provided parameter's value.
	 * It will look up a provided parameter's value recursively in the parent hierarchy
	 *
	 * @param dataContainer data container to lookup the parameter "name"
	 * @param name      name of the provided parameter
	 * @return the DataNode representing the value of the provided parameter or {@code null}
	 * if no suitable {@link DataNode} value was found in the parent DataContainers
	 */
	public static DataNode findProvidedParamValue(DataContainer dataContainer, String name) {
		// Searches from the given container upward. An existing child with the name wins.
		// Otherwise a non-param definition, or any definition on the topmost container, yields an
		// absent node there, while a ParamDef on a container that has a parent defers to that
		// parent. Returns null for a null start or when no container has the name.
		while (dataContainer != null) {
			List<DataNode> byName = dataContainer.getChildrenByName(name);
			if (!byName.isEmpty()) {
				return byName.get(0);
			} else {
				AbstractDataNodeDef dataNodeChildDef = dataContainer.getDataNodeChildDef(name);
				if (dataNodeChildDef != null) {
					if (!(dataNodeChildDef instanceof ParamDef) || dataContainer.getParent() == null) {
						return DataNode.createAbsent(dataContainer, dataNodeChildDef);
					}
				}
			}
			dataContainer = dataContainer.getParent();
		}
		return null;
	}

	/**
	 * Parameters of an invisible host are never computed, and neither are provided parameters for
	 * which a value exists. The search starts at this container, so a value stored here also
	 * counts.
	 */
	@Override
	protected boolean needCompute(boolean computeAllVolatile, boolean isOnJVM, AbstractDataNodeDef def) {
		if (def instanceof ParamDef) {
			if (!mHost.isVisible()) {
				return false;
			}
			if (((ParamDef) def).isProvided() && findProvidedParamValue(this, def.getName()) != null) {
				return  false;
			}
		}
		return super.needCompute(computeAllVolatile, isOnJVM, def);
	}

	/**
	 * Adds existing nodes first, then the host's auto-load scripts, then one entry per definition.
	 * Provided parameters missing from the context are looked up in the ancestors, and the
	 * remaining definitions become absent placeholders unless the container is setting a
	 * parameter.
	 */
	private void addDataContainer(ExpressionContext context, DataContainer dc) {
		if (!dc.mSettingParam) {
			for (DataNode dn : dc.getData()) {
				addNodeToContext(context, dn);
			}
		}
		// Both the host script and the reference script are offered; null or empty ones are
		// skipped by addHostAutoLoadScripts.
		addHostAutoLoadScripts(context, dc.mHost.getScriptResource(), dc.mHost.getRefScriptResource());
		// The contains check keeps a provided value from an ancestor from overriding a name
		// already registered, for example by an existing node added above.
		for (AbstractDataNodeDef sdn : dc.mHost.getDataDefinition()) {
			if (sdn instanceof ParamDef && ((ParamDef) sdn).isProvided()
					&& !context.contains(sdn.getScriptableName())) {
				String name = sdn.getName();
				DataNode dataNode = findProvidedParamValue(dc.getParent(), name);
				if (dataNode != null) {
					addNodeToContext(context, dataNode);
					continue;
				}
			}
			// While a parameter is being set, only provided values from ancestors are added for
			// this container.
			if (dc.mSettingParam) continue;
			addAbsentNodeToContext(context, dc, sdn);
		}
	}

	/**
	 * Registers each non-empty script resource to load automatically.
	 */
	protected void addHostAutoLoadScripts(ExpressionContext context, String...scripts) {
		for (String script : scripts) {
			if (!Utils.isEmpty(script)) {
				context.addAutoLoadScript(script, true);
			}
		}
	}

	/**
	 * The node's scriptable is registered under the scriptable name of its definition.
	 */
	private void addNodeToContext(ExpressionContext context, DataNode dn) {
		context.addScriptable(dn.getScriptable(), dn.getDefinition().getScriptableName());
	}

	/**
	 * Adds nothing when the name is already in the context; otherwise reuses the first existing
	 * child for the definition, so absent placeholders are not duplicated, and creates an absent
	 * node only when there is none.
	 */
	private void addAbsentNodeToContext(ExpressionContext context, DataContainer dc, AbstractDataNodeDef sdn) {
		String scriptableName = sdn.getScriptableName();
		if (!context.contains(scriptableName)) {
			DataNode absentDataNode = null;
			List<DataNode> byDefId = dc.getChildrenByDef(sdn);
			if (!byDefId.isEmpty()) {
				absentDataNode = byDefId.get(0);
			} else {
				absentDataNode = DataNode.createAbsent(dc, sdn);
			}
			de.dorrevia.mtext.tonic.data.script.DataNode absent = absentDataNode.getScriptable();
			context.addScriptable(absent, scriptableName);
		}
	}

	/**
	 * Adds the metadata node from the root container under its own scriptable name, using an
	 * existing node or an absent one. Nothing is added when the host has no metadata definition or
	 * no root container.
	 */
	private void addMetadata(ExpressionContext context) {
		Host host = getHost();
		AbstractDataNodeDef metadataDef = host.getMetadataNodeDef();
		if (metadataDef != null) {
			DataContainer dc = host.getRootDataContainer();
			if (dc != null) {
				List<DataNode> byDefId = dc.getChildrenByDef(metadataDef);
				if (!byDefId.isEmpty()) {
					DataNode metaData = byDefId.get(0);
					addNodeToContext(context, metaData);
				} else {
					addAbsentNodeToContext(context, dc, metadataDef);
				}
			}
		}
	}

	public static Builder builder(Host host) {
		return new Builder(host);
	}

	@Override
	public AbstractDataNodeDef getDataNodeChildDef(String name, boolean withAliases) {
		return mHost.getDataNodeChildDef(name, withAliases);
	}

	/**
	 * Unknown names and names that denote a non-param definition both end in
	 * UndefinedParameterException.
	 */
	private ParamDef getParamDef(String paramName) throws UndefinedParameterException {
		AbstractDataNodeDef dataNodeChildDef = mHost.getDataNodeChildDef(paramName);
		if (dataNodeChildDef instanceof ParamDef) {
			return (ParamDef) dataNodeChildDef;
		}
		throw new UndefinedParameterException(paramName, mHost.getLogId(), mHost.getElement());
	}

	/**
	 * Builds a parameter node tree from a stream of events. START pushes the current builder and
	 * opens a child builder whose name is matched case-insensitively against the child
	 * definitions, so "NAME" becomes "name" when such a definition exists. END fills in the value
	 * and builds the child. The root node is built once, after the stream ends; a stream with no
	 * events yields a root node with no value set.
	 */
	public void setParam(String paramName, DataSource dataSource)
			throws SerializationException, UndefinedParameterException {
		ParamDef def = getParamDef(paramName);
		DataNode.Builder rootBuilder = DataNode.builder(this).setDefinition(def);
		DataNode.Builder b = rootBuilder;
		Stack<DataNode.Builder> parents = new Stack<>();
		while (dataSource.hasNext()) {
			DataSource.Event ev = dataSource.next();
			AbstractDataNodeDef dndef;
			String name;
			switch (ev) {
				case START:
					parents.push(b);
					name = dataSource.getName();
					// The child builder is attached to the node under construction, so children
					// end up under their enclosing element.
					b = DataNode.builder(b.getBuiltInstance());
					dndef = b.findDefinitionIgnoreCase(name);
					if (dndef != null) {
						name = dndef.getName();
					}
					b.setName(name);
					break;

				// Values are only applied when the builder resolved a definition; unknown elements
				// are popped without being built.
				case END:
					Host host = getHost();
					ExtensionAware element = host.getElement();
					dndef = b.getDefinition();
					if (dndef != null) {
						String rawValue = dataSource.getValue();
						ExpressionContext context = getExpressionContext(element);
						String freezeScriptId = null;
						// Computed input formats are evaluated with the builder's own script id
						// and the parent node's auto-load scripts, so they see the same scripts as
						// the enclosing node.
						if (dndef.getInputFormat() != null && dndef.getInputFormat().isComputed()) {
							freezeScriptId = b.getBuiltInstance().generateScriptID();
							context.setScriptID(freezeScriptId);
							// generate auto load scripts
							if (!parents.isEmpty()) {
								DataNode parent = parents.peek().getBuiltInstance();
								DataNode.addAutoLoadScripts(context, parent);
							}
						}
						// Only a ValueInfoDataSource can report that a value was changed by the
						// user or is computed; for other sources both stay false and the value is
						// always read.
						boolean valueChangedByUser = false;
						boolean isComputedFromDS = false;
						if (dataSource instanceof ValueInfoDataSource) {
							valueChangedByUser = ((ValueInfoDataSource)dataSource).isValueChanged();
							isComputedFromDS = ((ValueInfoDataSource)dataSource).isComputed();
						}
						Object value = null;
						// A parsed value from a ParsedValueDataSource takes precedence, and the
						// raw string is parsed only when it is null.
						if (isComputedFromDS && !valueChangedByUser) {
							// computed values not changed by the user are not taken from the data source
							b.setValue(null);
						} else {
							// otherwise take the value from the data source
							if (dataSource instanceof ParsedValueDataSource) {
								value = ((ParsedValueDataSource)dataSource).getParsedValue();
							}
							if (value != null) {
								b.setValue(value);
							} else {
								b.setValueFromString(rawValue, context);
							}
						}
						// The description is copied in every branch, including computed values
						// that are reset to null.
						b.setValueDescription(dataSource.getValueDescription());
						// only set "valueChanged" state if both
						// 1) the definition has no children (i.e. is a simple type), or the datasource has a parsed
						//    value or a raw value != empty string
						// 2) the value is not computed, or computed but changed by user
						if ((!dndef.hasChildren() || value != null || !Utils.isEmpty(rawValue))
								&& (!isComputedFromDS || valueChangedByUser)) {
							// Marks the value as coming from the data source.
							b.setValueChangedState(DataNodeValueChanged.FROM_DATASOURCE);
						}
						// When the stack is empty, b is the root builder, which is built once
						// after the loop instead.
						if (!parents.isEmpty()) {
							b.build();
						}
					}
					// An END at root level leaves b at the root builder, since there is nothing to
					// pop.
					if (!parents.isEmpty()) {
						b = parents.pop();
					}
					break;

			}
		}
		// Builds the root parameter node after all children are attached.
		rootBuilder.build();
	}

	public void setParam(String paramName, Script expression, Collection<DataNode> replacedNodes, boolean isDesignMode)
			throws UndefinedParameterException {
		setParam(paramName, null, expression, replacedNodes, isDesignMode, false);
	}

	public void setParam(String paramName, Integer multipleIndex, Script expression,
			Collection<DataNode> replacedNodes, boolean isDesignMode, boolean hasValueFormat)
			throws UndefinedParameterException {
		setParam(paramName, multipleIndex, expression, replacedNodes, isDesignMode, null, hasValueFormat);
	}

	/**
	 * Passes an explicit definition, which skips the empty-expression check and the lookup from
	 * the parsed name.
	 */
	public void setResolvedParam(String paramName, Script expression, DataNodeDef def,
			Collection<DataNode> replacedNodes, boolean isDesignMode) throws UndefinedParameterException {
		setParam(paramName, null, expression, replacedNodes, isDesignMode, def, false);
	}

	/**
	 * Central parameter setter. It parses the name, rejects or skips empty expressions, evaluates
	 * the script, then builds either a reference node or a value node. Evaluation errors and empty
	 * expressions are routed to the global handlers and not thrown to the caller; only
	 * UndefinedParameterException from name parsing escapes.
	 */
	private void setParam(String paramName, Integer multipleIndex, Script expression,
			Collection<DataNode> replacedNodes, boolean isDesignMode, AbstractDataNodeDef dataNodeDef, boolean hasValueFormat)
			throws UndefinedParameterException {
		Object value = null;
		Exception leave = null;
		// A null definition makes the parser require a ParamDef for the first segment.
		ParamNameParser parser = new ParamNameParser(dataNodeDef);
		parser.parse(this, paramName);
		paramName =parser.getParamName();
		boolean raiseExpressionEmpty = false;
		// The empty-expression rule applies only without an explicit definition. A value format
		// also counts as content, so an empty script is allowed then.
		if (dataNodeDef == null) {
			// An empty expression is allowed for parameters that may have no value.
			final ParamDef paramDef = parser.getParamDef();
			// Optional, computed or provided parameters with no expression are left unset and no
			// node is created.
			if (!hasValueFormat &&  (expression == null || expression.isEmpty())) {
				if (canParamHaveNoValue(paramDef)) {
					return;
				}
				raiseExpressionEmpty = true;
			}
		}
		// Taken after the empty check, since it may be the definition of a nested segment and not
		// the parameter itself.
		dataNodeDef = parser.getDef();
		try {
			// From here until the finally block, context building for this container omits its own
			// data.
			mSettingParam = true;
			try {
				Host host = getHost();
				ExpressionContext context = getExpressionContext(host.getElement());
				String generateScriptID = host.generateScriptID(paramName, multipleIndex);
				context.setScriptID(generateScriptID);
				try {
					// A null expression still builds a node with an empty string value before the
					// error is raised.
					if (expression == null) {
						// handle raiseExpressionEmpty below so it doesn't replace a bad expression error that occurs first
						value = "";
						raiseExpressionEmpty = true;
					} else {
						// A value format yields an empty string and design mode keeps the raw
						// script text; only otherwise is the script executed.
						value = hasValueFormat ? "" : isDesignMode ?
								expression.getScript() : ExpressionUtil.execute(expression.getType(),
										new Expression(expression.getScript(), Object.class), context);
					}
				} catch (AbstractExpressionExecutorException | UserLoadPendingException e) {
					// The failure is held back so that a node with the raw script text is still
					// built before the error is rethrown in the finally block.
					leave = e;
					value = expression.getScript();
				}
				// A script result that wraps a data node becomes a reference to that node, not a
				// copy of its value.
				if (value instanceof de.dorrevia.mtext.tonic.data.script.DataNode) {
					DataProvisioning oldProvisioning = null;
					DataNode referencedObject = ((de.dorrevia.mtext.tonic.data.script.DataNode) value).getNode();
					// retrieve the old provisioning of a replaced reference to the same node
					if (replacedNodes != null && !replacedNodes.isEmpty()) {
						// Looks for a replaced reference node with the same definition that
						// pointed to the same target, to carry over its provisioning. It breaks
						// right after removing it, so the loop does not go on over a changed
						// collection.
						for (DataNode node : replacedNodes) {
							if (node.getDefinition() == dataNodeDef && node instanceof DataNodeRef) {
								DataNode previousRef = ((DataNodeRef) node).getResolvedReference();
								if (previousRef != null && previousRef.equals(referencedObject)) {
									oldProvisioning = node.getProvisioning();
									replacedNodes.remove(node);
									break;
								}
							}
						}
					}
					// The reference is created under the parent found by the parser and replaces
					// the node the parser marked, if any.
					DataNodeRef.Builder refBuilder =  new DataNodeRef.Builder(parser.getParent())
							.setName(paramName)
							.setProvisioning(oldProvisioning)
							.setDefinition(dataNodeDef)
							.setResolvedReference(referencedObject)
							.setNodeToReplace(parser.getNodeToReplace());
					refBuilder.build();
				} else {
					// Any other result, including the empty string and raw script text, is stored
					// as a value flagged as coming from a parameter.
					DataNode.builder(parser.getParent()).setDefinition(dataNodeDef).setValueFromParam(true)
						.setValue(value).setNodeToReplace(parser.getNodeToReplace()).build();
				}
				// Raised after the node is built. If a held-back execution error is rethrown in
				// the finally block, it replaces this exception, so the earlier expression error
				// is the one reported.
				if (raiseExpressionEmpty) {
					throw new UndefinedExpressionException(paramName, host);
				}
			} finally {
				// Reset before rethrowing so a failed evaluation does not leave this container
				// hidden from later contexts.
				mSettingParam = false;
				if (leave != null) {
					if (leave instanceof AbstractExpressionExecutorException) {
						throw (AbstractExpressionExecutorException) leave;
					} else if (leave instanceof UserLoadPendingException) {
						throw (UserLoadPendingException) leave;
					}
				}
			}
		} catch (AbstractExpressionExecutorException |
				UndefinedExpressionException e) {
			// Expression errors and empty-expression errors go to the data error handler and
			// pending user loads to their own handler; the method then returns normally.
			DataException.globalHandler(e);
		} catch (UserLoadPendingException e) {
			UserLoadPendingException.globalHandler(e);
		}
	}

	/**
	 * Delegate to
	 * {@link #resolveDataNodeReference(String, ExtensionAware, String) resolveDataNodeReference}.
	 */
	public DataNode resolveDataNodeReference(String referenceExpression, ExtensionAware accessor) {
		return resolveDataNodeReference(referenceExpression, accessor, null);
	}

	/**
	 * Delegate to
	 * {@link #resolveDataNodeReference(String, ExtensionAware, String, ScriptType) resolveDataNodeReference}.
	 */
	public DataNode resolveDataNodeReference(String referenceExpression, ExtensionAware accessor, String freezeScriptId) {
		return resolveDataNodeReference(referenceExpression, accessor, freezeScriptId, ScriptType.DEFAULT);
	}

	/**
	 * Resolve an expression pointing to an object of type {@link DataNode} using
	 * the {@link ExpressionContext} derived from {@link #getExpressionContext(ExtensionAware) this} DataContainer
	 *
	 * @param referenceExpression the expression to resolve into a {@link DataNode}
	 * @param accessor an {@code ExtensionAware} that is the current owner or accessor. This is used to find extensions
	 *                   of the owner.
	 * @param freezeScriptId freezing script Id
	 * @param scriptType the script type of the expression
	 * @return the resolved {@link DataNode} or {@code null} if the expression resolution failed or did not point to a
	 * {@link DataNode} object
	 */
	public DataNode resolveDataNodeReference(String referenceExpression, ExtensionAware accessor,
			String freezeScriptId, ScriptType scriptType) {
		// A system scriptable is added to the context before evaluation. Results that are not
		// script data nodes, and errors passed to the global handlers, both give null.
		try {
			ExpressionContext context = getExpressionContext(accessor);
			SystemScriptable.addSystemScriptable(context, null);
			context.setScriptID(freezeScriptId);
			Object r = ExpressionUtil.execute(scriptType, new Expression(referenceExpression, Object.class), context);
			if (!(r instanceof de.dorrevia.mtext.tonic.data.script.DataNode)) {
				return null;
			}
			return ((de.dorrevia.mtext.tonic.data.script.DataNode) r).getNode();
		} catch (AbstractExpressionExecutorException e) {
			DataException.globalHandler(e);
			return null;
		} catch (UserLoadPendingException ex) {
			UserLoadPendingException.globalHandler(ex);
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DataContainer (").append(mChildren).append(")");
		return sb.toString();
	}

	/**
	 * A container counts as null when it has no children, even if its host defines parameters.
	 */
	@Override
	public boolean isNull() {
		return mChildren.isEmpty();
	}

	/**
	 * Searches by the definition's name and then keeps only nodes whose definition equals the
	 * given one, so nodes that share a name with a different definition are left out.
	 */
	public List<DataNode> findDataNodesByDef(AbstractDataNodeDef def) {
		List<DataNode> nodes = new ArrayList<>();
		String defId = def.getName();
		findDataNodesByName(defId, nodes);
		List<DataNode> result = new ArrayList<>();
		for (DataNode node : nodes) {
			AbstractDataNodeDef curDef = node.getDefinition();
			// Relies on equals of the definition, not on identity.
			if (curDef.equals(def)) {
				result.add(node);
			}
		}
		return result;
	}

	public List<DataNode> findDataNodesByName(String defId) {
		List<DataNode> list = new ArrayList<>();
		findDataNodesByName(defId, list);
		return list;
	}

	/**
	 * Looks up local children by the definition's name. Only when none exist and the definition is
	 * a provided parameter does it search the ancestors, returning that single node as an
	 * immutable list.
	 */
	@Override
	public List<DataNode> getChildrenByDef(AbstractDataNodeDef def, boolean includeProvided) {
		String name = def.getName();
		List<DataNode> result = children().get(name);
		// The provided search starts at the parent, so it never returns a node of this container.
		if (includeProvided && result.isEmpty()) {
			if (def instanceof ParamDef && ((ParamDef) def).isProvided()) {
				DataNode node = findProvidedParamValue(getParent(), name);
				if (node != null) {
					return Collections.singletonList(node);
				}
			}
		}
		return result;
	}

	/**
	 * Checks each parameter that must have a value and reports a missing one through the global
	 * handler; it continues after each report, so several missing parameters are all reported.
	 */
	public void reportInvalidParameters() {
		for (AbstractDataNodeDef sdn : mHost.getDataDefinition()) {
			if (sdn instanceof ParamDef) {
				if (!canParamHaveNoValue((ParamDef) sdn)) {
					List<DataNode> byName = getChildrenByName(sdn.getName());
					if (byName.size() == 0) {
						// A parameter counts as assigned as soon as one child with its name
						// exists, whatever its value.
						DataException.globalHandler(new UnassignedParameterException(sdn.getName(), mHost));
					}
				}
			}
		}
	}

	/**
	 * A parameter may stay without a value when it is computed, provided, or effectively optional.
	 */
	private boolean canParamHaveNoValue(ParamDef paramDef) {
		return paramDef.isComputed() || paramDef.isProvided()
				|| paramDef.getOptionalEffectiveValue(false);
	}

	public Host getHost() {
		return mHost;
	}

	/**
	 * Computes only what needCompute selects, without forcing all volatile values.
	 */
	public void computeNecessary() {
		compute(false, PlatformProvider.isOnJVM());
	}

	private void compute(boolean computeAllVolatile, boolean isOnJVM) {
		super.compute(getHost().getDataDefinition(), computeAllVolatile, isOnJVM);
	}

	/**
	 * Same pass with every volatile value recomputed.
	 */
	public void computeAll() {
		compute(true, PlatformProvider.isOnJVM());
	}

	/**
	 * Delegates a
	 * {@link DataNode#fixDefinition() fixDefinition} to all contained {@link DataNode}s.
	 */
	public void fixDefinitions() {
		for (DataNode dn : getData()) {
			dn.fixDefinition();
		}
	}

	/**
	 * Adds an absent node for each top-level definition with no child before the inherited step
	 * runs on the children.
	 */
	@Override
	public void createAbsentChildren() {
		Iterable<AbstractDataNodeDef> dataDefinition = getHost().getDataDefinition();
		for (AbstractDataNodeDef def : dataDefinition) {
			List<DataNode> byDef = getChildrenByDef(def);
			if (byDef.isEmpty()) {
				DataNode.createAbsent(this, def);
			}
		}
		super.createAbsentChildren();
	}

	public DataNode resolveNode(String[] path, boolean caseInsensitive) {
        return resolveNode(path, 0, caseInsensitive);
    }

	@Override
	protected List<? extends AbstractDataNodeDef> getDataDefinition() {
		return mHost.getDataDefinition();
	}

	/**
	 * Follows the child indexes of the handle, starting from the current user for current-user
	 * handles. It then follows the absent-definition indexes, reusing the first existing node or
	 * creating an absent one. Returns null when an index is out of range or when the path ends at
	 * a parent that is not a DataNode. An out-of-range absent-definition index with no pending
	 * loads falls back to the existing parent node instead.
	 */
	public DataNode resolveDataNodeHandle(DataNodeHandle handle) {
		DataNodeParent parent = this;
		// Handles of the current user start from the user node instead of this container and fail
		// hard when no user is set.
		if (handle.getInstancePath().isCurrentUser()) {
			parent = UserInformation.getCurrentUser();
			if (parent == null) {
				throw new IllegalStateException("Failed to resolve current user handle, no current user in the context.");
			}
		}
        for (Integer idx : handle.getDataNodePath().getIndexes()) {
            ListMap<String, DataNode> children = parent.children();
			if (checkIndexPendingLoad(handle, parent, idx, children.size(), false)) {
				return null;
			}
            // Special index values stand for empty nodes that are created on the fly rather than
            // looked up among the children.
            if (!EmptyNode.isEmptyNodeIndex(idx)) {
                parent = children.get(idx.intValue());
            } else {
                parent = EmptyNode.fromDataNodeHandleIndex(parent, idx);
            }
        }
        // When the path ends on a parent that is not a DataNode, such as this container, p stays
        // null unless absent-definition indexes follow.
        DataNode p = parent instanceof DataNode ? (DataNode) parent : null;
        if (handle.getAbsentDataNodeDefPath() != null) {
        	for (Integer idx : handle.getAbsentDataNodeDefPath().getIndexes()) {
        	    List<? extends AbstractDataNodeDef> defs = parent.getDataDefinition();
				if (checkIndexPendingLoad(handle, parent, idx, defs.size(), true)) {
					return null;
				}
				// Reached only without pending loads; resolution stops and returns the last node
				// reached so far.
				if (idx >= defs.size()) {
					break;
				}
        	    AbstractDataNodeDef def = defs.get(idx);
				// Reuses the first existing node for the definition so repeated resolution does
				// not create duplicate absent nodes.
				List<DataNode> existingNodes = parent.getChildrenByDef(def);
        	    if (existingNodes.isEmpty()) {
        	        p = DataNode.createAbsent(parent, def);
        	    } else {
        	        p = existingNodes.get(0);
        	    }
        	    parent = p;
        	}
	    }
        return p;
	}

	/**
	 * Returns true when resolution must stop with null. An index in range returns false. An index
	 * out of range returns true while resource loads are pending (after tracing) and for child
	 * indexes; for absent-definition indexes it returns false so the caller can fall back.
	 */
	private boolean checkIndexPendingLoad(DataNodeHandle handle, DataNodeParent parent, Integer idx, int size, boolean absentIndex) {
		if (idx >= size) {
			if (hasPendingResourceLoads()) {
				tracePendingLoad(parent, idx, handle, absentIndex);
				return true;
			} else if (!absentIndex) {
                // If we are not resolving an absent node and the target node doesn't exist,
                // don't fall back to the existing parent node.
                return true;
            }
		}
		return false;
	}

	/**
	 * Logs the handle, the node path or parent class name where resolution stopped, and, for a
	 * DataNode parent, its script id.
	 */
	private void tracePendingLoad(DataNodeParent parent, Integer idx, DataNodeHandle handle, boolean absentIndex) {
		// A pending resource load might explain a failure to resolve a data node handle,
		// so report it through the tracing loader.
		TracingResourceLoader tracer = getTracingResourceLoader();
		if (tracer == null) {
			return;
		}
		DataNode p = parent instanceof DataNode ? (DataNode) parent : null;
		String parentIdStr = (p != null) ? p.getPath() : parent.getClass().getSimpleName();
		String absentStr = absentIndex ? "absent node path " : "";
		tracer.traceLog("Error resolving data node handle " + absentStr + "due pending resource loads. handle = \"" + handle.toString()
				+ "\" failed at node = \"" + parentIdStr);
		if (p != null) {
			String nodeScriptId = p.generateScriptID();
			tracer.traceLog("node scriptId = \"" + nodeScriptId + "\"");
		}
	}

	/**
	 * Returns the current loader only when it can trace; otherwise null, and nothing is logged.
	 */
	private TracingResourceLoader getTracingResourceLoader() {
		ResourceLoaderContext resourceLoaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
		if (resourceLoaderContext != null) {
			ResourceLoader resourceLoader = resourceLoaderContext.getResourceLoader();
			if (resourceLoader instanceof TracingResourceLoader) {
				return (TracingResourceLoader)resourceLoader;
			}
		}
		return null;
	}

	/**
	 * False when there is no loader context or the loader does not track pending loads.
	 */
	private boolean hasPendingResourceLoads() {
		ResourceLoaderContext resourceLoaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
		if (resourceLoaderContext != null) {
			ResourceLoader resourceLoader = resourceLoaderContext.getResourceLoader();
			if (resourceLoader instanceof PendingLoadsResourceLoader) {
				return ((PendingLoadsResourceLoader)resourceLoader).hasPendingLoads();
			}
		}
		return false;
	}
}
